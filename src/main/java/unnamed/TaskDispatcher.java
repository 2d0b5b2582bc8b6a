package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import com.talreria.open.service.LocalVPNService;
import com.talreria.open.service.QuotaManager;
import com.talreria.open.util.VpnFileLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Runnable that performs one of several small tasks on its target, selected by {@code kind}.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(). Kinds 6, 7 and any value without a case reach the default,
     * which casts target to TunnelWorker.
     */
    public final int kind;
    public final Object target;

    /**
     * The target must have the type that the chosen kind casts it to, otherwise run() throws
     * ClassCastException.
     */
    public TaskDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Loads the emoji font, builds the metadata repo and reports the result to the loader's callback. */
    private final void createMetadata() {
        // With no callback registered nobody can receive the result, so the font fetch is skipped.
        FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader =
                (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) target;
        synchronized (loader.mLock) {
            if (loader.mCallback == null) {
                return;
            }
        }
        try {
            FontEntry font = loader.retrieveFontInfo();
            int resultCode = font.resultCode;
            if (resultCode == 2) {
                synchronized (loader.mLock) {
                }
            }
            // Any nonzero code, including 2, throws here and is reported through onFailed by the
            // catch below.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            MetadataRepo repo;
            try {
                // The inner finally closes the repo section before the outer one closes, so
                // sections stay balanced when either step throws.
                TraceSections.Api18.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Typeface typeface = TypefaceFactory.impl.createFromFontInfo(loader.mContext, new FontEntry[] {font}, 0);
                MappedByteBuffer buffer = TypefaceFiles.mmap(loader.mContext, font.uri);
                // Both the typeface and the mapped file are needed, and either one missing becomes
                // a failure for the callback.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    TraceSections.Api18.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new MetadataRepo(typeface, ClockSource.readMetadataList(buffer));
                } finally {
                    TraceSections.Api18.endSection();
                }
            } finally {
                TraceSections.Api18.endSection();
            }
            // The callback is read again under the lock because it may have been cleared during
            // the unlocked load. onLoaded runs while the lock is held.
            synchronized (loader.mLock) {
                EmojiCompat.MetadataRepoLoaderCallback callback = loader.mCallback;
                if (callback != null) {
                    callback.onLoaded(repo);
                }
            }
            loader.cleanUp();
        } catch (Throwable e) {
            synchronized (loader.mLock) {
                EmojiCompat.MetadataRepoLoaderCallback callback = loader.mCallback;
                if (callback != null) {
                    callback.onFailed(e);
                }
            }
            loader.cleanUp();
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((OnBackPressedDispatcher) target).b();
                return;
            case 1: {
                Context context = (Context) target;
                // The sync runs only on API 33 and above and only while the component is not
                // enabled. Enabling it afterwards makes later runs skip it.
                if (Build.VERSION.SDK_INT >= 33) {
                    ComponentName name = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 = enabled state
                    if (context.getPackageManager().getComponentEnabledSetting(name) != 1) {
                        Locales locales;
                        if (SdkVersions.isAtLeastT()) {
                            // The first delegate with a context decides which locale manager is asked
                            Object localeManager = null;
                            // Cleared references and delegates without a context are skipped. With
                            // no usable delegate the locales count as empty.
                            Iterator<WeakReference<CompatDelegate>> iterator = CompatDelegate.activeDelegates.iterator();
                            while (iterator.hasNext()) {
                                CompatDelegate delegate = iterator.next().get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = delegate.getContextForDelegate();
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeManager = delegateContext.getSystemService("locale");
                                break;
                            }
                            if (localeManager != null) {
                                LocaleList list = CompatDelegate.LocaleManagerApi.getApplicationLocales(localeManager);
                                locales = new Locales(new PlatformLocaleList(list));
                            } else {
                                locales = Locales.empty;
                            }
                        } else {
                            locales = CompatDelegate.requestedLocales;
                            if (locales == null) {
                                locales = Locales.empty;
                            }
                        }
                        // Stored tags reach the platform only when the app has no locales there
                        // yet, so an existing choice is kept.
                        if (locales.impl.isEmpty()) {
                            String tags = LocaleStorage.readStoredLocales(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                CompatDelegate.LocaleManagerApi.setApplicationLocales(systemService,
                                        CompatDelegate.LocaleListApi.forLanguageTags(tags));
                            }
                        }
                        // enable the component without killing the app
                        context.getPackageManager().setComponentEnabledSetting(name, 1, 1);
                    }
                }
                // Set on every path, including below API 33 and when the component was already
                // enabled.
                CompatDelegate.localesSynced = true;
                return;
            }
            case 2:
                ((Toolbar) target).o();
                return;
            case 3:
                ((PendingWork) target).execute();
                return;
            case 4: {
                Activity activity = (Activity) target;
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        activity.recreate();
                    } else {
                        // On API 26 and 27 the reflective relaunch method is required. Without it,
                        // or without either stop method, the plain recreate at the end is used.
                        boolean isApi26Or27 = sdk == 26 || sdk == 27;
                        Method relaunch = ActivityRelauncher.requestRelaunchMethod;
                        if ((!isApi26Or27 || relaunch != null)
                                && (ActivityRelauncher.stopActivityLegacyMethod != null
                                        || ActivityRelauncher.stopActivityMethod != null)) {
                            try {
                                // A null token or a null activity thread also falls through to the
                                // plain recreate.
                                Object token = ActivityRelauncher.tokenField.get(activity);
                                if (token != null) {
                                    Object activityThread = ActivityRelauncher.mainThreadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        ActivityRelauncher.LifecycleCheckCallbacks callbacks =
                                                new ActivityRelauncher.LifecycleCheckCallbacks(activity);
                                        // Callbacks are registered before recreating so they see
                                        // the relaunch. Both tasks go to the same main handler, so
                                        // the unregister posted in finally runs after the token
                                        // task.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler mainHandler = ActivityRelauncher.mainHandler;
                                        mainHandler.post(new CallbackTokenTask(callbacks, token));
                                        try {
                                            if (!isApi26Or27) {
                                                activity.recreate();
                                            } else {
                                                // Nine arguments in the reflected method's parameter
                                                // order, with the activity token first.
                                                Object[] args = new Object[] {token, null, null, 0, Boolean.FALSE,
                                                        null, null, Boolean.FALSE, Boolean.FALSE};
                                                relaunch.invoke(activityThread, args);
                                            }
                                        } finally {
                                            mainHandler.post(new UnregisterCallbacksTask(application, callbacks));
                                        }
                                        // Any throw above, including one from invoke, ends in the
                                        // plain recreate below, and the unregister has still been
                                        // posted.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // fall back to a plain recreate below
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
            }
            case 5:
                createMetadata();
                return;
            case 8:
                ((Refreshable) target).refresh(true);
                return;
            case 9: {
                DropdownDelegate delegate = (DropdownDelegate) target;
                boolean popupShowing = delegate.autoCompleteView.isPopupShowing();
                delegate.setEndIconChecked(popupShowing);
                delegate.popupShowing = popupShowing;
                return;
            }
            case 10: {
                MainApplication host = (MainApplication) target;
                TunnelWorker worker = TunnelWorker.instance;
                synchronized (worker) {
                    // Opening releases threads waiting on the current condition. The fresh, closed
                    // one makes later waits block again.
                    if (worker.session != null) {
                        TunnelWorker.Session session = worker.session;
                        session.readyCondition.open();
                        session.readyCondition = new ConditionVariable();
                        session.running.set(false);
                    }
                }
                worker.stop();
                ActivityManager activityManager = (ActivityManager) host.getSystemService("activity");
                int myPid = android.os.Process.myPid();
                String packageName = host.getPackageName();
                // Kill the app's other processes (those named "<package>:...")
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                        // The own pid is skipped. A process named exactly the package has no ':'
                        // suffix and is never matched.
                        if (info.pid != myPid) {
                            String processName = info.processName;
                            if (processName != null && processName.startsWith(packageName + ":")) {
                                android.os.Process.killProcess(info.pid);
                            }
                        }
                    }
                }
                IndexedTask task = new IndexedTask(7, host);
                // Runs inline on the main thread, otherwise it is posted to the host handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    task.run();
                } else {
                    host.handler.post(task);
                }
                host.handler.postDelayed(new ContextTask(host, 1, packageName), 200L);
                return;
            }
            case 11: {
                QuotaManager manager = (QuotaManager) target;
                Handler handler = manager.handler;
                QuotaManager.Listener listener = manager.listener;
                // The listener is cast to LocalVPNService in kind 12, so it must be one. The stop
                // runs on the manager's handler.
                handler.post(new TaskDispatcher(12, listener));
                return;
            }
            case 12:
                ((LocalVPNService) target).stopVpn("quota.onStopVpnRequested");
                return;
            case 13:
                VpnFileLogger.flush((VpnFileLogger) target);
                return;
            case 14:
                ((DeferredCheck) target).check();
                return;
            default:
                ((TunnelWorker) target).stop();
                return;
        }
    }
}
