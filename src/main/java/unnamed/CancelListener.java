/*
 * Click handler for the cancel button of the download-failed dialog: it sends the
 * upgrade_dialog_dismiss stat event with the reason failed_cancel and logs it.
 */
package unnamed;

import android.content.DialogInterface;
import android.util.Log;

import com.talreria.open.util.HttpUtils;

/** The download-failed dialog's cancel button: reports the dialog closed. */
public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HttpUtils.track("upgrade_dialog_dismiss", "", StatManager.truncateForStat("failed_cancel"));
        Log.d("StatManager", "关闭升级弹窗: failed_cancel");
    }
}
