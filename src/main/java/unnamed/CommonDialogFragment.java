/*
 * Configurable dialog fragment. Callers set public fields (title, plain or rich message, error
 * code, up to three buttons, two footer links, logo, close icon) before showing it, and
 * onCreateView reads them to fill or hide views in the inflated layout. Every button and link
 * click goes through dispatchResult, which calls the config's listener with the dialog and a which
 * code, then dismisses unless the config opts out. onStart sizes the window, show and dismiss
 * swallow failures, and onDismiss forwards to the outside dismiss listener.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renrarix.vpn.R;

public class CommonDialogFragment extends DialogFragment {

    /**
     * Zero, the same flags value the two-argument ButtonConfig constructor passes on.
     */
    public static final int DEFAULT_FLAG = 0;

    public String title;
    public String message;
    /**
     * Styled message text; when it is non-empty it is shown in place of message.
     */
    public CharSequence richMessage;

    /** Optional error code shown below the message */
    public String errorCode;

    // 按钮配置
    public ButtonConfig confirmButton;
    public ButtonConfig cancelButton;
    public ButtonConfig neutralButton;
    /**
     * Footer link configs; a click reports which as 0, and only the first link is underlined.
     */
    public ButtonConfig footerLink1;
    public ButtonConfig footerLink2;

    /**
     * Text for the download-done row; null or empty hides that row.
     */
    public String downloadDoneText;

    public DialogInterface.OnDismissListener dismissListener;

    // Custom content settings
    public int messageGravity = Gravity.CENTER;
    /**
     * Applied in sp units; any value not above 0, negatives included, keeps the layout's own size.
     */
    public float messageTextSize = 0; // 0 uses default
    public boolean showCloseButton = false;
    public int logoResId = 0; // Logo drawable resource, 0 = hidden
    /**
     * A non-zero color adds a dot before the title in that color, while the title text keeps its
     * own color.
     */
    public int titleColor = 0; // Color indicator for title, 0 = no indicator

    /**
     * Any Throwable from the framework dismiss is dropped, so the close icon and button handlers
     * can call dismiss without checking the fragment's state first.
     */
    @Override
    public final void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The public fields are read only here, so changes made after the view exists do not reach the
     * screen until the view is created again.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_common, container, false);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        TextView tvErrorCode = view.findViewById(R.id.tv_error_code);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnNeutral = view.findViewById(R.id.btn_neutral);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        View divider = view.findViewById(R.id.view_button_divider); // Find divider
        View ivClose = view.findViewById(R.id.iv_close);
        ImageView ivLogo = view.findViewById(R.id.iv_logo);
        View llDownloadDone = view.findViewById(R.id.ll_download_done);
        TextView tvDownloadDone = view.findViewById(R.id.tv_download_done);
        TextView tvFooterLink = view.findViewById(R.id.tv_footer_link);
        TextView tvFooterLink2 = view.findViewById(R.id.tv_footer_link2);

        // Both views must be in the layout; if either is missing, the row is left as inflated.
        if (llDownloadDone != null && tvDownloadDone != null) {
            if (downloadDoneText != null && !downloadDoneText.isEmpty()) {
                tvDownloadDone.setText(downloadDoneText);
                llDownloadDone.setVisibility(View.VISIBLE);
            } else {
                llDownloadDone.setVisibility(View.GONE);
            }
        }

        // Logo icon
        if (ivLogo != null) {
            if (logoResId != 0) {
                ivLogo.setImageResource(logoResId);
                ivLogo.setVisibility(View.VISIBLE);
            } else {
                ivLogo.setVisibility(View.GONE);
            }
        }

        // Close button setup
        if (ivClose != null) {
            ivClose.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
            ivClose.setOnClickListener(v -> dismiss());
        }

        final String finalTitle = title;

        // Title setup
        if (finalTitle != null && !finalTitle.isEmpty()) {
            // Apply color indicator if set
            if (titleColor != 0) {
                // The indicator is the first character, so the span over 0..1 colors only the dot;
                // for example, title "Notice" becomes "● Notice" with just the dot tinted.
                String titleWithIndicator = "● " + finalTitle;
                android.text.SpannableString spannable = new android.text.SpannableString(titleWithIndicator);
                spannable.setSpan(new android.text.style.ForegroundColorSpan(titleColor), 0, 1,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvTitle.setText(spannable);
            } else {
                tvTitle.setText(finalTitle);
            }
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        // Rich message takes precedence over the plain message
        final CharSequence finalText = (richMessage != null && richMessage.length() > 0) ? richMessage : message;

        if (finalText != null && finalText.length() > 0) {
            tvMessage.setText(finalText);
            tvMessage.setGravity(messageGravity);
            if (messageTextSize > 0) {
                tvMessage.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, messageTextSize);
            }
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            tvMessage.setVisibility(View.GONE);
        }

        // 错误代码显示
        if (errorCode != null && !errorCode.isEmpty()) {
            // 尝试使用格式化字符串，如果上下文为空则使用默认格式
            if (getContext() != null) {
                // The format resource takes the error code as its single argument.
                tvErrorCode.setText(getString(R.string.dialog_error_code_format, errorCode));
            } else {
                tvErrorCode.setText("错误代码: " + errorCode);
            }
        } else {
            tvErrorCode.setVisibility(View.GONE);
        }

        // Check button visibility
        boolean hasConfirm = confirmButton != null;
        boolean hasCancel = cancelButton != null;
        boolean hasNeutral = neutralButton != null;

        // Setup Confirm button
        if (hasConfirm) {
            btnConfirm.setText(confirmButton.text);
            // Each button passes its own DialogInterface constant as which, so a shared listener
            // can tell positive, negative and neutral apart.
            btnConfirm.setOnClickListener(v -> dispatchResult(DialogInterface.BUTTON_POSITIVE, confirmButton));
        } else {
            btnConfirm.setVisibility(View.GONE);
        }

        // Setup Cancel button
        if (hasCancel) {
            btnCancel.setText(cancelButton.text);
            btnCancel.setVisibility(View.VISIBLE); // Ensure visible
            btnCancel.setOnClickListener(v -> dispatchResult(DialogInterface.BUTTON_NEGATIVE, cancelButton));
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        // Setup Neutral button
        if (hasNeutral) {
            btnNeutral.setText(neutralButton.text);
            btnNeutral.setVisibility(View.VISIBLE); // Ensure visible
            btnNeutral.setOnClickListener(v -> dispatchResult(DialogInterface.BUTTON_NEUTRAL, neutralButton));
        } else {
            btnNeutral.setVisibility(View.GONE);
        }

        // --- Logic to hide divider and fix weights ---
        if (divider != null) {
            // Show divider only if we have both cancel and neutral buttons
            divider.setVisibility((hasCancel && hasNeutral) ? View.VISIBLE : View.GONE);
        }

        // If only one of cancel/neutral exists, force its width to MATCH_PARENT and weight to 0
        if ((hasCancel && !hasNeutral) || (!hasCancel && hasNeutral)) {
            // Setting the weight to zero lets the MATCH_PARENT width take effect in a LinearLayout
            // row; with any other parent params, the button keeps its inflated layout.
            Button singleButton = hasCancel ? btnCancel : btnNeutral;
            ViewGroup.LayoutParams params = singleButton.getLayoutParams();
            if (params instanceof android.widget.LinearLayout.LayoutParams) {
                ((android.widget.LinearLayout.LayoutParams) params).weight = 0f;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                singleButton.setLayoutParams(params);
            }
        }

        // If neither cancel nor neutral exists, hide their container to remove white space
        if (!hasCancel && !hasNeutral) {
            // The cancel button's parent is treated as the row that holds both buttons, so hiding
            // it removes everything inside that parent.
            View buttonContainer = btnCancel.getParent() instanceof View ? (View) btnCancel.getParent() : null;
            if (buttonContainer != null) {
                buttonContainer.setVisibility(View.GONE);
            }
        }

        // Footer links
        bindLink(tvFooterLink, footerLink1, true);
        bindLink(tvFooterLink2, footerLink2, false);

        return view;
    }

    /**
     * Bind a footer link TextView.
     */
    public final void bindLink(TextView tv, ButtonConfig cfg, boolean underline) {
        if (tv == null) {
            return;
        }
        if (cfg == null) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(cfg.text);
        tv.getPaint().setUnderlineText(underline);
        tv.setVisibility(View.VISIBLE);
        // 0 is none of the DialogInterface button constants, so a listener can tell a footer link
        // from a button.
        tv.setOnClickListener(v -> dispatchResult(0, cfg));
    }

    /**
     * Notify the button's listener and dismiss the dialog if the button asks for it.
     */
    private void dispatchResult(int which, ButtonConfig cfg) {
        // The listener runs before any dismiss, so getDialog() still returns the live dialog; with
        // dismissOnClick false, the dialog stays open afterwards.
        if (cfg.listener != null) {
            cfg.listener.onClick(getDialog(), which);
        }
        if (cfg.dismissOnClick) {
            dismiss();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Dialog width is the screen width minus 100px
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // For example, a screen 1080px wide gives a dialog 980px wide, with height wrapping
            // its content.
            int width = screenWidth - 100;

            getDialog().getWindow().setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            // A transparent window background leaves the inflated layout to supply the visible
            // background.
            getDialog().getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // Shown while the screen is in the background (its state saved), the dialog is added
        // allowing state loss, so it is there on return. Other failures from show are swallowed.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException stateSaved) {
            try {
                manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // The outside listener runs after the fragment's own dismiss handling.
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Text, listener and dismiss choice for one button or link; dismissOnClick starts true, and
     * only the third constructor changes it.
     */
    public static final class ButtonConfig {
        public final String text;
        public final android.content.DialogInterface.OnClickListener listener;
        public boolean dismissOnClick = true;

        public ButtonConfig(String text, android.content.DialogInterface.OnClickListener listener, int flags) {
            this.text = text;
            this.listener = listener;
        }

        public ButtonConfig(String text, android.content.DialogInterface.OnClickListener listener) {
            this(text, listener, 0);
        }

        public ButtonConfig(String text, boolean dismissOnClick,
                android.content.DialogInterface.OnClickListener listener) {
            this(text, listener, 0);
            this.dismissOnClick = dismissOnClick;
        }

    }
}
