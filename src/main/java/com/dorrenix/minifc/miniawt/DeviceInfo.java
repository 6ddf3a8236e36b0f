package com.dorrenix.minifc.miniawt;

/**
 * Returns device platform information.
 */
public class DeviceInfo {

    /**
     * The platform type.
     */
    public static int platformType;

    /**
     * The platform vendor.
     */
    public static int platformVendor;

    /**
     * The platform name of the device.
     */
    public static String platformName;

    /**
     * The width of the device's screen.
     */
    public static int screenWidth;

    /**
     * The height of the device's screen.
     */
    public static int screenHeight;
}
