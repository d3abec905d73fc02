/*
 * Runs goals on a fresh process per test and checks answers, output, input, errors and loading.
 * The user streams are bound to one in-memory provider: writes append to output, and reads take
 * from input, returning 0 once it is used up. A listener queues the result on step event 0. run()
 * sends a goal and waits up to 20 seconds for its first result, and next() waits for the following
 * one, for example after resume. Tests add input under the provider's lock, which its read and
 * write also take.
 */
package org.rennoro.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.prolog.IdleWaiter;
import app.prolog.StreamFactory;
import prolog.PrologEngine;
import prolog.PrologRunner;
import prolog.PrologStreamProvider;
import prolog.PrologSystem;

public class EngineRunTest {

    private PrologRunner process;
    private PrologSystem db;
    private PrologEngine engine;
    private final StringBuilder output = new StringBuilder();
    private final StringBuilder input = new StringBuilder();
    /** results of the idle steps, in order */
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    /** hands out what was typed so far, and nothing (0) when that is used up */
    private final PrologStreamProvider console = new PrologStreamProvider() {
        @Override public int control(int a, int b, int c, int d) { return 0; }
        @Override public synchronized int write(byte[] data, int n) { output.append(new String(data, 0, n, StandardCharsets.UTF_8)); return n; }
        @Override public synchronized int read(byte[] data, int n) {
            byte[] bytes = input.toString().getBytes(StandardCharsets.UTF_8);
            int k = Math.min(n, bytes.length);
            System.arraycopy(bytes, 0, data, 0, k);
            // The consumed prefix is removed by its length in chars, found by decoding the k
            // bytes; for ASCII input such as "foo(bar).\n" that equals k.
            input.delete(0, new String(bytes, 0, k, StandardCharsets.UTF_8).length());
            return k;
        }
        @Override public int close() { return 0; }
    };

    @Before
    public void start() {
        process = new Factory().createProcess();
        assertEquals(0, process.execute(0, 0, 0, 0));
        db = process.getDatabase();
        engine = process.getEngine();
        // The console provider is passed for both stream roles.
        assertTrue(StreamFactory.setupUserStreams(db, engine, console, console, true));
        engine.addListener(new PrologEngine.EngineListener() {
            @Override public int handleStep(PrologEngine sender, int event) {
                if (event == 0) results.add(sender.getResult());
                return 0;
            }
            @Override public int handleRetry(PrologEngine sender, int event) { return 1; }
        });
    }

    @After
    public void stop() {
        process.destroy();
    }

    private int run(String goal) throws InterruptedException {
        assertEquals(0, engine.query(goal));
        return next();
    }

    private int next() throws InterruptedException {
        Integer result = results.poll(20, TimeUnit.SECONDS);
        return result == null ? -1 : result;
    }

    @Test
    public void aLoadedProgramAnswersWithBindings() throws Exception {
        File file = File.createTempFile("app", ".pl");
        Files.writeString(file.toPath(), "app([], L, L).\napp([H|T], L, [H|R]) :- app(T, L, R).\n");
        assertEquals(0, db.ensureLoaded(file.getPath(), 0));
        // Clause 1 answers first, so X = [] and Y takes the whole list.
        assertEquals(0, run("app(X, Y, [a, b])"));
        assertEquals("[X=[],Y=[a,b]]", engine.result().toString());
        assertTrue(engine.canResume());
        // resume backtracks into clause 2 for the next answer, which comes through next rather
        // than run.
        engine.resume();
        assertEquals(0, next());
        assertEquals("[X=[a],Y=[b]]", engine.result().toString());
        // a process started after this one loads the same file afresh
        process.destroy();
        start();
        assertEquals(0, db.ensureLoaded(file.getPath(), 0));
        assertEquals(0, run("app([a], [b], L)"));
        file.delete();
    }

    @Test
    public void aProgramLoadsFromAnAssetLocationThroughTheHooks() throws Exception {
        List<String> opened = new ArrayList<>();
        db.addListener(new PrologSystem.PrologHook() {
            @Override public long openSourceSink(String name, int mode, int options) {
                opened.add(name);
                // Names starting with asset: are answered with a string stream holding two colour
                // facts; other names get 0.
                return name.startsWith("asset:") ? StreamFactory.createStringStream(db, "colour(red).\ncolour(green).\n").getHandle() : 0;
            }
            @Override public int portrayMessage(int level, String text) { return 0; }
        });
        assertEquals(0, db.ensureLoaded("asset:/lib/colours.pl", 0));
        assertEquals(List.of("asset:/lib/colours.pl"), opened);
        assertEquals(0, run("findall(C, colour(C), L)"));
        // The unbound C prints as an engine-made _Name, which the replace folds to _ so the text
        // compares stably.
        assertEquals("[C=_,L=[red,green]]", engine.result().toString().replaceAll("_\\w+", "_"));
        // a program's own consult and open go through the hooks too
        assertEquals(0, run("['asset:/lib/colours.pl'], colour(green)"));
        assertEquals(0, run("open('asset:/lib/colours.pl', read, S), read(S, T), close(S)"));
        // result() is the bindings list [S=..., T=...]. Arg 2 is its tail, arg 1 of that is T=...,
        // and its arg 2 is the term that was read.
        assertEquals("colour(red)", engine.result().getArg(2).getArg(1).getArg(2).toString());
        // Three opens in all: ensureLoaded, the program's consult and the program's open.
        assertEquals(List.of("asset:/lib/colours.pl", "asset:/lib/colours.pl", "asset:/lib/colours.pl"), opened);
    }

