package com.elreza.roostersounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection: an interface that is up and not loopback.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to be read: not connected
        }
        return false;
    }
}
