/*
 * One palette page, created with newInstance, which stores the page index, layout id and last-page
 * flag in the arguments that onCreate reads back. A normal page fills 16 swatch buttons with
 * colors looked up by name for its page, and stores each color in the button's tag for the
 * activity to read. The last page instead shows a picker button, a dropper button and 5 history
 * slots, which are loaded from private shared preferences. saveColorToHist shifts those slots and
 * saves them. All views and colors are looked up by name in the host app's package.
 */
package com.braveren.coloringlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SelectionPaletteFragment extends Fragment {

    private static int COLORS_NUM = 16;
    private static int COLORS_HIST_NUM = 5;

    private int page;
    ImageButton firstColorButton;
    private boolean last;

    ImageButton colorPickerButton;
    ImageButton colorDropperButton;
    /**
     * Filled only on the last page; saveColorToHist and its helpers use it, so they need that
     * page's view to have been created.
     */
    ImageButton[] colorHistButtons = new ImageButton[COLORS_HIST_NUM];
    /**
     * Set in onCreateView, so saveColorToHist only works after the view exists.
     */
    private SharedPreferences prefs;
    int selectionPaletteFragmentLayout;

    /**
     * Arguments are used instead of constructor fields so the values survive when the fragment is
     * recreated.
     */
    public static SelectionPaletteFragment newInstance(int pageIndex, boolean isLast, int paletteLayout) {
        SelectionPaletteFragment pageFragment = new SelectionPaletteFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("pageI", pageIndex);
        arguments.putInt("lPalette", paletteLayout);
        arguments.putBoolean("isLast", isLast);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page = getArguments().getInt("pageI");
        selectionPaletteFragmentLayout = getArguments().getInt("lPalette");
        last = getArguments().getBoolean("isLast");
    }

    /**
     * Returns -1 if the lookup throws.
     */
    private int getResId(String resName, String className, Context ctx) {
        int resId = -1;
        try {
            resId = ctx.getResources().getIdentifier(resName, className, getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(selectionPaletteFragmentLayout, null);

        View paletteOriginLayout = view.findViewById(getResId("paletteOriginLayout","id", view.getContext()));
        View colorPickerLayout = view.findViewById(getResId("colorPickerLayout","id", view.getContext()));
        prefs = view.getContext().getSharedPreferences(
                getString(R.string.shared_pref_filekey), Context.MODE_PRIVATE);

        // Each page shows one of two layouts; INVISIBLE hides the other one and keeps its space.
        if (!last) {
            paletteOriginLayout.setVisibility(View.VISIBLE);
            colorPickerLayout.setVisibility(View.INVISIBLE);

            // Swatch i uses the view id color<i> and the color resource pal_<page>_<i>; for
            // example, page 2, slot 5 uses pal_2_5.
            for (int colI = 0; colI < COLORS_NUM; colI++) {
                ImageButton colorButton = view.findViewById(getResources().getIdentifier("color" + colI, "id", getActivity().getPackageName()));
                if (colI == 0) {
                    // Only normal pages set this, and the activity's setInitialColor waits for it.
                    firstColorButton = colorButton;
                }
                int color = ResourcesCompat.getColor(getResources(),
                        getResources().getIdentifier("pal_" + page + "_" + colI, "color", getActivity().getPackageName()), null);
                colorButton.setTag(color);
                colorButton.setBackgroundColor(color);
            }
        } else {
            paletteOriginLayout.setVisibility(View.INVISIBLE);
            colorPickerLayout.setVisibility(View.VISIBLE);

            colorPickerButton = view.findViewById(getResId("colorPickerButton","id", view.getContext()));
            colorDropperButton = view.findViewById(getResId("colorDropperButton","id", view.getContext()));


            for (int colorI = 0; colorI < COLORS_HIST_NUM; colorI++) {
                // History slot i uses the view id colorHist<i> and the preference key
                // colorHist<i>.
                ImageButton colorButton = view.findViewById(getResources().getIdentifier(
                        "colorHist" + colorI, "id", getActivity().getPackageName()));
                // Slots with nothing saved show light grey (#cccccc).
                int c = prefs.getInt(getColorHistKey(colorI), Color.LTGRAY);
                colorButton.setTag(c);
                colorButton.setBackgroundColor(c);
                colorHistButtons[colorI] = colorButton;
            }
        }

        return view;
    }

    public ImageButton getColorPickerButton() {
        return colorPickerButton;
    }

    public ImageButton getColorDropperButton() {
        return colorDropperButton;
    }

    public ImageButton getFirstColorButton() {
        return firstColorButton;
    }

    /**
     * Newest color first: every slot moves down by one and the oldest is dropped, so [A,B,C,D,E]
     * plus X becomes [X,A,B,C,D]. The loop runs from the end so each slot is copied before it is
     * overwritten. Values come from the button tags, not from preferences, and apply saves them
     * without blocking.
     */
    public void saveColorToHist(int color) {
        SharedPreferences.Editor editor = prefs.edit();

        for (int b = COLORS_HIST_NUM-1; b > 0; b--) {
            setColorHistValue(b, getColorHistValue(b-1), editor);
        }
        setColorHistValue(0, color, editor);
        editor.apply();
    }

    private String getColorHistKey(int buttonIdx) {
        return "colorHist" + buttonIdx;
    }

    /**
     * The tag holds an Integer color set in onCreateView or in setColorHistValue.
     */
    private int getColorHistValue(int buttonIdx) {
        return (Integer) colorHistButtons[buttonIdx].getTag();
    }

    /**
     * Updates the tag, the background and the pending preference together, so the three stay
     * equal.
     */
    private void setColorHistValue(int buttonIdx, int color, SharedPreferences.Editor editor) {
        colorHistButtons[buttonIdx].setTag(color);
        colorHistButtons[buttonIdx].setBackgroundColor(color);
        editor.putInt(getColorHistKey(buttonIdx), color);
    }
}
