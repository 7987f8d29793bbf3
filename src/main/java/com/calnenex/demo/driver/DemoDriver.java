package com.calnenex.demo.driver;

/**
 * The demo recorder. On its own thread it first runs the receiver it was started with, then
 * hands it, in real time, a single-lead ECG at SAMPLE_RATE with a heart rate of HEART_RATE
 * (a P wave, QRS and T wave per beat, in units of about 3.66 uV), once a second the battery
 * bars, the temperature in tenths of a degree and the lead state, and the acceleration at
 * ACC_RATE (in units of 0.0039 g, resting on the z axis with a slow sway).
 */
public final class DemoDriver {
	public static final int SAMPLE_RATE = 200;
	public static final int ACC_RATE = 5;
	public static final int HEART_RATE = 72;
	/** Units per millivolt. */
	private static final float UNITS_PER_MV = 273f;
	/** The waves of one beat, by their place after the R peak (s), width (s) and height (mV). */
	private static final float[][] WAVES = {
			{-0.2f, 0.025f, 0.12f}, {-0.03f, 0.01f, -0.1f}, {0f, 0.012f, 1f},
			{0.03f, 0.01f, -0.25f}, {0.3f, 0.05f, 0.3f}};

	public interface Receiver extends Runnable {
		void onEcg(short[] samples);

		void onStatus(int battery, short temperature, boolean leadOff);

		void onAccel(short x, short y, short z);
	}

	/**
	 * Volatile, because play() compares it with its own thread to see when stop() has cleared it.
	 */
	private volatile Thread thread;

	/**
	 * Returns false if the recorder is already running.
	 */
	public synchronized boolean start(final Receiver receiver) {
		if (thread != null) {
			return false;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				play(receiver);
			}
		}, "DemoDriver");
		thread.start();
		return true;
	}

	/**
	 * Returns once no more data comes.
	 */
	public void stop() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}
		// No join when stop() runs on the driver thread itself, e.g. from a receiver callback,
		// since it would wait forever.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isRunning() {
		return thread != null;
	}

	public String getDeviceId() {
		return "H10000000001";
	}

	private void play(Receiver receiver) {
		Thread self = Thread.currentThread();
		receiver.run();
		// The clock starts after receiver.run(), so its duration does not cause a burst of
		// samples.
		long start = System.currentTimeMillis();
		long n = 0;
		while (thread == self) {
			// Samples due since start: after 1500 ms, 1500 * 200 / 1000 = 300; any lag is caught
			// up in one burst.
			long due = (System.currentTimeMillis() - start) * SAMPLE_RATE / 1000;
			for (; n < due && thread == self; n++) {
				// Once per second, at n = 0, 200, 400 and so on.
				if (n % SAMPLE_RATE == 0) {
					receiver.onStatus(3, (short) 365, false);
				}
				// True only at n = 0, 40, 80 and so on, which gives 5 readings per second at 200
				// Hz.
				if (n * ACC_RATE % SAMPLE_RATE < ACC_RATE) {
					float t = (float) n / SAMPLE_RATE;
					receiver.onAccel((short) (20 * Math.sin(t)), (short) (20 * Math.cos(t)), (short) 256);
				}
				receiver.onEcg(new short[] {sample(n)});
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	static short sample(long n) {
		float rr = 60f / HEART_RATE;
		// rr = 60 / 72 = 0.833 s; t becomes the time from the R peak, in -0.417 to 0.417 s.
		float t = (float) n / SAMPLE_RATE % rr;
		if (t > rr / 2) {
			t -= rr;
		}
		float mv = 0;
		for (float[] w : WAVES) {
			float d = (t - w[0]) / w[1];
			mv += w[2] * (float) Math.exp(-d * d / 2);
		}
		// Example: at the R peak the sum is about 1 mV, which gives about 273.
		return (short) (mv * UNITS_PER_MV);
	}
}
