/*
 * Stand-in for XUpdate's UpdateError (com.github.xuexiangjys:XUpdate, not served by Maven
 * Central): an update failure with its code. init() loads the texts of the codes the older
 * update helper reports (2xxx check, 3xxx prompt, 4xxx download).
 */
package com.xuexiang.xupdate.entity;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UpdateError extends Throwable {
    private static final Map<Integer, String> messages = new HashMap<>();

    private final int code;

    public UpdateError(int code) {
        super(messages.get(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static void init(Context context) {
        synchronized (messages) {
            messages.put(2000, "查询更新失败");
            messages.put(2001, "没有wifi");
            messages.put(2002, "没有网络");
            messages.put(2003, "正在进行版本更新");
            messages.put(2004, "无最新版本");
            messages.put(2006, "版本信息解析失败");
            messages.put(3000, "无法显示版本更新提示");
            messages.put(4000, "新应用安装包下载失败");
        }
    }

    @Override
    public String toString() {
        return "UpdateError{code=" + code + ", message=" + getMessage() + "}";
    }
}
