/*
 * Static helpers that convert between dp and pixels using the display density and that trim or
 * reorder hex color strings.
 */
package com.renbetec.bactrackviewtest.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Conversions {

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A density of 2.0 turns 10 dp into 20 px; convertPixelsToDp divides by the same factor.
        return dp * metrics.density;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / metrics.density;
    }

    public static String convertStringRgbaToRgb(String hexString) {

        // A non-null string is required. "null" in any letter case returns null, and so does any
        // length other than 3, 6, 7 or 8.
        if (hexString.toLowerCase().equals("null")) {
            return null;
        }

        // 8 digit rgba
        if (hexString.length() == 8) {
            // "FF000080" loses its last two characters and becomes "FF0000".
            return hexString.replaceAll("..$", "");
        }

        // 7 digit rgba
        if (hexString.length() == 7) {
            return hexString.replaceAll(".$", "");
        }

        // 6 digit rgb - leave it alone
        if (hexString.length() == 6) {
            return hexString;
        }

        // 3 digit rgb - leave it alone
        if (hexString.length() == 3) {
            return hexString;
        }

        return null;
    }

    public static String convertStringRgbaToArgb(String hexString) {

        if (hexString.toLowerCase().equals("null")) {
            return null;
        }

        try {
            char[] chars = hexString.toCharArray();
            char[] alphaChar = new char[2];

            // Moves the last two of eight characters to the front, so "11223344" becomes
            // "44112233"; fewer than eight characters throws here and is caught below as null.
            alphaChar[0] = chars[6];
            alphaChar[1] = chars[7];

            // Copies from the high end down, so no character is overwritten before it has been
            // moved.
            for (int i = 5; i >= 0; i--) {
                chars[i + 2] = chars[i];
            }

            chars[0] = alphaChar[0];
            chars[1] = alphaChar[1];

            return String.valueOf(chars);
        } catch(ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

}
