/*
 * Routes a single View click to one of five actions, chosen by the integer type given at
 * construction, and casts the stored target object to the class that action needs. Types 1 and 2
 * act on the input-field delegates: one clears the text and the other toggles whether the password
 * is masked. Type 3 passes the click to MainActivity, and type 4 opens the splash ad's URL and
 * then closes the ad. Any other type sends the update download to the background. The type and the
 * target must agree, because a mismatched target throws ClassCastException in onClick.
 */
package unnamed;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.open.ui.MainActivity;
import com.talreria.open.ui.SplashAdActivity;
import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.upgrade.ProgressDialogFragment;

/**
 * 通用点击监听器，按 type 分派：清除输入、切换密码可见性、重启、开屏广告点击、转入后台下载
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; 1 to 4 are explicit cases and every other value falls to the
     * download-dialog branch.
     */
    public final int type;
    /**
     * Its runtime class must match the branch for the type, for example a ClearTextIconDelegate
     * for type 1.
     */
    public final Object target;

    public ActionClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * 点击回调，根据操作类型执行对应动作
     *
     * @param view 被点击的视图
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 1: {
                ClearTextIconDelegate delegate = (ClearTextIconDelegate) target;
                EditText editText = delegate.editText;
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    // Called only when the EditText exists, so the delegate's icon state follows
                    // the text that was just cleared.
                    delegate.refreshState();
                }
                return;
            }
            case 2: {
                PasswordToggleIconDelegate delegate = (PasswordToggleIconDelegate) target;
                TextView textView = delegate.textView;
                if (textView != null) {
                    // 切换明文/密文后恢复光标位置
                    int selectionEnd = textView.getSelectionEnd();
                    TextView current = delegate.textView;
                    // If the text is masked now, removing the transformation shows plain text; in
                    // every other case, including a null view, masking is switched on.
                    if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        delegate.textView.setTransformationMethod(null);
                    } else {
                        delegate.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // getSelectionEnd returns -1 when there is no selection, so the cursor is only
                    // restored when one existed.
                    if (selectionEnd >= 0) {
                        delegate.textView.setSelection(selectionEnd);
                    }
                    delegate.refreshState();
                }
                return;
            }
            case 3:
                MainActivity.onRestartButtonClick((MainActivity) target, view);
                return;
            case 4:
                SplashAdActivity splashAd = (SplashAdActivity) target;
                BrowserUtils.open(splashAd, splashAd.url);
                // The ad screen is finished only after the browser is opened, with event code 5
                // passed through.
                splashAd.finishWithEvent(5);
                return;
            default:
                ProgressDialogFragment dialog = (ProgressDialogFragment) target;
                // A null callback skips the whole background hand-off, and the dialog is still
                // dismissed below.
                if (dialog.callback != null) {
                    // The shared flag is set only if it has been created; the notification shows
                    // the current download percent.
                    if (AppUpdateManager.backgroundMode != null) {
                        AppUpdateManager.backgroundMode.set(true);
                    }
                    AppUpdateManager.showDownloadNotification(MainApplication.instance, AppUpdateManager.downloadPercent);
                    Toast.makeText(MainApplication.instance, "已转入后台下载，可在通知栏查看进度", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
                return;
        }
    }
}
