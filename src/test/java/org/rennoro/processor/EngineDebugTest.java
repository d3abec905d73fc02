/*
 * Drives a Prolog process through its debugger. Each test gets a fresh process from Factory, whose
 * database has a two-clause len/2 loaded from a temp file. A listener queues the engine's result
 * on step event 0, and next() waits up to 20 seconds for it. Because query returns before the goal
 * has run, checks of ports, frames and registers follow a next() that returned the expected stop.
 * The frames helper names each frame by predicate and 1-based clause through the database's debug
 * info, followed by the frame's term.
 */
package org.rennoro.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.prolog.EngineFactory;
import prolog.PrologCursor;
import prolog.PrologEngine;
import prolog.PrologFrame;
import prolog.PrologModule;
import prolog.PrologPredicate;
import prolog.PrologRunner;
import prolog.PrologStatistic;
import prolog.PrologSystem;

public class EngineDebugTest {

    private PrologRunner process;
    private PrologSystem db;
    private PrologEngine engine;
    private File file;
    /**
     * The listener fills this queue and next() drains it, so the test thread can wait for a run
     * that reports asynchronously.
     */
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        process = new Factory().createProcess();
        // The process is started first; the database and engine are read from it only after
        // execute reports 0.
        assertEquals(0, process.execute(0, 0, 0, 0));
        db = process.getDatabase();
        engine = process.getEngine();
        engine.addListener(new PrologEngine.EngineListener() {
            @Override public int handleStep(PrologEngine sender, int event) {
                // Only event 0 queues a result; every event is answered with 0.
                if (event == 0) results.add(sender.getResult());
                return 0;
            }
            @Override public int handleRetry(PrologEngine sender, int event) { return 1; }
        });
        file = File.createTempFile("len", ".pl");
        // Clause 1 is the base case len([], 0), and clause 2 recurses on the tail and adds one. So
        // len([a,b], N) gives N = 2 after two recursive calls.
        Files.writeString(file.toPath(), "len([], 0).\nlen([_|T], N) :-\n    len(T, M),\n    N is M + 1.\n");
        assertEquals(0, db.ensureLoaded(file.getPath(), 0));
    }

    @After
    public void stop() {
        process.destroy();
        file.delete();
    }

    private int next() throws InterruptedException {
        Integer result = results.poll(20, TimeUnit.SECONDS);
        // A timeout gives -1, which no expected result equals, so a run that never reports fails
        // its assertion instead of hanging the test.
        return result == null ? -1 : result;
    }

    /** predicate/clause (1-based) of each frame, top first */
    private String frames() {
        StringBuilder b = new StringBuilder();
        for (PrologFrame frame : engine.getFrames()) {
            PrologCursor info = db.getDebugInfo(frame.getCodeAddress(), frame.getContext());
            // getClauseIndex counts from 0, hence the + 1, so the first clause prints as #1.
            b.append(info.getPredicate()).append('#').append(info.getClauseIndex() + 1).append(frame.getTerm()).append(' ');
        }
        return b.toString().trim();
    }

    private PrologPredicate len() {
        // Looks len/2 up in module user by its functor on each call.
        return db.module("user", 0).lookupPredicate(db.addFunctor("len", 2));
    }

    @Test
    public void aDebugRunStopsAtItsFirstPortAndSteps() throws Exception {
        // With this signal set before the query, the run stops at its first port and reports 5
        // instead of running through.
        engine.setSignal(6);
        assertEquals(0, engine.query("len([a,b], N)"));
        assertEquals(5, next());
        assertEquals(1, engine.getPort());
        // At the first stop only the call to len/2 is on the stack, with N still unbound and
        // printed as A.
        assertEquals("len/2#1[[a,b],A]", frames());
        assertEquals(2, engine.getControlRegister(8));
        // Control register 8 reads 2 here, and general register 2 holds the call's arguments;
        // numbervars(0) names the unbound N as A for printing.
        assertEquals("[[a,b],A]", engine.getGeneralRegister(2).numbervars(0).toString());

        // A step call returns 0 at once; the stop it leads to arrives through next().
        assertEquals(0, engine.step(0, 0, 0));
        assertEquals(5, next());
        assertEquals(1, engine.getPort());
        // a frame whose clause is chosen holds its variables T, N, M (not _), last first
        assertEquals("len/2#1[[b],A] len/2#2[A,B,[b]]", frames());

        engine.step(1, 0, 0);
        assertEquals(5, next());
        assertEquals(2, engine.getPort());
        // The variables print in the order M, N, T. The inner clause-2 frame has M = 0 from the
        // base case and N = 1, while the outer frame has M = 1 and N still unbound.
        assertEquals("len/2#2[0,1,[]] len/2#2[1,A,[b]]", frames());

        engine.step(2, 0, 0);
        assertEquals(5, next());
        assertEquals(2, engine.getPort());
        // Only the outer frame is left, with M = 1 and N = 2, the answer that the resumed run
        // reports.
        assertEquals("len/2#2[1,2,[b]]", frames());

        // Debug mode and the signal are cleared before resuming, and the run then ends with result
        // 0 and the binding N = 2.
        engine.setDebugMode(0);
        engine.setSignal(0);
        assertTrue(engine.canResume());
        engine.resume();
        assertEquals(0, next());
        assertEquals("[N=2]", engine.result().toString());
    }

    @Test
    public void aBreakpointOnAClauseStopsTheRunThere() throws Exception {
        // getClauseAddress takes a 1-based index, so this is the recursive clause, which
        // getDebugInfo reports as index 1.
        long address = len().getClauseAddress(2);
        assertEquals(0, db.toggleBreakpoint(address, true));
        // The head of clause 1 does not match [x], so the run reaches clause 2 and stops on its
        // breakpoint with signal 1.
        assertEquals(0, engine.query("len([x], N)"));
        assertEquals(5, next());
        assertEquals(1, engine.getSignal());
        PrologFrame top = engine.getFrames()[0];
        assertEquals(address, top.getCodeAddress());
        assertTrue(top.isCurrent());
        assertEquals(1, db.getDebugInfo(top.getCodeAddress(), top.getContext()).getClauseIndex());
        db.toggleBreakpoint(address, false);
        // run to the first clause, once
        assertEquals(0, engine.step(3, len().getClauseAddress(1), 1));
        assertEquals(5, next());
        // This stop is at clause 1, reached by the recursive call len([], M).
        assertEquals(len().getClauseAddress(1), engine.getFrames()[0].getCodeAddress());
        engine.resume();
        assertEquals(0, next());
    }

    @Test
    public void aRunningGoalBreaksIntoTheDebugger() throws Exception {
        // loop/1 never ends on its own, so the goal is still running when suspend is called 100 ms
        // later.
        Files.writeString(file.toPath(), "loop(N) :- M is N + 1, loop(M).\n");
        ((Database) db).consult(file.getPath(), 0);
        assertEquals(0, engine.query("loop(0)"));
        Thread.sleep(100);
        // suspend(0) breaks into the running goal. next gives 5 and the signal reads 2, where a
        // breakpoint stop reads 1.
        assertEquals(0, engine.suspend(0));
        assertEquals(5, next());
        assertEquals(2, engine.getSignal());
        assertTrue(frames().startsWith("loop/1#1"));
        PrologFrame top = engine.getFrames()[0];
        // The top frame's predicate lists the temp file, by path, as its first source.
        assertEquals(file.getPath(), db.getDebugInfo(top.getCodeAddress(), top.getContext()).getPredicate().getSourceFiles()[0].getName());
        // suspend(1) at the stop ends the goal, which reports 3.
        engine.suspend(1);
        assertEquals(3, next());
    }

    @Test
    public void modulesAndPredicatesListWithTheirClauses() throws Exception {
        File shapes = File.createTempFile("shapes", ".pl");
        Files.writeString(shapes.toPath(), ":- module(shapes, [area/2]).\narea(square(A), S) :- S is A * A.\n");
        assertEquals(0, db.ensureLoaded(shapes.getPath(), 0));
        // getModules gives exactly user and shapes, in that order.
        assertEquals(List.of("user", "shapes"), Arrays.stream(db.getModules()).map(PrologModule::getName).collect(Collectors.toList()));
        shapes.delete();
        PrologModule user = Arrays.stream(db.getModules()).filter(m -> m.getName().equals("user")).findFirst().get();
        PrologPredicate len = Arrays.stream(user.getPredicates()).filter(p -> p.getFunctor().getName().equals("len")).findFirst().get();
        assertEquals(2, len.getClauseCount());
        assertEquals(file.getPath(), len.getSourceFiles()[0].getName());
        assertTrue(len.getCodeSize() > 0);
        // Index 1 is the base clause, and a loaded clause has a nonzero address.
        assertNotEquals(0L, len.getClauseAddress(1));
    }

    @Test
    public void aDatabaseDestroyedDuringAWalkOfItsModulesWaitsForTheWalk() throws Exception {
        // A second system apart from the process, so only this one is destroyed.
        Database other = (Database) EngineFactory.createDefaultSystem();
        Thread destroyer = new Thread(other::destroy);
        boolean[] existedDuringWalk = new boolean[1];
        other.forEachModule(module -> {
            // destroy is started from inside the walk callback, while the walk is still in
            // progress.
            destroyer.start();
            // until destroy waits for the walk, or has run
            while (destroyer.isAlive() && destroyer.getState() != Thread.State.BLOCKED) Thread.yield();
            // The loop stops once destroy is blocked or has finished. Had destroy not waited for
            // the walk, exists would read false here.
            existedDuringWalk[0] = other.exists();
            return 1;
        });
        destroyer.join();
        // The system existed throughout the walk, and destroy completed once the walk returned.
        assertTrue(existedDuringWalk[0]);
        assertFalse(other.exists());
    }

    @Test
    public void statisticsFollowTheRun() throws Exception {
        // Heap size is read only after the goal has finished with result 0.
        assertEquals(0, engine.query("numlist(1, 50000, L), length(L, N)"));
        assertEquals(0, next());
        PrologStatistic heap = Arrays.stream(engine.getStatistics()).filter(s -> s.getName().equals("Heap size")).findFirst().get();
        assertTrue(((Number) heap.getValue()).intValue() > 0);
    }
}
