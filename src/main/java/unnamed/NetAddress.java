package unnamed;

/** An address with its prefix length, e.g. 10.0.0.2/24, as VpnService.Builder takes it. */
public final class NetAddress {
    public final int prefixLength;
    public final String address;

    public NetAddress(int prefixLength, String address) {
        this.prefixLength = prefixLength;
        this.address = address;
    }
}
