package unnamed;

import com.talreria.open.upgrade.AppUpdateManager;
import com.talreria.open.upgrade.ProgressDialogFragment;

/** Main thread: shows the download line being tried ("1/N") in the progress dialog. */
public final class LineUpdateTask implements Runnable {
    public final int line;
    public final int lineCount;

    public LineUpdateTask(int line, int lineCount) {
        this.line = line;
        this.lineCount = lineCount;
    }

    @Override
    public final void run() {
        ProgressDialogFragment dialog = AppUpdateManager.progressDialog;
        if (dialog != null) {
            dialog.updateLineStatus(line, lineCount);
        }
    }
}
