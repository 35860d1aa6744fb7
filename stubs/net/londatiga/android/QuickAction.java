// Stands in for londatiga's QuickAction popup (net.londatiga.android.QuickAction, never published to a registry).
// Working replacement: a PopupWindow under the anchor listing the added items; a tap reports
// (this, position, actionId) to the listener and closes the popup.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;
    private PopupWindow popup;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /** Builds the list from the items' current titles and icons and shows it below the anchor. */
    public void show(View anchor) {
        // Unlike londatiga's QuickAction, which builds each row when the item is added, so a later
        // setTitle there does not change the row shown.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.size(); i++) {
            final ActionItem item = items.get(i);
            final int pos = i;
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(QuickAction.this, pos, item.getActionId());
                    }
                    // Every tap closes the popup here; the library keeps its popup open after a
                    // tap on a sticky item.
                    dismiss();
                }
            });
            list.addView(row);
        }
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.setElevation(pad / 2f);
        // The library's popup places itself above or below the anchor, by the room left on screen.
        popup.showAsDropDown(anchor);
    }

    private void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
