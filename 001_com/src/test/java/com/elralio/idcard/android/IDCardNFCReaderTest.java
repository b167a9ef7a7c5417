package com.elralio.idcard.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elralio.idcard.unit.IDCardConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.idcard.IdServers;

@RunWith(RobolectricTestRunner.class)
public class IDCardNFCReaderTest {

    private IdServers servers;
    private String host;
    private String port;

    @Before
    public void pointAtStandIns() throws Exception {
        servers = new IdServers();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        host = IDCardConfig.SERVER_HOST;
        port = IDCardConfig.SERVER_PORT;
        IDCardConfig.SERVER_HOST = "127.0.0.1";
        IDCardConfig.SERVER_PORT = servers.verifyPort();
    }

    @After
    public void restore() throws Exception {
        servers.close();
        IDCardConfig.SERVER_HOST = host;
        IDCardConfig.SERVER_PORT = port;
    }

    /** The read takes the tag, then stops where it needs the hidden CARD_TRAN_TEMPLATE: no progress, no server. */
    @Test
    public void readsTagOfLaunchIntentUpToTheMissingTemplate() {
        Intent launch = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, nfcBTag());
        Activity host = Robolectric.buildActivity(Activity.class, launch).setup().get();
        IDCardNFCReader reader = new IDCardNFCReader(host);
        List<Message> messages = new ArrayList<>();
        reader.setHandler(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));

        reader.startListener();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host));
        assertSame(host, nfc.getEnabledActivity());
        assertArrayEquals(new String[][] {{NfcB.class.getName()}}, nfc.getTechLists());

        assertEquals("", reader.read());
        ShadowLooper.idleMainLooper();
        assertTrue(messages.isEmpty());
        assertEquals(0, servers.verifyRequests.get());
        assertFalse(reader.isRunning());
        assertNull(reader.getPname());
        assertEquals(IDCardConfig.SERIAL_NO, reader.getSN());
    }

    /** An ID card's tag as Android reports it: ISO 14443-3B (NfcB) with its extras. */
    static Tag nfcBTag() {
        Bundle extras = new Bundle();
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[] {0x00, (byte) 0x81, 0x71});
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {2 /* NFC_B */}, new Bundle[] {extras}, 1L);
    }

    /** cleanInfo() missed the fields that only the merged pieces declared. */
    @Test
    public void readClearsEveryFieldOfThePreviousCard() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IDCardNFCReader reader = new IDCardNFCReader(host);
        reader.sex_name = "男";
        reader.nation_name = "汉";
        reader.ori = "AAAA";
        reader.dn = "01 02";
        assertEquals("", reader.read());
        assertNull(reader.getSexName());
        assertNull(reader.getNationName());
        assertNull(reader.getOri());
        assertNull(reader.getDn());
    }
}
