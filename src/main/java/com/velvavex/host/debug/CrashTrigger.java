/*
 * Throws an ArithmeticException on demand by evaluating the integer division 1 / 0.
 */
package com.velvavex.host.debug;

public class CrashTrigger {
    public static void forceCrash() {
        divideByZero();
    }

    private static void divideByZero() {
        int a = 1 / 0;
    }
}
