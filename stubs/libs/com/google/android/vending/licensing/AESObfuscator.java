/*
 * STAND-IN for the licence library's obfuscator (see LicenseChecker).
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
