/*
 * Wraps one boolean that is fixed at construction and exposed only through getFlag.
 */
package com.draverex.niaoda.app.event;

/**
 * Bus event carrying one flag; a true flag asks the system message screen to reload.
 */
public class FlagEvent {
    private boolean flag;

    public FlagEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
