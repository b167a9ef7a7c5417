package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;

import com.cyrelio.sdk.nfc.NfcReadClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.reader.CardReader;
import stubs.reader.IdCardTag;
import stubs.relay.RelayServer;

/** The NFC reader client reading an NfcB tag through the relay server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IdCardTag.Link.class)
public class NfcReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NfcReadClient client = NfcReadClient.getInstance();
    private RelayServer server;

    @Before
    public void setUp() throws Exception {
        server = new RelayServer("user", "secret").begin();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e0c1d2a3b4f6071");
    }

    @After
    public void tearDown() throws Exception {
        client.disconnectServer();
        // stopping while a close is under way can deadlock Java-WebSocket 1.3.0's server
        for (int i = 0; i < 500 && !server.connections().isEmpty(); i++) {
            Thread.sleep(10);
        }
        server.stop();
    }

    @Test
    public void readCardWithIntentReadsTheTagThroughTheRelay() throws Exception {
        assertEquals(0, client.connectServer(context, server.uri(), "user", "secret"));
        IdCardTag card = new IdCardTag(CardReader.cardFrame(false));
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag());

        IDCardItem item = client.readCardWithIntent(intent);
        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("汉", item.nation);
        assertEquals("110101199001011234", item.certNumber);
        assertEquals(1, server.messages("BINDSAMV").size());
    }

    @Test
    public void relayedReadFailuresEndTheReadAndReachTheServer() throws Exception {
        assertEquals(0, client.connectServer(context, server.uri(), "user", "secret"));

        // no SAM free: the server's code ends the read
        server.samAvailable = false;
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, new IdCardTag(CardReader.cardFrame(false)).tag());
        assertEquals(RelayServer.NO_SAM, client.readCardWithIntent(intent).retCode);

        // the card gives no answer (FF 00) after the SAM is bound: the result goes to the server
        server.samAvailable = true;
        IdCardTag silent = new IdCardTag(new byte[]{(byte) 0xff, 0x00});
        intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, silent.tag());
        assertEquals(128, client.readCardWithIntent(intent).retCode);
        assertEquals(128, server.messages("SEND_READRESULT").get(0).getInt("result"));
    }

    /** The reader id fell back to ANDROID_ID read from Settings.System, where it is never set. */
    @Test
    public void readerIdIsTheSecureAndroidId() throws Exception {
        assertEquals(0, client.connectServer(context, server.uri(), "user", "secret"));
        assertEquals("5e0c1d2a3b4f6071", server.messages("SEND_LOGIN").get(0).getString("readerMac"));
    }

    /** A tag without NfcB got 211, which the connect step's code then overwrote. */
    @Test
    public void tagWithoutNfcBGives211() {
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{1 /* NFC_A */}, new Bundle[]{new Bundle()}, 1L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        assertEquals(211, client.readCardWithIntent(intent).retCode);
        assertEquals(210, client.readCardWithIntent(new Intent(Intent.ACTION_VIEW)).retCode);
    }
}
