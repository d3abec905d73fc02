/*
 * Shows the rows of an Android Cursor in a RecyclerView with a selectable row, using the cursor's
 * _id column as each row's stable id. changeCursor swaps and closes cursors and registers a
 * DataSetObserver whose callbacks set dataValid. getItemCount, getItemId and onBindViewHolder each
 * check dataValid before touching the cursor. Binding moves the cursor to the row and hands it to
 * the subclass's bindCursor, and findPosition binary-searches the same cursor.
 */
package expandable;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.Adapter base class to use Cursor as its dataset.
 */
public abstract class CursorRecyclerAdapter<VH extends CursorRecyclerAdapter<?>.CursorViewHolder> extends SelectableAdapter<VH> {

    private int rowIdColumn;
    private boolean dataValid;
    private Cursor cursor;

    /**
     * Keeps dataValid in step with the cursor: after an invalidation getItemCount reports 0 until
     * the cursor reports a change again.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerAdapter() {
        super();
        // RecyclerView accepts this only before any observer is registered, so it belongs in the
        // constructor; the ids come from the _id column in getItemId.
        setHasStableIds(true);
    }

    /**
     * Binary search that assumes the cursor is sorted in the comparator's order, where compare
     * returns a negative value when item belongs before the current row. Returns the row index or
     * -1, also for an empty cursor, where max starts at -1. It leaves the cursor on the last row
     * it probed.
     */
    public <T> int findPosition(T item, CursorComparator<T> comparator) {
        Cursor cursor = getCursor();
        int min = 0;
        int max = cursor.getCount() - 1;
        while (min <= max) {
            int mid = (min + max) / 2;
            cursor.moveToPosition(mid);
            int result = comparator.compare(item, cursor);
            if (result == 0) {
                return mid;
            }
            if (result < 0) {
                max = mid - 1;
            } else {
                min = mid + 1;
            }
        }
        return -1;
    }


    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.bindSelection(holder,position);

        if (dataValid) {
            if (cursor.moveToPosition(position)) {
                bindCursor(holder, cursor);
            } else {
                throw new IllegalStateException("Invalid position");
            }
        } else {
            throw new IllegalStateException("Invalid cursor");
        }
    }

    protected abstract void bindCursor(VH holder, Cursor cursor);

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     */
    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        if (cursor != null) {
            cursor.unregisterDataSetObserver(observer);
            cursor.close();
        }
        cursor = newCursor;

        boolean valid = false;

        if (newCursor == null) {
            rowIdColumn = -1;
        } else {
            newCursor.registerDataSetObserver(observer);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            valid = true;
        }
        dataValid = valid;
        notifyDataSetChanged();

        // Reapplies the selection so it is clamped to the new row count and scrolled to; a
        // selection of 7 with a 5-row cursor becomes 4.
        if (getSelectedPosition() >= 0) {
            int position = getSelectedPosition();
            setSelectedPosition(position);
        }
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    public class CursorViewHolder extends SelectableAdapter<?>.SelectableViewHolder {

        public CursorViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface CursorComparator<T> {
        int compare(T item, Cursor cursor);
    }
}
