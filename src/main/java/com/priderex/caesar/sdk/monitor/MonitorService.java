/*
 * A single mutable static for the server base address, which tests reassign before reporting.
 */
package com.priderex.caesar.sdk.monitor;

public class MonitorService {

    // Base address of the SDK's server; the host points it at its own.
    public static String URL = "https://www.vendor.example";
}
