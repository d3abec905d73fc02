/*
 * Plugin whose attach runs a PluginLoadTask through execute(), given the context, descriptor and
 * callback it receives.
 */
package org.rennoro.xp.source;

import android.content.Context;

import adapt.Adaptable;

import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;

public class SourceTaskFactory implements Plugin {

    @Override
    public void attach(Context context, PluginDescriptor desc, Adaptable parent,
                       Callback callback) {
        new PluginLoadTask(context, desc, callback).execute();
    }

}
