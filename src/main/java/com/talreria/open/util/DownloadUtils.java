/*
 * Downloads a URL synchronously with one shared OkHttp client and writes the body to the given
 * path. It returns that file's absolute path only when the file's MD5 matches the expected
 * checksum. A non-2xx status, a mismatch or any thrown error yields null.
 */
package com.talreria.open.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadUtils {

    public static final String TAG = "DownloadUtils";
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .build();

    public static String downloadFile(String downloadUrl, String path, String checkSum){
        Log.d(TAG,"startDownload: "+downloadUrl);
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        // execute() blocks the calling thread until the response arrives, and try-with-resources
        // closes the response on every exit path.
        try (Response response = client.newCall(request).execute()){
            if (!response.isSuccessful()){
                Log.d(TAG, "Unexpected response code "+ response);
                return null;
            }

            File target = new File(path);
            ResponseBody responseBody = response.body();
            FileUtils.copyFile(responseBody.byteStream(), target);
            response.close();
            Log.d(TAG,"download OK");
            String calculatedMd5 = UtilsMd5.md5(target);
            Log.d(TAG,"calculatedMd5: "+calculatedMd5);
            // TextUtils.equals compares exactly and case-sensitively, and treats two nulls as
            // equal; on a mismatch the written file is left on disk.
            if (!TextUtils.equals(calculatedMd5,checkSum)){
                Log.d(TAG,"MD5 verification failed");
                return null;
            }
            return target.getAbsolutePath();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
