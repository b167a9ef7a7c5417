/*
 * Callbacks from a reader client to the app: the server link opening (1) or closing (2), the read
 * progress in percent, and the moment a read starts.
 */
package com.cyrelio.sdk;

public interface OnClientCallback {
    void onConnectChange(int state);

    void updateProgress(int percent);

    void preExcute(long startMillis);
}
