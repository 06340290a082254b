/*
 * Holds an IPv4 address and a prefix length taken from a dotted netmask. It prints them as
 * address/prefix and can clear the host bits of the address; getInt turns a dotted quad into an
 * unsigned value in a long.
 */
package net.jalrono.connection.openvpn;

import java.util.Locale;

class CIDRIP {
    String address;
    int prefixLength;

    public CIDRIP(String address, String subnet) {
        this.address = address;
        long netint = getInt(subnet) + 4294967296L;
        int zeros = 0;
        while ((1 & netint) == 0) {
            zeros++;
            netint >>= 1;
        }
        if (netint != 8589934591L >> zeros) {
            this.prefixLength = 32;
        } else {
            this.prefixLength = 32 - zeros;
        }
    }

    public String toString() {
        return String.format(Locale.US, "%s/%d", this.address, this.prefixLength);
    }

    public boolean normalise() {
        long initialValue = getInt(this.address);
        // Keeps only the top prefixLength bits; for /0 the long shift by 32 leaves a mask of zero.
        long maskedValue = initialValue & ((4294967295L << (32 - this.prefixLength)) & 4294967295L);
        if (maskedValue != initialValue) {
            this.address = String.format(Locale.US, "%d.%d.%d.%d", (maskedValue & (-16777216)) >> 24, (16711680 & maskedValue) >> 16, (65280 & maskedValue) >> 8, 255 & maskedValue);
            return true;
        }
        return false;
    }

    static long getInt(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        return (Long.parseLong(parts[0]) << 24) + (Integer.parseInt(parts[1]) << 16) + (Integer.parseInt(parts[2]) << 8) + Integer.parseInt(parts[3]);
    }

    public long getInt() {
        return getInt(this.address);
    }
}
