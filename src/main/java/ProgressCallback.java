/**
 * Receives the progress of a long task, such as a summary's scan or export.
 */
public interface ProgressCallback {
	void setMax(int max);

	void incrementProgress(int amount);

	void resetProgress();
}
