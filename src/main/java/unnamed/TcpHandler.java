package unnamed;

/** The older VpnThread's TCP entry: the traffic itself goes through tun2socks, so it holds nothing. */
public final class TcpHandler implements Connection {
    @Override
    public void close() {
    }
}
