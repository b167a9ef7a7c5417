/*
 * Stand-in for an ID card held to the phone's NFC antenna: tag() gives the Tag Android hands to
 * the app (ISO 14443-3B, NfcB), whose tag service is this card. The commands the client sends
 * are blank in this code, so the card cannot tell them apart and answers by their order: it
 * acknowledges (0x90 0x00) the select and the open command, then gives its data frame, then
 * acknowledges again. Robolectric's shadow of the tag technologies stops transceive() short of
 * the tag service; the nested Link shadow takes it there: use @Config(shadows = IdCardTag.Link.class).
 */
package stubs.reader;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

public class IdCardTag extends INfcTag.Default {

    private final byte[] data;
    private int count;

    /** @param data the card's data frame, answered to the third command */
    public IdCardTag(byte[] data) {
        this.data = data;
    }

    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[]{0x00, (byte) 0x81, 0x71});
        return new Tag(new byte[]{1, 2, 3, 4}, new int[]{2 /* NFC_B */}, new Bundle[]{extras}, 1, 1L, this);
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] command, boolean raw) {
        byte[] reply = ++count == 3 ? data : new byte[]{(byte) 0x90, 0x00};
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class Link extends ShadowBasicTagTechnology {
        @RealObject
        private Object technology;

        @Implementation
        protected byte[] transceive(byte[] data, boolean raw) throws IOException {
            Tag tag = ((TagTechnology) technology).getTag();
            try {
                return tag.getTagService().transceive(tag.getServiceHandle(), data, raw).getResponseOrThrow();
            } catch (RemoteException e) {
                throw new IOException(e);
            }
        }
    }
}
