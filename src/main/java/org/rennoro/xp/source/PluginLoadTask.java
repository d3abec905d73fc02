package org.rennoro.xp.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;

import app.resource.ResourceProvider;

/**
 * Reads a source file off the UI thread, then builds its editor on the UI thread (the editor
 * makes a Handler) and hands the page to the callback. An unreadable file reports error 1.
 */
public class PluginLoadTask extends AsyncTask<Void, Void, String> {

    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final PluginDescriptor descriptor;
    private final Plugin.Callback callback;

    public PluginLoadTask(Context context, PluginDescriptor descriptor, Plugin.Callback callback) {
        this.context = context;
        this.descriptor = descriptor;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Decoded with the default charset, as the editor's text is encoded for the engine.
        try (InputStream in = ResourceProvider.getInstance().openInputStream(descriptor.getSummary())) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String text) {
        if (text == null)
            callback.onError(1);
        else
            callback.onLoaded(descriptor, new SourceViewPanel(new SourceEditor(text)));
    }
}
