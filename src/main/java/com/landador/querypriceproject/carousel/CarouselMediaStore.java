/*
 * Keeps carousel media files in one directory. Names from callers pass through sanitizeName, which
 * reduces them to a single file name inside baseDir, and save, resolve and delete all apply the
 * same cleaning, so they reach the same file. save writes into a name + ".uploading" file and only
 * then renames it over the target, and list skips those temporary files, so half-written uploads
 * are never listed.
 */
package com.landador.querypriceproject.carousel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 广告素材本地存储：
 * - 安全清洗输入的文件名，防止路径遍历（文件名不得包含 "/"、"\"、".."）
 * - 先写到 .uploading 临时文件，完成后重命名；上传中的文件不会出现在列表里
 */
public class CarouselMediaStore {

    /**
     * Suffix shared by save, which writes to it, and list, which hides any name ending with it.
     */
    private static final String TMP_SUFFIX = ".uploading";
    private final File baseDir;

    public CarouselMediaStore(File baseDir) {
        this.baseDir = baseDir;
        // A null baseDir is accepted, and list then returns an empty list. The mkdirs result is
        // not checked, so a failure only shows up later as an IOException from save.
        if (baseDir != null && !baseDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            baseDir.mkdirs();
        }
    }

    public File getBaseDir() {
        return baseDir;
    }

    /** 清洗文件名：只保留字母/数字/点/下划线/中划线/括号/中文括号；禁止路径分隔符与 "..". */
    public static String sanitizeName(String raw) {
        if (raw == null) return "file";
        // 拿最后一段（避免 "../foo" 这类路径穿越）
        String name = raw.replace('\\', '/');
        // Only the part after the last separator is kept. For example, "a/b\c d.png" becomes "c
        // d.png", and the loop below turns that into "c_d.png".
        int idx = name.lastIndexOf('/');
        if (idx >= 0) name = name.substring(idx + 1);
        name = name.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-'
                    || c == '(' || c == ')' || c == '【' || c == '】') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String clean = sb.toString();
        // Names that would point at the directory itself or its parent fall back to "file", as
        // null input does above.
        if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) {
            clean = "file";
        }
        return clean;
    }

    /** 保存上传流至磁盘。成功返回目标文件，失败抛 IOException。 */
    public File save(String requestedName, InputStream in) throws IOException {
        String name = sanitizeName(requestedName);
        File target = new File(baseDir, name);
        File tmp = new File(baseDir, name + TMP_SUFFIX);
        OutputStream out = null;
        // The input stream is read to its end but not closed here, so the caller still owns it.
        // Read or write errors propagate after out has been closed.
        try {
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignore) { /* ignore */ }
            }
        }
        // 重命名（覆盖已存在同名文件）
        if (target.exists() && !target.delete()) {
            tmp.delete();
            throw new IOException("Cannot replace existing file: " + name);
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Rename failed: " + name);
        }
        return target;
    }

    /** 列出所有素材的相对文件名（排除 .uploading 临时文件）。 */
    public List<String> list() {
        if (baseDir == null) return Collections.emptyList();
        File[] files = baseDir.listFiles();
        if (files == null) return Collections.emptyList();
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            if (!f.isFile()) continue;
            if (f.getName().endsWith(TMP_SUFFIX)) continue;
            names.add(f.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** 删除指定文件名。文件不存在时返回 false。 */
    public boolean delete(String name) {
        File f = resolve(name);
        if (f == null) return false;
        if (!f.exists()) return false;
        return f.delete();
    }

    /** 根据清洗后的文件名，解出实际文件（不保证存在）。 */
    public File resolve(String requestedName) {
        // Uses the same cleaning as save, so the returned file is the one save would write for
        // that name.
        return new File(baseDir, sanitizeName(requestedName));
    }
}
