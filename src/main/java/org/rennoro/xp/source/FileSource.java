package org.rennoro.xp.source;

import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.xp.R;

import app.resource.ResourceUtils;

/**
 * A source file opened in an editor page. Its location (a path or a content: URI) is the
 * summary and the key that finds the page again.
 */
public class FileSource implements PluginDescriptor {

    private final String location;

    public FileSource(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public Class<? extends Plugin> getPluginClass() {
        return SourceTaskFactory.class;
    }

    /**
     * The icon of the page.
     */
    @Override
    public int getIcon() {
        return R.drawable.source_open;
    }

    @Override
    public String getKey() {
        return location;
    }

    @Override
    public String getName() {
        return ResourceUtils.resolveDisplayName(location);
    }

    @Override
    public String getSummary() {
        return location;
    }
}
