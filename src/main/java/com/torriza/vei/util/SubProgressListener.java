/*
 * setProgress rescales progress from min..max onto start..end. With start 0.2, end 0.6 and a range
 * of 0 to 10, a progress of 5 gives a share of 0.5 and reports 0.4 to the parent.
 */
package com.torriza.vei.util;

import itec.util.ProgressListener;

/**
 * A part of a parent's progress: its own range, 0 to 1 until set, is mapped onto start to end of
 * the parent's. Cancelling is the parent's.
 */
public class SubProgressListener implements ProgressListener {

	private final ProgressListener parent;
	private final double start;
	private final double end;
	private double min = 0;
	private double max = 1;

	public SubProgressListener(ProgressListener parent, double start, double end) {
		this.parent = parent;
		this.start = start;
		this.end = end;
	}

	public void setRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public void setProgress(String taskName, double progress) {
		// An empty range always reports start. Progress outside the range is not clamped, so it
		// lands before start or past end.
		double share = max == min ? 0 : (progress - min) / (max - min);
		parent.setProgress(taskName, start + share * (end - start));
	}

	public boolean isCanceled() {
		return parent.isCanceled();
	}
}
