/*
 * Declares two callbacks that take no arguments; implementers start or stop session-bound work in
 * them.
 */
package com.draverex.niaoda.app.core;

/**
 * A part of the app that SessionManager tells when the session is shown (restored or logged in)
 * and when it is hidden (logged out).
 */
public interface ViewLifecycle {

    void onShown();

    void onHidden();
}
