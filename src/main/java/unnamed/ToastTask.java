package unnamed;

import android.widget.Toast;

/** Shows a short toast; posted to the main thread. */
public final class ToastTask implements Runnable {
    public final String text;

    public ToastTask(String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        Toast.makeText(MainApplication.instance, text, Toast.LENGTH_SHORT).show();
    }
}
