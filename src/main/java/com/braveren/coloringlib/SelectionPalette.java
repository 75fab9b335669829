/*
 * Runs a paged color palette for a Coloring surface; a subclass supplies the page count and how
 * active and inactive buttons look. The subclass calls setResources, then initPalettePager, which
 * builds a pager of SelectionPaletteFragment pages whose last page holds a custom picker, a
 * dropper and a color history. Tapping a swatch goes through setColorButton, which marks it active
 * and passes its tagged color through setColor to the Coloring. The picker dialog reads and writes
 * newColorPalette on this activity and, on OK, applies the color and adds it to the last page's
 * history. The adapter records the first and last page fragments, which the color, dropper and
 * history code depend on.
 */
package com.braveren.coloringlib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * SelectionPalette activity
 *
 */

public abstract class SelectionPalette extends AppCompatActivity {

    /**
     * Filled from the application context each time initPalettePager runs; it is static, so it is
     * shared by every instance of every subclass.
     */
    public static String PACKAGE_NAME;

    /**
     * Most recent color chosen, either from a swatch via setColor or live from the picker dialog;
     * the dialog opens with this color.
     */
    private int newColorPalette;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ViewPager pagerPalette;
    /**
     * Set by the pager adapter when page 0 is created or restored; setInitialColor waits on it.
     */
    private SelectionPaletteFragment firstFragment;
    /**
     * Set by the pager adapter for the last page; the dropper, picker tint and history code call
     * into it.
     */
    private SelectionPaletteFragment lastFragment;

    private Coloring coloring;
    private ImageButton newColorView;
    private ImageButton oldColorView;
    private ViewPager pager;
    /**
     * Layout resource id inflated by the picker dialog.
     */
    private int fragmentAdapterDialog;
    /**
     * Layout resource id passed to every page fragment through newInstance.
     */
    private int selectionPaletteFragmentLayout;

    /**
     * Only the two dropper methods below change it, so the flag and the dropper button's look stay
     * in step.
     */
    private boolean isColorDropperActiveFlag = false;

    /**
     * Needs the last page's fragment, which the pager adapter assigns.
     */
    protected void setColorDropperActive() {
        isColorDropperActiveFlag = true;
        // The swatch that was selected before is dimmed so that only the dropper looks active.
        markColorDropperActive(lastFragment.getColorDropperButton());
        if (getOldColorView() != null) {
            markColorButtonInactive(getOldColorView());
        }
    }

    protected void setColorDropperInactive() {
        isColorDropperActiveFlag = false;
        markColorDropperInactive(lastFragment.getColorDropperButton());
    }

    protected boolean isColorDropperActive() {
        return isColorDropperActiveFlag;
    }

    public int getSelectionPaletteFragmentLayout() {
        return selectionPaletteFragmentLayout;
    }

    public void setSelectionPaletteFragmentLayout(int selectionPaletteFragmentLayout) {
        this.selectionPaletteFragmentLayout = selectionPaletteFragmentLayout;
    }

    public int getNewColorPalette() {
        return newColorPalette;
    }
    public void setNewColorPalette(int newColorPalette) {
        this.newColorPalette = newColorPalette;
    }

    public String getPackage() {
        return this.getPackageName();
    }
    public int getSavedPosition() {
        return savedPosition;
    }

    public int getFragmentAdapterDialog() {
        return fragmentAdapterDialog;
    }

    public Coloring getColoring() {
        return coloring;
    }

    public ImageButton getNewColorView() {
        return newColorView;
    }

    public void setNewColorView(ImageButton newColorView) {
        this.newColorView = newColorView;
    }

    public ImageButton getOldColorView() {
        return oldColorView;
    }

    public void setOldColorView(ImageButton oldColorView) {
        this.oldColorView = oldColorView;
    }

