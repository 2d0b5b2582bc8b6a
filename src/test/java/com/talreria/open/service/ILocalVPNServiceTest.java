/*
 * Checks that the Proxy and Stub of ILocalVPNService agree on the transaction for each of its
 * eight calls. A Stub records each call's name, and startVpnV2's argument, and returns fixed
 * values. The Proxy's remote is pointed straight at that Stub, and every method is then called
 * once through the Proxy. The returned values and the recorded order are compared, so a mismatched
 * code shows as a wrong return or a wrong entry in the list.
 */
package com.talreria.open.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every call made through the Proxy reaches the Stub's method of the same name, arguments and results intact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ILocalVPNServiceTest {
    @Test
    public void proxyAndStubAgreeOnEveryTransactionCode() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each return value differs from the others, so a Proxy method that reached the wrong Stub
        // method would fail its assertEquals.
        ILocalVPNService.Stub stub = new ILocalVPNService.Stub() {
            public void startVpn() { calls.add("startVpn"); }
            public void stopVpn() { calls.add("stopVpn"); }
            public void restartCore() { calls.add("restartCore"); }
            public String startVpnV2(String json) { calls.add("startVpnV2 " + json); return "quota"; }
            public String getCountDownStatus() { calls.add("getCountDownStatus"); return "countdown"; }
            public String stopVpnV2() { calls.add("stopVpnV2"); return "stopped"; }
            public void releaseQuota() { calls.add("releaseQuota"); }
            public int isCoreReady() { calls.add("isCoreReady"); return 1; }
        };
        // attachInterface gives the Binder its descriptor and local interface; the descriptor
        // string must be the one the generated code uses.
        stub.attachInterface(stub, "com.talreria.open.service.ILocalVPNService");
        ILocalVPNService.Stub.Proxy proxy = new ILocalVPNService.Stub.Proxy();
        // With remote set to the Stub itself, each Proxy call goes through Binder.transact into
        // the Stub's onTransact on this thread, with no service or process boundary.
        proxy.remote = stub;

        proxy.startVpn();
        proxy.stopVpn();
        proxy.restartCore();
        assertEquals("quota", proxy.startVpnV2("{\"totalSeconds\":60}"));
        assertEquals("countdown", proxy.getCountDownStatus());
        assertEquals("stopped", proxy.stopVpnV2());
        proxy.releaseQuota();
        assertEquals(1, proxy.isCoreReady());
        assertEquals(List.of("startVpn", "stopVpn", "restartCore", "startVpnV2 {\"totalSeconds\":60}",
                "getCountDownStatus", "stopVpnV2", "releaseQuota", "isCoreReady"), calls);
    }
}
