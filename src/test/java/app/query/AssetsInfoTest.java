/*
 * Checks that listing the help asset directory gives the text of a nested asset(Path, Children)
 * term. Each child is named by its full path, and a file holds an empty child list.
 */
package app.query;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Assets answer that a run configuration's goal can name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AssetsInfoTest {

    @Test
    public void theEntriesOfADirectoryAreListedUnderItsPath() {
        String tree = AssetsInfo.listAssets("help").getText();
        assertTrue(tree, tree.startsWith("asset(help,[asset('help/about"));
        assertTrue(tree, tree.contains("asset('help/welcome/welcome.pl',[])"));
    }
}
