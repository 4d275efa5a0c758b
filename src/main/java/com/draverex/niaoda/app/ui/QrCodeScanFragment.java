/*
 * Adds to the shared capture screen a way to halt decoding by quitting its capture handler.
 */
package com.draverex.niaoda.app.ui;

import com.draverex.niaoda.common.tools.qrcodescanner.CaptureFragment;
import com.draverex.niaoda.common.tools.qrcodescanner.decode.CaptureHandler;

/**
 * QR code capture of the scan screen and of product tagging.
 */
public class QrCodeScanFragment extends CaptureFragment {

    /**
     * Stops the preview and the decoding after a result that led nowhere; the next resume starts
     * a new scan.
     */
    public void stopDecoding() {
        // The cast is needed because quit is a CaptureHandler method.
        CaptureHandler handler = (CaptureHandler) getCaptureHandler();
        // A null handler means there is nothing to quit, so the call then does nothing.
        if (handler != null) {
            handler.quit();
        }
    }
}
