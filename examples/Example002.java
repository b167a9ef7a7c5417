/*
 * Runs two reader paths and prints what they return. In the first, an NFC client logs in to a
 * local RelayServer and reads a card from an IdCardTag intent. In the second, a serial client
 * opens a pseudo-terminal whose reader holds a card block, prints the device info and reads the
 * card. print turns an IDCardItem into one line, and each path releases what it opened in a
 * finally or a try-with-resources.
 */
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.utils.CardCode;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.reader.CardReader;
import stubs.reader.IdCardTag;
import stubs.reader.SerialReader;
import stubs.relay.RelayServer;

/**
 * The 002 part as a host app uses it, under Robolectric, against the stand-ins of stubs/hosts:
 * an NFC reader client logs in to the relay server and reads an ID card through it, and a serial
 * reader client reads a card from a reader on a pseudo-terminal. Prints what comes back.
 * mvn -q -B test -Dtest=Example002 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IdCardTag.Link.class)
public class Example002 {

    @Test
    public void run() throws Exception {
        System.out.println("SDK " + KaerReadClient.getVersionInfo());
        nfcThroughRelay(RuntimeEnvironment.getApplication());
        serialReader();
    }

    private static void nfcThroughRelay(Context context) throws Exception {
        System.out.println("== NFC reader through the relay server");
        // The server accepts the demo/demo-password account that connectServer uses below. The
        // printed value is connectServer's code.
        RelayServer server = new RelayServer("demo", "demo-password").begin();
        NfcReadClient client = NfcReadClient.getInstance();
        try {
            System.out.println("connectServer -> " + client.connectServer(context, server.uri(), "demo", "demo-password"));
            IdCardTag card = new IdCardTag(CardReader.cardFrame(false));
            Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag());
            print(client.readCardWithIntent(intent));
        } finally {
            client.disconnectServer();
            // Waits at most 500 x 10 ms for the server to drop the connection before stopping it,
            // the same order RelaySessionTest.tearDown uses.
            for (int i = 0; i < 500 && !server.connections().isEmpty(); i++) {
                Thread.sleep(10);
            }
            server.stop();
        }
    }

    private static void serialReader() throws Exception {
        System.out.println("== serial reader on a pseudo-terminal");
        SerialReadClient client = SerialReadClient.getInstance();
        try (SerialReader reader = new SerialReader()) {
            byte[] frame = CardReader.cardFrame(true);
            // The same slice as SerialReaderTest.cardBlock: the frame from byte 3 on.
            reader.device.card = Arrays.copyOfRange(frame, 3, frame.length);
            System.out.println("openSerialPort(" + reader.path() + ") -> " + client.openSerialPort(reader.path(), 115200));
            DeviceInfo info = client.getDeviceInfo();
            System.out.println("getDeviceInfo -> " + info);
            print(client.readCertWithoutNet());
            // Closes the port inside the try, before the pseudo-terminal itself is closed.
            client.closeSerialPort();
        }
    }

    private static void print(IDCardItem item) {
        // 1 is the success code. Any other code is printed with CardCode's description of it.
        if (item.retCode != 1) {
            System.out.println("retCode " + item.retCode + " (" + CardCode.errorCodeDescription(item.retCode) + ")");
        } else {
            System.out.println("retCode 1: " + item.partyName + " " + item.gender + " " + item.nation + " " + item.bornDay
                    + " " + item.certNumber + " " + item.certAddress + " " + item.certOrg
                    + " " + item.effDate + "-" + item.expDate);
        }
    }
}
