/*
 * Lets a thread call connectWebSocket on the given client with the captured string. Both are fixed
 * when the object is built.
 */
package com.cyrelio.sdk;

class ClientRunnable implements Runnable {

    final KaerReadClient client;
    final String data;

    ClientRunnable(KaerReadClient client, String data) {
        this.client = client;
        this.data = data;
    }

    @Override
    public void run() {
        client.connectWebSocket(data);
    }
}
