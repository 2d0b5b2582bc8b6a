package unnamed;

import android.view.View;

import com.talreria.open.ui.SplashActivity;
import com.talreria.open.ui.SplashAdActivity;

/** Clicks by index: 1 the splash's permission button asks for storage; 2 the splash ad's skip. */
public final class IndexedClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;

    public IndexedClickListener(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 1:
                ((SplashActivity) target).requestStoragePermission();
                return;
            case 2:
                // Skipped while the countdown runs (4), as the back key reports it.
                ((SplashAdActivity) target).finishWithEvent(4);
                return;
        }
    }
}
