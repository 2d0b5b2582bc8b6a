package unnamed;

/** The numbers the speed test and the failover manager go by. */
public final class HostConfig {
    /** Pinged on each host by the speed test and the failover manager's reselect. */
    public final String pingPath = "/api/v1/ping";
    public final long probeTimeoutMs = 5000L;
    /** Failed requests on the picked host that move it off. */
    public final int maxStrikes = 3;
    /** How long a host the failover manager left stays out (the handshake's failover uses 90 s too). */
    public final long deadMs = 90000L;
}
