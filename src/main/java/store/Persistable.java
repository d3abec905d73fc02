package store;

/** The name KeyValueEntry uses for {@link settings.RecentEntry}. */
public interface Persistable extends settings.RecentEntry
{
}
