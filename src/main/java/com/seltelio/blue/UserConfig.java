/*
 * Keeps the signed-in user's details in mutable static fields shared process-wide; session starts
 * as null.
 */
package com.seltelio.blue;

public class UserConfig {

    public static String grade = "";
    public static long expired = 0;
    public static String uuid = "0";
    public static String session;

    public static int login = 0;
    public static String username = "";
}
