/*
 * Reports whether any non-loopback network interface is up by scanning the interface list Java
 * exposes.
 */
package com.sybevio;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityChecker {
    /**
     * Returns true when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        boolean result = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first match; a null enumeration, meaning no interfaces, leaves the
            // result false.
            while (!result && interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                result = networkInterface.isUp() && !networkInterface.isLoopback();
            }
        } catch (SocketException e) {
            // No interface can be read, so none counts as up.
        }
        return result;
    }
}
