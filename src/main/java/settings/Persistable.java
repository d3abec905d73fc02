package settings;

/** The name ViewState uses for {@link RecentEntry}. */
public interface Persistable extends RecentEntry
{
}
