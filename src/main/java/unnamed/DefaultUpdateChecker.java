/*
 * Checks for an app update across three threads. check fetches and compares on the calling thread,
 * prompt shows the dialog on the main thread, and download fetches, verifies and installs the
 * package as a submitted task. Each step reports failure as a numeric code through ErrorReporter
 * instead of throwing. UpdateState.inProgress turns away a second check while one is fetching.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.util.UtilsMd5;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the check address for the newest version (JSON: UpdateStatus, VersionCode, VersionName,
 * ModifyContent, DownloadUrl, ApkMd5). A newer one than installed is offered in a dialog on the
 * screen in front; accepted, the package is downloaded, checked and handed to the installer.
 */
public final class DefaultUpdateChecker {
    public void check(final UpdateConfig config) {
        if (UpdateState.inProgress) {
            ErrorReporter.report(2003);
            return;
        }
        // The flag is cleared in finally, also after the 2004 return, so it covers only the fetch
        // and comparison, not the dialog or the download.
        UpdateState.inProgress = true;
        try {
            final JSONObject answer = new JSONObject(config.httpService.get(config.url));
            long installed = config.context.getPackageManager()
                    .getPackageInfo(config.context.getPackageName(), 0).versionCode;
            // No update is offered when UpdateStatus is missing or 0, or when VersionCode is not
            // above the installed one; e.g. with 41 installed, an answer of 41 reports 2004 and 42
            // goes on.
            if (answer.optInt("UpdateStatus", 0) == 0 || answer.optLong("VersionCode", 0) <= installed) {
                ErrorReporter.report(2004);
                return;
            }
            // The dialog must be built on the main thread, so the parsed answer is posted there,
            // and check returns before the user chooses.
            MainApplication.instance.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    prompt(config, answer);
                }
            });
        } catch (IOException e) {
            ErrorReporter.report(2000);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            ErrorReporter.report(2006);
        } finally {
            UpdateState.inProgress = false;
        }
    }

    private void prompt(final UpdateConfig config, final JSONObject answer) {
        List<Activity> activities = MainApplication.instance.activities;
        // The last tracked activity is taken as the one in front; with none, or with one
        // finishing, there is nothing to attach the dialog to and 3000 is reported.
        Activity activity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (activity == null || activity.isFinishing()) {
            ErrorReporter.report(3000);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(answer.optString("VersionName"))
                .setMessage(answer.optString("ModifyContent"))
                .setNegativeButton("取消", null)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        MainApplication.instance.submitTask(new Runnable() {
                            @Override
                            public void run() {
                                download(config, answer);
                            }
                        });
                    }
                })
                .show();
        // getButton only gives the button once the dialog exists, so the colour is set after
        // show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(config.promptEntity.getThemeColor());
    }

    private void download(UpdateConfig config, JSONObject answer) {
        String url = answer.optString("DownloadUrl", config.httpService.url);
        String md5 = answer.optString("ApkMd5");
        // Without DownloadUrl, the service's own url is used; the file carries the version code,
        // e.g. update_42.apk in the cache folder.
        File apk = new File(config.cacheDir, "update_" + answer.optLong("VersionCode") + ".apk");
        try {
            config.httpService.download(url, apk);
            // An empty ApkMd5 skips the check; otherwise case is ignored, and a mismatch reports
            // 4000 like a failed download and nothing is installed.
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(UtilsMd5.md5(apk))) {
                ErrorReporter.report(4000);
                return;
            }
            AppUpdateManager.installApk(MainApplication.instance, apk.getAbsolutePath());
        } catch (IOException e) {
            ErrorReporter.report(4000);
        }
    }
}
