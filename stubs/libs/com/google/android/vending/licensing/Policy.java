/*
 * STAND-IN for the licence library's policy type (see LicenseChecker).
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
