/*
 * Animates ViewPager pages so that the page to the right of centre fades and shrinks in place,
 * while the centred page and the page to its left slide normally.
 */
package com.velvalix.booksdk.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float v) {
        int pageWidth = view.getWidth();

        // Pages more than one page away on either side are hidden.
        if (v < -1) {
            view.setAlpha(0);
        } else if (v <= 0) {
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (v <= 1) {
            // For example, v = 0.5 gives alpha 0.5, a translationX of minus half the width that
            // holds the page in place, and scale 0.9; scale eases from 1 at centre to 0.8 one page
            // away.
            view.setAlpha(1 - v);
            view.setTranslationX(pageWidth * -v);
            float scaleFactor = 0.8f
                    + (1f - Math.abs(v)) * (1f - 0.8f);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            view.setAlpha(0);
        }
    }
}
