/*
 * Callback contract for reporting task progress within a range and polling cancellation.
 */
package itec.util;

public interface ProgressListener {
	public void setRange(double min, double max);
	public void setProgress(String taskName, double progress);
	public boolean isCanceled();
}
