/*
 * Walks the device's network interfaces and answers true at the first one that is up and is not
 * loopback. It does not check that any remote host can be reached.
 */
package com.fenvirel.laguminang;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network: an interface other than loopback that
 * is up.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interface is found; the method then
            // reports false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
