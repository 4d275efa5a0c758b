/*
 * Checked upload failure. When it is wrapped in a RuntimeException, onPublishError returns the
 * article to drafts.
 */
package com.draverex.niaoda.app.core.timeline;

public class UploadException extends Exception {

    public UploadException() {
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
