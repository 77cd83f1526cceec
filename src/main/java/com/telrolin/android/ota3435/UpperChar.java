package com.telrolin.android.ota3435;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows lower-case letters as upper case; the text itself stays as typed.
 */
public class UpperChar extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
