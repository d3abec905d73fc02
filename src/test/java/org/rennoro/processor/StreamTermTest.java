/*
 * Checks round trips through streams and saved files, each on fresh default systems destroyed at
 * the end. Terms written to a file read back with their text, line position and variable names. A
 * database saved to a file loads into another system with its predicate. Opening a missing file
 * gives an error code that formats as an existence error.
 */
package org.rennoro.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.prolog.EngineFactory;
import prolog.PrologStream;
import prolog.PrologSystem;
import prolog.PrologTerm;

public class StreamTermTest {

    @Test
    public void termsWrittenToAFileReadBackWithTheirLinesAndNames() throws Exception {
        PrologSystem db = EngineFactory.createDefaultSystem();
        File file = File.createTempFile("terms", ".pl");
        PrologStream out = db.newStream();
        assertEquals(0, out.open(file.getPath(), 1, 0));
        out.writeTerm(db.newTerm("config('Top-level Loop', [n(1)])"), 1200, 29);
        out.nl();
        out.writeTerm(db.newTerm("p(X, Y) :- q(Y, X)"), 1200, 29);
        out.nl();
        out.close(0);

        PrologStream in = db.newStream();
        assertEquals(0, in.open(file.getPath(), 0, 0));
        PrologTerm[] names = new PrologTerm[1];
        // Read back, the config term prints without the spaces that followed its commas.
        assertEquals("config('Top-level Loop',[n(1)])", in.readTerm(2176, names).getText());
        PrologTerm clause = in.readTerm(2176, names);
        assertTrue(clause.hasFunctor(":-", 2));
        assertEquals(2, in.getMarker(0).getLineNumber());
        // names holds the clause's variable names, two of them, for X and Y.
        assertEquals(2, names[0].length());
        // A third read finds the end of the file.
        assertTrue(in.readTerm(2176, names).isEndOfFile());
        in.close(0);
        file.delete();
        db.destroy();
    }

    @Test
    public void aDatabaseSavesAsSourceTextThatLoadsAgain() throws Exception {
        PrologSystem db = EngineFactory.createDefaultSystem();
        File in = File.createTempFile("saved", ".pl"), out = File.createTempFile("saved", ".ql");
        Files.writeString(in.toPath(), "p(1).\np(X) :- q(X).\n");
        assertEquals(0, db.ensureLoaded(in.getPath(), 0));
        // save is called on the Database class, then a separate system loads the saved file and
        // must find p/1.
        assertEquals(0, ((Database) db).save(out.getPath(), 0));
        PrologSystem other = EngineFactory.createDefaultSystem();
        assertEquals(0, other.load(out.getPath(), 768));
        assertTrue(other.module("user", 0).lookupPredicate(other.addFunctor("p", 1)) != null);
        db.destroy();
        other.destroy();
        in.delete();
        out.delete();
    }

    @Test
    public void aMissingFileIsAnExistenceError() {
        PrologSystem db = EngineFactory.createDefaultSystem();
        int error = db.newStream().open("/no/such/file.pl", 0, 0);
        // open returns an error code rather than a stream, and getErrorString turns that code into
        // the term text.
        assertEquals("existence_error(source_sink, _)", db.getErrorString(error));
        db.destroy();
    }
}
