/*
 * Checks isValidIpPacket on hand-built IPv4 and IPv6 headers at and around their length limits,
 * and the summaries printPacket writes, caught through Console.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IpPacketCheckerTest {

    static byte[] ipv4(int protocol, int length, int... payload) {
        byte[] p = new byte[length];
        p[0] = 0x45;
        p[3] = (byte) length;
        p[9] = (byte) protocol;
        byte[] addresses = {10, 0, 0, 1, (byte) 192, (byte) 168, 1, (byte) 200};
        System.arraycopy(addresses, 0, p, 12, 8);
        for (int i = 0; i < payload.length; i++) p[20 + i] = (byte) payload[i];
        return p;
    }

    @Test
    void ipv4TotalLengthMustFitAndCoverTheHeader() {
        byte[] packet = ipv4(6, 60);
        assertTrue(IpPacketChecker.isValidIpPacket(packet, 60));
        // A claimed length of 60 with only 52 bytes fails, and so do 19 bytes, fewer than the
        // header.
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 52));
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 19));
        byte[] longer = Arrays.copyOf(packet, 70);
        // Bytes past the claimed total length are accepted.
        assertTrue(IpPacketChecker.isValidIpPacket(longer, 70));
        // Total length 16 is less than the 20-byte header.
        packet[3] = 16;
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 60));
        // 0x44 is a 16-byte header, too short; 0x35 is version 3.
        packet[0] = 0x44;
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 60));
        packet[0] = 0x35;
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 60));
    }

    @Test
    void ipv6NeedsTheFixedHeaderPlusPayload() {
        // Version 6; a payload length of 8 in bytes 4–5 plus the 40-byte fixed header needs 48
        // bytes.
        byte[] packet = new byte[48];
        packet[0] = 0x60;
        packet[5] = 8;
        assertTrue(IpPacketChecker.isValidIpPacket(packet, 48));
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 47));
        packet[5] = 0;
        assertFalse(IpPacketChecker.isValidIpPacket(packet, 30));
    }

    @Test
    void printerSummarisesProtocolsAddressesAndPorts() throws Exception {
        String out = Console.capture(() -> {
            // Payload 01 bb c7 38 gives ports 443 and 51000 (0xc738); ICMP type 8 code 0 prints as
            // Echo Request.
            PacketPrinter.printPacket("in", ipv4(6, 40, 0x01, 0xbb, 0xc7, 0x38));
            PacketPrinter.printPacket("in", ipv4(1, 28, 8, 0));
            PacketPrinter.printPacket("out", ipv4(17, 22));
            PacketPrinter.printPacket("out", ipv4(47, 20));
            PacketPrinter.printPacket("v6", new byte[]{0x60, 0, 0});
            PacketPrinter.printPacket("short", new byte[]{0x45, 0});
        });
        // UDP and unknown protocols get no second line, IPv6 gets only its length, and the
        // two-byte packet prints nothing.
        assertEquals(String.join(System.lineSeparator(),
                "in IPv4 TCP 10.0.0.1 -> 192.168.1.200 len=40",
                "    TCP 443 -> 51000",
                "in IPv4 ICMP 10.0.0.1 -> 192.168.1.200 len=28",
                "    ICMP Echo Request code=0",
                "out IPv4 UDP 10.0.0.1 -> 192.168.1.200 len=22",
                "out IPv4 OTHER-47 10.0.0.1 -> 192.168.1.200 len=20",
                "v6 IPv6 len=3", ""), out);
    }
}
