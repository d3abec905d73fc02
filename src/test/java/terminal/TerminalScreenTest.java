package terminal;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The screen of the VT100 emulator: control characters and escape sequences.
 */
public class TerminalScreenTest {

    private static EmulatorSession screen(int columns, int rows, String... outputs) {
        EmulatorSession session = new EmulatorSession(false);
        session.updateSize(columns, rows);
        for (String output : outputs) {
            byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
            session.appendOutput(bytes, 0, bytes.length);
        }
        return session;
    }

    @Test
    public void controlCharactersMoveTheCursor() {
        // CR LF start a line, BS steps back, TAB goes to the next multiple of 8, the backspace echo
        // (cursor left, erase to the end of the line) removes the last character.
        EmulatorSession session = screen(20, 3, "abc\r\nxy\bZ\tT\r\nok!\u001b[D\u001b[K");
        assertEquals("abc\nxZ      T\nok\n", session.getTranscriptText());
    }

    @Test
    public void linesScrollIntoTheTranscriptAndLongLinesWrap() {
        EmulatorSession session = screen(4, 2, "one\r\ntwo\r\nthree");
        assertEquals("one\ntwo\nthre\ne\n", session.getTranscriptText());
    }

    @Test
    public void cursorPositionAndEraseSequences() {
        EmulatorSession session = screen(6, 3, "aaaaaa\r\nbbbbbb\r\ncccccc", "\u001b[2;3Hx\u001b[1K\u001b[3;1H\u001b[J");
        assertEquals("aaaaaa\n    bb\n\n", session.getTranscriptText());
        session = screen(6, 2, "gone", "\u001b[2J\u001b[Hnew");
        assertEquals("new\n\n", session.getTranscriptText());
    }

    @Test
    public void aCharacterSplitAcrossWritesIsDecodedWhole() {
        byte[] bytes = "é!".getBytes(StandardCharsets.UTF_8);
        EmulatorSession session = new EmulatorSession(false);
        session.appendOutput(bytes, 0, 1);
        session.appendOutput(bytes, 1, bytes.length - 1);
        assertEquals("é!", session.getTranscriptText().split("\n")[0]);
    }
}
