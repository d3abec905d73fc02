/*
 * Drives an HTML page from a Prolog goal's output. Each complete output line becomes a JSON object
 * that either switches the page, when "url" is its only key, or is forwarded to the page through
 * the WebBridge. Objects are also kept per page URL and resent when that page finishes loading, so
 * input sent before a load, or before a web view is attached, still reaches it. Replies from the
 * page arrive in onOutput, become terms and are written back as clauses. The lock guards the
 * cache, current key, bridge and pause flag, which the output sink and the web view callbacks both
 * touch.
 */
package org.rennoro.xp.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import runtime.ProcessContext;

import org.json.JSONObject;
import org.rennoro.xp.R;

import prolog.PrologSystem;

import app.common.LineBuffer;

//
// Uses standard output as a command input, which instructs
// the MagicView to render an HTML view.
//
public class MagicViewProcess extends BaseProcess implements ScriptHost, ProcessListener {

    /**
     * Maps a page URL to the objects to resend when that page loads, in arrival order.
     */
    private final Map<String, List<JSONObject>> cache = new HashMap<>();
    private final LineBuffer outputBuffer = new LineBuffer();
    private final ProcessContext host;
    private final Object lock = new Object();

    private WebBridge webBridge;
    /**
     * Page last requested by a url-only object; objects without a url are sent to it when no shown
     * page is known.
     */
    private String currentKey;
    /**
     * Set when the engine waits for input and cleared by the first reply, which also resumes the host.
     */
    private boolean paused;

    public MagicViewProcess(ProcessContext host) {
        super(host);
        this.host = host;
        getSink().addListener(this);
    }

    // Converts a path into a URL that the web view can load.
    //
    public static String toFileUrl(PrologSystem system, String path) {
        var normal = system.absolutePath(path);
        if (normal.startsWith("/")) {
            normal = "file://" + normal;
        } else if (normal.startsWith("asset:")) {
            normal = "file:///android_asset" + normal.substring(6);
        } else {
            return normal;
        }
        return normal;
    }

    public PrologSystem getSystem() {
        return getHost().getDatabase();
    }

    @Override
    public void onInputNeeded(ListenerHost sink) {
        synchronized (lock) {
            // Records that the host is waiting, so the next reply in onOutput resumes it.
            setPaused(true);
        }
    }

    @Override
    public ProcessContext getHost() {
        return host;
    }

    @Override
    public void onMessage(String message, ListenerHost sink) {
        var line = outputBuffer.feed(message);
        if (line == null)
            return;
        var system = getSystem();
        var term = system.newTerm(line, 256);
        if (!term.isValid())
            return;
        var text = JsonUtils.termToJsonText(term);
        if (text == null)
            return;
        var input = JsonUtils.parseJson(text);
        if (input == null)
            return;
        synchronized (lock) {
            if (hasUrl(input)) {
                var url = urlOf(input);
                var list = listFor(url);
                if (input.length() == 1) {
                    // Provided URL is the only key in the input JSON.
                    // This change requires the page to be reloaded.
                    currentKey = url;
                    // listFor above has already created the entry, so this get finds a list.
                    cache.get(url).clear();
                    if (webBridge != null) {
                        // Clearing the bridge URL stops forwarding until the new page reports its
                        // load through onPageUrlChanged.
                        webBridge.setCurrentUrl(null);
                        webBridge.postLoadUrl(url);
                    }
                } else {
                    list.add(input);
                    // The key is null when no bridge is attached, so a send needs both a bridge
                    // and that page already shown; otherwise the object waits in the cache.
                    var key = currentBridgeUrl();
                    if (url.equals(key))
                        webBridge.sendInput(text);
                }
            } else if (currentKey != null) {
                // Prefers the page actually shown, falling back to the last requested page while
                // the shown one is unknown, e.g. during a load.
                var key = currentBridgeUrl();
                if (key == null)
                    key = currentKey;
                var list = listFor(key);
                var curKey = currentBridgeUrl();
                if (key.equals(curKey))
                    webBridge.sendInput(text);

                // Remove all items that have the same fields
                // so that only the last instance is retained.
                //
                for (var iter = list.iterator(); iter.hasNext();) {
                    var object = iter.next();
                    if (hasSameKeys(input, object))
                        iter.remove();
                }
                // e.g. {"score":1} then {"score":2} leaves only the second, while
                // {"score":3,"msg":"x"} is kept beside it because its keys differ.
                list.add(input);
            }
        }
    }

    @Override
    public int execute(String... commands) {
        // Only the first command is run.
        return getHost().runGoal(commands[0]);
    }

    @Override
    public boolean isReadyForInput() {
        return false;
    }

    @Override
    public int getStatusIcon() {
        return 0;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.magic_view;
    }

    @Override
    public void onOutput(String text) {
        var output = JsonUtils.parseJson(text);
        if (output == null)
            return;
        var term = JsonUtils.objectToTerm(getSystem(), output);
        if (term == null)
            return;
        synchronized (lock) {
            if (!getHost().isStopRequested()) {
                var reply = term.getText(9);
                // The full stop makes the reply a clause that read/1 takes, as in JsonActionController.
                write(reply + ".\n");
                // Only the first reply after the engine asked for input resumes the host.
                if (isPaused()) {
                    getHost().resume();
                    setPaused(false);
                }
            }
        }
    }

    @Override
    public void stop() {
        getHost().stop(true);
    }

    /**
     * A page already requested is loaded right away; its cached objects follow once it finishes
     * loading.
     */
    public void attachWebView(WebBridge webBridge) {
        synchronized (lock) {
            this.webBridge = webBridge;
            if (currentKey != null) {
                webBridge.postLoadUrl(currentKey);
            }
        }
    }

    public void onPageUrlChanged(String url) {
        synchronized (lock) {
            // Needs an attached bridge; it is called from the bridge's own page-finished
            // notification.
            webBridge.setCurrentUrl(url);
            if (cache.containsKey(url)) {
                var pending = cache.get(url);
                // Every cached object is resent in order on each load of that URL, so a reload
                // restores the page's state.
                for (var object : pending) {
                    webBridge.sendInput(object.toString());
                }
            }
        }
    }

    private String currentBridgeUrl() {
        return webBridge != null ? webBridge.getCurrentUrl() : null;
    }

    private List<JSONObject> listFor(String url) {
        var list = cache.get(url);
        if (list == null) {
            list = new ArrayList<>();
            cache.put(url, list);
        }
        return list;
    }

    private String urlOf(JSONObject object) {
        var system = getSystem();
        var url = JsonUtils.optString(object, "url");
        // Callers reach this only after hasUrl, so the check passes there.
        Objects.requireNonNull(url);
        return toFileUrl(system, url);
    }

    private static boolean hasUrl(JSONObject object) {
        return object.has("url") && JsonUtils.optString(object, "url") != null;
    }

    private static boolean hasSameKeys(JSONObject o1, JSONObject o2) {
        // Compares key sets only, not values: equal sizes and every key of o1 present in o2 mean
        // the sets are equal.
        if (o1.length() != o2.length())
            return false;
        var i1 = o1.keys();
        while (i1.hasNext()) {
            if (!o2.has(i1.next()))
                return false;
        }
        return true;
    }

    /**
     * Read and written only while holding the lock.
     */
    private boolean isPaused() {
        return paused;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
    }
}
