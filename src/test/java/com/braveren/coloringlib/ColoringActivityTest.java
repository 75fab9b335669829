/*
 * Starts the screen under Robolectric the way an app does, with a picI extra. After setup it idles
 * the main looper for 200 ms so that posted work finishes. Helpers write 40x30 test pictures
 * through ImageSaver under the names the screen loads, tap at fractions of the picture view, and
 * find palette pages by the pageI argument of SelectionPaletteFragment to reach buttons by
 * resource name. The tests then check Coloring's pixels and paint color, selected states, swatch
 * backgrounds, dialogs, toasts, started intents and saved files.
 */
package com.braveren.coloringlib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each feature of the screen, started as an app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringActivityTest {

    /**
     * Opaque red in ARGB.
     */
    private static final int RED = 0xFFFF0000;

    private ActivityController<ColoringActivity> controller;
    private ColoringActivity activity;

    private void open(int picI) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColoringActivity.class).putExtra("picI", picI);
        // setup() drives the activity through create, start and resume, so onCreate has loaded the
        // picture and built the pager.
        controller = Robolectric.buildActivity(ColoringActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 200 ms, such as dialogs and
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Saves picture picI as the screen saves it: 40x30, white, split by a black line at x 19..20,
     * with the left half in leftColor.
     */
    private static void savePicture(int picI, int leftColor) {
        // Column layout: x 0..18 is leftColor, x 19..20 is black and x 21..39 is white, on all 30
        // rows.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                bmp.setPixel(x, y, x < 19 ? leftColor : x < 21 ? Color.BLACK : Color.WHITE);
            }
        }
        // For picI 1 this writes bitmaps/pic_1.png.
        new ImageSaver(RuntimeEnvironment.getApplication()).setFileName("pic_" + picI + ".png").setDirectoryName("bitmaps").save(bmp);
    }

    private int pixel(int x, int y) {
        return activity.getColoring().getBitmap().getPixel(x, y);
    }

    /** A short tap at a fraction of the picture view. */
    private void tap(float fx, float fy) {
        View view = activity.coloringView;
        long t = SystemClock.uptimeMillis();
        // Fractions become view pixels. For example, fy 0.5 on a view 600 tall is y 300.
        float x = fx * view.getWidth(), y = fy * view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so the screen sees a short tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View page(int pageI) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Pages are told apart by their pageI argument. If no page matches, the AssertionError
            // fails the test and names the page.
            if (fragment instanceof SelectionPaletteFragment && fragment.getArguments().getInt("pageI") == pageI) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + pageI);
    }

    private ImageButton button(int pageI, String name) {
        // The id is looked up by name so tests can write "color5" or "colorHist3" directly.
        return (ImageButton) page(pageI).findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private int palColor(String name) {
        // Palette colors are named pal_<page>_<index>. For example, pal_1_5 belongs to button
        // color5 on page 1.
        return activity.getResources().getColor(activity.getResources().getIdentifier(name, "color", activity.getPackageName()));
    }

    private static int background(View view) {
        // Only works for a ColorDrawable background; any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void opensDefaultPicturePaddedToLayoutAndSnapped() {
        open(0);
        Bitmap bmp = activity.getColoring().getBitmap();
        View view = activity.coloringView;
        // pic_0 is 120x90; the layout is taller, so only the height grows to its aspect
        assertEquals(120, bmp.getWidth());
        // Tolerance 1 allows for rounding. For example, a view 400 wide and 600 tall gives a
        // height of 120 * 600 / 400 = 180.
        assertEquals(120f * view.getHeight() / view.getWidth(), bmp.getHeight(), 1);
        assertEquals(view.getLayoutParams().height, view.getHeight());
        // transparent padding is snapped to white, edges included
        assertEquals(Color.WHITE, pixel(0, 0));
        assertEquals(Color.WHITE, pixel(60, bmp.getHeight() - 1));
        // The view shows the same bitmap object that Coloring paints into.
        assertSame(bmp, ((android.graphics.drawable.BitmapDrawable) activity.coloringView.getDrawable()).getBitmap());
    }

    @Test
    public void tapFillsTappedAreaOnlyAndPagerReturnsToColorsPage() {
        savePicture(1, Color.WHITE);
        open(1);
        int color = palColor("pal_0_0");
        // Leaves page 0 first so the check at the end can prove that a fill brings the pager back.
        activity.nextPal(null);
        assertEquals(1, activity.getPager().getCurrentItem());

        tap(18.7f / 40, 0.5f); // the right half of x 18, the last pixel before the outline
        // (0, 0) and (18, 29) are opposite corners of the left area, so the whole area up to the
        // black column was filled.
        assertEquals(color, pixel(0, 0));
        assertEquals(color, pixel(18, 29));
        assertEquals(Color.BLACK, pixel(19, 10));
        assertEquals(Color.WHITE, pixel(30, 10));
        assertEquals(0, activity.getPager().getCurrentItem());

        tap(0.5f, 0.5f); // on the outline
        // Tapping black changes nothing: the outline stays black and the right area stays white.
        assertEquals(Color.BLACK, pixel(20, 10));
        assertEquals(Color.WHITE, pixel(30, 10));

        // a quick tap that ends below the picture fills at its bottom edge
        View view = activity.coloringView;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.75f * view.getWidth(), 0.9f * view.getHeight(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0.75f * view.getWidth(), 1.5f * view.getHeight(), 0));
        assertEquals(color, pixel(30, 10));
    }

    @Test
    public void pinchZoomThenTapFillsUnderFinger() {
        savePicture(2, Color.WHITE);
        open(2);
        TouchImageView view = activity.coloringView;
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1. The second one's id has to be set explicitly.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // two fingers around the left third spread apart to 4 times their distance
        float[][] steps = {{w / 3 - 10, w / 3 + 10}, {w / 3 - 40, w / 3 + 40}};
        // The second finger goes down at pointer index 1, encoded into the action bits, and is
        // then followed by a move.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, steps[0][0], h / 2, 0));
        for (int i = 0; i < 2; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = steps[i][0];
            b.x = steps[i][1];
            a.y = b.y = h / 2;
            // Two pointers, metaState 0, buttonState 0, precision 1 on both axes, and device, edge
            // flags, source and flags all 0.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * (i + 1), actions[i], 2, props,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The POINTER_DOWN stores a span of 20, and the MOVE has a span of 80, so zoomAround
        // receives 1 * 80 / 20 = 4 around the finger midpoint at w/3.
        assertEquals(4, view.getCurrentZoom(), 0.01);

        // zoomed 4x around x = 1/3, the view shows x 0.25..0.5 of the picture: a tap at 0.6 of the
        // view is at 0.4 (x 16 of 40, the left half), not at 0.6 (the right half)
        tap(0.6f, 0.5f);
        // (5, 5) lies in the left area, so the tap at 0.6 of the view landed left of the outline.
        assertEquals(palColor("pal_0_0"), pixel(5, 5));
        assertEquals(Color.WHITE, pixel(30, 5));

        // the zoom never goes past 25
        for (int i = 0; i < 4; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = w / 2 - 10;
            b.x = w / 2 + 10 + i * 100;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + i, i == 0 ? actions[0] : MotionEvent.ACTION_MOVE, 2, props,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(25, view.getCurrentZoom(), 0.01);
    }

    @Test
    public void revertUndoesOneFillPerTap() {
        savePicture(3, Color.WHITE);
        open(3);
        // Fills the left area with the first swatch, which is selected when the screen opens.
        tap(0.25f, 0.5f);
        activity.setColorButton(button(0, "color1"));
        tap(0.75f, 0.5f);
        assertEquals(palColor("pal_0_1"), pixel(30, 5));

        // Undo goes newest first: the right area returns to white and the left fill survives.
        activity.revert(null);
        assertEquals(Color.WHITE, pixel(30, 5));
        assertEquals(palColor("pal_0_0"), pixel(5, 5));
        activity.revert(null);
        assertEquals(Color.WHITE, pixel(5, 5));
        // With nothing left to undo, the pixels and the paint color, still the second swatch, stay
        // as they are.
        activity.revert(null);
        assertEquals(Color.WHITE, pixel(5, 5));
        assertEquals(palColor("pal_0_1"), activity.getColoring().getPaintColor());
    }

    private AlertDialog resetDialog() {
        // clean opens a confirmation dialog. Idling lets it show before it is fetched.
        activity.clean(null);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetAsksThenReloadsDefaultPictureKeepingColor() {
        open(0);
        activity.setColorButton(button(0, "color2"));
        tap(0.5f, 0.5f);
        Coloring filled = activity.getColoring();
        assertEquals(palColor("pal_0_2"), pixel(5, 5));

        // Cancel keeps the same Coloring object and its fill.
        resetDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(filled, activity.getColoring());
        assertEquals(palColor("pal_0_2"), pixel(5, 5));

        // Confirm reloads picture 0 as new white pixels but keeps the chosen paint color and shows
        // the reset toast.
        resetDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.WHITE, pixel(5, 5));
        assertEquals(palColor("pal_0_2"), activity.getColoring().getPaintColor());
        assertEquals(activity.getString(R.string.reset_done_message), ShadowToast.getTextOfLatestToast());
        // The reload leaves nothing to undo, so revert cannot bring back the old fill.
        activity.revert(null);
        assertEquals(Color.WHITE, pixel(5, 5));
    }

    @Test
    public void shareStartsChooserWithContentUriAndText() {
        open(0);
        activity.share(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The picture is shared through a FileProvider content URI, not a file path.
        assertEquals("com.braveren.coloringlib.fileprovider", uri.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_comment)));
        // The shared picture is written to images/Coloring.png in the cache folder.
        assertTrue(new File(activity.getCacheDir(), "images/Coloring.png").length() > 0);
    }

    @Test
    public void pauseSavesPictureAndReopeningShowsIt() {
        savePicture(4, Color.WHITE);
        open(4);
        tap(0.75f, 0.5f);
        // Pausing through to destroy is where the screen saves the picture.
        controller.pause().stop().destroy();

        // A half-size copy named pic_<i>m.png is saved alongside: 40x30 becomes 20x15.
        Bitmap small = new ImageSaver(activity).setFileName("pic_4m.png").setDirectoryName("bitmaps").load();
        assertEquals(20, small.getWidth());
        assertEquals(15, small.getHeight());
        // Only the picture that was open is saved.
        assertNull(new ImageSaver(activity).setFileName("pic_5.png").setDirectoryName("bitmaps").load());

        // Reopening loads the saved picture with its fill rather than the original.
        open(4);
        assertEquals(palColor("pal_0_0"), pixel(30, 5));
        assertEquals(Color.WHITE, pixel(5, 5));
    }

    @Test
    public void backFinishesTheScreen() {
        open(0);
        activity.goBack(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swatchesSetColorMoveHighlightAndArrowsPage() {
        open(0);
        // At start the first swatch is highlighted and sets the paint, and the back arrow is
        // hidden on page 0.
        ImageButton first = button(0, "color0");
        assertTrue(first.isSelected());
        assertEquals(palColor("pal_0_0"), activity.getColoring().getPaintColor());
        assertEquals(View.GONE, activity.prevButton.getVisibility());

        ImageButton other = button(1, "color5");
        other.performClick();
        assertEquals(palColor("pal_1_5"), activity.getColoring().getPaintColor());
        assertTrue(other.isSelected());
        assertFalse(first.isSelected());

        // From page 0, three nextPal calls reach page 2 and stop there, where the forward arrow
        // hides. Three prevPal calls then stop at page 0.
        activity.nextPal(null);
        assertEquals(View.VISIBLE, activity.prevButton.getVisibility());
        assertEquals(View.VISIBLE, activity.nextButton.getVisibility());
        activity.nextPal(null);
        activity.nextPal(null);
        assertEquals(2, activity.getPager().getCurrentItem());
        assertEquals(View.GONE, activity.nextButton.getVisibility());
        activity.prevPal(null);
        activity.prevPal(null);
        activity.prevPal(null);
        assertEquals(0, activity.getPager().getCurrentItem());
        assertEquals(View.GONE, activity.prevButton.getVisibility());

        // the pages restored after a rotation still set the colour
        controller.recreate();
        activity = controller.get();
        idle();
        button(1, "color5").performClick();
        assertEquals(palColor("pal_1_5"), activity.getColoring().getPaintColor());
    }

    private Dialog openPicker() {
        // The picker button sits on page 2 and opens a DialogFragment added under the tag "tag".
        button(2, "colorPickerButton").performClick();
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
    }

    private static void touch(View view, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // A DOWN alone is enough, because GradientView acts on DOWN as well as on MOVE.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx * view.getWidth(), fy * view.getHeight(), 0));
    }

    @Test
    public void pickerOkSetsColorShowsItAndKeepsItInHistory() {
        open(0);
        Dialog dialog = openPicker();
        // x 0.5 is hue 180 and y 0 is saturation 1.
        touch(dialog.findViewById(R.id.top), 0.5f, 0f);   // cyan, full saturation
        // On the brightness bar, x 0.5 sets value 0.5.
        touch(dialog.findViewById(R.id.bottom), 0.5f, 0.5f); // half brightness
        int picked = Color.HSVToColor(new float[]{180, 1, 0.5f});
        dialog.findViewById(R.id.buttonOkDialog).performClick();
        idle();

        assertEquals(picked, activity.getColoring().getPaintColor());
        assertEquals(picked, background(button(2, "colorPickerButton")));
        // OK puts the picked color into the first history slot and leaves the next slot at its
        // default #cccccc.
        assertEquals(picked, background(button(2, "colorHist0")));
        assertEquals(Color.parseColor("#cccccc"), background(button(2, "colorHist1")));
        // Choosing from the picker removes the swatch highlight.
        assertFalse(button(0, "color0").isSelected());

        controller.pause().stop().destroy();
        open(0);
        // The history outlives the activity.
        assertEquals(picked, background(button(2, "colorHist0")));
        // the picker opens on the last color chosen
        openPicker().findViewById(R.id.buttonOkDialog).performClick();
        // After reopening, the paint is the first swatch again, so OK without a touch applies it
        // and pushes the earlier pick down to slot 1.
        assertEquals(palColor("pal_0_0"), activity.getColoring().getPaintColor());
        assertEquals(palColor("pal_0_0"), background(button(2, "colorHist0")));
        assertEquals(picked, background(button(2, "colorHist1")));
    }

    @Test
    public void pickerCancelChangesNothing() {
        open(0);
        Dialog dialog = openPicker();
        // Touching the gradient changes only the dialog. Cancel closes it without applying, so
        // paint, history and highlight are unchanged.
        touch(dialog.findViewById(R.id.top), 0.1f, 0.1f);
        dialog.findViewById(R.id.buttonCancelDialog).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(palColor("pal_0_0"), activity.getColoring().getPaintColor());
        assertEquals(Color.parseColor("#cccccc"), background(button(2, "colorHist0")));
        assertTrue(button(0, "color0").isSelected());
    }

    @Test
    public void historySwatchSetsItsColor() {
        // The history slot is seeded in the screen's preferences file before open. commit writes
        // it synchronously so the screen reads RED.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.shared_pref_filekey),
                Context.MODE_PRIVATE).edit().putInt("colorHist3", RED).commit();
        open(0);
        button(2, "colorHist3").performClick();
        assertEquals(RED, activity.getColoring().getPaintColor());
        assertTrue(button(2, "colorHist3").isSelected());
    }

    @Test
    public void dropperTakesColorUnderNextTapInsteadOfFilling() {
        savePicture(6, RED);
        open(6);
        ImageButton dropper = button(2, "colorDropperButton");
        // The dropper becomes selected and takes the highlight from the swatch.
        dropper.performClick();
        assertTrue(dropper.isSelected());
        assertFalse(button(0, "color0").isSelected());

        // The tap reads red from the left area: it becomes the paint and the picker button's
        // color, the dropper turns off, and the pixel is not repainted.
        tap(0.25f, 0.5f);
        assertEquals(RED, activity.getColoring().getPaintColor());
        assertEquals(RED, background(button(2, "colorPickerButton")));
        assertFalse(dropper.isSelected());
        assertEquals(RED, pixel(5, 5));

        tap(0.75f, 0.5f); // the dropper is off again: this tap fills
        assertEquals(RED, pixel(30, 5));

        // a single palette page is also the last one, with the dropper
        activity = Robolectric.buildActivity(OnePage.class).setup().get();
        button(0, "colorDropperButton").performClick();
        assertTrue(button(0, "colorDropperButton").isSelected());
    }

    public static class OnePage extends ColoringActivity {
        @Override
        protected int getPalettePagesCount() {
            return 1;
        }
    }
}
