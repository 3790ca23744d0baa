package com.privilin.xp.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 设备型号的控制页面（H5 压缩包）：下载、校验 MD5、解压到 files/h5/型号/，回调本地 index.html 的地址。
 * 本地已有同一 MD5 的页面时不再下载；失败时回调空地址
 */
public class H5PageUtils {
    private static final String TAG = "H5PageUtils";
    private static final String MD5_FILE = ".md5";

    private final Context context;

    public interface DownloadCallback {
        void onResult(String url);
    }

    public H5PageUtils(Context context) {
        this.context = context;
    }

    public void downloadControlPage(String model, String checkMd5, String token, String downloadUrl, DownloadCallback callback) {
        new Thread(() -> callback.onResult(prepare(model, checkMd5, token, downloadUrl)), TAG).start();
    }

    private String prepare(String model, String checkMd5, String token, String downloadUrl) {
        File dir = new File(new File(context.getFilesDir(), "h5"), model);
        File md5File = new File(dir, MD5_FILE);
        try {
            File index = findIndex(dir);
            if (index != null && md5File.exists()
                    && checkMd5.equalsIgnoreCase(new String(Files.readAllBytes(md5File.toPath()), StandardCharsets.UTF_8).trim())) {
                return "file://" + index.getAbsolutePath();
            }
            File zip = File.createTempFile("h5page", ".zip", context.getCacheDir());
            try {
                download(downloadUrl, token, zip);
                // Checked before deleteAll, so a download with the wrong hash leaves the previous
                // page in place.
                if (!checkMd5.equalsIgnoreCase(md5(zip))) {
                    Log.e(TAG, "控制页面 MD5 不一致: " + model);
                    return "";
                }
                deleteAll(dir);
                unzip(zip, dir);
            } finally {
                // The temp zip is removed whether the check, the delete or the extraction succeeds
                // or throws.
                zip.delete();
            }
            index = findIndex(dir);
            // With no index.html after extraction, no .md5 is written, so the next call downloads
            // again.
            if (index == null) {
                return "";
            }
            // Written only after a usable page exists, so an interrupted update never looks
            // current.
            Files.write(md5File.toPath(), checkMd5.getBytes(StandardCharsets.UTF_8));
            return "file://" + index.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "下载控制页面失败: ", e);
            return "";
        }
    }

    private static void download(String downloadUrl, String token, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(30 * 1000);
        // The token is sent in a request header named token.
        connection.setRequestProperty("token", token);
        try {
            // Any status other than 200 fails the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        // Lower-case hex of the 16-byte digest, 32 characters, compared against the expected hash
        // without case.
        return Utils.byteToHex(digest.digest());
    }

    private static void unzip(File zip, File dir) throws IOException {
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                entries++;
                // Entry names are resolved against the target directory, so nested names recreate
                // the archive's folders.
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
        }
        // An archive that yields no entries fails, and prepare turns that into an empty URL.
        if (entries == 0) {
            throw new IOException("not a zip file");
        }
    }

    /**
     * index.html 在压缩包根目录，或在它唯一的顶层目录里
     */
    private static File findIndex(File dir) {
        File index = new File(dir, "index.html");
        if (index.isFile()) {
            return index;
        }
        // Only one level down is searched, in listFiles order, which is unspecified, so the first
        // subdirectory holding index.html wins; a missing dir makes listFiles return null and the
        // result null.
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                index = new File(child, "index.html");
                if (index.isFile()) {
                    return index;
                }
            }
        }
        return null;
    }

    /**
     * Depth first, so each directory is empty before it is deleted; a missing path does nothing.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
