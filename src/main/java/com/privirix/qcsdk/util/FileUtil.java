/*
 * Small static helpers that read a text file into one string, test whether a path exists, and
 * write a string to a file, creating any missing parent directories. Errors are printed and
 * swallowed rather than thrown.
 */
package com.privirix.qcsdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {
    /**
     * Lines are joined with no separator, so a file holding "a\nb" yields "ab". Returns null if
     * opening or reading fails, and an empty string for an empty file.
     */
    public static String readFile(String filePath) {
        String fileContent = null;
        StringBuffer contentBuffer = new StringBuffer();
        BufferedReader bf = null;
        try {
            // Bytes are decoded with the platform default charset.
            bf = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
            String dataStr = null;
            while ((dataStr = bf.readLine()) != null) {
                contentBuffer.append(dataStr);
            }
            fileContent = contentBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return fileContent;
    }

    public static boolean isFileExist(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * Replaces any existing content of the file. On failure the error is printed and the caller
     * gets no signal.
     */
    public static void saveFile(String filePath, String content) {
        Writer out = null;
        try {
            File f = new File(filePath);
            File dir = f.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);
            // Closing out in the finally block also flushes the writer, which is what pushes the
            // written content into the file.
            out = new OutputStreamWriter(fos);
            out.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
