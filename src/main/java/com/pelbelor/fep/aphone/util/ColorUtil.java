/*
 * Fixed, fully opaque ARGB colours for scored text, read through each constant's color field.
 */
package com.pelbelor.fep.aphone.util;

/**
 * Colours of scored text.
 */
public class ColorUtil {
    public enum TextColor {
        GREEN(0xFF2E9E3E), BLACK(0xFF000000), RED(0xFFE53935);

        public final int color;

        TextColor(int color) {
            this.color = color;
        }
    }
}
