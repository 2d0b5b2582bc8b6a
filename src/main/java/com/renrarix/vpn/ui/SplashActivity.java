/*
 * Shows the splash screen, starts warm-up work on the application executor, and on every resume
 * checks the write-external-storage permission to pick the next step. When that permission is
 * granted, a PermissionX request is made with explanation and result callbacks. Otherwise the
 * splash text changes and a ServiceTask is posted to run one second later. The indefinite snackbar
 * is only built and given its allow action here.
 */
package com.renrarix.vpn.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renrarix.vpn.R;
import com.google.android.material.snackbar.Snackbar;
import com.permissionx.guolindev.PermissionX;

import unnamed.BaseActivity;
import unnamed.MainApplication;
import unnamed.DeniedListener;
import unnamed.DismissListener;
import unnamed.GrantedListener;
import unnamed.ServiceTask;
import unnamed.WarmupTask;

public class SplashActivity extends BaseActivity {

	public Snackbar snackbar;
	public boolean checked = false;

	public static final int initialCode = 0x0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Submitted to the application executor so warm-up runs alongside the rest of onCreate.
		MainApplication.instance.executor.submit(new WarmupTask(this, 0));
		snackbar = Snackbar.make(findViewById(R.id.splash_root),
				R.string.request_storage_permission_desc, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.allow, new DismissListener(0, this));
	}

	@Override
	public final void onResume() {
		super.onResume();
		int packageManagerPermission = getPackageManager().
				checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName());
		boolean storage = packageManagerPermission == PackageManager.PERMISSION_GRANTED;
		if (storage) {
			requestStoragePermission();
		} else {
			TextView textView = findViewById(R.id.text_splash);
			textView.setText(R.string.pre_init);
			// onResume runs on every return to the screen, so each resume that takes this branch
			// posts another delayed task.
			MainApplication.instance.mainHandler.postDelayed(new ServiceTask(7, this), 1000);
		}
	}

	public final void requestStoragePermission() {
		PermissionX.init(this).permissions("android.permission.WRITE_EXTERNAL_STORAGE")
				.onExplainRequestReason(new DeniedListener(this))
				.request(new GrantedListener(this));
	}

}
