package unnamed;

/** A protocol handler the older VpnThread keeps per IP protocol; closed when the thread stops. */
public interface Connection {
    void close();
}
