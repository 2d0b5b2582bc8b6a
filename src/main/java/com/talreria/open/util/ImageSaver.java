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
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, String str) {
        OutputStream outputStream = null;
        File file3 = null;
        // Callers pass names that already end in ".jpg".
        String name = str.endsWith(".jpg") ? str.substring(0, str.length() - 4) : str;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", name + ".jpg");
                contentValues.put("mime_type", "image/jpeg");
                contentValues.put("relative_path", "DCIM/RenraRix");
                outputStream = context.getContentResolver().openOutputStream(context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));
            } else {
                String file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                File file2 = new File(file + "/MyApp");
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                file3 = new File(file2, name + ".jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(file3);
                outputStream = fileOutputStream;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            if (file3 != null) {
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file3)));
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
