/*
 * Exports configurations in a TimedTask: doInBackground hands its first execute argument to
 * ConfigTable.exportTerms, and onPostExecute reports the count it returns.
 */
package app.config;

import android.content.Context;

import org.rennoro.xp.R;

import app.common.MessageUtils;
import app.common.TimedTask;

public class ExportConfigTask extends TimedTask<String> {

    public ExportConfigTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // A zero or negative count shows no message, so feedback appears only when at least one
        // configuration was exported.
        if (integer > 0) {
            MessageUtils.showCountMessage(context, R.string.configs_exported, integer,
                    R.string.config_plural, R.string.config_singular);
        }
    }

    @Override
    protected Integer doInBackground(String... strings) { return ConfigTable.exportTerms(strings[0]); }
}
