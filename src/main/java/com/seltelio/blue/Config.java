/*
 * Holds version numbers, server endpoints and build flags; server_host_static is the only
 * non-final field, so only it can be reassigned at runtime, and the other values are constants
 * that the compiler copies into the code that uses them.
 */
package com.seltelio.blue;

public class Config {
    public static final String server_md5 = "C8vB53l1+BuPvl6lOjTl3fxdSxndFH/BY9jRgKWrCJE=";
    public static final int vxcode = 145;
    public static final String vcode = "145";
    public static final String versions = "2.45";
    public static String server_host_static = "main.service.example";
    public static final int server_port_static = 26010;
    public static final String server_https= "https://web.service.example/";
    public static final String server_pay= "https://pay.service.example";
    public static final String server_path = "service/blue/register.php";
    public static final String update_path = "jar/blue/version.json";

    public static final boolean DEBUG = false;
    public static final boolean RELEASE = true;
}
