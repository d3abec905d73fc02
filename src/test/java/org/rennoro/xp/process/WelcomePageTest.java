/*
 * Tests the help pages, which are programs shown in a WebViewEx. The main activity launches the
 * welcome page at start. Because the page runs no script here, the test calls the WebBridge
 * registered as PL itself and fires onPageFinished by hand. Program output reaches the page as
 * javascript:onInput(...) URLs, so the last loaded URL is what the tests read back. Actions sent
 * through the bridge start activities, and the navigation menu opens pages without launching
 * duplicates.
 */
package org.rennoro.xp.process;

import static org.rennoro.xp.Waiting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.R;
import org.rennoro.xp.Waiting;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.config.RunConfigsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.debug.ui.ProcessRegistry;

/**
 * Issue 7: the welcome, about and help pages are web-view programs. Robolectric's WebView runs no
 * script, so the test does the page's part through the same PL bridge methods a page calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WelcomePageTest {
    /**
     * Built at the start of each test; the failure detail of waitFor reads its title.
     */
    private MainActivity activity;


    /**
     * Wraps the shared wait with a failure detail that gives the activity title and each
     * registered launch's title, ending each with a semicolon, so a timeout shows which page was
     * reached.
     */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        Waiting.waitFor(what, condition, () -> {
            StringBuilder launches = new StringBuilder();
            for (int i = 0; i < ProcessRegistry.getInstance().size(); i++)
                launches.append(ProcessRegistry.getInstance().getProcessAt(i).getTitle()).append(';');
            return ", title " + activity.getTitle() + ", launches " + launches;
        });
    }

    @After
    public void removeLaunches() throws InterruptedException {
        ConsoleRunTest.closeAllLaunches();
    }

    private MenuFeature currentPage() {
        ViewManager pages = activity.findViewById(R.id.view_manager);
        return pages.getCurrentModelView();
    }

    /**
     * Valid only once the current page is a WebViewEx, which is why the tests wait for that before
     * anything else.
     */
    private ShadowWebView page() {
        return shadowOf((WebViewEx) currentPage());
    }

    private WebBridge bridge() {
        // The same object the page registered as its JavaScript interface named PL, so a call here
        // is the call page script would make.
        return (WebBridge) page().getJavascriptInterface("PL");
    }

    /** What a WebView does once a page has loaded. */
    private void finishLoading() {
        WebViewEx view = (WebViewEx) currentPage();
        // The shadow WebView never finishes loading by itself. So the client's onPageFinished is
        // called with the last URL, and the looper is then idled so that work posted by it runs.
        page().getWebViewClient().onPageFinished(view, page().getLastLoadedUrl());
        idle();
    }

    @Test
    public void theWelcomeProgramShowsItsPageAndAnswersIt() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the welcome page", () -> currentPage() instanceof WebViewEx
                && "file:///android_asset/help/welcome/welcome.html".equals(page().getLastLoadedUrl()));
        assertEquals("Welcome", activity.getTitle().toString());
        finishLoading();
        // Once loading has finished, the first thing sent to the page is an onInput object that
        // begins with the connectivity key.
        assertTrue(page().getLastLoadedUrl(), page().getLastLoadedUrl().startsWith("javascript:onInput({\"connectivity\":"));

        // The page's query box goes to the program's input and the answer comes back to the page.
        bridge().onOutput("{\"goal\":\"X is 6*7\"}");
        waitFor("the answer", () -> "javascript:onInput({\"answer\":\"42 is 6*7\"})".equals(page().getLastLoadedUrl()));

        bridge().onToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomeActionsReachTheirJobs() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the welcome page", () -> currentPage() instanceof WebViewEx);
        WebBridge bridge = bridge();

        // run-configs starts the run configurations screen as a plain activity.
        bridge.onAction("{\"action\":\"run-configs\"}");
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunConfigsActivity.class.getName(), started.getComponent().getClassName());

        bridge.onAction("{\"action\":\"run-quick-load\"}");
        idle();
        // run-quick-load starts an activity for a result, and the request code is checked as it
        // stands. The same intent is also taken off the plain started list, so the final null
        // check sees only starts made later.
        assertEquals(1336, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).getNextStartedActivity();

        // An unknown action and text that is not JSON both start nothing.
        bridge.onAction("{\"action\":\"no-such-action\"}");
        bridge.onAction("not json");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void helpPagesOpenOnceAndCloseFromTheirMenu() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the welcome page", () -> currentPage() instanceof WebViewEx);
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.action_about));
        waitFor("the about page", () -> currentPage() instanceof WebViewEx
                && "file:///android_asset/help/about/about.html".equals(page().getLastLoadedUrl()));
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.action_welcome));
        waitFor("the welcome page again", () -> "Welcome".contentEquals(activity.getTitle()));
        // The count is taken once both pages have been opened. Opening about again must switch to
        // its page without adding a launch.
        int pages = ProcessRegistry.getInstance().size();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.action_about));
        waitFor("the about page again", () -> "About".contentEquals(activity.getTitle()));
        assertEquals(pages, ProcessRegistry.getInstance().size());

        // The help tab's entries are web-view programs too.
        for (app.config.ProgramConfig help : app.config.ConfigTable.createPresets()) {
            ProcessRegistry.getInstance().launchDefault(activity, help, true);
            waitFor(help.getName(), () -> help.getName().contentEquals(activity.getTitle())
                    && page().getLastLoadedUrl().matches("file:///android_asset/help/(guide|books)/.*\\.html"));
        }

        // The page menu's remove closes the ended program's page.
        String shown = currentPage().getLaunch().getDescriptor().getName();
        ((WebViewEx) currentPage()).onMenuItemSelected(R.id.action_remove);
        waitFor("the page to go", () -> ProcessRegistry.getInstance().findByName(app.config.ProgramConfig.class, shown) == null);
    }
}
