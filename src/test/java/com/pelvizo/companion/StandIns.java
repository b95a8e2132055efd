/*
 * Installs the keystore replacement, then starts the local server, in that order, before any test
 * or start run uses them.
 */
package com.pelvizo.companion;

import com.pelvizo.stubkeystore.AndroidKeyStoreStandIn;
import com.pelvizo.stubserver.StandInServer;

/** The host's part that a device or the network would play: started by the start runner and the tests, never by the app. */
public final class StandIns {

    private StandIns() {
    }

    public static void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInServer.start();
    }
}
