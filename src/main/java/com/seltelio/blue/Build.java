/*
 * Holds fixed device-description strings as public static, non-final fields, so other code can
 * read them and also reassign them at runtime.
 */
package com.seltelio.blue;

public class Build {
    public static String MODEL = "DESKTOP";
    public static String FINGERPRINT = "33fcd882-1111-1111-1111-a8b2f778df92";
    public static String ANDROID = "1111fab676f366f0766c783c32e11111";
    public static String BRAND = "Base";
    public static String BOARD = "amd64";
    public static String DEVICE = "Base";
    public static String MANUFACTURER = "Base";
    public static String SDK_INT = "10";
}
