package com.elralio.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elralio.idcard.unit.IDCardConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.idcard.IdServers;

@RunWith(RobolectricTestRunner.class)
public class NetToolsTest {

    private final String host = IDCardConfig.SERVER_HOST;
    private final String port = IDCardConfig.SERVER_PORT;

    @After
    public void restore() {
        IDCardConfig.SERVER_HOST = host;
        IDCardConfig.SERVER_PORT = port;
        IDCardConfig.TOKEN = "";
        IDCardConfig.SERIAL_NO = "";
        IDCardConfig.ADORE_SERVER = "";
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IDCardConfig.loadProperties(activity);
        IDCardConfig.TOKEN = "tok-1";
        IDCardConfig.SERIAL_NO = "SN-9";
        IDCardConfig.SERVER_HOST = "idserver.test";
        IDCardConfig.SERVER_PORT = "7000";
        NetTools.saveAdoreServer("adore.example:9000");

        IDCardConfig.TOKEN = "";
        IDCardConfig.SERIAL_NO = "";
        IDCardConfig.ADORE_SERVER = "";
        IDCardConfig.SERVER_HOST = host;
        IDCardConfig.SERVER_PORT = port;
        IDCardConfig.loadProperties(activity);
        assertEquals("tok-1", IDCardConfig.TOKEN);
        assertEquals("idserver.test", IDCardConfig.SERVER_HOST);
        assertEquals("7000", IDCardConfig.SERVER_PORT);
        assertEquals("SN-9", IDCardConfig.SERIAL_NO);
        assertEquals("adore.example:9000", IDCardConfig.ADORE_SERVER);
    }

    @Test
    public void pingGivesRoundTripOrCode() {
        assertTrue(NetTools.ping("127.0.0.1") >= 0);
        assertEquals(-1, NetTools.ping("host.invalid"));
    }

    @Test
    public void onlineGivesServerBodyOrEmptyObject() throws Exception {
        IDCardConfig.SERVER_HOST = "127.0.0.1";
        try (IdServers servers = new IdServers()) {
            servers.startOnline();
            assertEquals("{\"sessions\":0,\"client\":\"127.0.0.1\"}", NetTools.getOnline());
        }
        assertEquals("{}", NetTools.getOnline());
    }
}
