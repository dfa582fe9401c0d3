/*
 * Two compile-time boolean constants, isLog set true and isTest false.
 */
package com.norvilix.common;

public class CommonInfo {
    
    public final static boolean isLog = true;
    public final static boolean isTest = false;
}
