/*
 * Checks that the parser, given the engine's system from the app components, turns a
 * message(Level, Attributes) line into a Diagnostic. The Diagnostic carries severity, line, text
 * and typed attribute entries looked up by name/arity keys, while plain output text gives a
 * diagnostic whose line is -1.
 */
package app.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import components.AppComponents;
import prolog.PrologSystem;

/** Message lines read by the engine into diagnostics; other output is no diagnostic. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiagnosticParserTest
{
	@Test
	public void messageLinesBecomeDiagnostics()
	{
		PrologSystem system = AppComponents.getInstance().getSystem();
		DiagnosticParser parser = DiagnosticParser.getInstance();

		Diagnostic error = parser.parse(system,
			"message(error, [file_name('/a b.pl'), line_number(3), char_start(10), message('Unknown procedure')])");
		// The error level maps to severity 2. line_number and message fill the plain getters,
		// while file_name and char_start stay reachable as typed entries.
		assertEquals(2, error.getSeverity());
		assertEquals(3, error.getLine());
		assertEquals("Unknown procedure", error.getMessage());
		assertEquals("/a b.pl", ((FileNameEntry) error.getAttribute("file_name/1")).getValue());
		assertEquals(10, ((IntEntry) error.getAttribute("char_start/1")).getValue());

		Diagnostic element = parser.parse(system,
			"message(informational, [element(variable, color, '#ff0000'), region(4, 1)])");
		assertTrue(element.isElement());
		assertEquals("color", ((ElementEntry) element.getAttribute("element/3")).getKind());
		// The colour value keeps the quotes it was written with in the term.
		assertEquals("'#ff0000'", ((ElementEntry) element.getAttribute("element/3")).getValue());
		assertEquals(4, ((RegionEntry) element.getAttribute("region/2")).getOffset());
		assertTrue(element.getLine() != -1);

		// Text that is not a message term still parses, but its line is -1.
		assertEquals(-1, parser.parse(system, "Hello world").getLine());
	}
}
