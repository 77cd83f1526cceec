/*
 * Maps the lower-case UUID strings of the three OTA attributes to display names; lookup returns
 * the caller's default for any other UUID.
 */
package com.telrolin.android.ota3435;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics this app knows.
 */
public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    static {
        attributes.put("f000ffc0-0451-4000-b000-000000000000", "OTA Service");
        attributes.put("f000ffc1-0451-4000-b000-000000000000", "OTA Image Identify");
        attributes.put("f000ffc2-0451-4000-b000-000000000000", "OTA Image Block");
    }

    /**
     * The match is exact string equality, so an upper-case UUID string gets the default.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
