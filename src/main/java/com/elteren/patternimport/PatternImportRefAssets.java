/*
 * Copies reference images into app storage under content-addressed names and finds them again by
 * name. ingestFile names each copy by the lowercase SHA-256 hex of its bytes plus its lowercased
 * extension, and stores it 32 directories deep under ASSETS_REF_ROOT, one directory per two hex
 * characters. Before hashing, it checks the IngestCache slot and whether the source already sits
 * under that root with such a name. It skips the copy when the destination already exists.
 * seedIngestCache can fill the cache ahead of time. resolveImageFile turns a stored name back into
 * a file by trying the hash layout, then the ref_ layout, then a caller-given directory.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 可复用参照图：存放于 assets/ref 下。
 * <p>
 * 内容哈希文件（sha256 + ext）按哈希每两位分片存放；旧版 ref_ 文件按 token 分片存放在同一根目录下。
 */
final class PatternImportRefAssets {
    private static final String TAG = "PatternImportRefAssets";
    /**
     * Relative path handed to PatternImportAppData.file. Both the hash layout and the ref_ layout
     * hang below it, and existingManagedRefFileName tests whether a source lies under it.
     */
    static final String ASSETS_REF_ROOT = "privalix_projects/assets/ref";

    private PatternImportRefAssets() {
    }

    /** 单次创建会话内复用内容哈希 ref，避免同一源文件重复计算 SHA-256。 */
    static final class IngestCache {
        /**
         * Single slot, with imageRef and sourceCanonicalPath set and cleared together. A later
         * remember replaces the earlier pair, so only the most recent source can be reused.
         */
        private String imageRef;
        private String sourceCanonicalPath;

        /**
         * Returns the remembered ref only when the source resolves to the same canonical path, so
         * two spellings of one file still match; otherwise returns null. getCanonicalPath may
         * throw IOException.
         */
        String reuseIfSameSource(File source) throws IOException {
            if (imageRef == null || sourceCanonicalPath == null) {
                return null;
            }
            if (source.getCanonicalPath().equals(sourceCanonicalPath)) {
                return imageRef;
            }
            return null;
        }

        /**
         * Stores the canonical path rather than the given one, so reuseIfSameSource compares like
         * with like.
         */
        void remember(File source, String ref) throws IOException {
            imageRef = ref;
            sourceCanonicalPath = source.getCanonicalPath();
        }

        void clear() {
            imageRef = null;
            sourceCanonicalPath = null;
        }
    }

    /**
     * 若源文件已是 assets/ref 下的内容哈希文件，则预先写入缓存，保存时无需再次计算哈希。
     *
     * @param sourceImageFile 参照图源文件
     */
    static void seedIngestCache(Context context, File sourceImageFile, IngestCache cache) {
        // Any null argument makes seeding a no-op instead of an error.
        if (context == null || sourceImageFile == null || cache == null) {
            return;
        }
        try {
            String existing = existingManagedRefFileName(context, sourceImageFile);
            if (existing != null) {
                cache.remember(sourceImageFile, existing);
            }
        } catch (IOException e) {
            // A canonicalization failure is only logged; ingestFile still works without the seeded
            // entry.
            Log.w(TAG, "step=ref-ingest seed-cache failed"
                    + " path=" + sourceImageFile.getAbsolutePath(), e);
        }
    }

    /**
     * Same as the three-argument form with no session cache, so every call checks the managed
     * location and may hash the file.
     */
    static String ingestFile(Context context, File sourceFile) throws Exception {
        return ingestFile(context, sourceFile, null);
    }

