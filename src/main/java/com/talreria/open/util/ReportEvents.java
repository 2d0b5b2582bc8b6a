/*
 * Defines the numeric report event ids, which run from 2001 to 2021 without gaps. eidOf turns an
 * event name string into its id at runtime.
 */
package com.talreria.open.util;

import java.util.HashMap;
import java.util.Map;

public final class ReportEvents {
    public static final int APP_PRELOAD_FALLBACK_MANUAL = 2016;
    public static final int APP_PRELOAD_OK = 2015;
    public static final int APP_PRELOAD_START = 2014;
    public static final int CORE_INIT_FAIL = 2003;
    public static final int CORE_INIT_TIME = 2002;
    public static final int DATAPLANE_PROC_EXIT = 2009;
    public static final int DATAPLANE_WEDGE = 2010;
    public static final int DNS_INJECT_EMPTY = 2008;
    public static final int HANDSHAKE_FAILOVER = 2020;
    public static final int HOST_FAILOVER = 2012;
    public static final int KEEPALIVE_GUIDE = 2013;
    public static final int PORT_FALLBACK = 2007;
    public static final int SEC_CLOCK_FALLBACK = 2018;
    public static final int SEC_HANDSHAKE_FAIL = 2021;
    public static final int TUN_START_FAIL = 2005;
    public static final int VPN_BIND_FAIL = 2006;
    public static final int VPN_CONNECTED = 2001;
    public static final int VPN_CONSENT_FAIL = 2017;
    public static final int VPN_ESTABLISH_FAIL = 2004;
    public static final int VPN_SELF_HEAL = 2011;
    public static final int VPN_UPSTREAM_TIMEOUT = 2019;
    /**
     * Filled once in the static initializer and only read after that. Each of the 21 constants
     * appears here under its exact field name with the same value.
     */
    private static final Map<String, Integer> EVENT_IDS = new HashMap<>();

    /**
     * Lookup is an exact, case-sensitive match. eidOf("HOST_FAILOVER") gives 2012, while
     * "host_failover", an unknown name or null gives 0, which no event uses.
     */
    public static int eidOf(String name) {
        Integer id = name == null ? null : EVENT_IDS.get(name);
        if (id == null) {
            return 0;
        }
        return id.intValue();
    }

    /**
     * Private so the class is never instantiated; it only holds constants and a static lookup.
     */
    private ReportEvents() {
    }

    static {
        // A new event needs both a constant above and a put here, or eidOf returns 0 for its name.
        EVENT_IDS.put("VPN_CONNECTED", 2001);
        EVENT_IDS.put("CORE_INIT_TIME", 2002);
        EVENT_IDS.put("CORE_INIT_FAIL", 2003);
        EVENT_IDS.put("VPN_ESTABLISH_FAIL", 2004);
        EVENT_IDS.put("TUN_START_FAIL", 2005);
        EVENT_IDS.put("VPN_BIND_FAIL", 2006);
        EVENT_IDS.put("VPN_CONSENT_FAIL", 2017);
        EVENT_IDS.put("VPN_UPSTREAM_TIMEOUT", 2019);
        EVENT_IDS.put("PORT_FALLBACK", 2007);
        EVENT_IDS.put("DNS_INJECT_EMPTY", 2008);
        EVENT_IDS.put("DATAPLANE_PROC_EXIT", 2009);
        EVENT_IDS.put("DATAPLANE_WEDGE", 2010);
        EVENT_IDS.put("VPN_SELF_HEAL", 2011);
        EVENT_IDS.put("HOST_FAILOVER", 2012);
        EVENT_IDS.put("HANDSHAKE_FAILOVER", 2020);
        EVENT_IDS.put("SEC_HANDSHAKE_FAIL", 2021);
        EVENT_IDS.put("SEC_CLOCK_FALLBACK", 2018);
        EVENT_IDS.put("KEEPALIVE_GUIDE", 2013);
        EVENT_IDS.put("APP_PRELOAD_START", 2014);
        EVENT_IDS.put("APP_PRELOAD_OK", 2015);
        EVENT_IDS.put("APP_PRELOAD_FALLBACK_MANUAL", 2016);
    }
}
