/*
 * Manages one device link. Raw bytes pushed into onBytes go to a frame decoder built on a packet
 * buffer, with this object registered as listener on both. onResponse takes each decoded command
 * code and its values, forwards them to the DeviceInput, and updates the rate counters and
 * pending-command timestamps. Outgoing requests go through sendCommand, which holds one lock,
 * publishes a CommandRequest as currentTask and spins until it is done or the timeout passes; a
 * code-31 reply with status 0 completes it. Subclasses supply the transport through onStart,
 * onSend and isConnected, and ControlHandler clears the shared pending fields on session messages.
 */
package com.dallatec.control;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dallatec.control.protocol.FrameLossListener;
import com.dallatec.control.protocol.ByteListener;
import com.dallatec.control.protocol.Callback;
import com.dallatec.control.protocol.CommandBytes;
import com.dallatec.control.protocol.FrameDecoder;
import com.dallatec.control.protocol.PacketBuffer;
import com.dallatec.control.protocol.ResponseListener;
import com.dallatec.control.device.CommandRequest;
import com.dallatec.control.device.DeviceInput;
import com.dallatec.control.device.SessionListener;
import com.dallatec.control.device.TaskHandle;
import com.calnenex.stats.DataCounter;

public abstract class ControlCenter implements ByteListener, 
	FrameLossListener, ResponseListener{
    /**
     * Static and read on each call, so changing it affects every instance, but only for commands
     * sent afterwards.
     */
    public static long   timeoutMs = 300L;
    public static long   pollIntervalMs = 100L;
	
    private PacketBuffer buffer;
    private FrameDecoder framer;
    private ByteListener byteListener;
    private DeviceInput deviceInput;
    SessionListener sessionListener;
    private Callback responseSink;
    
    protected DataCounter ecgCounter;
    protected DataCounter accCounter;
    protected DataCounter byteSecCounter;
    protected DataCounter byteMinCounter;
    
    /**
     * -1 means nothing is pending; several reply cases reset pendingSubcommand and zero
     * lastResponseTime together.
     */
    byte pendingCommand = -1;
    byte pendingSubcommand = -1;
    long lastDataTime = 0;
    long lastResponseTime = 0;
    long lastMessageTime = 0;

    private boolean paused = false;
    /**
     * Volatile because sendCommand sets and clears it while onResponse may read it to complete the
     * request.
     */
    private volatile TaskHandle currentTask = null;

    /**
     * The implicit no-argument Handler constructor binds to the calling thread's Looper, so a
     * ControlCenter must be built on a thread that has one.
     */
    public final Handler handler = new ControlHandler(this);
    private float scale = 0;
    private boolean ready = false;

    private Context context;

    private Object lock = new Object();
    
    /**
     * Counters start with period 60, except byteSecCounter at 1.
     */
    public ControlCenter(final Context context) {
    	this.context = context;
        buffer = new PacketBuffer();
        buffer.setListener(this);
        framer = new FrameDecoder(buffer);
        framer.setListener(this);

        ecgCounter = new DataCounter("EcgCounter");
        ecgCounter.setPeriod(60);
        accCounter = new DataCounter("AccCounter");
        accCounter.setPeriod(60);
        byteSecCounter = new DataCounter("ByteCounterSec");
        byteSecCounter.setPeriod(1);
        byteMinCounter = new DataCounter("ByteCounterMin");
        byteMinCounter.setPeriod(60);
    }
    
    public abstract void onStart();
    public abstract void onSend(final byte[] data);
    public abstract boolean isConnected();
    
	@Override
	public final void setPaused(final boolean paused) {
        this.paused = paused;
        if (this.deviceInput != null) {
        	this.deviceInput.setPaused(paused);
        }
    }

    public final void setResponseSink(Callback sink) {
        this.responseSink = sink;
    }
    
    /**
     * The ECG, acc and per-minute byte counters go from the constructor's period of 60 to 30,
     * while byteSecCounter keeps its period of 1.
     */
    public final void resetCounters() {
        if(ecgCounter != null) {
            ecgCounter.reset();
            ecgCounter.setPeriod(30);
        }
        if(accCounter != null) {
            accCounter.reset();
            accCounter.setPeriod(30);
        }
        if(byteSecCounter != null) {
            byteSecCounter.reset();
        }
        if(byteMinCounter != null) {
            byteMinCounter.reset();
            byteMinCounter.setPeriod(30);
        }
    }

    public final void setSessionListener(final SessionListener sessionListener) {
    	this.sessionListener = sessionListener;
    }
    
    /**
     * onStart runs before the pending state is cleared and the counters are stopped;
     * lastMessageTime is left as it is.
     */
    public final void reset(){
        onStart();
    	this.pendingCommand = -1;
    	this.pendingSubcommand = -1;
    	this.lastDataTime = 0;
    	this.lastResponseTime = 0;
    	
        if(ecgCounter != null) {
            ecgCounter.stop();
        }
        if(accCounter != null) {
            accCounter.stop();
        }
        if(byteSecCounter != null) {
            byteSecCounter.stop();
        }
        if(byteMinCounter != null) {
            byteMinCounter.stop();
        }
    }
    
    /**
     * The field is assigned first, so a null input is stored and then the log line throws
     * NullPointerException.
     */
    public final void setDeviceInput(final DeviceInput input){
    	
    	deviceInput = input;
		Log.e("ControlCenter",
				"setmDeviceInput ---  name=" + input.getClass().getSimpleName());
    }

	@Override
	public final void onResponse(final int cmd, final short[] value) {
		// Cases that read value[0] (10, 21, 24, 29, 31) need at least one element, or they throw
		// ArrayIndexOutOfBoundsException.
		if(null == value)
			return;
		switch(cmd){
		// The whole frame goes to onEcgData and ecgCounter counts one per frame, whereas case 15
		// counts samples.
		case 0:
		case 1:
		case 2:
		case 12:
			
			if (deviceInput != null){
				deviceInput.onEcgData(value);
			}
			if(ecgCounter != null) {
				ecgCounter.add(1);
			}
			break;

		// Status replies stamp lastResponseTime before forwarding; codes 5, 6 and 14 also add one
		// to accCounter.
		case 3:
		case 4:
			this.lastResponseTime = System.currentTimeMillis();
			if (deviceInput != null) {
				deviceInput.onStatus(cmd, value);
				if (responseSink != null) {
				}
			}
			break;
		case 5:
		case 6:
		case 14:
			this.lastResponseTime = System.currentTimeMillis();
			if (deviceInput != null) {
				deviceInput.onStatus(cmd, value);
			}
			if (accCounter != null) {
				accCounter.add(1);
			}
			break;
		case 7:
			CommandBytes.parse(value);
			if(deviceInput != null){
				if(responseSink != null){
				}
			}
			break;
			
		case 8:
			this.lastResponseTime = System.currentTimeMillis();
			if (deviceInput != null) {
				deviceInput.onEcgData(value);
				if (responseSink != null) {
				}
			}
			break;
		case 9:
			this.lastResponseTime = System.currentTimeMillis();
			if (deviceInput != null) {
				deviceInput.onLeadOff();
			}
			break;
			
		case 10:{
			this.lastResponseTime = System.currentTimeMillis();
			switch(value[0]){
	        case 0:
	            if (this.responseSink != null) {
	            }
	            break;
	        case 2:
	            if (this.deviceInput != null) {
	            }
	            break;
	        case 3:
	            if (this.deviceInput != null) {
	            }
	            break;
	        case 4:
	            if (this.deviceInput != null) {
	                this.deviceInput.onDeviceInfoData(null);
	            }
	            break;
	        case 5:
	            if (this.responseSink != null) {
	            }
	            break;	
			}
		}
			break;
			
		case 11:
            if (this.deviceInput != null) {
            }
            break;
			
		case 15:
			// 每个采样点单独下发
			if (deviceInput != null) {
				// Example: value {10, 20, 30} gives three onEcgData calls, with {10}, {20} and
				// {30}, and adds 3 to ecgCounter.
				for (int i = 0; i < value.length; i++) {
					deviceInput.onEcgData(new short[]{value[i]});
				}
			}
			if (ecgCounter != null) {
				ecgCounter.add(value.length);
			}
			break;
			
		case 29:
			if (deviceInput != null) {
                int filterOn = 0;
				switch (value[0]) {
                    // Only status 0 counts as the filter on; any other value reports it off.
                    case 0: {
                    	filterOn = 1;
                        break;
                    }
                }

				deviceInput.onFilterState(filterOn != 0);
				// Codes 29 and 18 clear the pending request only when a DeviceInput is set; codes
				// 19, 21, 23, 24 and 25 clear it regardless.
				if (this.pendingSubcommand != -1) {
                    this.pendingSubcommand = -1;
                    this.lastResponseTime = 0;
                }
			}
			break;
			
		case 18:
			if (deviceInput != null) {
				// 每个值取低字节作为字符
				char[] chars = new char[value.length];
				for (int i = 0; i < chars.length; i++) {
					// Example: values {0x0131, 0x2E} keep 0x31 and 0x2E, giving the string "1.".
					chars[i] = (char) (value[i] & 0xff);
				}
				deviceInput.onVersion(new String(chars));
                if (this.pendingSubcommand != -1) {
                    this.pendingSubcommand = -1;
                    this.lastResponseTime = 0;
                }
            }
            break;
			
		case 21: {
			// The pending state is cleared before value[0] is read, so an empty array throws after
			// the reset.
			if (this.pendingSubcommand != -1) {
                this.pendingSubcommand = -1;
                this.lastResponseTime = 0;
            }
			short setting = value[0];
			if (deviceInput != null) {
				deviceInput.onSetting(setting);
			}
            if (this.responseSink != null) {
            }
		}
			break;
			
			
		case 23:{
			if (this.pendingSubcommand != -1) {
				this.pendingSubcommand = -1;
			    this.lastResponseTime = 0;
			}
			CommandBytes.parse(value);
		}
	     break;
		
		case 25:
		{
			if (deviceInput != null) {
				deviceInput.onDeviceInfoData(value);
	        }
	        if (this.pendingSubcommand != -1) {
	            this.pendingSubcommand = -1;
	            this.lastResponseTime = 0;
	        }
		}
		break;
		case 31:
		{
            // Status 0 finishes the request: lastDataTime is zeroed, lastResponseTime is zeroed if
            // a subcommand is still pending and stamped otherwise, and pendingCommand is reset;
            // any other status changes nothing.
            switch (value[0]) {
                case 0: {
                    this.lastDataTime = 0;
                    if (this.pendingSubcommand != -1) {
                        this.lastResponseTime = 0;
                    }
                    else {
                        this.lastResponseTime = System.currentTimeMillis();
                    }
                    // Read once into a local so that sendCommand clearing the field cannot land
                    // between the null check and complete().
                    TaskHandle task = this.currentTask;
                    if (task != null) {
                        task.complete();
                    }
                    this.pendingCommand = -1;
                }
            }
		}
		break;
			
		case 24:
			String str = "unknow";
            switch (value[0]) {
                case 0: {
                    str = "ok";
                    break;
                }
                case 1: {
                    str = "fail";
                    break;
                }
            }
            if (this.pendingSubcommand != -1) {
                this.pendingSubcommand = -1;
                this.lastResponseTime = 0;
            }
			break;
			
		case 19:{
			if (deviceInput != null) {
				deviceInput.onDeviceIdData(value);
			}
			if (this.pendingSubcommand != -1) {
                this.pendingSubcommand = -1;
                this.lastResponseTime = 0;
            }
			break;
		}
			
		case 27:
			if (this.responseSink != null) {
			}
			break;	
		}
	}

    public final boolean enableFilter() {
        byte[] commandBytes = CommandBytes.filterOnCommand();

        // Returns false when the link is down, when a pending stream start blocks the request, or
        // when nothing completes it within timeoutMs.
        return sendCommand((byte)29, (byte)-1, commandBytes, timeoutMs);
    }

    public final boolean disableFilter() {
        byte[] commandBytes = CommandBytes.filterOffCommand();

        return sendCommand((byte)29, (byte)-1, commandBytes, timeoutMs);
    }

    public final boolean requestFilterState() {
    	byte[] commandBytes = CommandBytes.filterStateCommand();
        return sendCommand((byte)29, (byte)29, commandBytes, timeoutMs);
    }
    
    public final boolean requestVersion() {
        byte[] commandBytes = CommandBytes.versionCommand();
        return sendCommand((byte)18, (byte)18, commandBytes, timeoutMs);
    }
    
    public final boolean stopStream() {
    	byte[] commandBytes = CommandBytes.stopStreamCommand();

        // While pendingSubcommand is 16, sendCommand accepts the pair (16, -1) and no other.
        return sendCommand((byte)16, (byte)-1, commandBytes, timeoutMs);
    }

    public final boolean startStream() {
    	byte[] commandBytes = CommandBytes.startStreamCommand();
        return sendCommand((byte)16, (byte)16, commandBytes, timeoutMs);
    }

    public final boolean requestDeviceId() {
		byte[] commandBytes = CommandBytes.deviceIdCommand();
		return sendCommand((byte) 19,
				(byte) 19, commandBytes, timeoutMs);
	}
    
    public final boolean requestSampleConfig() {

		byte[] commandBytes = CommandBytes.sampleConfigCommand();
		return sendCommand((byte) 26,
				(byte) 26, commandBytes, timeoutMs);

	}
    /**
     * 发送命令，并在 timeout 毫秒内等待应答
     * @param command 命令
     * @param sub 子命令
     * @param commandBytes 下发的命令字节
     * @param timeout 超时时间
     * */
    private boolean sendCommand(byte command, final byte sub, final byte[] commandBytes, final long timeout) {
        // Stays false when the link is down, so that call returns without building a request or
        // waiting.
        boolean result = false;
        Object lock = this.lock;
        synchronized (lock) {
            if (!isConnected()) {
            }
            else {
                // Example: requestVersion passes (18, 18); command != 16, so it is refused at once
                // while 16 is pending.
                if (this.pendingSubcommand == 16 && (command != 16 || sub != -1)) {
                    return false;
                }
                final long currentTimeMillis = System.currentTimeMillis();
                // currentTask is published before the wait so that a code-31 reply can complete
                // this request.
                final CommandSender r = new CommandSender(this, command, sub, commandBytes);
                final CommandRequest currentTask = new CommandRequest(r, command, timeout);
                this.currentTask = currentTask;
                // Busy-waits without sleeping and checks isDone at least once, even with a zero
                // timeout; with timeoutMs 300 it stops once 301 ms or more have passed.
                do {
                    if (currentTask.isDone()) {
                    	this.currentTask = null;
                        // currentTask is cleared on both the done path and the timeout path, so a
                        // late code-31 reply finds no task to complete.
                        currentTask.release();
                        return currentTask.getResult();
                    }
                } while (System.currentTimeMillis() - currentTimeMillis <= timeout);

                this.currentTask = null;
                currentTask.release();
            }
            return result;
        }
    }
    
    
	@Override
	public final void onBytes(final byte[] buffer, final int len) {

        // The decoder is fed before the bytes are forwarded or counted; each byte counter adds
        // len, so 20 bytes add 20 to both.
        this.framer.feed(buffer, len);
        if (this.byteListener != null) {
            this.byteListener.onBytes(buffer, len);
        }
        if (byteSecCounter != null) {
            byteSecCounter.add(len);
        }
        if (byteMinCounter != null) {
            byteMinCounter.add(len);
        }
	}
	
    /* The names the devices' managers are called by. */

    public void setDataCallback(DeviceInput input) {
        setDeviceInput(input);
    }

    public void setProtocolCallback(Callback callback) {
        setResponseSink(callback);
    }

    /** Opens the link when it is closed (blocking until it is open or failed), else starts the ECG stream. */
    public boolean start() {
        if (!isConnected()) {
            // reset calls onStart, so the result is the link state right after that call; an
            // already connected link only starts the stream.
            reset();
            return isConnected();
        }
        return startStream();
    }

    public boolean stop() {
        return stopStream();
    }
}
