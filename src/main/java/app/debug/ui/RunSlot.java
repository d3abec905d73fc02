/*
 * Wraps a solver and its descriptor as a registered process and numbers processes that share a
 * descriptor name. The rank is the lowest slot not used by another registered process of that
 * name, and titles of slots above zero carry that number. A RunSlot counts as running only after a
 * child such as a DebugTarget is added.
 */
package app.debug.ui;

import java.util.ArrayList;
import java.util.Arrays;

import app.common.NumberFormatter;
import app.debug.model.DebugTarget;
import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.ui.Solver;

public class RunSlot implements LaunchSpec {
    private final Solver solver;
    private int slot;
    private final ArrayList<Object> children = new ArrayList<>();
    private PluginDescriptor config;


    public RunSlot(PluginDescriptor config, Solver solver) {
        slot = allocateSlot(config.getName());
        this.config = config;
        this.solver = solver;
    }

    /**
     * Example: with processes named "demo" at ranks 0 and 2 registered, bits 0 and 2 are marked
     * and firstFreeSlot returns 1.
     */
    private int allocateSlot(final String name) {
        final SlotSet slots = new SlotSet();
        ProcessRegistry.getInstance().findFirst(spec -> markSameNamed(name, slots, spec));
        return slots.firstFreeSlot();
    }

    private boolean markSameNamed(String name, SlotSet slots, LaunchSpec spec) {
        // Skips itself, which matters when setDescriptor re-ranks a slot that is already
        // registered.
        if (spec == RunSlot.this) return false;
        if (spec.getDescriptor().getName().equals(name)) {
            slots.markSlot(spec.getRank());
        }
        return false;
    }

    @Override
    public int getRank() {
        return slot;
    }

    @Override
    public String getTitle() {
        String name = getDescriptor().getName();
        if (slot != 0) {
            // Slot 0 shows the bare name; slot 2 shows the name, a space and 2 formatted by
            // NumberFormatter.
            name = String.format("%1$s %2$s", name, NumberFormatter.formatInt(slot));
        }
        return name;
    }

    @Override
    public Object[] getArguments() {
        return children.toArray(new Object[0]);
    }

    @Override
    public PluginDescriptor getDescriptor() {
        return config;
    }

    @Override
    public void setDescriptor(PluginDescriptor descriptor) {
        slot = allocateSlot(descriptor.getName());
        config = descriptor;
        // A descriptor change re-ranks the slot under the new name and is reported to listeners as
        // an activation.
        ProcessRegistry.getInstance().notifyListeners(this, 2);
    }

    @Override
    public Solver getSolver() {
        return solver;
    }

    @Override
    public boolean isRunning() {
        return !children.isEmpty();
    }

    public void addChild(DebugTarget child) {
        children.add(child);
    }

    public static class SlotSet {
        boolean[] bits;

        public SlotSet() {
            bits = new boolean[16];
        }

        /**
         * Returns bits.length when every bit is set, e.g. 16 for a full initial set, which is
         * still usable as a new slot.
         */
        int firstFreeSlot() {
            int i = 0;
            while (i < bits.length) {
                if (!bits[i]) break;
                i++;
            }
            return i;
        }

        void markSlot(int i) {
            // The array grows in steps of 16 until index i fits, e.g. rank 40 grows it from 16 to
            // 48 entries.
            while (i >= bits.length) {
                bits = Arrays.copyOf(bits, bits.length + 16);
            }
            bits[i] = true;
        }
    }
}
