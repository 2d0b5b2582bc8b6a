package com.renrarix.vpn.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.renrarix.vpn.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.ArrayHelper;
import unnamed.BaseActivity;
import unnamed.MainApplication;
import unnamed.BaseStep;
import unnamed.CheckStep;
import unnamed.DeniedListener;
import unnamed.DismissListener;
import unnamed.Empty;
import unnamed.FinishStep;
import unnamed.GrantedListener;
import unnamed.PermissionRequest;
import unnamed.PermissionSets;
import unnamed.RationaleStep;
import unnamed.RequestChain;
import unnamed.RequestStep;
import unnamed.ServiceTask;
import unnamed.SettingsStep;
import unnamed.Step;
import unnamed.WarmupTask;

public class SplashActivity extends BaseActivity {

	public Snackbar snackbar;
	public boolean checked = false;

	public static final int initialCode = 0x0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		MainApplication.instance.executor.submit(new WarmupTask(this, 0));
		snackbar = Snackbar.make(findViewById(2131231089),
				R.string.request_storage_permission_desc, -2);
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
			MainApplication.instance.mainHandler.postDelayed(new ServiceTask(7, this), 1000);
		}
	}

	public final void requestStoragePermission() {
		String[] elements = Arrays.copyOf(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
		List permissions = elements.length > 0 ? ArrayHelper.asList(elements) : Empty.instance;
		LinkedHashSet normalPermissions = new LinkedHashSet();
		LinkedHashSet specialPermissions = new LinkedHashSet();
		int sdkInt = Build.VERSION.SDK_INT;
		int targetSdkVersion = getApplicationInfo().targetSdkVersion;
		for (String permission : (List<String>) permissions) {
			if (PermissionSets.special.contains(permission)) {
				specialPermissions.add(permission);
				continue;
			}
			normalPermissions.add(permission);
		}
		// Background location is requested like a normal permission on Android 10 and on Android 11 below target 30.
		if (specialPermissions.contains("android.permission.ACCESS_BACKGROUND_LOCATION")
				&& (sdkInt == 29 || sdkInt == 30 && targetSdkVersion < 30)) {
			specialPermissions.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
			normalPermissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
		}
		PermissionRequest request = new PermissionRequest(this, null, normalPermissions, specialPermissions);
		request.grantedListener = new GrantedListener(this);
		request.deniedListener = new DeniedListener(this);
		if (!PermissionRequest.requesting) {
			PermissionRequest.requesting = true;
			// Lock the current orientation while the request is running.
			if (Build.VERSION.SDK_INT != 26) {
				request.originalOrientation = request.getActivity().getRequestedOrientation();
				int orientation = request.getActivity().getResources().getConfiguration().orientation;
				if (orientation != 1) {
					if (orientation == 2) {
						request.getActivity().setRequestedOrientation(6);
					}
				} else {
					request.getActivity().setRequestedOrientation(7);
				}
			}
			RequestChain chain = new RequestChain();
			chain.add(new RequestStep(request, 0));
			chain.add(new CheckStep(request));
			chain.add(new RationaleStep(request));
			chain.add(new RequestStep(request, 1));
			chain.add(new SettingsStep(request));
			chain.add(new FinishStep(request));
			Step head = (BaseStep) chain.head;
			if (head != null) {
				head.run();
			}
		}
	}

}
