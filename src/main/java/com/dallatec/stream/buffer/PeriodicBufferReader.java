/*
 * Serves as the base for reader threads. start takes the source's latest mark as the checkpoint
 * and play position, and then starts a thread running ReadLoopTask. That task calls readNext
 * repeatedly until stop clears running. setPacketSource must be called before start, and after the
 * loop ends, restart lets a later start create a new thread.
 */
package com.dallatec.stream.buffer;

import java.io.IOException;

/**
 * 缓冲区读取线程基类
 */
public abstract class PeriodicBufferReader {

	/**
	 * Static, so the thread-name suffix counts across all readers; the name grows on every spawn,
	 * for example "DisplayReadMainBuffer-1".
	 */
	static int threadCount = 0;
	Thread thread;
	PacketSource packetSource;
	/**
	 * 播放点
	 */
	BufferFrame frame=new BufferFrame();
	/**
	 * 线程运行频率
	 */
	int frequency = 50;
	/**
	 * 线程名称
	 */
	String threadName = "BufferReadThread";
	/**
	 * 是否正在运行
	 */
	boolean running = false;
	/**
	 * 是否应该启动线程
	 */
	boolean shouldStart = true;
	/**
	 * 当前读取的位置
	 */
	int playPosition = 0;
	/**
	 * 上次运行的时间
	 */
	long lastTime = 0;
	

	public final void setPacketSource(PacketSource packetSource) {
		this.packetSource = packetSource;
	}

	public final void setSource(PacketSource packetSource) {
		setPacketSource(packetSource);
	}

	/** 启动时的包号 */
	private long startPackageNum = 0;

	public final long getStartPackageNum() {
		return startPackageNum;
	}

	public synchronized void start() {
		startReading();
	}

	/**
	 * 启动数据推送线程
	 */
	private synchronized void startReading() {

		// The play position is reset only when the reader is not already running, so a repeated
		// start keeps its place.
		if (!this.running) {
			running = true;
			RecordMark latest = packetSource.getLatest();
			checkpoint.packageNum=latest.packageNum;
			checkpoint.index=latest.index;

			new StringBuilder().append("start   ---   lastPackageNum=")
					.append(checkpoint.packageNum).append(",position=")
					.append(checkpoint.index);
			playPosition=checkpoint.index;
			lastTime = System.currentTimeMillis();
			startPackageNum = checkpoint.packageNum;
		}
		// shouldStart is cleared here and by the loop thread itself once it runs, so a second
		// start() while it is alive does not spawn another thread.
		if (shouldStart) {
			threadCount++;
			this.threadName = this.threadName + "-" + threadCount;
			this.thread = new Thread(this.loop, threadName);
			shouldStart = false;
			thread.start();
		}
	}
	/** 读取状态点 */
	RecordMark checkpoint=new RecordMark();
	
	Runnable loop = new ReadLoopTask(this);

	/**
	 * Does not set running; a following start() resets the position and spawns a new thread.
	 */
	public final synchronized void restart() throws IOException {
		getClass().getSimpleName();
		shouldStart = true;
		onRestart();
	}

	protected void onRestart() throws IOException {

	}

	public final synchronized boolean isRunning() {
		return running;
	}

	/**
	 * The loop sees this only after its current readNext and sleep.
	 */
	public synchronized void stop() {
		this.running = false;
	}
	
	/**
	 * Called on the reader thread once per loop iteration.
	 */
	public abstract void  readNext();

}
