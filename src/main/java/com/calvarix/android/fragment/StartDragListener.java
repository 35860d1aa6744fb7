package com.calvarix.android.fragment;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for manual initiation of a drag.
 */
public interface StartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     */
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
