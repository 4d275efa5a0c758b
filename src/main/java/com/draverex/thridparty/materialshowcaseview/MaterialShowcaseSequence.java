/*
 * Each item gets a dismiss listener that advances the position, stores it and shows the next item.
 * start reads the stored position and shows the first item not yet dismissed. showNext skips items
 * that decline to show, such as single-use guides already seen. setConfig must be called before
 * the items are added, because the delay is copied when an item is added.
 */
package com.draverex.thridparty.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Guides shown one after another, each when the one before is dismissed. How many were dismissed
 * is kept under the sequence id, so a started sequence goes on where it stopped and a finished one
 * is not shown again.
 */
public class MaterialShowcaseSequence {
    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String KEY_SEQUENCE_PREFIX = "sequence_";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        if (config != null) {
            item.setDelay(config.getDelay());
        }
        // Replaces any dismiss listener the item had.
        item.setDismissListener(new Runnable() {
            @Override
            public void run() {
                position++;
                // Example with three items: dismissing item 0 stores 1 and shows item 1. After
                // item 2 is dismissed, the stored 3 means start() shows nothing again.
                prefs().edit().putInt(KEY_SEQUENCE_PREFIX + sequenceId, position).apply();
                showNext();
            }
        });
        items.add(item);
        return this;
    }

    public void start() {
        position = prefs().getInt(KEY_SEQUENCE_PREFIX + sequenceId, 0);
        showNext();
    }

    private void showNext() {
        if (position < items.size() && !activity.isFinishing() && !items.get(position).show(activity)) {
            position++;
            showNext();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
