package unnamed;

/** The IP protocols the older VpnThread keeps a handler for. */
public enum IpProtocol {
    TCP,
    UDP
}
