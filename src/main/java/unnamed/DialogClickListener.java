/*
 * Picks its behaviour from the action code fixed at construction, so a given instance takes the
 * same branch whatever button is pressed. In branch 0 the button index is ignored. Any other code
 * passes both the dialog and the button index on to KeepAliveGuide.
 */
package unnamed;

import android.content.DialogInterface;
import android.util.Log;

import com.talreria.open.util.HttpUtils;
import com.talreria.open.util.KeepAliveGuide;

/**
 * 弹窗点击监听器。
 * action 为 0 时上报关闭升级弹窗，其他值交给 KeepAliveGuide 处理。
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogClickListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                // The dismiss label is passed through StatManager.truncateForStat before tracking,
                // like other stat details in this codebase.
                HttpUtils.track("upgrade_dialog_dismiss", "", StatManager.truncateForStat("discover_cancel"));
                Log.d("StatManager", "关闭升级弹窗: discover_cancel");
                break;
            }
            default: {
                KeepAliveGuide.onAcknowledgeClick(dialog, which);
                break;
            }
        }
    }
}
