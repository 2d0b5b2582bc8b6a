package unnamed;

/** The older VpnThread's UDP entry: the traffic itself goes through tun2socks, so it holds nothing. */
public final class UdpHandler implements Connection {
    @Override
    public void close() {
    }
}
