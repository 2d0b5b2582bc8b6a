package com.renrarix.network;

import static org.junit.Assert.assertNull;

import android.net.VpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.VpnConfig;

/** The older version's VPN thread. */
@RunWith(RobolectricTestRunner.class)
public class VpnThreadTest {
    /** Stopped right after it was made, before it builds the tunnel: it ends without one, and without a crash. */
    @Test
    public void aThreadStoppedBeforeItBuildsTheTunnelEndsWithoutOne() {
        VpnConfig config = new VpnConfig();
        config.mtu = 1500;
        VpnThread thread = new VpnThread(Robolectric.setupService(VpnService.class), config);
        thread.interrupt();

        thread.run();
        assertNull(thread.tunFd);
    }
}
