/*
 * Fixed processing switches: display, analysis and save are always on, inversion is off and the
 * mode is NO; only the filter flag changes.
 */
package com.calnenex.settings;

import test.com.TestCallEcgActivity;

/**
 * 心电处理设置：显示、分析、保存、基线滤波和信号反相。
 */
public final class EcgSettings {
	private static final EcgSettings instance = new EcgSettings();

	/**
	 * volatile, so a change made on one thread is seen by another thread calling isFilterEnabled;
	 * starts off.
	 */
	private volatile boolean filterEnabled = false;

	public static EcgSettings getInstance() {
		return instance;
	}

	public boolean isDisplayEnabled() {
		return true;
	}

	public boolean isAnalysisEnabled() {
		return true;
	}

	public boolean isSaveEnabled() {
		return true;
	}

	/** 基线重建（去除基线漂移的滤波） */
	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	public void setFilterEnabled(boolean enabled) {
		filterEnabled = enabled;
	}

	public boolean isInvertSignal() {
		return false;
	}

	public TestCallEcgActivity.Mode getMode() {
		return TestCallEcgActivity.Mode.NO;
	}
}
