/*
 * Loads each compiled file of a program into a freshly created Prolog system in the background,
 * then saves the system to an output path. While files load, each message the system portrays is
 * parsed into a Problem. After the task ends, these problems are grouped by file, stored under
 * task "load", and the problem screen is opened. A result of 0 shows a success message, positive
 * codes show an error description, and -1 (cancelled) shows nothing.
 */
package org.rennoro.xp.source;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ActivityUtils;
import app.common.MessageUtils;
import app.common.ProgressTask;
import app.common.TaskProgress;
import app.build.SourceFiles;
import app.problems.Problem;
import app.problems.ProblemStore;
import app.resource.ResourceProvider;

import components.AppComponents;

import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticParser;
import app.diagnostic.FileNameEntry;

import org.rennoro.processor.Factory;
import org.rennoro.xp.R;
import org.rennoro.xp.problem.ProblemActivity;

import prolog.PrologConstants;
import prolog.PrologObject;
import prolog.PrologSystem;

public class ExportTask extends ProgressTask<String> {

    private String fileName;
    private final TaskProgress exportProgress = new TaskProgress("Export");
    /**
     * Filled by the hook inside doInBackground and read in onPostExecute, which runs after
     * doInBackground has returned.
     */
    private final LinkedList<Problem> problems = new LinkedList<Problem>();

    public ExportTask(Context context) {
        super(context);
    }

    @Override protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Results: 0 is success, a positive value is an error code to describe, and negative
        // values show no message.
        if (result == 0) {
            MessageUtils.showMessage(context, R.string.directory_exported, fileName);
        } else if (result > 0) {
            MessageUtils.showText(context, new Factory().describeError(result));
        }

        if (problems.size() > 0) {
            // Each file's problems replace that file's earlier "load" problems.
            Map<String, List<Problem>> byLocation = new LinkedHashMap<>();
            // Grouping gives one updateProblems call per file, with that file's full list. The
            // LinkedHashMap keeps files in the order they first reported a problem.
            for (Problem problem : problems) {
                List<Problem> list = byLocation.get(problem.getLocation());
                if (list == null)
                    byLocation.put(problem.getLocation(), list = new LinkedList<>());
                list.add(problem);
            }
            for (Map.Entry<String, List<Problem>> entry : byLocation.entrySet())
                ProblemStore.getInstance().updateProblems(entry.getKey(), "load", entry.getValue());
            ProblemActivity.storeSelection(fileName, -1L);
            ActivityUtils.startActivity((AppCompatActivity) context, ProblemActivity.class);
        }
    }

    @Override protected Integer doInBackground(String... params) {
        // The first parameter is the program's file name, which is also the fallback problem
        // location. The second is the output path for save.
        fileName = params[0];
        String outpath = params[1];

        List<String> files = SourceFiles.findCompiledFiles(fileName);
        PrologSystem system = AppComponents.createSystem(59);
        // If no system can be created, a fixed positive code is returned, which onPostExecute
        // reports as an error.
        if (system == null) {
            return 2310;
        }

        final DiagnosticParser parser = DiagnosticParser.getInstance();
        final PrologSystem.PrologHook hook = new PrologSystem.PrologHook() {
            // Each system message becomes a Problem under task "load", filed by the file_name
            // attribute of the message, else under the exported location.
            @Override public int portrayMessage(int severity, String text) {
                // Wraps the text with its severity level name as a message(Level, [Text]) term so
                // that the parser can pull out attributes such as file_name/1.
                String query = String.format("message(%s, [%s])", PrologConstants.messageLevelNames[severity], text);
                Diagnostic diagnostic = parser.parse(system, query);
                FileNameEntry file = (FileNameEntry) diagnostic.getAttribute("file_name/1");
                problems.add(new Problem(file != null ? file.getValue() : fileName, "load", diagnostic));
                return text.length();

            }

            @Override public long openSourceSink(String fileName, int base, int offset) {
                PrologObject source = ResourceProvider.getInstance().open(system, fileName, base, offset);
                // A handle of 0 is returned when the resource cannot be opened.
                return (source != null) ? source.getHandle() : 0;
            }
        };
        system.addListener(hook);

        exportProgress.setTitle("load");
        int i = 0;
        for (String file: files) {
            exportProgress.setMessage(file);
            // The percentage is taken before file i loads. With 4 files it reads 0, 25, 50 and 75,
            // and the save step keeps the last value.
            exportProgress.setProgress(i * 100 / files.size());
            publishProgress(exportProgress);

            int code = system.load(file, 768);
            // The first failed load ends the export with that load's code. The system is destroyed
            // first, as it is on every return after creation.
            if (code != 0) {
                    system.destroy();
                    return code;
            }
            i++;
            // Cancellation is checked only between files, so a load in progress always finishes
            // before -1 is returned.
            if (cancelled) {
                system.destroy();
                return -1;
            }
        }

        exportProgress.setTitle("save");
        exportProgress.setMessage(outpath);
        publishProgress(exportProgress);

        int code = system.save(outpath, 0);
        system.destroy();
        return code;
    }
}
