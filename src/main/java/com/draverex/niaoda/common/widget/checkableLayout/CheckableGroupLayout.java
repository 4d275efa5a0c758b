/*
 * Provides a vertical or horizontal group of CheckableLayout children whose checked ids are kept
 * in checkedIds, oldest first. When a child is added, HierarchyDispatcher gives it an id if it has
 * none and routes its check events to CheckedChildListener. A user check passes through
 * enforceCheckLimit, which may uncheck the oldest child, then through updateCheckedId, which
 * reports to the group listener. check() and restoreChecked() drive children themselves while the
 * shared dispatching flag is set, so the echoed child callbacks are ignored. The checked ids
 * survive configuration changes through SavedState.
 */
package com.draverex.niaoda.common.widget.checkableLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.draverex.niaoda.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckableGroupLayout extends LinearLayout {

    private OnCheckedChangeListener checkedChangeListener;
    private CheckableLayout.OnCheckedChangeListener childCheckListener;
    private HierarchyDispatcher hierarchyDispatcher;
    private AtomicInteger idGenerator;

    /**
     * True while the group itself is changing children's checked state, so CheckedChildListener
     * drops the callbacks this causes instead of reprocessing them.
     */
    private boolean dispatching;

    /**
     * Ordered by check time, so index 0 is always the one evicted when a limit is hit.
     */
    private ArrayList<Integer> checkedIds;
    /**
     * Only 0 and 2 are acted on in enforceCheckLimit; any other value leaves the number of checked
     * children unlimited.
     */
    private int checkMode;
    private int maxChecked;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableGroupLayout self, List<Integer> checkedIds, int latestCheckedChild, boolean isLatestChecked);
    }

    public CheckableGroupLayout(Context context) {
        this(context, null);
    }

    public CheckableGroupLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        checkedIds = new ArrayList<>();

        profileAttributes(context, attrs, defStyleAttr);

        initListeners();
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        // Stores a reference to the live list rather than a copy, so later changes before
        // parceling are included.
        ss.checkedIds = checkedIds;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(((SavedState) state).getSuperState());

        // Only replaces the list; children are not re-checked here, and the restored children keep
        // whatever state their own saved state gave them.
        this.checkedIds = savedState.checkedIds;

    }

    private void profileAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.CheckableGroupLayout, defStyle, 0);

        // 0: single choice, 2: at most maxChecked children
        checkMode = array.getInt(1, 0);

        maxChecked = array.getInt(2, 1);

        // An optional default checked id; it is applied in onFinishInflate, once the children
        // exist.
        int defId = array.getResourceId(0, View.NO_ID);
        if (defId != View.NO_ID) {
            checkedIds.add(defId);
        }

        array.recycle();
    }

    private void initListeners() {
        idGenerator = new AtomicInteger();
        childCheckListener = new CheckedChildListener();
        hierarchyDispatcher = new HierarchyDispatcher();
        // Calls the super method directly because the override below only stores an external
        // delegate, which keeps this dispatcher installed.
        super.setOnHierarchyChangeListener(hierarchyDispatcher);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        hierarchyDispatcher.delegate = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // restoreChecked reads checkedIds.get(0), so it must not run on an empty list.
        if (!this.checkedIds.isEmpty()) {
            restoreChecked(true);
        }
    }

    /**
     * Sets every tracked child to toState, then sends a single notification that names the first
     * id as the latest change.
     */
    private void restoreChecked(boolean toState) {
        dispatching = true;

        for (Integer id : checkedIds) {
            setChildChecked(id, toState);
        }

        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checkedIds, checkedIds.get(0), toState);
        }

        dispatching = false;
    }

    private class HierarchyDispatcher implements OnHierarchyChangeListener {
        ViewGroup.OnHierarchyChangeListener delegate;

        @Override
        public void onChildViewAdded(View parent, View child) {

            if (parent instanceof CheckableGroupLayout && child instanceof CheckableLayout) {

                // A generated id is needed because the group finds children with findViewById(id)
                // and records them by id.
                if (child.getId() == View.NO_ID) {
                    child.setId(nextId());
                }

                ((CheckableLayout) child).setOnCheckedChangeListener(childCheckListener);
            }

            // Forwarded after the group's own handling, so a listener set through
            // setOnHierarchyChangeListener still sees each change.
            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

            if (parent instanceof CheckableLayout && child instanceof CompoundButton) {
                ((CompoundButton) child).setOnCheckedChangeListener(null);
            }

            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }

    private class CheckedChildListener implements CheckableLayout.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CheckableLayout child, boolean isChecked) {

            if (dispatching) {//dispatching 当group控制child是否选中的时候 不要再通知
                return;
            }

            // Raised so that the uncheck enforceCheckLimit applies to an older child does not come
            // back through this listener and remove a second id.
            dispatching = true;

            if (isChecked) {
                enforceCheckLimit();
            }

            dispatching = false;

            int id = child.getId();
            // Runs after the limit is applied, so the new id is appended once there is room; e.g.
            // mode 2, max 2, list [a,b], user checks c: a is unchecked and removed, then the list
            // becomes [b,c].
            updateCheckedId(id, isChecked);
        }
    }

    public void setDefaultCheckId(int defId) {
        // Unchecks and reports the current selection before clearing it, so the new default
        // replaces it and is not added alongside it.
        if (!this.checkedIds.isEmpty()) {
            restoreChecked(false);
            this.checkedIds.clear();
        }
        check(defId);
    }

    public void check(int id) {

        // NO_ID means clear all: each tracked child is unchecked, the list is emptied, and the
        // listener gets NO_ID with false.
        if (id == View.NO_ID) {
            for (Integer checkedId : this.checkedIds) {
                setChildChecked(checkedId, false);
            }
            this.checkedIds.clear();
            if (this.checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checkedIds, id, false);
            }
            return;
        }

        // Checking an id that is already checked does nothing and sends no callback.
        if (id != View.NO_ID && this.checkedIds.contains(id)) {
            return;
        }

        // Makes room before the new child is checked, so in single mode the old choice is
        // unchecked first.
        enforceCheckLimit();

        if (id != View.NO_ID) {
            // Set only around the child update so the child's callback is ignored; updateCheckedId
            // then records the id and notifies once.
            dispatching = true;
            setChildChecked(id, true);
            dispatching = false;
        }

        updateCheckedId(id, true);
    }

    private void updateCheckedId(int id, boolean isChecked) {

        if (isChecked) {
            this.checkedIds.add(id);
        } else {
            this.checkedIds.remove((Integer) id);
        }

        if (this.checkedChangeListener != null) {
            this.checkedChangeListener.onCheckedChanged(this, this.checkedIds, id, isChecked);
        }
    }

    private void setChildChecked(int id, boolean isChecked) {
        // Ids that no longer match a CheckableLayout are skipped silently.
        View child = findViewById(id);
        if (child != null && child instanceof CheckableLayout) {
            ((CheckableLayout) child).setChecked(isChecked);
        }
    }

    private void enforceCheckLimit() {
        // Single mode clears everything, since at most one id is tracked; mode 2 removes just the
        // oldest when the list is full, e.g. max 3 with three ids drops index 0.
        if (this.checkMode == 0 && !checkedIds.isEmpty()) {
            setChildChecked(checkedIds.get(0), false);
            checkedIds.clear();
        } else if (this.checkMode == 2 && checkedIds.size() >= this.maxChecked) {
            setChildChecked(checkedIds.get(0), false);
            checkedIds.remove(0);
        }
    }

    /**
     * Lock-free counter that returns the current value and advances it, wrapping to 1 after
     * 0x00FFFFFF; starting from 0, the first call returns 0, the next 1.
     */
    private int nextId() {
        for (; ; ) {
            int result = idGenerator.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (idGenerator.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static class SavedState extends BaseSavedState {
        ArrayList<Integer> checkedIds;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The list is written with writeList and read back with readArrayList using Integer's
            // class loader, so the element types on both sides must match.
            out.writeList(checkedIds);
        }

        @SuppressWarnings("unchecked")
        private SavedState(Parcel in) {
            super(in);
            this.checkedIds = in.readArrayList(Integer.class.getClassLoader());
        }
    }
}
