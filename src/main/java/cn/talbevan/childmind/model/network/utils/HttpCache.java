/*
 * Keeps successful answer bodies in a HashMap and mirrors each one in a file, named by the MD5 of
 * its key, under the app's cache directory. get checks memory first and loads the file into memory
 * on a miss; put writes both copies; remove, removeByPrefix and clear drop from both. Every public
 * method locks the class, so worker threads and the main thread see one consistent state. When no
 * directory is available, the cache works from memory only.
 */
package cn.talbevan.childmind.model.network.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * A simple cache of successful server answers, keyed by the full request (URL with its
 * parameters). Entries live in memory and in the app's cache directory, so they outlast the
 * process; each remembers when it was stored. The cache policy of a request (ContentHttpHelper)
 * is how many hours a stored answer may be used instead of asking the server.
 */
public class HttpCache {

    private static final String DIR_NAME = "http_cache";

    /**
     * time is System.currentTimeMillis() at the moment of put; body is the raw answer text.
     */
    private static class Entry {
        long time;
        String body;

        Entry(long time, String body) {
            this.time = time;
            this.body = body;
        }
    }

    /**
     * Filled lazily from the files, so it holds only entries used or written in this process.
     */
    private static final Map<String, Entry> memory = new HashMap<String, Entry>();

    /**
     * The stored answer when it is younger than maxAgeMs (any age for a negative maxAgeMs), else
     * null.
     */
    public static synchronized String get(String key, long maxAgeMs) {
        if (key == null) {
            return null;
        }
        Entry entry = memory.get(key);
        if (entry == null) {
            entry = readFile(key);
            if (entry != null) {
                memory.put(key, entry);
            }
        }
        if (entry == null) {
            return null;
        }
        // With maxAgeMs 7,200,000 and an entry stored at T, a call at T+7,200,001 returns null,
        // but the entry stays in memory and on disk for a later call with a larger age or -1.
        if (maxAgeMs >= 0 && System.currentTimeMillis() - entry.time > maxAgeMs) {
            return null;
        }
        return entry.body;
    }

    public static synchronized void put(String key, String body) {
        if (key == null || body == null) {
            return;
        }
        // A later put of the same key overwrites both copies and restarts the age.
        Entry entry = new Entry(System.currentTimeMillis(), body);
        memory.put(key, entry);
        writeFile(key, entry);
    }

    public static synchronized void remove(String key) {
        if (key == null) {
            return;
        }
        memory.remove(key);
        File file = fileFor(key);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Drops every entry whose key starts with prefix (e.g. all answers of one URL).
     */
    public static synchronized void removeByPrefix(String prefix) {
        if (prefix == null) {
            return;
        }
        // Memory is scanned first, then every file. File names are hashes and can't be matched by
        // prefix, so each file's first line, which holds the key, is read.
        Iterator<Map.Entry<String, Entry>> it = memory.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getKey().startsWith(prefix)) {
                it.remove();
            }
        }
        File dir = getDir();
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String key = readKey(file);
            if (key != null && key.startsWith(prefix)) {
                file.delete();
            }
        }
    }

    /**
     * Drops every entry in memory and every file in the directory.
     */
    public static synchronized void clear() {
        memory.clear();
        File dir = getDir();
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    // --- files: line 1 the key, line 2 the time, then the body -------------------------------

    private static File getDir() {
        // Returns null when BaseApplication has no instance yet, when the directory can't be made,
        // or when anything throws; callers then skip the file side.
        try {
            Context context = BaseApplication.getInstance();
            if (context == null) {
                return null;
            }
            File dir = new File(context.getCacheDir(), DIR_NAME);
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            return dir;
        } catch (Exception e) {
            return null;
        }
    }

    private static File fileFor(String key) {
        File dir = getDir();
        // The hex MD5 of the key, so any key maps to a fixed-length file name.
        return dir == null ? null : new File(dir, md5(key));
    }

    private static void writeFile(String key, Entry entry) {
        File file = fileFor(key);
        if (file == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write((key.replace('\n', ' ') + "\n" + entry.time + "\n" + entry.body).getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write deletes the file, so a partial entry isn't read later.
            file.delete();
        } finally {
            close(out);
        }
    }

    private static Entry readFile(String key) {
        File file = fileFor(key);
        if (file == null || !file.exists()) {
            return null;
        }
        String text = readText(file);
        if (text == null) {
            return null;
        }
        int first = text.indexOf('\n');
        int second = first < 0 ? -1 : text.indexOf('\n', first + 1);
        if (second < 0) {
            return null;
        }
        try {
            long time = Long.parseLong(text.substring(first + 1, second).trim());
            return new Entry(time, text.substring(second + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readKey(File file) {
        java.io.BufferedReader reader = null;
        try {
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(new FileInputStream(file), "UTF-8"));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            close(reader);
        }
    }

    private static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized to the file; if the stream ends early, read stays shorter and
            // only the bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 is unavailable, the decimal hashCode of the key names the file.
            return String.valueOf(s.hashCode());
        }
    }
}
