/*
 * Steers the user toward turning off background restrictions after a connection was killed while
 * connected. markKilledWhileConnected stores a pending flag and a reason in a multi-process MMKV
 * store. maybeShowOnResume consumes that flag, applies a weekly throttle and a lifetime cap for
 * wedge kills, then shows a non-cancelable dialog. Its buttons jump to a manufacturer auto-start
 * page through openOemAutoStart, falling back to the app-details screen, or open a tutorial. A
 * successful jump stores a timestamp that maybeReportSettingsReturn later turns into a one-shot
 * dwell-time event.
 */
package com.talreria.open.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renrarix.vpn.R;
import com.talreria.open.ui.MainActivity;
import com.tencent.mmkv.MMKV;

import unnamed.CommonDialogFragment;
import unnamed.DialogClickListener;
import unnamed.DownloadFallbackListener;
import unnamed.StatManager;
import unnamed.ResultHandler;

/**
 * Static-only holder: all persistent state lives in MMKV_LOCAL_VPN, and the only in-memory state
 * is the per-process sTestForceShown flag.
 */
public final class KeepAliveGuide {

    private static final String TAG = "KeepAliveGuide";

    /** 连接中被杀的待处理标记及被杀原因。 */
    public static final String KEY_KILL_PENDING = "keepalive_kill_pending";
    /**
     * Raw reason string: maybeShowOnResume checks it for "wedge", and friendlyKiller maps it to
     * user text. It is left untouched when markKilledWhileConnected gets null, so an earlier
     * reason is reused with the new pending flag.
     */
    public static final String KEY_KILL_BY      = "keepalive_kill_by";

    /**
     * Epoch millis of the last normally shown guide, compared against THROTTLE_MS. The default of
     * 0 means never shown, so the first throttle check always passes.
     */
    private static final String KEY_GUIDE_SHOWN_TS              = "keepalive_guide_shown_ts";
    /**
     * Incremented only when the shown guide had a wedge reason, and compared against
     * WEDGE_GUIDE_LIFETIME_MAX.
     */
    private static final String KEY_WEDGE_GUIDE_SHOWN_COUNT     = "keepalive_wedge_guide_shown_count";
    /**
     * Written only after openOemAutoStart actually starts an activity, and reset to 0 by
     * maybeReportSettingsReturn, so each jump is reported at most once.
     */
    private static final String KEY_SETTINGS_JUMP_TS            = "keepalive_settings_jump_ts";
    private static final String KEY_SETTINGS_JUMP_BRAND         = "keepalive_settings_jump_brand";

    /** 一周节流 —— 一周内已弹过 → 不重复弹。 */
    private static final long THROTTLE_MS          = 7L * 24 * 60 * 60 * 1000;
    /** 时间差 ≤ 30min 才上报「从设置页返回」。 */
    private static final long SETTINGS_RETURN_MAX_MS = 30L * 60 * 1000;
    /** 反复判死引导命中此次数后,终身不再弹(不无限打扰)。 */
    private static final int WEDGE_GUIDE_LIFETIME_MAX = 3;

    private static final String DIALOG_TAG = "keepalive_guide_dialog";

    /**
     * Opened in MULTI_PROCESS_MODE, so processes that open the same "local_vpn" id share these
     * keys.
     */
    private static final MMKV MMKV_LOCAL_VPN = MMKV.mmkvWithID("local_vpn", MMKV.MULTI_PROCESS_MODE);

    private KeepAliveGuide() {}

    /** 测试强弹的 uid:该用户无视标记/节流强弹一次。 */
    private static long testForceShowUid() { return 3062775L; }

    /** 测试强弹本进程内只跑一次。 */
    private static boolean sTestForceShown = false;

    // -- 导流(连接被杀原因) --------------------

    /**
     * 连接中被杀时调用:记下待弹引导的标记及被杀原因。
     */
    public static void markKilledWhileConnected(String killerReason) {
        // Storage errors are swallowed, so recording a kill never throws into the caller.
        try {
            MMKV_LOCAL_VPN.encode(KEY_KILL_PENDING, true);
            if (killerReason != null) MMKV_LOCAL_VPN.encode(KEY_KILL_BY, killerReason);
        } catch (Throwable ignored) {}
    }

