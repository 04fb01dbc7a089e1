import java.io.File;

import org.apache.commons.lang3.Pair;

/**
 * A photo summary: a list of the backup's picture and video files, exported by selection.
 */
public abstract class PhotoGallerySummary extends ScavengerPhotoSummary {
	protected String myTitle;
	protected boolean isSorted;

	@Override
	public boolean doCustomSave(String name, Keybag kb, boolean isPayment, File dir, String pass, int[] selected, ProgressCallback callback) {
		throw new UnsupportedOperationException("camera roll issue");
	}

	@Override
	public Pair[] getInfoLabels() {
		throw new UnsupportedOperationException("camera roll issue");
	}
}
