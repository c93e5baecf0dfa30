/*
 * Holds the proxy node's connection settings and mode flags as public static mutable fields, so
 * any code in the process can read or replace them; these values are only starting defaults.
 */
package com.seltelio.blue;

public class TrojanConfig {

    public static String sni = "www.dns.com";
    public static int port = 28000;

    public static String address = "203.0.113.20";
    public static String password = "YOUR_TROJAN_PASSWORD";
    public static int state = 1;//节点是否可用


    //Trojan地址（或socks5监听地址）
    public static String sock_host = "203.0.113.20";
    public static int sock_port = 28000;
    public static String sock_sni = "www.dns.com";
    public static int socks5 = 1;//节点是否是socks5或者trojan


    public static String proxy_mode = "pac";
    public static int bindport = 0;
    public static String node = "203.0.113.30";
    public static int portnode= 36030;
    public static int mode=1;

    public static int connert_type = 0;

    public static boolean tcp_vpn = false;

}
