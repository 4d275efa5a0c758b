/*
 * Shows a titled list of option labels and reports the one the user taps. The title and the list
 * are stored in the arguments, the list in serialized form, and read back in onCreateDialog.
 * There, buildLabels turns each item into its text. OptionItemData pairs a label with an int value
 * and can travel as Serializable, which this class uses, or as Parcelable.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.ELApplication;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 功能：从列表中选择一个
 */
public class ListSelectorDialog extends BaseDialogFragment {

    private ArrayList<OptionItemData> items;
    /**
     * The callback is kept only in this field, while items is refilled from the arguments each
     * time onCreateDialog runs.
     */
    private DialogCallback.ItemSelectListener callback;
    private static String itemsArgKey = "com.perkinelmer.pivot.ui.dialog.ARGS_KEY_ITEMS";

    public static ListSelectorDialog newInstance(String title, ArrayList<OptionItemData> items, DialogCallback.ItemSelectListener callback) {
        ListSelectorDialog dialog = new ListSelectorDialog();
        dialog.callback = callback;
        Bundle args = new Bundle();
        args.putString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE", title);
        args.putSerializable(itemsArgKey, items);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("com.perkinelmer.pivot.ui.dialog.ARGS_KEY_TITLE");
        // Unchecked cast: the arguments hold whatever list newInstance was given, possibly null.
        items = (ArrayList<OptionItemData>) getArguments().getSerializable(itemsArgKey);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.custom_dialog);
        b.setTitle(title);

        b.setItems(buildLabels(items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    OptionItemData selectData = null;
                    // A position outside the list still runs the callback, but with a null item.
                    if (which >= 0 && which < items.size())
                        selectData = items.get(which);
                    callback.onItemSelected(dialog, selectData, which);
                }
            }
        });
        // Unlike the confirm dialogs, this one closes on back or outside touch without calling the
        // callback.
        b.setCancelable(true);
        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Returns one label per item in list order, so a tap at position i maps back to items.get(i).
     * A null or empty list gives an empty array and so a list with no rows.
     */
    private String[] buildLabels(ArrayList<OptionItemData> menus) {
        String[] labels;
        if (menus != null && !menus.isEmpty()) {
            labels = new String[menus.size()];
            for (int i = 0; i < menus.size(); i++) {
                labels[i] = menus.get(i).getText();
            }
        } else {
            labels = new String[0];
        }
        return labels;
    }

    public static class OptionItemData implements Parcelable, Serializable {
        private String text;
        private int value = 0;

        public static OptionItemData create(int value, String text) {
            OptionItemData item = new OptionItemData();
            item.setText(text);
            item.setValue(value);
            return item;
        }

        /**
         * Each item's value is its index, and its text is looked up through
         * ELApplication.getResString. Example: createList(a, b) gives values 0 and 1. A null or
         * empty argument yields null, not an empty list.
         */
        public static ArrayList<OptionItemData> createList(int... texts) {
            ArrayList<OptionItemData> list = null;
            if (texts != null && texts.length > 0) {
                list = new ArrayList<OptionItemData>();
                for (int i = 0; i < texts.length; i++) {
                    list.add(create(i, ELApplication.getResString(texts[i])));
                }
            }
            return list;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, text then value. Changing one
         * order without the other swaps the data between fields.
         */
        public static final Creator<OptionItemData> CREATOR = new Parcelable.Creator() {

            @Override
            public Object createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            @Override
            public Object[] newArray(int size) {
                return createArray(size);
            }

            public OptionItemData readFromParcel(Parcel in) {
                OptionItemData menu = new OptionItemData();
                menu.text = in.readString();
                menu.value = in.readInt();
                return menu;
            }

            public OptionItemData[] createArray(int size) {
                return new OptionItemData[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(value);
        }
    }
}
