/*
 * Checks the conversion between JSON text and its Prolog term form, in both directions. In the
 * term form an object is {[Key = Value, ...]}, and literals such as null, or a string of
 * characters, are wrapped in @(...). Each test builds its own Prolog system and destroys it at the
 * end.
 */
package org.rennoro.xp.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import app.prolog.EngineFactory;
import prolog.PrologSystem;

public class JsonUtilsTest {

    @Test
    public void aJsonTermLineBecomesJsonText() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        String line = "{[action = toast, data = 'Hello, world', items = [1, 2.5, @(null)], text = @(\"ok\")]}";
        assertEquals("{\"action\":\"toast\",\"data\":\"Hello, world\",\"items\":[1,2.5,null],\"text\":\"ok\"}",
                JsonUtils.termToJsonText(system.newTerm(line, 256)));
        // A list whose tail is unbound is not a proper JSON array, so the conversion gives null
        // instead of text.
        assertNull(JsonUtils.termToJsonText(system.newTerm("[1, 2 | _]", 256)));
        system.destroy();
    }

    @Test
    public void aStringOfCharactersKeepsItsApostrophes() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        assertEquals("{\"data\":\"'Tis\"}", JsonUtils.termToJsonText(system.newTerm("{[data = @(\"'Tis\")]}", 256)));
        assertEquals("{\"data\":\"'\"}", JsonUtils.termToJsonText(system.newTerm("{[data = @(\"'\")]}", 256)));
        system.destroy();
    }

    @Test
    public void aJsonObjectBecomesATermLine() throws Exception {
        PrologSystem system = EngineFactory.createDefaultSystem();
        JSONObject json = new JSONObject("{\"action\":\"Go on\",\"ok\":true}");
        String text = JsonUtils.objectToTerm(system, json).getText(9);
        // The round trip is compared with the JSONObject's own text, so the key order and the
        // quoting have to match character for character.
        assertEquals(json.toString(), JsonUtils.termToJsonText(system.newTerm(text, 256)));
        system.destroy();
    }
}
