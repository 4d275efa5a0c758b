// Stand-in for Testin Bugout's BugoutUncaughtExceptionHandler: the app's hook after a crash report.
package com.testin.agent;

public interface BugoutUncaughtExceptionHandler {
    void bugoutUncaughtException();
}
