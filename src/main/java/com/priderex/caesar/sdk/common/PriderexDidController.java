/*
 * A single process-wide mutable setting; tests change it and restore 3 afterwards.
 */
package com.priderex.caesar.sdk.common;

public class PriderexDidController {

    // Which ids this edition collects, as bits: 1 the device id, 2 the SDK's uuid; 0 collects neither.
    public static int versionType = 3;
}
