package org.rennoro.xp.source;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.common.MessageUtils;
import app.common.TimedTask;

/**
 * Writes a source text to its location: a content: URI through the content resolver, else a file
 * path. The editor's own resolver in ResourceProvider is read-only, so it is not used here.
 * Result 0 is success; 1 shows the error.
 */
public class SaveTask extends TimedTask<Void> {

    private final String location;
    private final String text;
    private String error;

    public SaveTask(Context context, String location, String text) {
        super(context);
        this.location = location;
        this.text = text;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try (OutputStream out = location.startsWith("content:")
                ? context.getContentResolver().openOutputStream(Uri.parse(location), "wt")
                : new FileOutputStream(location)) {
            // Encoded with the default charset, as files are read.
            out.write(text.getBytes());
            return 0;
        } catch (IOException | RuntimeException e) {
            error = e.getMessage();
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result != 0)
            MessageUtils.showText(context, String.valueOf(error));
    }
}
