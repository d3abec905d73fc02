/*
 * Central hub for debugger events, kept as one shared instance. Message events are queued by
 * enqueue and delivered later, in a single pass on the Handler's thread, to every MessageListener;
 * thread events go straight to ThreadListeners on the caller's thread. The control bus,
 * LaunchHandler and ControlHandler are static and created lazily by their getters, and the two
 * handlers register themselves on creation. onStop empties every listener list and the session
 * registry and drops the handlers and debug state, so later getters build fresh ones.
 */
package app.debug.core;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.common.ListenerList;
import app.debug.thread.DebugState;
import app.debug.thread.ThreadEvent;
import app.debug.thread.ThreadInfo;
import app.debug.thread.ThreadListener;
import app.resource.LifecycleAdapter;

public class EventHub extends LifecycleAdapter {

    private static final EventHub INSTANCE = new EventHub();

    /**
     * Unlike the two handlers, onStop keeps this bus object and only clears its listeners.
     */
    private static ControlDispatcher controlBus;

    private static LaunchHandler launchHandler;

    private static ControlHandler controlHandler;

    private final ListenerList<MessageListener> messageListeners =
            new ListenerList<MessageListener>();

    private final ListenerList<ThreadListener> threadListeners =
            new ListenerList<ThreadListener>();

    // batching queue: drained by dispatchTask on handler
    private final List<MessageEvent> queue = new ArrayList<MessageEvent>();

    // rapid-fire: coalesced into single dispatch pass
    private final Handler handler = new Handler();

    private final Runnable dispatchTask = new Runnable() {

        @Override
        public void run() {
            // Takes one event at a time under the queue lock but calls listeners outside it, so a
            // listener may enqueue more events; those are drained in this same pass.
            while (!queue.isEmpty()) {
                MessageEvent e = null;
                synchronized (queue) {
                    if (!queue.isEmpty()) {
                        e = queue.remove(0);
                    }
                }
                for (MessageListener listener : messageListeners) {
                    listener.onMessage(e);
                }
            }
        }

    };

    private DebugState debugState;

    public static ControlDispatcher getControlBus() {
        if (controlBus == null) {
            controlBus = new ControlDispatcher();
        }
        return controlBus;
    }

    public static EventHub getInstance() {
        return INSTANCE;
    }

    public static LaunchHandler getLaunchHandler() {
        if (launchHandler == null) {
            // The new handler registers itself as a message listener, so message events reach it
            // from the point this getter first creates it.
            launchHandler = new LaunchHandler();
        }
        return launchHandler;
    }

    public static ControlHandler getControlHandler() {
        if(controlHandler == null) {
            controlHandler = new ControlHandler();
        }
        return controlHandler;
    }

    public static void postFlagged(Object source, int flags) {
        MessageEvent e = new MessageEvent(source, 16, flags);
        EventHub.getInstance().enqueue(e);
    }

    public static void postSimple(Object source) {
        MessageEvent e = new MessageEvent(source, 8);
        EventHub.getInstance().enqueue(e);
    }

    public DebugState getDebugState() {
        if (debugState == null) {
            debugState = new DebugState();
        }
        return debugState;
    }

    public void removeMessageListener(MessageListener l) {
        messageListeners.remove(l);
    }

    public void removeThreadListener(ThreadListener l) {
        threadListeners.remove(l);
    }

    @Override
    public void onStop() {
        messageListeners.clear();
        ControlDispatcher bus = controlBus;
        if (bus != null) {
            bus.clearListeners();
        }
        SessionRegistry.getInstance().clearSessions();
        launchHandler = null;
        controlHandler = null;
        threadListeners.clear();
        this.debugState = null;
    }

    public void addMessageListener(MessageListener l) {
        messageListeners.add(l);
    }

    public void addThreadListener(ThreadListener l) {
        threadListeners.add(l);
    }

    public void enqueue(MessageEvent e) {
        synchronized (queue) {
            queue.add(e);
        }
        // Removing any pending run before posting leaves at most one dispatchTask queued, so
        // bursts of events share one delivery pass.
        handler.removeCallbacks(dispatchTask);
        handler.post(dispatchTask);
    }

    public void notifyThreadListeners(ThreadEvent event, ThreadInfo threadInfo) {
        for (ThreadListener l : threadListeners) {
            l.onThreadEvent(event, threadInfo);
        }
    }
}
