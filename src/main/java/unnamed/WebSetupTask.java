/*
 * Runs one of four splash-screen steps against a SplashActivity, chosen by kind. Kind 0 reveals
 * the permission layout, kind 1 prepares the local web content on disk, kind 2 shows a
 * non-cancelable security failure dialog, and any other kind starts the main activity. Preparing
 * web content first repairs an interrupted directory swap under the WebUpdateManager class lock.
 * It then wipes the web directory when the version marker file is absent. It extracts the bundled
 * zip resource only when findIndexHtml reports no existing content. The marker is created only
 * after a successful extraction.
 */
package unnamed;

import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.renrarix.vpn.R;
import com.talreria.open.ui.SplashActivity;
import com.talreria.open.util.FileUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.OkHttpClient;

public final class WebSetupTask implements Runnable {
    public final int kind;
    public final SplashActivity activity;

    public WebSetupTask(SplashActivity splashActivity, int kind) {
        this.kind = kind;
        this.activity = splashActivity;
    }

    @Override
    public final void run() {
        SplashActivity splashActivity = this.activity;
        switch (this.kind) {
            case 0: {
                // Skips when the activity is finishing or destroyed, so a late run does not touch
                // a closing activity's views.
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed()) {
                    splashActivity.permissionLayout.setVisibility(View.VISIBLE);
                    splashActivity.logger.d("SplashActivity", "权限申请View已显示");
                    return;
                } else {
                    return;
                }
            }
            case 1: {
                long currentTimeMillis = System.currentTimeMillis();
                splashActivity.logger.i("SplashActivity", "=== 开始准备Web环境 ===");
                OkHttpClient httpClient = WebUpdateManager.httpClient;
                // Roll back an interrupted directory swap and drop leftover staging files
                synchronized (WebUpdateManager.class) {
                    try {
                        File webDir = MainApplication.instance.manager.webDir;
                        File backupDir = new File(webDir.getParentFile(), "web_bak");
                        File stagingDir = new File(webDir.getParentFile(), "web_staging");
                        // A leftover web_bak replaces webDir only when webDir is not valid and the
                        // backup is. In every other case the backup is discarded and webDir is
                        // kept.
                        if (backupDir.exists()) {
                            if (!WebUpdateManager.isValidWebDir(webDir) && WebUpdateManager.isValidWebDir(backupDir)) {
                                FileUtils.deleteDir(webDir);
                                // A failed rename is only logged, and webDir stays deleted.
                                if (backupDir.renameTo(webDir)) {
                                    Log.w("WebUpdateManager", "recover: 检测到中断的 swap，已回滚 web_bak->web");
                                } else {
                                    Log.e("WebUpdateManager", "recover: 回滚 web_bak->web 失败");
                                }
                            } else {
                                FileUtils.deleteDir(backupDir);
                            }
                        }
                        if (stagingDir.exists()) {
                            FileUtils.deleteDir(stagingDir);
                        }
                    } catch (Throwable th) {
                        Log.e("WebUpdateManager", "recoverSwapIfNeeded 异常", th);
                    }
                }
                // Marker file in dataDir whose name carries a fixed version tag. When it is
                // absent, webDir is wiped so that no content left there is reused.
                File versionMarker = new File(MainApplication.instance.manager.dataDir, "WEB_Version_50432");
                splashActivity.logger.d("SplashActivity", "当前版本: 50432");
                splashActivity.logger.d("SplashActivity", "版本文件路径: " + versionMarker.getAbsolutePath());
                if (!versionMarker.exists()) {
                    splashActivity.logger.i("SplashActivity", "版本文件不存在，清理旧Web环境");
                    FileUtils.deleteDir(MainApplication.instance.manager.webDir);
                    splashActivity.logger.d("SplashActivity", "旧Web环境已清理");
                }
                File existingWebDir = MainApplication.instance.manager.findIndexHtml();
                // An existing result means content is already in place, and nothing is copied or
                // extracted.
                if (existingWebDir != null && existingWebDir.exists()) {
                    splashActivity.logger.d("SplashActivity", "Web环境已存在，跳过准备");
                } else {
                    File webDir = MainApplication.instance.manager.webDir;
                    // The zip is staged beside webDir with .zip appended, so /x/web becomes
                    // /x/web.zip, and is then extracted into webDir.
                    File zipFile = new File(webDir.getAbsolutePath() + ".zip");
                    splashActivity.logger.d("SplashActivity", "Web路径: " + webDir.getAbsolutePath());
                    splashActivity.logger.d("SplashActivity", "ZIP文件路径: " + zipFile.getAbsolutePath());
                    try {
                        if ("acc.pi.network".equals(splashActivity.getPackageName())) {
                            splashActivity.logger.d("SplashActivity", "使用web_pi资源");
                        } else {
                            splashActivity.logger.d("SplashActivity", "使用web_ui资源");
                        }
                        FileUtils.copyFile(splashActivity.getResources().openRawResource(R.raw.web_ui), zipFile);
                        splashActivity.logger.d("SplashActivity", "资源文件复制完成，大小: " + zipFile.length() + " 字节");
                        new ZipFile(zipFile).extractAll(webDir.getAbsolutePath());
                        splashActivity.logger.i("SplashActivity", "Web资源解压成功");
                        try {
                            // createNewFile returns false if the marker already exists. An
                            // IOException is only logged and leaves no marker, so the next start
                            // wipes webDir again.
                            boolean createNewFile = versionMarker.createNewFile();
                            splashActivity.logger.d("SplashActivity", "版本文件创建: " + createNewFile);
                        } catch (IOException markerError) {
                            splashActivity.logger.w("SplashActivity", "版本文件创建失败", markerError);
                        }
                    } catch (ZipException e) {
                        splashActivity.logger.e("SplashActivity", "Web资源解压失败", e);
                    } catch (Exception error) {
                        splashActivity.logger.e("SplashActivity", "Web环境准备过程中发生异常", error);
                    }
                    splashActivity.logger.i("SplashActivity", "=== Web环境准备完成 ===");
                }
                // The elapsed time covers the swap repair, the marker check and any extraction.
                long elapsed = System.currentTimeMillis() - currentTimeMillis;
                splashActivity.logger.i("SplashActivity", "Web环境准备完成，耗时: " + elapsed + "ms");
                return;
            }
            case 2: {
                String title = splashActivity.getString(R.string.security_check_failed_title);
                String message = splashActivity.getString(R.string.security_check_failed_desc);
                // Three buttons, for retry, closing the app and copying the log, each wired to its
                // own listener instance.
                DialogButtonListener retryListener = new DialogButtonListener(1, splashActivity);
                String retry = splashActivity.getString(R.string.retry);
                ErrorActionListener errorActionListener = new ErrorActionListener(splashActivity, 2);
                String closeApp = splashActivity.getString(R.string.close_app);
                DialogButtonListener copyLogListener = new DialogButtonListener(2, splashActivity);
                String copyLog = splashActivity.getString(R.string.copy_log);
                CommonDialogFragment.ButtonConfig retryButton = new CommonDialogFragment.ButtonConfig(retry, false, retryListener);
                CommonDialogFragment.ButtonConfig closeButton = new CommonDialogFragment.ButtonConfig(closeApp, errorActionListener, 0);
                CommonDialogFragment.ButtonConfig copyButton = new CommonDialogFragment.ButtonConfig(copyLog, false, copyLogListener);
                String errorCode = splashActivity.errorCode;
                CommonDialogFragment commonDialogFragment = new CommonDialogFragment();
                commonDialogFragment.title = title;
                commonDialogFragment.message = message;
                commonDialogFragment.richMessage = null;
                commonDialogFragment.messageGravity = Gravity.CENTER;
                commonDialogFragment.messageTextSize = 0.0f;
                commonDialogFragment.errorCode = errorCode;
                commonDialogFragment.confirmButton = retryButton;
                commonDialogFragment.cancelButton = closeButton;
                commonDialogFragment.neutralButton = copyButton;
                commonDialogFragment.footerLink1 = null;
                commonDialogFragment.footerLink2 = null;
                commonDialogFragment.showCloseButton = false;
                commonDialogFragment.logoResId = 0;
                commonDialogFragment.downloadDoneText = null;
                commonDialogFragment.titleColor = 0;
                // Not cancelable, so a back press or an outside tap cannot dismiss it and the
                // buttons are the only way out.
                commonDialogFragment.setCancelable(false);
                // Shown under the tag security_error in the activity's fragment manager.
                commonDialogFragment.show(splashActivity.getSupportFragmentManager(), "security_error");
                return;
            }
            default: {
                // The default branch covers every kind other than 0, 1 and 2, negative values
                // included.
                splashActivity.launchMainActivity();
                return;
            }
        }
    }
}
