package com.braveren.coloringlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as PNG to a file in one of the app's private folders (Context.getDir), and
 * loads it back.
 */
public class ImageSaver {

    private final Context context;
    private String directoryName;
    private String fileName;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    public void save(Bitmap bitmap) {
        try {
            FileOutputStream stream = new FileOutputStream(getFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing was saved under this name.
     */
    public Bitmap load() {
        File file = getFile();
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private File getFile() {
        return new File(context.getDir(directoryName, Context.MODE_PRIVATE), fileName);
    }
}