    /** 从本地图片复制到 assets/ref，返回 fileName（sha256 + ext）。 */
    static String ingestFile(Context context, File sourceFile, IngestCache cache) throws Exception {
        // Missing files and non-regular files such as directories fail with
        // IllegalArgumentException before any hashing.
        if (sourceFile == null || !sourceFile.isFile()) {
            throw new IllegalArgumentException("ref ingest source missing: " + sourceFile);
        }
        if (cache != null) {
            String cached = cache.reuseIfSameSource(sourceFile);
            if (cached != null) {
                Log.i(TAG, "step=ref-ingest skip=session-cache"
                        + " ref=" + cached + " bytes=" + sourceFile.length());
                return cached;
            }
        }
        // A source already inside the managed tree with a hash-form name is returned as is; the
        // name is taken as its hash without reading the bytes.
        String reusedManaged = existingManagedRefFileName(context, sourceFile);
        if (reusedManaged != null) {
            Log.i(TAG, "step=ref-ingest skip=managed-asset"
                    + " ref=" + reusedManaged + " bytes=" + sourceFile.length());
            if (cache != null) {
                cache.remember(sourceFile, reusedManaged);
            }
            return reusedManaged;
        }
        // For example, "Photo.PNG" gives "png", while a name with no extension or ending in a dot
        // gives "jpg".
        String ext = extension(sourceFile.getName());
        String contentHash = sha256HexOfFile(sourceFile);
        String fileName = contentHash + "." + ext;
        File dest = assetFile(context, fileName);
        // Content already stored under this hash and extension is not copied again, so two sources
        // with the same bytes share one file.
        if (dest.isFile()) {
            Log.i(TAG, "step=ref-ingest skip=dest-exists ref=" + fileName
                    + " bytes=" + sourceFile.length());
            if (cache != null) {
                cache.remember(sourceFile, fileName);
            }
            return fileName;
        }
        File dir = dest.getParentFile();
        // mkdirs creates all 32 hash levels in one call. If they cannot be created, the method
        // throws IllegalStateException.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create assets dir: " + dir.getAbsolutePath());
        }
        try {
            copyFile(sourceFile, dest);
        } catch (IOException e) {
            // Removes a partly written copy so a later call does not find a truncated file at the
            // hash path and return it as existing.
            dest.delete();
            throw e;
        }
        Log.i(TAG, "step=ref-ingest copied ref=" + fileName
                + " bytes=" + sourceFile.length());
        if (cache != null) {
            cache.remember(sourceFile, fileName);
        }
        return fileName;
    }

    /** 解析参照图本地路径：assets/ref（内容哈希）→ assets/ref 下旧版 ref_ 分片 → 项目旧版 ref 目录。 */
    static File resolveImageFile(Context context, String fileName, File legacyRefDir) {
        String bare = bareFileName(fileName);
        if (bare == null) {
            return null;
        }
        if (isContentHashFileName(bare)) {
            File assets = resolveAssetsFile(context, bare);
            if (assets != null) {
                return assets;
            }
        }
        if (isLegacyRefFileName(bare)) {
            File legacyOrg = resolveLegacyRefAssetsFile(context, bare);
            if (legacyOrg != null) {
                return legacyOrg;
            }
        }
        // Last resort: the bare name is looked up directly, without sharding, inside the given
        // directory.
        if (legacyRefDir != null) {
            File legacy = new File(legacyRefDir, bare);
            if (legacy.isFile()) {
                return legacy;
            }
        }
        return null;
    }

    /**
     * Returns the source's own name only when its canonical path lies strictly below the managed
     * root and the name has hash form. The appended separator stops a sibling such as ".../ref2"
     * from matching. Any IOException yields null.
     */
    private static String existingManagedRefFileName(Context context, File source) {
        try {
            String assetsRoot = PatternImportAppData.file(context, ASSETS_REF_ROOT).getCanonicalPath();
            if (!source.getCanonicalPath().startsWith(assetsRoot + File.separator)) {
                return null;
            }
            String name = source.getName();
            if (isContentHashFileName(name)) {
                return name;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static boolean isLegacyRefFileName(String ref) {
        return ref.startsWith("ref_") && ref.contains(".") && !ref.contains("/");
    }

    private static File resolveLegacyRefAssetsFile(Context context, String ref) {
        try {
            File file = legacyRefAssetFile(context, ref);
            if (file.isFile()) {
                return file;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    private static File legacyRefAssetFile(Context context, String ref) {
        String token = legacyRefToken(ref);
        // An empty token, as from "ref_.png", is rejected here. resolveLegacyRefAssetsFile turns
        // that rejection into a null result.
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("invalid legacy ref: " + ref);
        }
        // For example, "ref_abcdefg.png" maps to ASSETS_REF_ROOT/ref/_a/bc/de/fg/ref_abcdefg.png.
        StringBuilder path = new StringBuilder(ASSETS_REF_ROOT);
        for (String segment : legacyRefShardSegments(token)) {
            path.append('/').append(segment);
        }
        path.append('/').append(ref);
        return PatternImportAppData.file(context, path.toString());
    }

    private static String legacyRefToken(String ref) {
        int dot = ref.lastIndexOf('.');
        // Only the last extension is removed, so "ref_abc.png" gives the token "abc".
        String base = dot > 0 ? ref.substring(0, dot) : ref;
        if (!base.startsWith("ref_")) {
            return null;
        }
        return base.substring("ref_".length());
    }

    /**
     * Token "abcdefg" gives ref, _a, bc, de, fg; "abcd" gives ref, _a, bc, d; a one-character
     * token gives only ref and _a. The token must be non-empty because charAt(0) is read
     * unguarded.
     */
    private static String[] legacyRefShardSegments(String token) {
        ArrayList<String> segments = new ArrayList<>();
        segments.add("ref");
        segments.add("_" + token.charAt(0));
        if (token.length() > 1) {
            segments.add(token.substring(1, Math.min(3, token.length())));
        }
        if (token.length() > 3) {
            segments.add(token.substring(3, Math.min(5, token.length())));
        }
        if (token.length() > 5) {
            segments.add(token.substring(5));
        }
        return segments.toArray(new String[0]);
    }

    private static boolean isContentHashFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot at position 0 or no dot at all fails. The base must be exactly 64 hex characters,
        // in either case.
        if (dot <= 0) {
            return false;
        }
        String base = fileName.substring(0, dot);
        return base.length() == 64 && base.matches("[0-9a-fA-F]+");
    }

    private static File resolveAssetsFile(Context context, String fileName) {
        if (!isContentHashFileName(bareFileName(fileName))) {
            return null;
        }
        try {
            File file = assetFile(context, fileName);
            if (file.isFile()) {
                return file;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    private static File assetFile(Context context, String fileName) {
        String bare = bareFileName(fileName);
        if (bare == null) {
            throw new IllegalArgumentException("invalid ref fileName");
        }
        int dot = bare.lastIndexOf('.');
        if (dot <= 0) {
            throw new IllegalArgumentException("invalid ref ext: " + bare);
        }
        // Lowercasing maps an uppercase-hex name onto the same lowercase path that ingestFile
        // writes.
        String sha256Hex = bare.substring(0, dot).toLowerCase(Locale.US);
        String ext = bare.substring(dot + 1).toLowerCase(Locale.US);
        if (sha256Hex.length() != 64 || !sha256Hex.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("not content-hash ref: " + bare);
        }
        StringBuilder path = new StringBuilder(ASSETS_REF_ROOT);
        // Builds 32 two-character segments; a hash starting "ab12" gives ASSETS_REF_ROOT/ab/12/…
        // and then the full hash file name.
        for (int i = 0; i < 64; i += 2) {
            path.append('/').append(sha256Hex, i, i + 2);
        }
        path.append('/').append(sha256Hex).append('.').append(ext);
        return PatternImportAppData.file(context, path.toString());
    }

    private static String bareFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.trim();
        if (name.startsWith("bfimg://")) {
            name = name.substring("bfimg://".length());
        }
        if (name.contains("/") || name.contains("://")) {
            return null;
        }
        return name;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) {
            return name.substring(dot + 1).toLowerCase(Locale.US);
        }
        return "jpg";
    }

    private static String sha256HexOfFile(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Reads in 8 KB chunks so a large image is never held in memory whole.
        byte[] buf = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buf)) > 0) {
                md.update(buf, 0, read);
            }
        }
        return hexDigest(md.digest());
    }

    private static void copyFile(File src, File dest) throws IOException {
        byte[] buf = new byte[8192];
        // FileOutputStream creates or truncates dest, and both streams are closed even when a read
        // or write fails.
        try (FileInputStream input = new FileInputStream(src);
                FileOutputStream output = new FileOutputStream(dest)) {
            int read;
            while ((read = input.read(buf)) > 0) {
                output.write(buf, 0, read);
            }
        }
    }

    private static String hexDigest(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Writes two lowercase hex digits per byte, so the 32-byte SHA-256 digest yields the
            // 64 characters that isContentHashFileName and assetFile require.
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
