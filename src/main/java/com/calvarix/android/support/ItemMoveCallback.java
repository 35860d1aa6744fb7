/*
 * Connects ItemTouchHelper to an adapter that implements ItemTouchHelperContract. When a drag
 * starts, onSelectedChanged passes the picked row to onRowSelected. Each step the row passes
 * another row, onMove reports both positions to onRowMoved. On drop, clearView hands the row to
 * onRowClear. The adapter must reorder its own data, because this callback only relays positions.
 */
package com.calvarix.android.support;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.SpotRecyclerViewAdapter;

/**
 * Lets rows be dragged up and down and reports the moves to the adapter. Drags start only through
 * ItemTouchHelper.startDrag (the row's drag handle), not by long press, and rows can't be swiped.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Allows dragging up and down and passes 0 as the swipe flags, so no swipe direction is
        // ever allowed.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Positions are passed on unchecked. Returning true tells ItemTouchHelper that the move
        // took place, so it keeps tracking the drag from the target's slot.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when the state returns to idle. The instanceof
        // check rejects that null as well as any other holder type.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof SpotRecyclerViewAdapter.SpotViewRecyclerHolder) {
            mAdapter.onRowSelected((SpotRecyclerViewAdapter.SpotViewRecyclerHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the view's drag drawing first, so the adapter's restyling of the row is
        // applied last.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SpotRecyclerViewAdapter.SpotViewRecyclerHolder) {
            mAdapter.onRowClear((SpotRecyclerViewAdapter.SpotViewRecyclerHolder) viewHolder);
        }
    }

    public interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(SpotRecyclerViewAdapter.SpotViewRecyclerHolder myViewHolder);

        void onRowClear(SpotRecyclerViewAdapter.SpotViewRecyclerHolder myViewHolder);
    }
}