    @Test
    public void outputGoesToTheJavaStream() throws Exception {
        assertEquals(0, run("write(hello), nl, format('~w-~a~n', [1, b])"));
        // nl and format's ~n each write a newline, so the output has two lines.
        assertEquals("hello\n1-b\n", output.toString());
    }

    @Test
    public void aReadWaitsForInputThatComesLater() throws Exception {
        // With no input yet, the read leaves the goal pending and run reports 4.
        assertEquals(4, run("read(X), write(got(X))"));
        assertTrue(engine.isPending());
        assertTrue(engine.getBall().isFunctor("read", 1));
        // Input is appended under the same console lock that read takes; resume then lets the
        // pending read finish.
        synchronized (console) { input.append("foo(bar).\n"); }
        assertEquals(0, engine.resume());
        assertEquals(0, next());
        assertEquals("got(foo(bar))", output.toString());
        assertEquals("[X=foo(bar)]", engine.result().toString());
    }

    @Test
    public void aReadFromTheUserInputAliasGetsTheJavaInput() throws Exception {
        synchronized (console) { input.append("hello(world).\n"); }
        // Input supplied before the goal is read at once through the user_input alias, so run
        // reports 0.
        assertEquals(0, run("read_term(user_input, X, [])"));
        assertEquals("[X=hello(world)]", engine.result().toString());
    }

    @Test
    public void errorsEndTheGoal() throws Exception {
        // An unknown procedure ends the goal with 2, and the brief shows the culprit as _.
        assertEquals(2, run("no_such_predicate(1)"));
        assertEquals("existence_error(procedure, _)", engine.getBrief());
        assertEquals(2, run("throw(x)"));
        assertEquals("x", engine.getBall().toString());
        // Plain failure reports 1 and leaves nothing to resume.
        assertEquals(1, run("fail"));
        assertFalse(engine.canResume());
        // catch/3 does not stop halt: the goal ends with 3 and the brief Halt 7, and later goals
        // still run.
        assertEquals(3, run("catch(halt(7), _, true)"));
        assertEquals("Halt 7", engine.getBrief());
        // a halt that SWI binds itself still ends only the goal
        assertEquals(3, run("G = (true, halt), call(G)"));
    }

    @Test
    public void aRunningGoalIsAborted() throws Exception {
        assertEquals(0, engine.query("repeat, atom_length(abc, _), fail"));
        // After waitUntilIdle the engine is idle, the looping goal's queued result is 3, and a new
        // goal runs as usual.
        IdleWaiter.waitUntilIdle(engine);
        assertTrue(engine.isIdle());
        assertEquals(3, next());
        assertEquals(0, run("true"));
    }

    @Test
    public void aPendingReadEndsWithTheProcess() throws Exception {
        // The goal stays pending on empty input, and destroying the process still ends it.
        assertEquals(4, run("read(_)"));
        process.destroy();
        assertFalse(process.exists());
    }

    @Test
    public void loadMessagesCarryTheirLines() throws Exception {
        List<String> messages = new ArrayList<>();
        db.addListener(new PrologSystem.PrologHook() {
            @Override public long openSourceSink(String name, int mode, int options) { return 0; }
            // Each message is recorded as its level followed by its text.
            @Override public int portrayMessage(int level, String text) { messages.add(level + " " + text); return 1; }
        });
        File file = File.createTempFile("bad", ".pl");
        Files.writeString(file.toPath(), "p(1).\np(2).\nq(X) :- p(X.\nr(a).\n");
        db.ensureLoaded(file.getPath(), 0);
        assertEquals(1, messages.size());
        // The message comes at level 2, its text starts with the file_name and line_number(3)
        // attributes, and it holds a message(...) attribute.
        assertTrue(messages.get(0), messages.get(0).startsWith("2 file_name('" + file.getPath() + "'), line_number(3), "));
        assertTrue(messages.get(0), messages.get(0).contains("message("));
        file.delete();
    }
}
