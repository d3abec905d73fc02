/*
 * Checks the editor's scanners against a default system. TokenCounter reports colouring spans as
 * an action code with a start and a length, and SimpleTokenizer reports one code per token. The
 * spans helper collects spans up to and including the one with action 3, which the tests expect as
 * a zero-length span at the end of the range. Calling setInput again rescans a sub-range.
 */
package app.tokenizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.prolog.EngineFactory;
import prolog.PrologSystem;

public class TokenCounterTest {

    private static final String TEXT = "p(X) :- write('hi'). % done";

    /** action, start and length of each span until the end of data */
    private static List<String> spans(TokenCounter counter) {
        List<String> spans = new ArrayList<>();
        int action;
        do {
            action = counter.nextToken();
            spans.add(action + "@" + counter.getStart() + "+" + counter.getLength());
        } while (action != 3);
        return spans;
    }

    @Test
    public void colouringSpansJoinPlainTokens() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        TokenCounter counter = new TokenCounter(system);
        counter.setInput(TEXT, 0, TEXT.length());
        // Plain tokens merge into one span. 'p(X) :- write(' is one span of 14, the quoted 'hi'
        // takes 14..17, ') ' with the dot takes 18..20, the comment takes 21..26, and the end span
        // sits at 27 with length 0.
        assertEquals(List.of("0@0+14", "1@14+4", "0@18+3", "2@21+6", "3@27+0"), spans(counter));
        system.destroy();
    }

    @Test
    public void aRangeIsScannedFromItsOwnStart() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        TokenCounter counter = new TokenCounter(system);
        counter.setInput(TEXT, 0, TEXT.length());
        counter.nextToken();
        // The earlier nextToken left the counter partway through the text. The new range 14+4
        // starts scanning at 14, so the quoted atom comes first and the end span falls at 18.
        counter.setInput(TEXT, 14, 4);
        assertEquals(List.of("1@14+4", "3@18+0"), spans(counter));
        system.destroy();
    }

    @Test
    public void simpleTokenizerGivesEachTokenCode() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        SimpleTokenizer tokenizer = new SimpleTokenizer(system);
        String text = "X1 = \"s\", 0'a + 1.5e3 /* c */ 2.";
        tokenizer.setInput(text, 0, text.length());
        List<Integer> codes = new ArrayList<>();
        for (int code = tokenizer.nextToken(); code != 9; code = tokenizer.nextToken()) {
            // Code 9 ends the loop and code 10 is left out, so the expected array holds ten codes
            // in token order.
            if (code != 10) codes.add(code);
        }
        assertArrayEquals(new Object[] {4, 1, 6, 7, 2, 1, 3, 12, 2, 8}, codes.toArray());
        system.destroy();
    }
}
