/*
 * Imports configurations in a TimedTask: doInBackground hands its first execute argument to
 * ConfigTable.importTerms, and onPostExecute reports the count it returns.
 */
package app.config;

import android.content.Context;

import org.rennoro.xp.R;

import app.common.MessageUtils;
import app.common.TimedTask;

public class ImportConfigTask extends TimedTask<String> {

    public ImportConfigTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Unlike export, a count of zero still shows a message; only a negative result stays
        // silent.
        if (integer >= 0) {
            MessageUtils.showCountMessage(context, R.string.configs_imported, integer,
                    R.string.config_plural, R.string.config_singular);
        }
        // Runs whatever the count, after any count message has been shown.
        showToastIfSlow(800L);
    }

    @Override
    protected Integer doInBackground(String... strings) { return ConfigTable.importTerms(strings[0]); }
}