    /**
     * Activity.onResume 调:消费 kill_pending → 节流 → 对话框。
     */
    public static void maybeShowOnResume(AppCompatActivity activity) {
        try {
            // A finishing or destroyed activity cannot host a DialogFragment, so nothing is
            // consumed or shown.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            // ▌测试强弹(仅 测试uid, 屏蔽主判断): 无视 kill_pending/节流, 强弹一次本进程
            long testUid = testForceShowUid();
            // A non-positive id disables this branch. The flag is static, so the forced show
            // repeats only after the process restarts.
            if (!sTestForceShown && testUid > 0 && HttpUtils.getUid() == testUid) {
                if (anotherDialogShowing(activity)) return;     // 复用对话框冲突守卫
                // The flag is set before showing, so even if showGuideDialog throws, the forced
                // show is not retried in this process.
                sTestForceShown = true;
                StatManager.reportKeepaliveGuideShow("by=test-forceshow"
                        + " brand=" + Build.BRAND + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
                showGuideDialog(activity, "test-forceshow");
                return;
            }
            final MMKV mmkv = MMKV_LOCAL_VPN;
            // With no pending kill there is nothing to do. The flag stays set until the write
            // below consumes it.
            if (!mmkv.decodeBool(KEY_KILL_PENDING, false)) return;
            // 其他对话框正在显示 → 不清标记,留给下次 onResume 再判
            if (anotherDialogShowing(activity)) return;
            long now = System.currentTimeMillis();
            long lastShownTs = mmkv.decodeLong(KEY_GUIDE_SHOWN_TS, 0L);
            String lastBy = mmkv.decodeString(KEY_KILL_BY, "");
            // Any reason containing the substring counts, e.g. "x-wedge-y" gives wedge = true. The
            // null check covers a stored null.
            boolean wedge = lastBy != null && lastBy.contains("wedge");
            // Cleared before the cap, throttle and duplicate checks, so a kill blocked by them is
            // dropped rather than retried on the next resume.
            mmkv.encode(KEY_KILL_PENDING, false);

            int wedgeShown = mmkv.decodeInt(KEY_WEDGE_GUIDE_SHOWN_COUNT, 0);
            // The cap is checked before the throttle. Once the count reaches 3, wedge kills never
            // show again, while other reasons are still allowed.
            if (wedge && wedgeShown >= WEDGE_GUIDE_LIFETIME_MAX) {
                Log.d(TAG, "反复判死引导已达终身上限 " + WEDGE_GUIDE_LIFETIME_MAX + " 次,不再打扰");
                return;
            }
            // Example: last shown 6 days ago gives 518400000 < 604800000, so it returns. A clock
            // set backwards gives a negative difference and also returns.
            if (now - lastShownTs < THROTTLE_MS) return;
            // 本引导框已在显示 → 不重复弹
            if (activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
                return;
            }
            // The timestamp and count are written only after show returns. If show throws, the
            // catch below runs and nothing is recorded.
            showGuideDialog(activity, lastBy);
            mmkv.encode(KEY_GUIDE_SHOWN_TS, now);
            if (wedge) mmkv.encode(KEY_WEDGE_GUIDE_SHOWN_COUNT, wedgeShown + 1);
            // Example event for the second wedge guide: "by=<reason> wedgeShown=2/3 brand=…
            // model=… sdk=…".
            StatManager.reportKeepaliveGuideShow("by=" + lastBy
                    + (wedge ? " wedgeShown=" + (wedgeShown + 1) + "/" + WEDGE_GUIDE_LIFETIME_MAX : "")
                    + " brand=" + Build.BRAND + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
        } catch (Throwable t) {
            Log.w(TAG, "maybeShowOnResume 异常", t);
        }
    }

    /**
     * Builds the title from friendlyKiller, builds an HTML body naming the app, and wires three
     * buttons that share the one-element finished array with the dismiss listener.
     */
    private static void showGuideDialog(AppCompatActivity activity, String killer) {
        // 标题:被杀原因;正文:需要打开的设置项
        String title, body;
        {
            String appName = appLabel(activity);
            // Example: a null killer maps to "系统清理", which is wrapped between the fixed prefix and
            // suffix.
            title = ResultHandler.appendTwoStrings(new StringBuilder("连接刚被"), friendlyKiller(killer), "中断了");
            body = ResultHandler.concatThree("手机为了省电,把后台加速关掉了。请把 <b>",
                    appName,
                    "</b> 的这几项打开(有哪项就开哪项):<br><br>"
                            + "① 允许 <font color=\"#2BA471\"><b>后台运行</b></font><br>"
                            + "② 允许 <font color=\"#2BA471\"><b>自启动</b></font><br>"
                            + "③ 电池设为 <font color=\"#2BA471\"><b>「不受限制」</b></font><br>"
                            + "<br>不同手机位置和叫法不同 → 点 <b>「看图文教程」</b> 按你的机型一步步设置");
        }
        // If HTML parsing throws, fromHtml returns the body with its tags stripped.
        CharSequence richMsg = fromHtml(body);

        // 点过「去设置」/「看图文教程」则置 true,关闭时不再按 keepalive_dismiss 上报
        boolean[] finished = {false};
        // 去设置 — 跳 OEM 自启动管理页
        DownloadFallbackListener goSettingsListener = new DownloadFallbackListener(2, activity, finished);
        // 看图文教程 — MainActivity 内打开教程,否则跳设置页
        DialogInterface.OnClickListener tutorialListener = (d, w) -> {
            // Set before tracking, so the dismiss listener that fires when the dialog closes skips
            // the keepalive_dismiss event.
            finished[0] = true;
            String byOpen = "by=" + killer + " brand=" + Build.BRAND;
            HttpUtils.track("keepalive_open_tutorial", "", StatManager.truncateForStat(byOpen));
            Log.d("StatManager", "点查看保活教程: " + byOpen);
            // Only MainActivity can open the tutorial. Any other host falls back to the settings
            // jump.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).openBaohuoTutorial();
            } else {
                openOemAutoStart(activity);
            }
        };
        // 知道了 — 无额外动作
        DialogClickListener acknowledgeListener = new DialogClickListener(1);

        // Every display field is assigned explicitly before show; null and 0f values leave those
        // parts unset.
        CommonDialogFragment dlg = new CommonDialogFragment();
        dlg.title = title;
        dlg.message = null;
        dlg.richMessage = richMsg;
        dlg.messageGravity = Gravity.START;  // 保活引导文要左对齐(含换行的清单),不要居中
        dlg.messageTextSize = 0f;
        dlg.errorCode = null;
        dlg.confirmButton = new CommonDialogFragment.ButtonConfig("去设置", false, goSettingsListener);
        dlg.cancelButton  = new CommonDialogFragment.ButtonConfig("看图文教程", tutorialListener);
        dlg.neutralButton = null;
        dlg.footerLink1 = new CommonDialogFragment.ButtonConfig("知道了", true, acknowledgeListener);
        dlg.footerLink2 = null;
        dlg.showCloseButton = true;
        dlg.logoResId = R.drawable.ic_keepalive;
        dlg.downloadDoneText = null;
        // 标题橙色
        dlg.titleColor = 0xFFFF9500;
        dlg.setCancelable(false); // 不允许返/外点，由对话框内按钮走完逻辑
        // Runs on every close path, including the close button and "知道了". finished decides whether
        // the close counts as a plain dismiss.
        dlg.dismissListener = d -> {
            if (!finished[0]) {
                // 未点过按钮即关闭 → 上报 keepalive_dismiss
                String byClose = "by=" + killer + " brand=" + Build.BRAND;
                HttpUtils.track("keepalive_dismiss", "", StatManager.truncateForStat(byClose));
                Log.d("StatManager", "关闭保活引导: " + byClose);
            }
        };
        // The tag is what maybeShowOnResume and dismissGuideDialog use to find this dialog again.
        dlg.show(activity.getSupportFragmentManager(), DIALOG_TAG);
    }

    // -- 入口 -------------------------------------------------------------

    /** 若有跳去设置页的记录则上报驻留时长;一次性,先清再报。 */
    public static void maybeReportSettingsReturn() {
        try {
            MMKV mmkv = MMKV_LOCAL_VPN;
            long ts = mmkv.decodeLong(KEY_SETTINGS_JUMP_TS, 0L);
            if (ts <= 0) return;
            // Cleared before the window check, so a stale or out-of-window timestamp is discarded,
            // not kept for later.
            mmkv.encode(KEY_SETTINGS_JUMP_TS, 0L);                     // 一次性
            // Falls back to the current Build.BRAND if no brand was stored with the jump.
            String brand = mmkv.decodeString(KEY_SETTINGS_JUMP_BRAND, Build.BRAND);
            long dwell = System.currentTimeMillis() - ts;
            // Example: a 5-minute stay gives 300000 ≤ 1800000 and is reported. A 45-minute stay,
            // or a negative value after a clock change, is dropped.
            if (dwell < 0 || dwell > SETTINGS_RETURN_MAX_MS) return;   // 超窗口(或时钟异常)则丢弃
            String detail = "dwellMs=" + dwell + " brand=" + brand;
            HttpUtils.track("keepalive_return_from_settings", "", StatManager.truncateForStat(detail));
            Log.d("StatManager", "从设置页返回: " + detail);
        } catch (Throwable ignored) {}
    }

    public static void onAcknowledgeClick(DialogInterface d, int w) {
        // 「知道了」不做额外处理;未置 finished,关闭时按 keepalive_dismiss 上报
    }

    /** 「去设置」点击:标记已点按钮并跳 OEM 自启动管理页。 */
    public static void onGoSettingsClick(boolean[] finished, AppCompatActivity activity, DialogInterface d, int w) {
        // Set before the jump, so even a failed jump suppresses the keepalive_dismiss event on
        // close.
        finished[0] = true;
        openOemAutoStart(activity);
    }

    /**
     * Picks candidate "package/activity" entries by substring match on the lowercased
     * manufacturer, tries each in order, and falls back to app details.
     */
    public static void openOemAutoStart(Context context) {
        String brand = brand();
        String[] comps = null;
        // The first matching branch wins. Unmatched brands leave comps null and go straight to the
        // app-details fallback.
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            comps = new String[]{"com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"};
        } else if (brand.contains("honor")) {
            // Entries under the newer package are tried first, then the older package's pages,
            // because tryComponents stops at the first one that starts.
            comps = new String[]{"com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.hihonor.systemmanager/com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
                    // 兜底旧版华为系统管家
                    "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"};
        } else if (brand.contains("huawei")) {
            comps = new String[]{"com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"};
        } else if (brand.contains("oppo") || brand.contains("realme")) {
            comps = new String[]{"com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
                    "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity"};
        } else if (brand.contains("vivo") || brand.contains("iqoo")) {
            comps = new String[]{"com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                    "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"};
        } else if (brand.contains("samsung")) {
            comps = new String[]{"com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
                    "com.samsung.android.lool/com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
                    "com.samsung.android.sm/com.samsung.android.sm.ui.battery.BatteryActivity"};
        } else if (brand.contains("oneplus")) {
            comps = new String[]{"com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                    "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity"};
        } else if (brand.contains("meizu")) {
            comps = new String[]{"com.meizu.safe/com.meizu.safe.permission.SmartBGActivity"};
        } else if (brand.contains("asus")) {
            comps = new String[]{"com.asus.mobilemanager/com.asus.mobilemanager.powersaver.PowerSaverSettings",
                    "com.asus.mobilemanager/com.asus.mobilemanager.autostart.AutoStartActivity"};
        } else if (brand.contains("letv")) {
            comps = new String[]{"com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity"};
        } else if (brand.contains("nokia")) {
            comps = new String[]{"com.evenwell.powersaving.g3/com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"};
        }
        // 记"到达保活设置页"(成功跳出/回退应用详情,均算到达保活入口)
        String landed;
        boolean ok;
        // Order is manufacturer page, then app details, then fail. The landed tag uses raw
        // Build.BRAND, not the lowercased brand().
        if (comps != null && tryComponents(context, comps)) { landed = "oem:" + Build.BRAND; ok = true; }
        else if (openAppDetails(context)) { landed = "appdetails brand=" + Build.BRAND; ok = true; }
        else { landed = "fail brand=" + Build.BRAND; ok = false; }
        // Only a successful start records the jump, so a failed attempt never produces a
        // return-from-settings event.
        if (ok) try { // 到达成功才记时间戳，供返回时上报"从设置页返回"
            MMKV kv = MMKV_LOCAL_VPN;
            kv.encode(KEY_SETTINGS_JUMP_TS, System.currentTimeMillis());
            kv.encode(KEY_SETTINGS_JUMP_BRAND, Build.BRAND);
        } catch (Throwable ignored) {}
        // Tracked for all three outcomes, including "fail".
        HttpUtils.track("keepalive_reached_settings", "", StatManager.truncateForStat(landed));
        Log.d("StatManager", "到达保活设置页: " + landed);
    }

    /** 关闭保活引导对话框(若在显示)。 */
    public static void dismissGuideDialog(FragmentActivity host) {
        if (host == null) return;
        try {
            Fragment f = host.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            // State-loss-tolerant dismissal also works after the host has saved its instance
            // state.
            if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
        } catch (Throwable ignored) {}
    }

    // -- 内部 -------------------------------------------------------------

    private static boolean anotherDialogShowing(AppCompatActivity a) {
        try {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // isAdded skips fragments being removed, and the tag check keeps this guide from
                // blocking itself.
                if (f instanceof DialogFragment && f.isAdded() && !DIALOG_TAG.equals(f.getTag())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 本应用名称(引导文用)。 */
    private static String appLabel(Context c) {
        try {
            return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
        } catch (Throwable t) {
            // Used if loading the label throws, so the body always has a name.
            return "本应用";
        }
    }

    /** 把被杀原因转为给用户看的说法(不暴露内部关键词)。 */
    private static String friendlyKiller(String killer) {
        if (killer == null) return "系统清理";
        // Order matters: "swipeupclean" also contains "clean", so the swipe checks run first to
        // return "上滑清理后台".
        String k = killer.toLowerCase();
        if (k.contains("swipeupclean") || k.contains("swipe")) return "上滑清理后台";
        if (k.contains("cleaner") || k.contains("clean")) return "手机管家清理";
        // Matches only the spaced form "force stop"; an unmatched reason, such as "wedge", falls
        // to later checks.
        if (k.contains("force stop")) return "强行停止";
        if (k.contains("wedge")) return "系统后台冻结";
        return "系统清理";
    }

    /** 解析 HTML;失败时去掉标签返回纯文本。 */
    private static CharSequence fromHtml(String html) {
        try {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } catch (Throwable t) {
            // The regex removes anything between angle brackets, leaving text and line-break tags'
            // content behind.
            return html.replaceAll("<[^>]+>", "");
        }
    }

    private static String brand() {
        // Prefers MANUFACTURER and uses BRAND only when that is empty. If both are missing, the
        // result is "" and no branch in openOemAutoStart matches.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (m.isEmpty()) m = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        return m;
    }

    /** 兜底：系统"应用详情"页（引导用户手动给电池/自启动/后台权限）。 */
    private static boolean openAppDetails(Context c) {
        try {
            // The "package:" scheme URI selects this app's own details page.
            return tryStart(c, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + c.getPackageName())));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean tryComponents(Context c, String[] comps) {
        for (String comp : comps) {
            // Entries are split at the first '/', e.g. "a.b/a.b.C" gives package "a.b" and class
            // "a.b.C". A missing or leading slash (i ≤ 0) skips the entry.
            int i = comp.indexOf('/');
            if (i <= 0) continue;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(comp.substring(0, i), comp.substring(i + 1)));
            if (tryStart(c, intent)) return true;
        }
        return false;
    }

    private static boolean tryStart(Context c, Intent i) {
        try {
            // NEW_TASK lets startActivity work from a non-Activity Context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A missing or forbidden activity throws here, yielding false so the next candidate is
            // tried.
            c.startActivity(i);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
