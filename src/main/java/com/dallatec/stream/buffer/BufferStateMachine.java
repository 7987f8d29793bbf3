/*
 * Decides how many frames a reader should deliver on each tick, from how far the newest packet
 * number is ahead of the read position. The machine moves between three states. WAIT delivers
 * nothing until enough data is buffered. NORMAL passes the caller's count through. OUTPUT adds
 * extra frames to drain a backlog. ArrivalRateListener widens maxBufferLength through the
 * package-private fields, driven by the increments that process adds to the monitor.
 */
package com.dallatec.stream.buffer;

import com.calnenex.stat.CountMonitor;

/**
 * 缓冲区状态机. 用于显示数据状态管理。
 * 
 * 缓冲状态说明： 在正常、输出、等待三个状态之间转换。
 */
public final class BufferStateMachine {

	/**
	 * Static, so every machine shares it; it only enters the cap on the margin in
	 * ArrivalRateListener.
	 */
	public static int scale = 1;

	/**
	 * Raised by setRateFactor and ArrivalRateListener and never lowered, so the thresholds below
	 * can only widen.
	 */
	int maxBufferLength = 0;
	int rateFactor = 0;
	private int sampleRate = 0;
	private int outputCount = 0;
	private float peakRatio = 0;
	private float fraction = 0;
	private long startTime = 0;
	private long lastCheck = 0;
	private long maxLag = 0;
	private long lastNum = 0;
	private long readPosition = 0;

	public final void setRateFactor(int rateFactor) {
		this.rateFactor = rateFactor;
		if (maxBufferLength < this.rateFactor) {
			maxBufferLength = this.rateFactor;
		}
	}

	public final void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * num is the newest packet offset and readPosition is what has already been consumed; the
	 * return value replaces inputCount as the reader's frame quota for this tick.
	 */
	public final int process(long num, long readPosition, int inputCount) {
		checker.add((int) (num - lastNum));

		lastNum = num;
		this.readPosition = readPosition;

		long bufferedNum = lastNum - this.readPosition;
		int normalSize = rateFactor;

		switch (state) {
		case STATE_NORMAL:

			// Example: with rateFactor 200 and maxBufferLength 200, OUTPUT starts once more than
			// 400 packets are buffered.
			if (bufferedNum > normalSize + maxBufferLength) {
				// 进入输出状态
				outputCount = 0;
				fraction = 0;
				peakRatio = 0;
				startTime = 0;
				lastCheck = 0;
				maxLag = 0;

				startTime = System.currentTimeMillis();
				recordLag(bufferedNum);
				changeState(STATE_OUTPUT);
			} else if (bufferedNum <= 0) {

				// 进入等待状态
				inputCount = 0;
				changeState(STATE_WAIT);
			}
			break;
		case STATE_OUTPUT:

			// OUTPUT ends once the backlog shrinks to maxBufferLength, well below the entry
			// threshold, so the state does not flip back and forth near a single limit.
			if (bufferedNum <= maxBufferLength) {
				// 进入普通状态
				changeState(STATE_NORMAL);
				outputCount = 0;
				fraction = 0;
				peakRatio = 0;
				startTime = 0;
				lastCheck = 0;
				maxLag = 0;
			} else {
				recordLag(bufferedNum);
				// Fractional extras carry over between calls: with peakRatio 0.4 the extra counts
				// go 0, 0, 1, 0, 1.
				fraction = fraction + peakRatio;
				outputCount = (int) fraction;
				fraction = fraction - outputCount;
			}

			inputCount = inputCount + outputCount;
			break;
		case STATE_WAIT:

			// 进入普通状态
			if (maxBufferLength > 0 && bufferedNum >= maxBufferLength) {
				changeState(STATE_NORMAL);
			}

			// 不输出
			inputCount = 0;
			break;

		default:
			inputCount = 0;
			break;
		}

		return inputCount;
	}

	private void recordLag(long lag) {
		if (maxLag < lag) {
			maxLag = lag;
		}

		// 计算输出速率
		float max = (float) (maxLag - maxBufferLength) / maxBufferLength
				* rateFactor / sampleRate;

		if (max > peakRatio) {
			// 更新为最大速率
			peakRatio = max;
		}
	}

	public static final int STATE_NORMAL = 0;
	public static final int STATE_OUTPUT = 1;
	public static final int STATE_WAIT = 2;

	/**
	 * Starting in WAIT means the first calls return 0 until the buffer first fills to
	 * maxBufferLength.
	 */
	private int state = STATE_WAIT;

	private void changeState(int newState) {

		if (state != newState) {
			long bufferedNum = lastNum - readPosition;

			new StringBuilder()
					.append("---changeState---")
					.append(" bufferLength:").append(maxBufferLength)
					.append(",bufferedNum:").append(bufferedNum);

			new StringBuilder().append("---changeState---")
					.append(" oldstate:").append(stateName(state))
					.append(",newstate:").append(stateName(newState));

			state = newState;
		}

	}

	private static String stateName(int state) {

		String result = null;

		switch (state) {
		case STATE_NORMAL:
			result = "STATE_NORMAL(" + state + ")";
			break;
		case STATE_OUTPUT:
			result = "STATE_OUTPUT(" + state + ")";
			break;
		case STATE_WAIT:
			result = "STATE_WAIT(" + state + ")";
			break;
		default:
			result = "UNKNOWN-STATE(" + state + ")";
			break;
		}

		return result;
	}

	int maxRate = 0;
	int minRate = Integer.MAX_VALUE;

	private CountMonitor checker = new CountMonitor(
			"CheckOutputAndInput");

	public BufferStateMachine() {
		// The listener is attached in the constructor, so the first process call already feeds
		// rate tracking.
		checker.setInterval(1);
		checker.setListener(new ArrivalRateListener(this));
	}

}
