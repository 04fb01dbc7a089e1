/**
 * A window whose page can be shown again after its state changed (after registration, say).
 */
public interface Reloadable {
	void reload();
}
