/*
 * Static network helpers built on IDCardConfig. saveAdoreServer stores a server address in the
 * config and persists it. ping runs the system ping command and parses its summary line into an
 * average round-trip time, returning negative codes on failure. getOnline sends an HTTP GET to the
 * online endpoint on IDCardConfig.SERVER_HOST and returns the body text, or "{}" if the call does
 * not succeed.
 */
package com.elralio.core.tools;

import android.util.Log;

import com.elralio.idcard.unit.IDCardConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTools {
    public static void saveAdoreServer(String addr) {
        IDCardConfig.ADORE_SERVER = addr;
        IDCardConfig.saveProperties();
    }

    public static int ping(String ip) {
        try {
            // The command sends three echo requests with a three-second deadline, and waitFor
            // blocks until ping exits before its output is read.
            Process p = Runtime.getRuntime().exec("ping -c 3 -w 3 " + ip);
            p.waitFor();

            BufferedReader buf = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String str = null, lastLine = null;

            // Only the last line is kept, because ping prints its rtt summary last.
            while ((str = buf.readLine()) != null) {
                lastLine = str;
            }
            Log.d("ping", "ping result:" + lastLine);
            if (lastLine == null || lastLine.length() == 0) {
                return -1;
            }
            // Splitting "rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms" on "/" gives seven parts, and
            // parts[4] is "3.4", which yields 3.
            String[] parts = lastLine.split("/");
            // If no reply arrives, the last line is the packet-count line, such as "3 packets
            // transmitted, 0 received, 100% packet loss", which contains no "/" and yields -3.
            if (parts.length != 7) {
                return -3;
            }
            try {
                // The cast truncates toward zero, so an average of 0.9 ms is reported as 0.
                return (int) Float.parseFloat(parts[4]);
            } catch (Exception e) {
                return -4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -2 is reached only after an exception from starting, waiting on or reading the process.
        return -2;
    }

    public static String getOnline() {
        // "{}" stays the result for any non-200 response or IOException.
        String result = "{}";
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + IDCardConfig.SERVER_HOST + ":64580/online");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            //获取响应码
            int code = connection.getResponseCode();
            if (code == 200) {
                //获取响应流对象
                InputStream in = connection.getInputStream();
                result = getStringFromInputStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on both the success and the
                // failure paths.
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads in 1024-byte chunks until end of stream, closes the input stream, and converts the
     * bytes with the platform default charset.
     */
    private static String getStringFromInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        in.close();
        String result = outputStream.toString();
        outputStream.close();
        return result;
    }
}
