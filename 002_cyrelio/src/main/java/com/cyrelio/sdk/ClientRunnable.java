/*
 * Lets a thread call connectWebSocket on the given client with the captured string. Both are fixed
 * when the object is built.
 */
package com.cyrelio.sdk;

class ClientRunnable implements Runnable {

    final KaerReadClient client;
    final String serverUri;

    ClientRunnable(KaerReadClient client, String serverUri) {
        this.client = client;
        this.serverUri = serverUri;
    }

    @Override
    public void run() {
        client.connectWebSocket(serverUri);
    }
}
