/*
 * Calls several host-facing libraries in one Robolectric test and prints each result instead of
 * asserting it. In order it saves and reloads IDCardConfig settings, pings and checks online state
 * with NetTools, runs WfUpdater.check against two served version files, feeds a mock NFC-B tag to
 * IDCardNFCReader, and tries the nation-code table, BYYJ.Wlt2Bmp and Base64 JPEG encoding.
 * IdServers is opened first, and IDCardConfig.SERVER_HOST and SERVER_PORT are set to its loopback
 * verification port before any step runs. The try-with-resources closes the servers after the last
 * step.
 */
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.solnovex.clt.WfUpdater;

import com.dornevio.BYYJ;
import com.elralio.core.tools.NetTools;
import com.elralio.idcard.android.IDCardNFCReader;
import com.elralio.idcard.android.data.NationCodeInfo;
import com.elralio.idcard.android.tools.ImgBase64Utils;
import com.elralio.idcard.unit.IDCardConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.idcard.IdServers;
import stubs.update.UpdateServer;

/**
 * The 001 part as a host app uses it, under Robolectric, against the stand-ins of stubs/hosts:
 * settings, network tools, the update check and the NFC ID-card reader. Prints what comes back.
 * mvn -q -B test -Dtest=Example001 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example001 {

    @Test
    public void run() throws Exception {
        // Makes PackageManager report the NFC feature before the activity and the reader are
        // created.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        // A started plain Activity gives the libraries a Context with a files directory and a host
        // for the NFC reader.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try (IdServers servers = new IdServers()) {
            // the host named by IDCardConfig.SERVER_HOST is this machine's stand-in
            IDCardConfig.SERVER_HOST = "127.0.0.1";
            // verifyPort is where IdServers takes verification requests. It is set before every
            // step, so all later calls see it.
            IDCardConfig.SERVER_PORT = servers.verifyPort();
            settings(host);
            netTools(servers);
            updater();
            nfcReader(host, servers);
            helpers();
        }
    }

    private static void settings(Activity host) throws Exception {
        System.out.println("== settings (IDCardConfig, NetTools.saveAdoreServer)");
        // Loads first, then sets fields and saves. The file is printed as ISO-8859-1, so each byte
        // shows as exactly one char.
        IDCardConfig.loadProperties(host);
        IDCardConfig.TOKEN = "demo-token";
        IDCardConfig.SERIAL_NO = "SN0001";
        NetTools.saveAdoreServer("adore.example:9000");
        File file = new File(host.getFilesDir(), "idcard.properties");
        System.out.println(file + ":\n" + new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        // TOKEN and ADORE_SERVER are blanked before the second load, so their printed values show
        // what came back from the file. SERIAL_NO is left as set, so its printed value does not
        // show whether it was saved.
        IDCardConfig.TOKEN = "";
        IDCardConfig.ADORE_SERVER = "";
        IDCardConfig.loadProperties(host);
        System.out.println("loaded again: TOKEN=" + IDCardConfig.TOKEN + " SERIAL_NO=" + IDCardConfig.SERIAL_NO
                + " ADORE_SERVER=" + IDCardConfig.ADORE_SERVER);
    }

    private static void netTools(IdServers servers) throws Exception {
        System.out.println("== net tools");
        // Loopback gives a time in ms. host.invalid is a reserved name that never resolves, so its
        // line shows what ping returns on failure.
        System.out.println("ping 127.0.0.1 -> " + NetTools.ping("127.0.0.1") + " ms");
        System.out.println("ping host.invalid -> " + NetTools.ping("host.invalid"));
        servers.startOnline();
        // getOnline is printed only after IdServers.startOnline has run.
        System.out.println("getOnline -> " + NetTools.getOnline());
    }

    private static void updater() throws Exception {
        System.out.println("== updater (WfUpdater.check against the update server stand-in)");
        // A temp directory serves as the site root, and app/version.xml under it is rewritten
        // before each check.
        File site = Files.createTempDirectory("update-site").toFile();
        new File(site, "app").mkdirs();
        try (UpdateServer server = new UpdateServer(site)) {
            System.setProperty("wfapi.host", server.baseUrl());
            // Two rounds serve versionCode 118 and then 117, with versionName 1.0.18 and 1.0.17
            // (code - 100). The printed hasUpdate can then be compared for a higher and a lower
            // code.
            for (int code : new int[] {118, 117}) {
                String xml = "<update><versionCode>" + code + "</versionCode><versionName>1.0." + (code - 100)
                        + "</versionName><downloadUrl>app/wfclt.apk</downloadUrl>"
                        + "<updateLog>读卡更快</updateLog><force>false</force></update>";
                Files.write(new File(site, "app/version.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
                WfUpdater.Info info = WfUpdater.check();
                System.out.println("served " + code + ": versionCode=" + info.versionCode + " versionName="
                        + info.versionName + " downloadUrl=" + info.downloadUrl + " updateLog=" + info.updateLog
                        + " force=" + info.force + " hasUpdate=" + info.hasUpdate);
            }
        } finally {
            // The finally clears wfapi.host even when check throws, so later code in the same JVM
            // does not use the closed server's URL.
            System.clearProperty("wfapi.host");
        }
    }

    private static void nfcReader(Activity host, IdServers servers) {
        System.out.println("== NFC ID-card reader (IDCardNFCReader)");
        IDCardNFCReader reader = new IDCardNFCReader(host);
        // The handler runs on the main looper, which Robolectric runs only when idled. That is why
        // ShadowLooper.idleMainLooper is called after read().
        reader.setHandler(new Handler(Looper.getMainLooper(), m -> {
            System.out.println("handler: what=" + m.what + " obj=" + m.obj);
            return true;
        }));
        reader.startListener();
        Bundle extras = new Bundle();
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[] {0x00, (byte) 0x81, 0x71});
        // createMockTag takes one extras Bundle per tech in the int array. Here there is one tech,
        // with its appdata and protinfo byte arrays.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {2 /* NFC_B */}, new Bundle[] {extras}, 1L);
        // processIntent gets the tag the way an ACTION_TECH_DISCOVERED intent carries it, under
        // EXTRA_TAG.
        reader.processIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        String result = reader.read();
        ShadowLooper.idleMainLooper();
        System.out.println("read() -> \"" + result + "\" (stops at creatTemplate: CARD_TRAN_TEMPLATE is hidden, never set)");
        // verifyRequests counts the requests that reached the verification port so far.
        System.out.println("verification server requests: " + servers.verifyRequests.get());
        System.out.println("getSN=" + reader.getSN() + " getPname=" + reader.getPname() + " getTs=" + reader.getTs());
        System.out.println("toCSVLine=" + reader.toCSVLine());
    }

    private static void helpers() {
        System.out.println("== helpers");
        System.out.println("NationCodeInfo 01=" + NationCodeInfo.lstMZ.get("01") + " 31=" + NationCodeInfo.lstMZ.get("31")
                + " 1=" + NationCodeInfo.lstMZ.get("1"));
        // Wlt2Bmp gets 1024 zero bytes, and the printed size is that of the bitmap it returns.
        Bitmap photo = new BYYJ().Wlt2Bmp(new byte[1024]);
        System.out.println("BYYJ.Wlt2Bmp (placeholder from the wlt2bmp stand-in) -> " + photo.getWidth() + "x" + photo.getHeight());
        String jpeg = ImgBase64Utils.bitmapToBase64(photo, "JPEG", 80);
        // substring(0, 8) needs the encoded string to have at least 8 chars.
        System.out.println("ImgBase64Utils JPEG base64: " + jpeg.length() + " chars, starts " + jpeg.substring(0, 8));
    }
}
