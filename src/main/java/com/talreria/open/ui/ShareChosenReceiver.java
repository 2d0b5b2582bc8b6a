/*
 * Receives the chooser callback after a share, reduces the chosen app's package name to a channel
 * label, and reports it through HttpUtils.track as "share_done". The branches are checked in
 * order, so earlier, more specific rules win over the later broad substring rules.
 */
package com.talreria.open.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.talreria.open.util.HttpUtils;

/**
 * 分享完成回调 BroadcastReceiver。<br>
 * 通过 {@link Intent#EXTRA_CHOSEN_COMPONENT} 获取用户选择的分享渠道包名，映射为标准渠道标识，上报 share_done 事件。
 */
// 渠道：wechat/qq/weibo/telegram/whatsapp/messenger/facebook/line/twitter/instagram/gmail/email/copy，包名为空时为 other，未识别时为原包名
public class ShareChosenReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        String pkg = (chosen != null) ? chosen.getPackageName() : "";
        String channel;
        // A missing EXTRA_CHOSEN_COMPONENT gives an empty package and so the channel "other".
        if (pkg == null || pkg.isEmpty()) {
            channel = "other";
        } else if (pkg.startsWith("com.tencent.mm")) {
            channel = "wechat";
        } else if (pkg.equals("com.tencent.mobileqq") || pkg.equals("com.tencent.tim")) {
            channel = "qq";
        } else if (pkg.contains("weibo")) {
            channel = "weibo";
        } else if (pkg.startsWith("org.telegram") || pkg.contains("telegram")) {
            channel = "telegram";
        } else if (pkg.equals("com.whatsapp") || pkg.startsWith("com.whatsapp")) {
            channel = "whatsapp";
        } else if (pkg.startsWith("com.facebook.orca")) {
            channel = "messenger";
        } else if (pkg.startsWith("com.facebook.katana")) {
            channel = "facebook";
        } else if (pkg.startsWith("jp.naver.line")) {
            channel = "line";
        } else if (pkg.startsWith("com.twitter") || pkg.contains("twitter") || pkg.startsWith("com.x.")) {
            channel = "twitter";
        } else if (pkg.startsWith("com.instagram")) {
            channel = "instagram";
        } else if (pkg.startsWith("com.google.android.gm")) {
            channel = "gmail";
        } else if (pkg.contains("android.email") || pkg.contains("mail")) {
            channel = "email";
        } else if (pkg.contains("copy") || pkg.contains("clipboard")) {
            channel = "copy";
        } else {
            // Unmatched packages are reported as the raw package name, e.g. "org.example.notes".
            channel = pkg;
        }
        HttpUtils.track("share_done", "", channel);
    }
}
