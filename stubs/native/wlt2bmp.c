/*
 * Stand-in for the native library wlt2bmp that com.dornevio.BYYJ loads: the WLT photo decoder is
 * not available, so GetBitmapBuffer decodes nothing and returns a plain grey placeholder BMP of the
 * ID-card photo's size (102 x 126, 24-bit). The other natives of BYYJ (Uart*) are never called.
 */
#include <jni.h>
#include <string.h>

#define W 102
#define H 126

static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

JNIEXPORT jbyteArray JNICALL
Java_com_dornevio_BYYJ_GetBitmapBuffer(JNIEnv *env, jobject self, jbyteArray wlt)
{
    enum { ROW = (W * 3 + 3) & ~3, DATA = ROW * H, SIZE = 54 + DATA };
    static unsigned char bmp[SIZE];
    jbyteArray out;

    (void) self;
    (void) wlt;
    memset(bmp, 0, 54);
    bmp[0] = 'B';
    bmp[1] = 'M';
    put32(bmp + 2, SIZE);
    put32(bmp + 10, 54);       /* pixel data offset */
    put32(bmp + 14, 40);       /* BITMAPINFOHEADER */
    put32(bmp + 18, W);
    put32(bmp + 22, H);        /* bottom-up rows */
    put16(bmp + 26, 1);        /* planes */
    put16(bmp + 28, 24);       /* bits per pixel */
    put32(bmp + 34, DATA);
    memset(bmp + 54, 0xC0, DATA);

    out = (*env)->NewByteArray(env, SIZE);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, SIZE, (const jbyte *) bmp);
    return out;
}
