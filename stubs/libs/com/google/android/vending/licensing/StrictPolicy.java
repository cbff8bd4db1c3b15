/*
 * STAND-IN for the licence library's strict policy (see LicenseChecker).
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
