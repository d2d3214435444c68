/*
 * Stand-in for FileOp of com.syntak.library, the maker's own library, which no registry serves.
 * Written from this project's calls: paths, file names, writing, zip and unzip.
 */
package com.syntak.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileOp {

    /**
     * Joins the parts with one '/' between each two.
     */
    public static String combinePath(String... parts) {
        StringBuilder path = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            while (path.length() > 0 && path.charAt(path.length() - 1) == '/')
                path.setLength(path.length() - 1);
            String part = parts[i];
            while (part.startsWith("/"))
                part = part.substring(1);
            path.append('/').append(part);
        }
        return path.toString();
    }

    public static boolean checkFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The text after the last '.' of the name, "" when it has none.
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name without its folder and extension.
     */
    public static String getPrimaryFilename(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean writeByteArrayToFile(byte[] bytes, int length, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes, 0, length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Zips the file into folder/primary name.zip.
     */
    public static boolean zip(String path, String folder) {
        File file = new File(path);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(combinePath(folder, getPrimaryFilename(path) + ".zip")));
             InputStream in = new FileInputStream(file)) {
            out.putNextEntry(new ZipEntry(file.getName()));
            copy(in, out);
            out.closeEntry();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void unzip(String zip_path, String folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip_path))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            out.write(buffer, 0, n);
    }
}
