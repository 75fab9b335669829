/*
 * Sets up the coloring screen. It reads the picture index, gives the base class its views, layouts
 * and bar heights, loads the picture, and only then builds the palette pager from the resulting
 * coloring and the two arrow buttons. The four highlight hooks mark a dropper or swatch through
 * the view's selected state, which the tests read back with isSelected.
 */
package com.braveren.coloringlib;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

/**
 * The screen that an app starts: colors picture number "picI" (an intent extra, 0 when absent)
 * with a palette of two swatch pages and the picker page.
 */
public class ColoringActivity extends ColoringActivityLib {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coloring);

        // Assigned before loadImage runs, so the picture loaded is the one this index names.
        picI = getIntent().getIntExtra("picI", 0);
        prevButton = (ImageButton) findViewById(R.id.prevButton);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        setColoringView((TouchImageView) findViewById(R.id.coloringView));
        setResources((ViewPager) findViewById(R.id.palettePager), R.layout.picker_dialog, R.layout.palette_page);
        setLayoutTouchImage(getResources().getDimensionPixelSize(R.dimen.top_bar_height),
                getResources().getDimensionPixelSize(R.dimen.bottom_bar_height), 0, 0);
        loadImage();
        initPalettePager(coloring, prevButton, nextButton);
    }

    @Override
    protected int getPalettePagesCount() {
        // Two swatch pages (0 and 1) and page 2, which holds the picker, dropper and history
        // swatches in the tests.
        return 3;
    }

    @Override
    protected void markColorDropperActive(View view) {
        view.setSelected(true);
    }

    @Override
    protected void markColorDropperInactive(View view) {
        view.setSelected(false);
    }

    @Override
    protected void markColorButtonActive(View view) {
        view.setSelected(true);
    }

    @Override
    protected void markColorButtonInactive(View view) {
        view.setSelected(false);
    }
}
