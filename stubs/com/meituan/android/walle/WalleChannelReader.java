/*
 * Stand-in for Meituan's Walle channel reader (not served). Walle reads the channel that a
 * packaging step writes into the APK's signing block; this build writes none, so there is no
 * channel to read and the answer is null, as Walle gives for an APK without one.
 */
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
