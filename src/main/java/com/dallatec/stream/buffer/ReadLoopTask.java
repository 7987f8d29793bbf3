/*
 * Runs a reader's readNext repeatedly while it reports running, spacing the calls about 1000 /
 * frequency ms apart, and calls restart when the loop ends so a later start can create a new
 * thread.
 */
package com.dallatec.stream.buffer;

import java.io.IOException;

/**
 * 循环读取任务。
 */
final class ReadLoopTask implements Runnable{

	final PeriodicBufferReader owner;

	ReadLoopTask(PeriodicBufferReader owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		int param;
		long sleepTime;

		owner.shouldStart = false;

		param = 1000 / owner.frequency;
		for (; owner.isRunning();) {
			owner.readNext();
			long used = System.currentTimeMillis() - owner.lastTime;

			// Example: a target of 20 ms with 6 ms used sleeps 14 ms; a negative time (clock moved
			// back) sleeps longer than the target; overruns sleep 1 ms.
			if (0> used || used < param) {// 发送时间过快，每调用一次，都休眠一定时间，防止大于出队频率
				sleepTime = param - used;
			} else {
				sleepTime = 1;
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			owner.lastTime = System.currentTimeMillis();
		}
		try {
			owner.restart();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

}
