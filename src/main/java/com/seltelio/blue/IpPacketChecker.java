/*
 * Checks whether the first len bytes of a buffer hold a complete IP packet, choosing the check by
 * the version in the high four bits of byte 0. IPv4 needs a header of at least 20 bytes and a
 * total-length field no larger than len; IPv6 needs the 40-byte fixed header plus its payload
 * length to fit. Extra bytes after the packet are accepted.
 */
package com.seltelio.blue;

public class IpPacketChecker {

    public static boolean isValidIpPacket(byte[] data, int len) {
        if (data == null || len < 20) return false;

        int version = (data[0] >> 4) & 0x0F;
        if (version == 4) {
            return isValidIpv4(data, len);
        } else if (version == 6) {
            return isValidIpv6(data, len);
        }
        return false;
    }

    private static boolean isValidIpv4(byte[] data, int len) {
        if (len < 20) return false;

        // A first byte of 0x45 gives version 4 and IHL 5, so the header is 5 × 4 = 20 bytes.
        int ihl = data[0] & 0x0F;
        int headerLen = ihl * 4;

        if (ihl < 5) return false;
        if (len < headerLen) return false;

        // Bytes 2 and 3 hold the total length in big-endian order; 0x00 0x3C gives 60, so a buffer
        // with len 52 is rejected.
        int totalLen = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (totalLen < headerLen) return false;

        if (totalLen > len) return false;

        return true;
    }

    private static boolean isValidIpv6(byte[] data, int len) {
        if (len < 40) return false;

        // Bytes 4 and 5 hold the payload length, which does not include the 40-byte fixed header,
        // so that header is added here.
        int payloadLen = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        int totalLen = 40 + payloadLen;

        return totalLen <= len;
    }
}
