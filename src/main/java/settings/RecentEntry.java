package settings;

/**
 * An entry of a list that AppSettings persists: {@link #serialize()} gives the stored text and
 * {@link #parse(String)} reads it back.
 */
public interface RecentEntry
{
	boolean parse(String data);

	String serialize();

	String getKey();

	/** The text the recent menus show. */
	String getTitle();
}