    public ViewPager getPager() {
        return pager;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    /**
     * Must be called before initPalettePager, which takes its pager from here, and before the
     * adapter creates pages, which need the fragment layout.
     */
    public void setResources(ViewPager pagerPalette, int fragmentAdapterDialog, int selectionPaletteFragmentLayout) {
        this.pagerPalette = pagerPalette;
        this.fragmentAdapterDialog = fragmentAdapterDialog;
        this.selectionPaletteFragmentLayout = selectionPaletteFragmentLayout;
    }

    /**
     * Central path for every color change, from a swatch or from the dialog's OK. The previous
     * button is dimmed only when it differs from the new one, so tapping the same swatch twice
     * keeps it active. The dialog clears newColorView first, so any previous swatch counts as
     * different and is dimmed. Choosing a color also ends dropper mode.
     */
    protected void setColor(int color) {
        getColoring().setPaintColor(color);
        setNewColorPalette(color);

        if (getOldColorView() != null && getOldColorView() != getNewColorView()) {
            markColorButtonInactive(getOldColorView());
        }

        if (isColorDropperActive()) {
            setColorDropperInactive();
        }


        savedPosition = getPager().getCurrentItem();
        // The picker button on the last page shows the current color; this requires that page's
        // view to exist.
        lastFragment.getColorPickerButton().setBackgroundColor(color);
    }

    /**
     * The view's tag must hold an Integer color, as set by the page fragments. The new view is
     * stored before setColor runs, so setColor can tell it apart from the old one, and it becomes
     * the old view only afterwards.
     */
    public void setColorButton(View view){
        this.setNewColorView((ImageButton) view);
        markColorButtonActive(getNewColorView());
        this.setColor((Integer) getNewColorView().getTag()); // get color value from tag
        this.setOldColorView(getNewColorView());
    }

    /**
     * Steps back one page with smooth scrolling and does nothing on page 0.
     */
    public void prevPal(View view) {
        int cur = getPager().getCurrentItem();
        if (cur > 0) {
            getPager().setCurrentItem(cur - 1, true);
        }
    }

    /**
     * Steps forward one page; with 3 pages the check allows moves from 0 and 1 only.
     */
    public void nextPal(View view) {
        int cur = getPager().getCurrentItem();
        if (cur < getPalettePagesCount()-1) {
            getPager().setCurrentItem(cur + 1, true);
        }
    }

    /**
     * Needs setResources to have run first, because it uses pagerPalette.
     */
    public void initPalettePager( Coloring coloring, ImageButton prevButton, ImageButton nextButton){
        this.coloring = coloring;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        PACKAGE_NAME = getApplicationContext().getPackageName();

        // Starts on page 0, which has no previous page; onPageSelected takes over on later page
        // changes.
        prevButton.setVisibility(View.GONE);
        pager = pagerPalette;
        // Keeping all other pages offscreen but alive stops the fragments from being destroyed, so
        // firstFragment and lastFragment keep their views; with 4 pages the limit is 3.
        pager.setOffscreenPageLimit(getPalettePagesCount() - 1);
        PagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                buttonVisible(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // set color
        setInitialColor();
    }

    protected abstract int getPalettePagesCount();

    /**
     * Set initial color if possible. Uses delay, in cases when sub-fragment is not ready yet.
     */
    private void setInitialColor() {
        if (firstFragment != null && firstFragment.getFirstColorButton() != null) {
            setColorButton(firstFragment.getFirstColorButton());
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setInitialColor();
                }
            }, 100);
        }

    }

    /**
     * Both arrows are shown first, and then each end hides its own arrow: page 0 hides prev, the
     * last page hides next, and a single page hides both.
     */
    private void buttonVisible(int position)
    {
        if(position > 0 || position < getPalettePagesCount() - 1){
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
        if(position == 0){
            prevButton.setVisibility(View.GONE);
        }
        if(position == getPalettePagesCount() - 1) {
            nextButton.setVisibility(View.GONE);
        }
    }
    /**
     * Pager Adapter
     *
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only the last position gets isLast, which makes its fragment show the picker, dropper
         * and history in place of swatches.
         */
        @Override
        public Fragment getItem(int position) {
            boolean isLast = (position == getPalettePagesCount() - 1);
            boolean isFirst = (position == 0);

            SelectionPaletteFragment fragment = SelectionPaletteFragment.newInstance(position, isLast, getSelectionPaletteFragmentLayout());

            // A single page is both the first and the last.
            if (isFirst) {
                firstFragment = fragment;
            }
            if (isLast) {
                lastFragment = fragment;
            }
            return fragment;
        }

        /**
         * Fragments restored after the activity is recreated, on rotation for example, come back
         * through here without getItem, so the first and last pages are taken from here as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                firstFragment = (SelectionPaletteFragment) fragment;
            }
            if (position == getPalettePagesCount() - 1) {
                lastFragment = (SelectionPaletteFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return getPalettePagesCount();
        }
    }

    private int savedPosition = 0;
    int palI = 0;

    /**
     * Click handler that opens the custom color picker dialog.
     */
    public void pickerPal(View view){
        new AdaptedDialogFragment().show(getSupportFragmentManager(), "tag");
    }

    /**
     * Color picker Dialog fragment
     *
     */
    public static class AdaptedDialogFragment extends AppCompatDialogFragment {
        private GradientView mTop;
        private GradientView mBottom;
        private View buttonOk;
        private View buttonCancel;
        private int newColor;

        public int getNewColor() {
            return newColor;
        }

        public void setNewColor(int newColor) {
            this.newColor = newColor;
        }

        /**
         * Returns -1 if the lookup throws. Names are resolved in the host app's package, so the
         * dialog layout comes from the app that uses this library.
         */
        public int getResId(String resName, String className, Context ctx) {
            int resId = -1;
            try {
                resId = ctx.getResources().getIdentifier(resName, className, getActivity().getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resId;
        }

        /**
         * Builds the picker from the activity's dialog layout, finding the two gradient views and
         * the two buttons by resource name. Every color change updates both this dialog's color
         * and the activity's newColorPalette, before OK or Cancel is pressed. OK clears the
         * selected swatch, applies the color and pushes it into the last page's history. Both
         * buttons close the dialog.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialog = inflater.inflate(((SelectionPalette)getActivity()).getFragmentAdapterDialog(), null);

            builder.setView(dialog);
            mTop = dialog.findViewById(getResId("top","id", dialog.getContext()));
            mBottom = dialog.findViewById(getResId("bottom","id", dialog.getContext()));
            buttonOk = dialog.findViewById(getResId("buttonOkDialog","id", dialog.getContext()));
            buttonCancel = dialog.findViewById(getResId("buttonCancelDialog","id", dialog.getContext()));
            // Links the two gradient views so that the top one drives the brightness view below
            // it.
            mTop.setBrightnessGradientView(mBottom);
            mBottom.setOnColorChangedListener (new GradientView.OnColorChangedListener() {
                @Override
                public void onColorChanged(GradientView iv, int color) {
                    setNewColor(color);
                    ((SelectionPalette) getActivity()).setNewColorPalette(color);
                }
            } );

            // Starts the picker at the most recent palette color.
            mTop.setColor(((SelectionPalette)getActivity()).getNewColorPalette());

            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(v == buttonOk){
                        ((SelectionPalette)getActivity()).setNewColorView(null);
                        ((SelectionPalette)getActivity()).setColor(getNewColor());
                        ((SelectionPalette)getActivity()).lastFragment.saveColorToHist(getNewColor());
                    }
                    dismiss();
                }
            };

            buttonOk.setOnClickListener(buttonListener);
            buttonCancel.setOnClickListener(buttonListener);


            return builder.create();
        }

    }

    /**
     * Click handler; dropper mode stays on until setColor turns it off.
     */
    public void enableColorDropper(View view) {
        setColorDropperActive();
    }

    /**
     * Subclasses decide how the dropper and swatch buttons look when they are active or inactive.
     */
    protected abstract void markColorDropperActive(View view);

    protected abstract void markColorDropperInactive(View view);


    protected abstract void markColorButtonActive(View view);

    protected abstract void markColorButtonInactive(View view);
}
