package unnamed;

import android.widget.Toast;

import com.renrarix.vpn.ui.MainActivity;

/** Kind 7: on the main thread, tells the user the page's image was saved to the gallery. */
public final class SaveResultTask implements Runnable {
    public final int kind;
    public final MainActivity.JsBridge bridge;

    public SaveResultTask(int kind, MainActivity.JsBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        if (kind == 7) {
            Toast.makeText(MainApplication.instance, "保存成功", Toast.LENGTH_SHORT).show();
        }
    }
}
