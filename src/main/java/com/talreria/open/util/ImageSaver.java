/*
 * Writes a bitmap as a full-quality JPEG into the shared gallery, returning true on success and
 * false on any exception. On API 29 and up it inserts a MediaStore entry under DCIM/RenraRix and
 * writes into that; older versions write a file under DCIM/MyApp and ask the media scanner to
 * index it.
 */
package com.talreria.open.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageSaver {
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
        OutputStream outputStream = null;
        File imageFile = null;
        // Callers pass names that already end in ".jpg".
        String name = fileName.endsWith(".jpg") ? fileName.substring(0, fileName.length() - 4) : fileName;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", name + ".jpg");
                contentValues.put("mime_type", "image/jpeg");
                // relative_path places the entry in a DCIM subfolder without any direct file
                // access.
                contentValues.put("relative_path", "DCIM/RenraRix");
                outputStream = context.getContentResolver().openOutputStream(context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));
            } else {
                String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                File appDir = new File(dcimPath + "/MyApp");
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                imageFile = new File(appDir, name + ".jpg");
                outputStream = new FileOutputStream(imageFile);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            // Only the file branch sets imageFile; MediaStore entries need no scan broadcast.
            if (imageFile != null) {
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(imageFile)));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
