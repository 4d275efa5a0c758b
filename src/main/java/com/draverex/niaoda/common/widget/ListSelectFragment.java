/*
 * Shows a list of titled items that the user picks from, then hands the chosen values back through
 * setResult and closes. The fragment arguments supply the items, the mode (0 for single pick, 1
 * for multi pick with a Done menu item), whether the filter field appears, the title, and an
 * optional click filter. In single mode, tapping an unselected item returns its value straight
 * away. In multi mode, taps toggle the items' selected flags, and Done returns every selected
 * value. The adapter is built on the same list that scrollToSelected reads, so each toggle changes
 * the shared SelectedItem objects.
 */
package com.draverex.niaoda.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.view.ClearableEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    // the ListView title for display
    private String title2;

    //
    // the clickListener for ListItemView
    //
    public interface OnItemSelectFilter extends Serializable {
        /**
         * Returning true consumes the tap, so the fragment neither returns a value nor toggles the
         * item. The filter is read from the arguments as a Serializable, which is why the
         * interface extends it.
         */
        boolean interceptItemClick(ListView listView, ListSelectAdapter adapter,
                                   SelectedItem item, List<SelectedItem> selectedItems);
    }

    //
    // support single select or multi select
    // default value = 0- single select,
    // if  = 1,multi select ,will activate the option menu
    //
    private int selectMode;

    private ListSelectFragment.OnItemSelectFilter itemListener;

    /**
     * Reads every setting from the arguments before the view exists. The filter flag defaults to
     * true and the mode defaults to single select. getArguments() is used without a null check, so
     * this fragment requires arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        selectMode = args.getInt("com.perkinelmer.pivot.ui.details:SELECT_MODE_KEY", 0);
        needFilter = args.getBoolean("com.perkinelmer.pivot.ui.details:NEED_FILTER_KEY", true);
        title2 = args.getString("com.perkinelmer.pivot.ui.details.TITLE_INTENT_KEY");
        selectedItems = args.getParcelableArrayList("com.perkinelmer.pivot.ui.details:LIST_SELECTED_ITEMS");
        itemListener = (ListSelectFragment.OnItemSelectFilter) args.getSerializable("com.perkinelmer.pivot.ui.details:ON_SELECTITEM_LISTENER");
        configureOptionsMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Kept so onDestroyView can put back the activity title that setTitle replaces.
        savedTitle = (String) getActivity().getTitle();
        setTitle(title2);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only multi-select mode gets the options menu, since a single pick finishes on the tap
     * itself.
     */
    protected void configureOptionsMenu() {
        setHasOptionsMenu(selectMode == 1);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.list_select_fragment_layout;
    }

    /**
     * The adapter keeps a reference to the same selectedItems list that the arguments supplied,
     * rather than a copy. That is why toggles made in onItemClick are seen later by
     * scrollToSelected and getSelectedValues.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        filterView = (ClearableEditText) findViewById(R.id.list_select_filter);
        listView = (ListView) findViewById(R.id.list_select_items_listview);

        //set list adapter
        adapter = new ListSelectAdapter(selectedItems, getActivity());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        applyFilterVisibility();
    }

    /**
     * A subclass's textWatcher is attached only when the filter is shown and the watcher has been
     * set before this runs.
     */
    protected void applyFilterVisibility() {
        if (needFilter) {
            if (textWatcher != null) {
                filterView.addTextChangedListener(textWatcher);
            }
            filterView.setVisibility(View.VISIBLE);
        } else {
            filterView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_done_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset the listView focus on the selected item
        scrollToSelected();
    }

    /**
     * Done returns every value whose item is currently flagged selected. An empty selection still
     * finishes, with an empty result list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.action_menu_done) {
            // get the selected items;
            finishWithSelection(adapter.getSelectedValues());
            consumed = true;
        }
        return consumed;
    }

    private ListSelectAdapter adapter;

    private ListView listView;

    protected ClearableEditText filterView;
    protected TextWatcher textWatcher;
    private boolean needFilter;

    private List<SelectedItem> selectedItems;

    private String savedTitle;

    @Override
    public void onDestroyView() {
        // Puts back the activity title captured in onActivityCreated.
        getActivity().setTitle(savedTitle);
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        adjustViewPadding(filterView);
    }

    /**
     * When there is no filter, or the filter declines the tap, the mode decides what happens. In
     * single mode, tapping an item that is already selected does nothing, so the user must pick a
     * different one. In multi mode the flag flips and notifyDataSetChanged redraws the check icon.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        SelectedItem selectedItem = (SelectedItem) adapter.getItem(position);
        if (null == itemListener ||
                !itemListener.interceptItemClick(listView, adapter, selectedItem, adapter.getSelectedItems())) {
            if (!selectedItem.selected && selectMode == 0) {
                finishWithResult(selectedItem.value);
            } else if (selectMode == 1) {
                selectedItem.selected = !selectedItem.selected;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Collects any number of values, including none, into an ArrayList so the result extra is
     * always a list. It then sets RESULT_OK and leaves the screen through goBack().
     */
    protected void finishWithResult(Serializable... values) {
        ArrayList<Serializable> result = new ArrayList<Serializable>();
        if (values != null) {
            java.util.Collections.addAll(result, values);
        }
        Intent resultData = new Intent();
        resultData.putExtra("com.perkinelmer.pivot.ui.details.ListSelectActivity", result);
        setResult(Activity.RESULT_OK, resultData);

        goBack();
    }

    /**
     * toArray with a one-slot array fits a single value exactly, and for two or more values it
     * allocates a right-sized array. So the result never carries a trailing null slot.
     */
    protected void finishWithSelection(List<Serializable> selectValues) {
        if (selectValues == null || selectValues.isEmpty()) {
            finishWithResult();
        } else {
            finishWithResult(selectValues.toArray(new Serializable[1]));
        }
    }

    /**
     * Carries one row between screens. It is Parcelable for the argument list and Serializable so
     * that whole items can also be sent.
     */
    public static final class SelectedItem implements Parcelable, Serializable {
        public String title;
        public boolean selected;
        public Serializable value;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order of title, selected flag (1 or 0) and value must match the read order
            // in CREATOR.createFromParcel.
            dest.writeString(title);
            dest.writeInt(selected ? 1 : 0);
            dest.writeSerializable(value);
        }

        public static final Creator<SelectedItem> CREATOR =
                new Creator<SelectedItem>() {
                    @Override
                    public SelectedItem createFromParcel(final Parcel source) {
                        SelectedItem selectedItem = new SelectedItem();
                        selectedItem.title = source.readString();
                        selectedItem.selected = source.readInt() == 1;
                        selectedItem.value = source.readSerializable();
                        return selectedItem;
                    }

                    @Override
                    public SelectedItem[] newArray(final int size) {
                        return new SelectedItem[size];
                    }
                };

    }

    public static class ListSelectAdapter extends BaseAdapter {
        private List<SelectedItem> items;

        private Context context;

        public ListSelectAdapter(List<SelectedItem> items,
                                 Context context) {
            this.items = items;
            this.context = context;
        }

        /**
         * Builds a new list on every call, holding the items currently flagged selected in list
         * order. This is what the click filter receives.
         */
        public List<SelectedItem> getSelectedItems() {
            List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

            if (items != null) {
                for (SelectedItem item : items) {
                    if (item.selected) {
                        selectedItems.add(item);
                    }
                }
            }

            return selectedItems;
        }

        /**
         * Like getSelectedItems, but collects each selected item's value instead. An absent item
         * list yields an empty list.
         */
        public List<Serializable> getSelectedValues() {
            List<Serializable> selectValues = new ArrayList<Serializable>();

            if (items != null) {
                for (SelectedItem item : items) {
                    if (item.selected) {
                        selectValues.add(item.value);
                    }
                }
            }

            return selectValues;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView when given one. Because of that, both branches of the selected
         * check must set the right-hand drawable; otherwise a reused row would keep a stale check
         * icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = (TextView)LayoutInflater.from(context)
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                textView = (TextView)convertView;
            }

            SelectedItem selectedItem = (SelectedItem) getItem(position);
            textView.setText(selectedItem.title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.title_text_size));
            textView.setTextColor(context.getResources().getColor(R.color.title_text_color));
            if (selectedItem.selected) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_contact_selected, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return textView;
        }

    }

    /**
     * Scrolls so the first selected item is visible. With no selected item the list goes to the
     * top: for flags false, true, true it scrolls to position 1, and with all false it scrolls to
     * 0.
     */
    private void scrollToSelected() {
        if (selectedItems == null)
            return;

        int focusIndex = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            SelectedItem item = selectedItems.get(i);
            if (item.selected) {
                focusIndex = i;

                break;
            }
        }

        listView.setSelection(focusIndex);
    }
}
