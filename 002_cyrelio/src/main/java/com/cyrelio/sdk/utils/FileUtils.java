/*
 * Appends timestamped read-record lines to a file at the root of external storage. It also uploads
 * a local file to a given URL through LogFileUploadTask. The boundary, hyphen and line-end fields
 * hold the multipart pieces, and fileName holds the uploaded file's name. These are
 * package-visible, so the task, which receives this instance, can build the request.
 */
package com.cyrelio.sdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 读卡记录文件和日志文件上传
 */
public class FileUtils {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

    /**
     * 读卡记录文件名，位于SD卡根目录
     */
    private static final String RECORD_FILE = "readrecord.txt";

    // 上传地址和multipart格式
    String uploadUrl;
    /**
     * A random boundary per instance makes it unlikely to appear inside the uploaded bytes.
     */
    String boundary = UUID.randomUUID().toString();
    String twoHyphens = "--";
    String lineEnd = "\r\n";
    String fileName;

    /**
     * @param uploadUrl 日志上传地址
     */
    public FileUtils(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * 追加一行读卡记录，无SD卡时不记录
     */
    public static void writeFile(String line) {
        // Without mounted external storage the record is dropped silently.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File file = new File(Environment.getExternalStorageDirectory(), RECORD_FILE);
        FileOutputStream fos = null;
        try {
            // Append mode keeps earlier records and creates the file on first write.
            fos = new FileOutputStream(file, true);
            // Each line is the timestamp in the pattern above, a colon, the text and a newline,
            // encoded in the platform's default charset.
            fos.write((dateFormat.format(new Date()) + ":" + line + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 异步上传文件
     *
     * @param localFilePath 本地文件路径
     */
    public void uploadFile(String localFilePath) {
        // fileName is set before the task starts, so the task sees it.
        fileName = new File(localFilePath).getName();
        new LogFileUploadTask(this).execute(localFilePath);
    }
}
