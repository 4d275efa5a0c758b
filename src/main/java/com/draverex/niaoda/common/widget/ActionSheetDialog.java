/*
 * Builds a bottom-anchored action sheet: a dialog holding a scrollable column of tappable text
 * rows above a cancel row. Callers must call create() first, because it builds the dialog and
 * finds the views that every other method uses. They then configure it through the chained setters
 * and addItem calls, and finally call show(). Items are only stored as they are added, and their
 * rows are built at show() time. Tapping a row passes its 1-based position to that item's listener
 * and dismisses the sheet.
 */
package com.draverex.niaoda.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draverex.niaoda.R;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {

    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView cancelView;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private List<ActionSheetItem> items;
    private Display display;
    private boolean cancelAtBottom = false;

    /**
     * Keeps the default display so create() can size the sheet to the screen width and
     * addItemViews() can cap the list at half the screen height.
     */
    public ActionSheetDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Must run before any other method, since it assigns dialog, scrollView, contentLayout and the
     * title and cancel views. The minimum width stretches the sheet across the full display, and
     * the window's left-bottom gravity with a zero x/y offset pins it to the bottom-left corner.
     */
    public ActionSheetDialog create() {
        View viewContainer = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
        viewContainer.setMinimumWidth(display.getWidth());

        scrollView = (ScrollView) viewContainer.findViewById(R.id.sLayout_content);
        contentLayout = (LinearLayout) viewContainer.findViewById(R.id.lLayout_content);

        titleView = (TextView) viewContainer.findViewById(R.id.txt_title);
        cancelView = (TextView) viewContainer.findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewContainer) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(viewContainer);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);

        return this;
    }

    /**
     * Works only after create(), because the call is forwarded to the dialog built there.
     */
    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * Works only after create(), because the call is forwarded to the dialog built there.
     */
    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * A resource id of zero or less adds nothing and returns the builder unchanged; otherwise the
     * string is resolved and passed to the String overload.
     */
    public ActionSheetDialog addItem(int titleId, TextColor color, OnActionSheetItemClickListener listener) {
        if (titleId > 0) {
            return addItem(context.getString(titleId), color, listener);
        } else {
            return this;
        }
    }

    /**
     * The list is created on the first add. Items keep their insertion order, which becomes their
     * on-screen order and the 1-based index their listener receives.
     */
    public ActionSheetDialog addItem(String item, TextColor color, OnActionSheetItemClickListener listener) {
        if (items == null) {
            items = new ArrayList<ActionSheetItem>();
        }
        items.add(new ActionSheetItem(item, color, listener));
        return this;
    }

    /**
     * Turns the stored items into rows in contentLayout. An absent or empty item list adds no
     * rows.
     */
    private void addItemViews() {
        if (items == null || items.size() <= 0) {
            return;
        }
        int size = items.size();

        // Seven or more items would make the sheet too tall, so the scroll view is capped at half
        // the display height. For example, on a 1920 px high display it becomes 960 px and the
        // remaining rows scroll.
        if (size >= 7) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            params.height = display.getHeight() / 2;
            scrollView.setLayoutParams(params);
        }

        // The loop runs 1-based, so index matches the value reported to listeners; items.get(i -
        // 1) converts it back to a list position.
        for (int i = 1; i <= size; i++) {
            final int index = i;
            ActionSheetItem item = items.get(i - 1);
            String item_itemName = item.label;
            TextColor color = item.color;
            final OnActionSheetItemClickListener listener = item.listener;

            TextView textView = new TextView(context);
            textView.setText(item_itemName);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);

            // Picks the row background by position so the corners join up. With cancelAtBottom
            // false, a single item gets the single shape; with three items the rows get top,
            // middle and bottom in that order. With cancelAtBottom true, the last row (or the only
            // row) gets the bottom shape and every row before it gets the middle shape.
            if (size == 1) {
                if (cancelAtBottom) {
                    textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
                } else {
                    textView.setBackgroundResource(R.drawable.actionsheet_single_selector);
                }
            } else {
                if (cancelAtBottom) {
                    if (index >= 1 && index < size) {
                        textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
                    } else {
                        textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
                    }
                } else {
                    if (index == 1) {
                        textView.setBackgroundResource(R.drawable.actionsheet_top_selector);
                    } else if (index < size) {
                        textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
                    } else {
                        textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
                    }
                }
            }
            // An item added with a null color falls back to TextColor.Black.
            if (color == null) {
                textView.setTextColor(Color.parseColor(TextColor.Black.getHex()));
            } else {
                textView.setTextColor(Color.parseColor(color.getHex()));
            }

            // Converts 45 dp to pixels and rounds to the nearest pixel. At density 2.0 this gives
            // (int)(90 + 0.5) = 90 px.
            float scale = this.context.getResources().getDisplayMetrics().density;
            int height = (int) (45 * scale + 0.5f);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the 1-based index before the dialog closes.
                    listener.onItemSelected(index);
                    dialog.dismiss();
                }
            });

            contentLayout.addView(textView);
        }
    }

    /**
     * Row views are built here rather than in addItem, so items added after create() still appear.
     * create() must already have run.
     */
    public void show()
    {
        addItemViews();
        dialog.show();
    }

    public interface OnActionSheetItemClickListener {
        void onItemSelected(int which);
    }

    /**
     * Holds the hex strings that addItemViews passes to Color.parseColor.
     */
    public enum TextColor {
        Black("#6d7072");

        private String colorValue;

        TextColor(String colorValue) {
            this.colorValue = colorValue;
        }

        public String getHex() {
            return colorValue;
        }
    }

    /**
     * Holds one addItem call's arguments until addItemViews turns them into a row.
     */
    public class ActionSheetItem {

        String label;
        TextColor color;
        OnActionSheetItemClickListener listener;

        public ActionSheetItem(String label, TextColor color,
                               OnActionSheetItemClickListener listener) {
            this.label = label;
            this.color = color;
            this.listener = listener;
        }
    }

}
