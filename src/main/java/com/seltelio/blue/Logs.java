/*
 * Writes each message to standard output as one line.
 */
package com.seltelio.blue;

public class Logs {
    public static void i(String msg) {
        System.out.println(msg);
    }
}
