/*
 * Stand-in for HttpOp of com.syntak.library, the maker's own library, which no registry serves.
 * Written from this project's calls: a file's Last-Modified time, and a download in the background.
 */
package com.syntak.library;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpOp {

    /**
     * The Last-Modified time in ms from a HEAD request; 0 or less when it can't be had.
     */
    public static long getUrlLastModifiedTime(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            long time = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getLastModified() : 0;
            connection.disconnect();
            return time;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Construction starts the download; OnBackgroundResponse gets "HTTP OK" once the body is saved
     * at filepath, or a text saying what failed.
     */
    public static abstract class AsyncHttpDownloadFile {

        public AsyncHttpDownloadFile(String url, String filepath) {
            new Thread(() -> OnBackgroundResponse(download(url, filepath))).start();
        }

        public abstract void OnBackgroundResponse(String response);

        private static String download(String url, String filepath) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    return "HTTP " + code;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(filepath)) {
                    FileOp.copy(in, out);
                }
                return "HTTP OK";
            } catch (IOException e) {
                return e.toString();
            }
        }
    }
}
