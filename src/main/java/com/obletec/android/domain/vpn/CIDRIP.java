/*
 * Holds an IPv4 address string with a prefix length, given directly or derived from a dotted
 * netmask. It prints as "addr/len" and can zero the host bits.
 */
package com.obletec.android.domain.vpn;

import java.util.Locale;

/**
 * Helper class for calculating IP adresses in CIDR format
 */
class CIDRIP {
    int len;
    String mIp;

    public CIDRIP(String ip, int len) {
        this.len = len;
        mIp = ip;
    }

    public CIDRIP(String ip, String mask) {
        mIp = ip;

        long netmaskint = getInt(mask) + (2L * Integer.MAX_VALUE) + 2L;

        int lenZeros = 0;

        while ((netmaskint & 0x1) == 0) {
            lenZeros++;
            netmaskint = netmaskint >> 1;
        }

        // Check if rest of netmask is only 1s
        if (netmaskint != ((0x1ffffffffL >> lenZeros))) {
            // Asume no CIDR, set /32
            len = 32;
        } else {
            len = 32 - lenZeros;
        }
    }

    /**
     * The first octet is shifted as a long, so 128 and above cannot overflow into a negative int.
     * Input without four dot-separated numbers throws.
     */
    static long getInt(String ipstr) {
        String[] ipt = ipstr.split("\\.");
        long ip = 0;
        ip += Long.parseLong(ipt[0]) << 24;
        ip += Integer.parseInt(ipt[1]) << 16;
        ip += Integer.parseInt(ipt[2]) << 8;
        ip += Integer.parseInt(ipt[3]);

        return ip;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    public boolean normalise() {

        long ip = getInt(mIp);

        long newip = ip & (0xffffffffL << (32 - len));
        if (newip != ip) {

            mIp = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (newip & 0xff000000) >> 24, (newip & 0xff0000) >> 16,
                    (newip & 0xff00) >> 8, newip & 0xff);
            return true;
        } else
            return false;


    }

    public long getInt() {
        return getInt(mIp);
    }
}
