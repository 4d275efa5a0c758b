/*
 * Hosts a MediaPickerSource fragment in the single-fragment layout. After recreation an existing
 * fragment with the same tag is reused; otherwise createPickerFragment builds one, which gets the
 * intent extras as arguments.
 */
package com.draverex.niaoda.common;

import android.os.Bundle;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.widget.mediapicker.MediaPickerSource;

public class MediaPickerActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_single_fragment_activity);

        MediaPickerSource source = (MediaPickerSource) getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag());

        if (source == null) {
            Bundle args = getIntent().getExtras();
            source = createPickerFragment();
            source.setArguments(args);

            getSupportFragmentManager().beginTransaction().add(R.id.common_single_fragment_activity_content,
                    source, getFragmentTag()).commit();
        }
    }

    protected String getFragmentTag() {
        return "MediaPickerActivity_fragment";
    }

    /**
     * Subclasses return their own MediaPickerSource to change the picker.
     */
    protected MediaPickerSource createPickerFragment() {
        return new MediaPickerSource();
    }
}
