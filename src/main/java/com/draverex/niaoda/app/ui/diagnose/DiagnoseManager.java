/*
 * Counts quick taps on the hidden button in shared singleton state, and uses the same state to
 * refuse guarded taps while a series runs. Timing uses elapsedRealtime, so changes to the wall
 * clock do not affect it.
 */
package com.draverex.niaoda.app.ui.diagnose;

import android.os.SystemClock;

/**
 * Gate of the hidden diagnostics screen. The hidden button of the settings screen (source 1)
 * unlocks it after UNLOCK_TAPS taps, each within TAP_TIMEOUT of the one before. While such a tap
 * series is under way, taps on the guarded controls (source 2: logout, WeChat login) are held back.
 */
public class DiagnoseManager {

    private static final int SOURCE_HIDDEN_BUTTON = 1;
    private static final int UNLOCK_TAPS = 5;
    /**
     * Milliseconds, compared with differences of elapsedRealtime.
     */
    private static final long TAP_TIMEOUT = 1000;

    private static DiagnoseManager instance;

    private int tapCount;
    private long lastTapTime;

    public static synchronized DiagnoseManager getInstance() {
        if (instance == null) {
            instance = new DiagnoseManager();
        }
        return instance;
    }

    /**
     * Takes a tap on the given control. For the hidden button it returns true on the tap that
     * completes the series, which then starts again; for a guarded control it returns true when
     * the tap is held back.
     */
    public boolean checkAccess(int source) {
        if (source != SOURCE_HIDDEN_BUTTON) {
            return isBlocked(source);
        }

        long now = SystemClock.elapsedRealtime();
        // A gap of more than one second starts a new series. For example, taps at 0, 800 and 2000
        // ms give a count of 1 after the third tap, because 2000 - 800 = 1200.
        if (now - lastTapTime > TAP_TIMEOUT) {
            tapCount = 0;
        }
        lastTapTime = now;
        tapCount++;
        // Taps one to four return false; the fifth tap inside the window returns true.
        if (tapCount < UNLOCK_TAPS) {
            return false;
        }
        // The reset means a sixth tap starts a new series instead of unlocking again. It also
        // means guarded controls are free again at once.
        tapCount = 0;
        return true;
    }

    /**
     * True for a guarded control while a tap series on the hidden button is under way.
     */
    public boolean isBlocked(int source) {
        // Blocks only while tapCount is above zero and for at most one second after the last
        // hidden-button tap. After an unlock tapCount is 0, so guarded taps pass immediately.
        return source != SOURCE_HIDDEN_BUTTON && tapCount > 0
                && SystemClock.elapsedRealtime() - lastTapTime <= TAP_TIMEOUT;
    }
}
