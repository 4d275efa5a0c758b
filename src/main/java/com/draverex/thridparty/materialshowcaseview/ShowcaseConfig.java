/*
 * Holds a single delay in milliseconds, which a sequence copies into each guide as it is added.
 */
package com.draverex.thridparty.materialshowcaseview;

/**
 * Settings given to every guide of a {@link MaterialShowcaseSequence}.
 */
public class ShowcaseConfig {
    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
