/*
 * Three fixed, disjoint sets of ZXing barcode formats that a decoder can take one by one or
 * combine. Each is an EnumSet wrapped read-only, so adding or removing throws
 * UnsupportedOperationException. A caller wanting a mix must copy them into a new set first.
 */
package com.draverex.niaoda.common.tools.qrcodescanner.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The barcode formats the scanner looks for, in three groups.
 */
public final class DecodeFormats {

    /**
     * One-dimensional codes: product codes and the industrial ones.
     */
    public static final Set<BarcodeFormat> FORMAT_GROUP_1 = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    /**
     * QR codes.
     */
    public static final Set<BarcodeFormat> FORMAT_GROUP_2 = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.QR_CODE));

    /**
     * The other two-dimensional codes.
     */
    public static final Set<BarcodeFormat> FORMAT_GROUP_3 = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417));

    /**
     * Private, so the class only serves as a holder for the constants.
     */
    private DecodeFormats() {
    }
}
