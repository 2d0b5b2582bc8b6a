/*
 * Shows a non-cancelable dialog with the APK download progress and which download line is being
 * tried. updateProgress and updateLineStatus can be called before or after the view exists: they
 * always store the values, and onCreateView applies them again once the views are bound. A
 * force_update argument hides the background-download option. show and dismiss swallow any
 * Throwable, so a bad fragment state does not reach the caller.
 */
package com.talreria.open.upgrade;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renrarix.vpn.R;

import java.util.Locale;

import unnamed.ActionClickListener;

public class ProgressDialogFragment extends DialogFragment {
    public ProgressBar progressBar;
    public TextView progressText;
    public TextView lineStatusText;
    public TextView backgroundDownloadText;
    /**
     * These cached values hold until the view is created; all start at 0, which hides the line
     * status and shows 0%.
     */
    public int lineCurrent = 0;
    public int lineTotal = 0;
    public int progress = 0;
    public ProgressDialogCallback callback;

    public interface ProgressDialogCallback {

    }

    /**
     * Example: (2, 5) shows "正在尝试线路 2/5"; a total of 0 or less hides the row; with no view yet,
     * only the fields change.
     */
    public final void updateLineStatus(int current, int total) {
        this.lineCurrent = current;
        this.lineTotal = total;
        if (lineStatusText == null) return;
        if (total <= 0) {
            lineStatusText.setVisibility(View.GONE);
            return;
        }
        lineStatusText.setVisibility(View.VISIBLE);
        lineStatusText.setText(String.format(Locale.ENGLISH, "正在尝试线路 %d/%d", current, total));
    }

    public final void updateProgress(int progress) {
        this.progress = progress;
        if (progressBar != null && progressText != null) {
            progressBar.setProgress(progress);
            // Locale.ENGLISH keeps ASCII digits, so 42 renders as "42%"; the value is not clamped
            // here.
            progressText.setText(String.format(Locale.ENGLISH, "%d%%", progress));
        }
    }

    @Override
    public final void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable ignored) {
            // dismiss failures are ignored
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Throwable ignored) {
            // show failures are ignored
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_app_update_progress, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.tv_progress);
        lineStatusText = view.findViewById(R.id.tv_line_status);
        backgroundDownloadText = view.findViewById(R.id.tv_background_download);
        // Missing arguments or a missing key count as a non-forced update.
        boolean forceUpdate = getArguments() != null && getArguments().getBoolean("force_update", false);

        updateProgress(progress);
        updateLineStatus(lineCurrent, lineTotal);
        setCancelable(false);

        // For a non-forced update, tapping this text moves the download to the notification and
        // closes the dialog.
        if (backgroundDownloadText != null) {
            if (forceUpdate) {
                backgroundDownloadText.setVisibility(View.GONE);
            } else {
                backgroundDownloadText.setVisibility(View.VISIBLE);
                backgroundDownloadText.setOnClickListener(new ActionClickListener(0, this));
            }
        }

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width is the screen width minus a 50dp margin on each side; for example, 1080px at
            // density 3.0 gives 1080 - 150*2 = 780px.
            int width = getResources().getDisplayMetrics().widthPixels - (int) (50 * getResources().getDisplayMetrics().density) * 2;
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            // A fully transparent window background leaves only the inflated layout visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }
}
