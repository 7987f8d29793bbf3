/*
 * Runs ControlCenter's session messages on the Handler's Looper thread. Code 4 reports the start
 * and stamps lastMessageTime. Codes 5 and 6 report ready or stopped, then clear the owner's
 * pending codes and all three timestamps.
 */
package com.dallatec.control;

import android.os.Handler;
import android.os.Message;

final class ControlHandler
  extends Handler
{
  final ControlCenter owner;
  
  ControlHandler(ControlCenter owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 2:
      if (owner.sessionListener != null) {}
      break;
    case 3:
      if (owner.sessionListener != null) {}
      break;
    case 4:
    	if (this.owner.sessionListener != null) {
        this.owner.sessionListener.onStarted();
      }
    	  owner.lastMessageTime = System.currentTimeMillis();

      break;
      
    case 5:
      if (this.owner.sessionListener != null) {
        this.owner.sessionListener.onReady();
      }
      // 清除待处理的命令状态
      owner.pendingCommand = -1;
      owner.pendingSubcommand = -1;
      // One chained assignment zeroes all three times, the same reset that case 6 performs.
      owner.lastDataTime = owner.lastResponseTime = owner.lastMessageTime = 0L;
      break;
      
    case 6:
      if (owner.sessionListener != null) {
        owner.sessionListener.onStopped();
      }
      owner.pendingCommand = -1;
      owner.pendingSubcommand = -1;
      owner.lastDataTime = owner.lastResponseTime = owner.lastMessageTime = 0L;
      break;
    }
  }
}
