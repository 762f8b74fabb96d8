package ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A small popup list at a screen position whose rows carry a check mark. Tapping a row runs its
 * action; the popup stays open until the caller dismisses it.
 */
public class CheckablePopup {

    /** One row: its label, whether it is checked, and what a tap runs. */
    public static class Item {
        final String label;
        final boolean checked;
        final Runnable action;

        public Item(String label, boolean checked, Runnable action) {
            this.label = label;
            this.checked = checked;
            this.action = action;
        }
    }

    private final Activity activity;
    private final PopupWindow popupWindow;
    private final LinearLayout list;
    private int x, y;

    public CheckablePopup(Activity activity, int x, int y) {
        this.activity = activity;
        this.x = x;
        this.y = y;
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setItems(Item[] items) {
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (final Item item : items) {
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_checked, list, false);
            row.setText(item.label);
            row.setTextColor(Color.WHITE);
            row.setChecked(item.checked);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    item.action.run();
                }
            });
            list.addView(row);
        }
    }

    public void show() {
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
