/*
 * Abstract host that ties a fragment host to one activity, keeping it as both the activity and the
 * context, along with a new Handler and HostStore. Subclasses supply refresh, the fragment
 * manager, the layout inflater and feature checks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentActivity;

public abstract class ActivityHost<E> extends FragmentHost {

    public final Activity activity;
    public final Context context;
    public final Handler handler;
    public final HostStore store;

    public ActivityHost(FragmentActivity activity) {
        this.store = new HostStore();
        Handler handler = new Handler();
        this.activity = activity;
        // A null activity throws before context and handler are assigned, so any host that is
        // built has a non-null context.
        if (activity == null) {
            throw new NullPointerException("context == null");
        }
        this.context = activity;
        this.handler = handler;
    }

    public abstract void refresh();

    public abstract FragmentActivity getFragmentManager();

    public abstract LayoutInflater getLayoutInflater();

    public abstract boolean hasFeature(String str);
}
