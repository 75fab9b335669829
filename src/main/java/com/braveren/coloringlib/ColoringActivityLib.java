/*
 * Runs one coloring page, chosen by picI. It builds a Coloring from a previously saved bitmap or,
 * failing that, from drawable pic_<picI>, padded to the layout's aspect ratio and snapped to black
 * and white. setLayoutTouchImage, if called before loadImage, fixes the drawing area; otherwise
 * the view is shrunk to the bitmap's proportions after layout. Quick taps on the TouchImageView
 * are converted to relative coordinates and either flood-fill or, in dropper mode, pick a color.
 * onPause writes the page back, and share, clean and revert handle sharing, reset and undo.
 */
package com.braveren.coloringlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ColoringActivityLib extends SelectionPalette {



    protected ImageButton prevButton;
    protected ImageButton nextButton;



    /**
     * Picture number; it selects both the drawable pic_<picI> and the saved files pic_<picI>.png
     * and pic_<picI>m.png.
     */
    protected int picI;


    /**
     * Position and time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private float lastX;
    private long lastTime;

    TouchImageView coloringView;

    protected Coloring coloring;

    public void setColoringView (TouchImageView coloringView) {
        this.coloringView = coloringView;
    }


    private static float MAX_ZOOM = 25;

    private int layoutWidth;
    private int layoutHeight;
    /**
     * Set only by setLayoutTouchImage; while false the layout sizes stay 0, and both the bitmap
     * padding and the explicit view size are skipped.
     */
    private boolean layoutSet = false;

    private int windowWidth;
    private int windowHeight;


    /**
     * Margins are subtracted from the usable window: a 1080x1800 window with top 100, bottom 200
     * and no side margins gives a 1080x1500 layout. Must run before loadImage to have any effect.
     */
    protected void setLayoutTouchImage (int valueTopInPixels, int valueBottomInPixels, int valueLeftInPixels, int valueRightInPixels) {
        initWidthAndHeight(getApplicationContext());
        layoutHeight = windowHeight - (valueTopInPixels + valueBottomInPixels);
        layoutWidth = windowWidth - (valueLeftInPixels + valueRightInPixels);

        layoutSet = true;
    }




    /**
     * The platform dimen status_bar_height is subtracted from the height only when that resource
     * exists.
     */
    private void initWidthAndHeight(Context context) {
        // status bar height
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        windowWidth = size.x;
        windowHeight = size.y - statusBarHeight;

    }



    /**
     * The PNG goes to the cache under images/<title>.png and is exposed through a FileProvider
     * with authority <package>.fileprovider. The receiving app gets read access through
     * FLAG_GRANT_READ_URI_PERMISSION. An IOException only prints a stack trace.
     */
    private void shareBitmap (Bitmap bmp, String title, String shareText) {
        Uri uri = null;
        try {

            File path = new File(getCacheDir(), "images");
            path.mkdirs();
            FileOutputStream stream = new FileOutputStream(path + "/" + title +".png"); // overwrites this image every time
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            File newFile = new File(path, title + ".png");
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);
            if (uri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Divisor for the smaller copy written on save; with 2, a 1200x900 page is also stored as
     * 600x450.
     */
    protected float getOnSaveResizeRatio () {
        return 2;
    }

    private void saveBitmap () {
        Bitmap bmp = coloring.getBitmap();

        // The full page is what loadBitmap reads back; this class never reads the scaled copy with
        // the m suffix.
        new ImageSaver(this).setFileName("pic_" + picI + ".png").setDirectoryName("bitmaps").save(bmp);
        new ImageSaver(this).setFileName("pic_" + picI + "m.png").setDirectoryName("bitmaps").save(
                Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() / getOnSaveResizeRatio()), Math.round(bmp.getHeight() / getOnSaveResizeRatio()), false));

    }

    private Bitmap loadBitmap () {
        ImageSaver saver = new ImageSaver(this);
        Bitmap bmp = saver.setFileName("pic_" + picI + ".png").setDirectoryName("bitmaps").load();
        if (bmp != null) {
            // The copy is mutable ARGB_8888 because Coloring writes pixels back with setPixels.
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bmp;


    }

    private Bitmap loadDefaultBitmap () {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the resource at its pixel size instead of scaling it for screen
        // density.
        options.inScaled = false;
        Bitmap bmpOriginal =
                BitmapFactory.decodeResource(
                        getResources(),
                        getResources().getIdentifier("pic_" + picI, "drawable", getPackageName()),
                        options
                ).copy(Bitmap.Config.ARGB_8888, true);

        // The new bitmap starts fully transparent, so its margins are int 0. removeLightColors
        // later turns them white, because 0 exceeds the negative opaque white bound.
        Bitmap bmpAdapted = Bitmap.createBitmap(getBmpResizeWidth(bmpOriginal), getBmpResizeHeight(bmpOriginal), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpAdapted);

        int canvasWidth = canvas.getWidth();
        int canvasHeight= canvas.getHeight();

        // center the original picture on the enlarged canvas
        int marginWidth = (canvasWidth - bmpOriginal.getWidth()) / 2;
        int marginHeight = (canvasHeight - bmpOriginal.getHeight()) / 2;

        canvas.drawBitmap(
                bmpOriginal,
                null,
                new RectF(marginWidth, marginHeight, canvasWidth - marginWidth, canvasHeight - marginHeight),
                null
        );

        return bmpAdapted;

    }

    private int getBmpResizeWidth (Bitmap bmp) {
        float bmpRatio = (float) bmp.getWidth() / bmp.getHeight();
        float layoutRatio = (float) layoutWidth / layoutHeight;
        // The width grows only when the picture is proportionally narrower than the layout: a
        // 600x800 picture for a 1000x1000 layout becomes 800 wide. Without a layout, the 0/0 ratio
        // is NaN but ignored.
        return layoutSet ? (bmpRatio < layoutRatio ? (int)((float) bmp.getHeight()*layoutWidth/layoutHeight) : bmp.getWidth()) : bmp.getWidth();
    }

    private int getBmpResizeHeight (Bitmap bmp) {
        float bmpRatio = (float) bmp.getWidth() / bmp.getHeight();
        float layoutRatio = (float) layoutWidth / layoutHeight;
        // Mirror of the width case: an 800x600 picture for a 1000x1000 layout becomes 800 high.
        return layoutSet ? (bmpRatio > layoutRatio ? (int)((float) bmp.getWidth()*layoutHeight/layoutWidth) : bmp.getHeight()) : bmp.getHeight();
    }

    protected int getBlackColorBound () {
        return Color.parseColor("#111111");
    }

    protected int getWhiteColorBound () {
        return Color.parseColor("#999999");
    }

    protected void loadImage () {

        Bitmap bmpOriginal = loadBitmap();
        if (bmpOriginal != null) {
            // A saved page is used as it is; it was cleaned when first created and holds earlier
            // fills, though the undo history starts empty.
            coloring = new Coloring (bmpOriginal);
        } else {
            bmpOriginal = loadDefaultBitmap();
            coloring = new Coloring (bmpOriginal);
            coloring.removeLightColors(getBlackColorBound(), getWhiteColorBound());
        }

        coloringView.setImageBitmap(coloring.getBitmap());
        coloringView.setMaxZoom(MAX_ZOOM);

        // Posted so the view has been measured. Without layoutSet, one side is shrunk to the
        // bitmap's proportions: a 1000x1000 view showing a 600x800 page gets width 1000*600/800 =
        // 750.
        coloringView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coloringView.getLayoutParams();
               if (layoutSet) {
                    layoutParams.width = layoutWidth;
                    layoutParams.height = layoutHeight;
                } else if ((float) coloringView.getWidth() / coloringView.getHeight() > (float) coloring.getBitmap().getWidth() / coloring.getBitmap().getHeight()) {
                    layoutParams.width = coloringView.getHeight() * coloring.getBitmap().getWidth() / coloring.getBitmap().getHeight();
                } else {
                    layoutParams.height = coloringView.getWidth() * coloring.getBitmap().getHeight() / coloring.getBitmap().getWidth();
                }
                coloringView.requestLayout();
            }
        });


        coloringView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastTime = event.getEventTime();
                        break;

                    case MotionEvent.ACTION_UP:
                        float currX = event.getX();
                        float dx = Math.abs(lastX-currX);
                        // a short tap without much movement counts as a fill
                        if ((event.getEventTime() - lastTime < 200) && (dx < 100)) {

                            TouchImageView touchImageView = (TouchImageView) v;

                            RectF rect = touchImageView.getZoomedRect();

                            float wz = touchImageView.getWidth() * touchImageView.getCurrentZoom();
                            float hz = touchImageView.getHeight() * touchImageView.getCurrentZoom();

                            // This reduces to xr = rect.left + x / wz: with zoom 2, a 1000-pixel
                            // view, rect.left 0.25 and a tap at x 500, xr = 0.25 + 500/2000 = 0.5.
                            // Coloring clamps values outside 0..1.
                            double xr = ((rect.left * wz) + event.getX()) / wz;
                            double yr = ((rect.top * hz) + event.getY()) / hz;

                            if (!isColorDropperActive()) {
                                coloring.floodFill(xr, yr);
                                touchImageView.setImageBitmap(coloring.getBitmap());
                                getPager().setCurrentItem(getSavedPosition(), true);
                            } else {
                                // Passes the tapped pixel's color to setColor and leaves dropper
                                // mode after a single pick.
                                setColor (coloring.getPointColor(xr, yr));
                                setColorDropperInactive();
                            }

                        }
                        break;
                }
                // Every event is consumed, so the listener keeps receiving the gesture after
                // ACTION_DOWN.
                return true;
            }
        });

    }



    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause lets loadBitmap resume this picture next time.
        saveBitmap();
    }



    @Override
    public Coloring getColoring () {
        return coloring;
    }


    public void goBack(View view) {
        finish();
    }

    public void share (View view) {
        FlurryAgent.logEvent("Coloring_Share_Click");
        String shareBodyText = getString(R.string.share_comment) + " https://play.google.com/store/apps/details?id=" + getPackageName();
        shareBitmap(coloring.getBitmap(), "Coloring", shareBodyText);
    }

    public void clean (View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.reset_message);



        builder.setPositiveButton(R.string.reset_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int color = coloring.getPaintColor();
                // A new Coloring also drops the undo history; the paint color is carried over so
                // the chosen color stays.
                coloring = new Coloring (loadDefaultBitmap());
                coloring.removeLightColors(getBlackColorBound(), getWhiteColorBound());
                coloringView.setImageBitmap(coloring.getBitmap());
                coloring.setPaintColor(color);
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.reset_done_message), Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton(R.string.reset_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        builder.create().show();

    }

/**
 * Undoes the latest fill, if any, and redisplays the bitmap.
 */
public void revert (View view) {

    coloring.revert();
    coloringView.setImageBitmap(coloring.getBitmap());
}

}
