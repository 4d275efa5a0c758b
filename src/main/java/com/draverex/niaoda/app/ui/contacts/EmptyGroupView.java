/*
 * A RelativeLayout that inflates its empty-state layout into itself and forwards clicks on its
 * add-member button to one optional listener.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.draverex.niaoda.R;

public class EmptyGroupView extends RelativeLayout {

    private Button addMemberButton;
    private OnAddMemberClickListener addMemberListener;


    public EmptyGroupView(Context context) {
        // Each constructor chains to the three-argument one, so initView runs however the view is
        // created.
        this(context, null);
    }

    public EmptyGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        // Attaching to this view makes the inflated children its own, so the lookup on the next
        // line finds the button.
        LayoutInflater.from(getContext()).inflate(R.layout.empty_tree_activity, this, true);
        addMemberButton = (Button) findViewById(R.id.empty_tree_add_member_btn);
        addMemberButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a listener is set are ignored.
                if (addMemberListener != null) {
                    addMemberListener.onAddMemberClick();
                }
            }
        });
    }


    public interface OnAddMemberClickListener {
        public void onAddMemberClick();
    }


    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setOnClickAddMemberButtonListener(OnAddMemberClickListener listener) {
        this.addMemberListener = listener;
    }

}
