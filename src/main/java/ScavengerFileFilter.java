/**
 * Marks the summaries a backup browser builds over one backup's files.
 */
public interface ScavengerFileFilter {
}
