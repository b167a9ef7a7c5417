/*
 * Stand-in for the native library KT_serial_port that com.cyrelio.serialport.SerialPort loads:
 * open(path, baudrate) opens the tty for reading and writing, sets raw mode and the baud rate
 * and returns its java.io.FileDescriptor (null on failure); close() closes it. Reads return
 * after 0.1 s with what has arrived, so the receive thread gets to check its interrupt flag.
 * It also opens the pseudo-terminal pair for the serial reader stand-in (stubs.reader.SerialReader).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B0;
    }
}

static jfieldID fd_field(JNIEnv *env)
{
    return (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

static jobject new_descriptor(JNIEnv *env, int fd)
{
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, fd_field(env), fd);
    return descriptor;
}

JNIEXPORT jobject JNICALL Java_com_cyrelio_serialport_SerialPort_open(JNIEnv *env, jclass cls,
        jstring path, jint baudrate)
{
    struct termios cfg;
    speed_t speed = to_speed(baudrate);
    const char *name;
    int fd;

    if (speed == B0) {
        return NULL;
    }
    name = (*env)->GetStringUTFChars(env, path, NULL);
    fd = open(name, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cc[VMIN] = 0;
    cfg.c_cc[VTIME] = 1;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    return new_descriptor(env, fd);
}

JNIEXPORT void JNICALL Java_com_cyrelio_serialport_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd",
            "Ljava/io/FileDescriptor;");
    jobject descriptor = (*env)->GetObjectField(env, thiz, field);
    if (descriptor != NULL) {
        close((*env)->GetIntField(env, descriptor, fd_field(env)));
        /* the streams still hold it: -1 makes their next use fail instead of reaching a reused fd */
        (*env)->SetIntField(env, descriptor, fd_field(env), -1);
    }
}

/* Opens a pseudo-terminal: sets master to its master side and returns the slave's path. */
JNIEXPORT jstring JNICALL Java_stubs_reader_SerialReader_openPty(JNIEnv *env, jclass cls,
        jobject master)
{
    int fd = posix_openpt(O_RDWR | O_NOCTTY);
    if (fd < 0) {
        return NULL;
    }
    if (grantpt(fd) != 0 || unlockpt(fd) != 0) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, master, fd_field(env), fd);
    return (*env)->NewStringUTF(env, ptsname(fd));
}
