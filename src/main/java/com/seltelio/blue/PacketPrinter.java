/*
 * Prints a one-line summary of a raw IP packet to standard output. For IPv4 it names the protocol
 * and shows both addresses, then prints the ICMP type and code or the TCP or UDP ports read just
 * after the header; IPv6 and other versions get only their length. Packets too short for a field
 * are skipped quietly, not reported.
 */
package com.seltelio.blue;

public class PacketPrinter {

    public static void printPacket(String tag, byte[] packet) {
        if (packet == null || packet.length < 1) return;
        
        int version = (packet[0] >> 4) & 0xF;
        
        if (version == 4) {
            printIpv4(tag, packet);
        } else if (version == 6) {
            System.out.println(tag + " IPv6 len=" + packet.length);
        } else {
            System.out.println(tag + " UNKNOWN len=" + packet.length);
        }
    }

    private static void printIpv4(String tag, byte[] packet) {
        if (packet.length < 20) return;
        
        // The protocol number is byte 9 of the IPv4 header, and the source and destination
        // addresses start at bytes 12 and 16.
        int protocol = packet[9] & 0xFF;
        String srcIp = ipToString(packet, 12);
        String dstIp = ipToString(packet, 16);
        
        String protoName;
        if (protocol == 1) protoName = "ICMP";
        else if (protocol == 6) protoName = "TCP";
        else if (protocol == 17) protoName = "UDP";
        else protoName = "OTHER-" + protocol;
        
        System.out.println(tag + " IPv4 " + protoName + " " + srcIp + " -> " + dstIp + " len=" + packet.length);
        
        if (protocol == 1) {
            printIcmp(packet);
        } else if (protocol == 6 || protocol == 17) {
            printPorts(packet, protocol);
        }
    }

    private static void printIcmp(byte[] packet) {
        // The header length comes from the IHL field, so 0x45 gives 20 and the ICMP type is read
        // at offset 20; options move it further along.
        int ihl = (packet[0] & 0x0F) * 4;
        // The full 8-byte ICMP header must be present, although only its first two bytes are
        // printed.
        if (packet.length < ihl + 8) return;
        
        int type = packet[ihl] & 0xFF;
        int code = packet[ihl + 1] & 0xFF;
        
        String typeName;
        if (type == 8) typeName = "Echo Request";
        else if (type == 0) typeName = "Echo Reply";
        else typeName = "Type-" + type;
        
        System.out.println("    ICMP " + typeName + " code=" + code);
    }

    private static void printPorts(byte[] packet, int protocol) {
        int ihl = (packet[0] & 0x0F) * 4;
        // TCP and UDP both begin with big-endian source and destination ports, so the same four
        // bytes are read for either protocol.
        if (packet.length < ihl + 4) return;
        
        int srcPort = ((packet[ihl] & 0xFF) << 8) | (packet[ihl + 1] & 0xFF);
        int dstPort = ((packet[ihl + 2] & 0xFF) << 8) | (packet[ihl + 3] & 0xFF);
        
        if (protocol == 6) {
            System.out.println("    TCP " + srcPort + " -> " + dstPort);
        } else if (protocol == 17) {
            System.out.println("    UDP " + srcPort + " -> " + dstPort);
        }
    }

    private static String ipToString(byte[] packet, int offset) {
        // Each byte is masked with 0xFF so that octets above 127 print as 128–255 and not as
        // negative numbers.
        return (packet[offset] & 0xFF) + "." +
                (packet[offset + 1] & 0xFF) + "." +
                (packet[offset + 2] & 0xFF) + "." +
                (packet[offset + 3] & 0xFF);
    }
}
