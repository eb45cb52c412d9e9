package com.lorvatix.util.ini;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The MAC address of this machine's first network interface that has one.
 */
public class MACAddressUtil {

    /** The address as upper-case hex pairs joined by '-', such as "00-1A-2B-3C-4D-5E". */
    public static String getMacAddress() throws IOException {
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            byte[] mac = ((NetworkInterface) interfaces.nextElement()).getHardwareAddress();
            if (mac == null || mac.length == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
            }
            return sb.toString();
        }
        throw new IOException("no network interface with a MAC address");
    }
}
