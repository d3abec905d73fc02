/*
 * RecyclerView adapter base that tracks one selected row, marks it through the item view's
 * selected state when bound, and moves it with row clicks and D-pad up/down keys.
 * onAttachedToRecyclerView stores the RecyclerView and installs the key listener.
 * setSelectedPosition and row clicks both rely on that stored view, so they only work after
 * attachment.
 */
package expandable;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableAdapter<VH extends SelectableAdapter<?>.SelectableViewHolder> extends RecyclerView.Adapter<VH> {

    private int selectedPosition = RecyclerView.NO_POSITION;
    private RecyclerView recyclerView;

    private boolean handleKey(View v, int keyCode, KeyEvent event) {
        // Only key-down acts, so each press moves the selection once; returning false for other
        // keys lets them reach their default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = -1;
                    break;

            }
            if (direction != 0) {
                return moveSelection(direction);
            }
        }
        return false;
    }

    private boolean moveSelection(int direction) {
        int newPosition = selectedPosition + (direction);
        // At either end the move is refused and the key is not consumed; with no selection (-1),
        // down selects row 0.
        if (newPosition < 0 || newPosition >= getItemCount()) {
            return false;
        }
        setSelectedPosition(newPosition);
        return true;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void bindSelection(VH holder, int position) {
        // Subclasses call this from onBindViewHolder so that the selected state follows the row,
        // not the recycled view.
        holder.itemView.setSelected(selectedPosition == position);
    }

    /**
     * Refreshes the old and new rows and scrolls to the new one. Out-of-range input is clamped:
     * a negative position clears the selection (-1); 9 with 5 rows gives 4. Needs an attached
     * RecyclerView.
     */
    public void setSelectedPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        int size = getItemCount();
        if (selectedPosition < 0) {
            selectedPosition = -1;
        } else if (selectedPosition >= size) selectedPosition = size - 1;
        notifyItemChanged(selectedPosition);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(selectedPosition);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Replaces any key listener already set on the RecyclerView.
        recyclerView.setOnKeyListener(this::handleKey);
    }

    public class SelectableViewHolder extends RecyclerView.ViewHolder {

        private View.OnClickListener clickListener;

        public SelectableViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // A view no longer in the adapter yields -1, which clears the selection.
            int position = recyclerView.getChildAdapterPosition(v);
            setSelectedPosition(position);
            if (clickListener != null) {
                // Runs after the selection update, so the listener sees the new selection.
                clickListener.onClick(v);
            }
        }

        protected void setItemClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }
    }

}
