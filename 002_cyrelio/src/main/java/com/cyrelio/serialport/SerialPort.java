/*
 * Wraps a serial device opened by native code. The constructor gets one file descriptor for the
 * path at the given baud rate and builds both the input and the output stream over that same
 * descriptor.
 */
package com.cyrelio.serialport;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(String path, int baudrate) throws IOException {
        this.mFd = open(path, baudrate);
        // A null descriptor means the native open failed, so the constructor throws rather than
        // return a port without streams.
        if (this.mFd == null) {
            LogUtils.e("native open returns null");
            throw new IOException();
        } else {
            this.mFileInputStream = new FileInputStream(this.mFd);
            this.mFileOutputStream = new FileOutputStream(this.mFd);
        }
    }

    public InputStream getInputStream() {
        return this.mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return this.mFileOutputStream;
    }

    static {
        // A load failure is only logged; a later call to open then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("KT_serial_port");
        } catch (UnsatisfiedLinkError ex) {
            LogUtils.e("serial_port.so unfound");
        }
    }

    private static native FileDescriptor open(String path, int baudrate);

    public native void close();
}
