/*
 * Builds the diagnostics text from app, host, session and device values, and rebuilds it whenever
 * the test-mode box switches the environment. The box starts from HostConfig's current mode, so it
 * shows the environment already in use.
 */
package com.draverex.niaoda.app.ui.diagnose;

import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;

/**
 * Hidden diagnostics screen, opened from the settings screen: shows the app version, the hosts in
 * use, the signed-in user and the device, and switches between the production and the test
 * environment.
 */
public class DiagnoseActivity extends SwipeBackActivity {

    private TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        setTitle(R.string.layout_diagnose);

        infoView = (TextView) findViewById(R.id.diagnose_info);
        CheckBox testModeCheck = (CheckBox) findViewById(R.id.diagnose_test_mode);
        // setChecked runs before the listener is attached, so showing the current mode does not
        // trigger a switch.
        testModeCheck.setChecked(HostConfig.isTestMode());
        testModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HostConfig.switchEnvironment(isChecked);
                // The hosts are read from HostConfig after the switch, so the text shows the new
                // API and HTML URLs at once.
                showInfo();
            }
        });
        // First fill of the text; the listener runs only on later changes.
        showInfo();
    }

    private void showInfo() {
        // Seven values fill the diagnose_info format string in this order: version name, version
        // code, API URL, HTML URL, user id, device model and Android release. The string's
        // placeholders must keep that order.
        infoView.setText(getString(R.string.diagnose_info, AppUtil.getVersionName(), AppUtil.getVersionCode(),
                HostConfig.getApiUrl(), HostConfig.getHtmlUrl(), SessionManager.getInstance().getUserIdString(),
                Build.MODEL, Build.VERSION.RELEASE));
    }
}
