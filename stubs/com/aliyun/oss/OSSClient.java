// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss;

import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.*;

import java.io.*;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.*;

/**
 * Keeps buckets as folders: {store}/{endpoint host}/{bucket}/ with data/ (object bytes),
 * meta/ (headers and user metadata as properties, same relative path), uploads/{uploadId}/
 * (multipart "init" properties and part files) and tmp/. Key "a/b/c" maps to "da/db/fc":
 * folders get a 'd' and files an 'f' before the percent-encoded segment, so "a" and "a/b" can
 * both exist. Writes go to tmp/ and are renamed into place, so processes can share one store.
 * The store folder is the system property oss.stub.store, default {java.io.tmpdir}/oss-stub-store.
 */
public class OSSClient {
    private static final String USER_META = "x-oss-meta-";
    private static final List<String> COMPUTED = Arrays.asList("content-length", "last-modified", "etag");
    private final File root;

    public OSSClient(String endpoint, String accessKeyId, String secretAccessKey) {
        this(endpoint, accessKeyId, secretAccessKey, null);
    }

    /**
     * Both constructors ignore the access key, the secret and the configuration, so a wrong key
     * pair never fails here, unlike the real client, which signs every request with it and gets
     * rejected by the service.
     */
    public OSSClient(String endpoint, String accessKeyId, String secretAccessKey, ClientConfiguration config) {
        String host = endpoint.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "")
                .replaceFirst("[/?#].*$", "").replaceFirst(":[0-9]*$", "").toLowerCase(Locale.ROOT);
        if (host.isEmpty() || host.startsWith(".")) throw new IllegalArgumentException("invalid endpoint: " + endpoint);
        String dflt = new File(System.getProperty("java.io.tmpdir"), "oss-stub-store").getPath();
        root = new File(System.getProperty("oss.stub.store", dflt), host);
    }

    /**
     * Does nothing in this stub; the real client's shutdown releases its HTTP connections.
     */
    public void shutdown() {}

    /** Reads Content-Length bytes when the metadata sets it, else the whole stream; closes the stream. */
    public void putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
        // A bucket folder that does not exist is created by the write, where the real service
        // answers NoSuchBucket. The method also returns nothing, where the real putObject returns
        // a PutObjectResult.
        File b = bucket(bucketName, false);
        rel(key, true);
        long length = metadata != null && metadata.getRawMetadata().get("Content-Length") != null ? metadata.getContentLength() : -1;
        io("put " + key, () -> {
            File tmp = tmp(b);
            commit(b, key, tmp, props(metadata, key, hex(write(input, tmp, length))));
            return null;
        });
    }

    public OSSObject getObject(String bucketName, String key) {
        return getObject(new GetObjectRequest(bucketName, key));
    }

    public OSSObject getObject(GetObjectRequest request) {
        File b = bucket(request.getBucketName(), true);
        String key = request.getKey();
        return io("get " + key, () -> {
            FileInputStream in;
            try {
                in = new FileInputStream(obj(b, "data", key));
            } catch (FileNotFoundException e) {
                throw noSuchKey(key);
            }
            try {
                ObjectMetadata meta = readMeta(b, key);
                long size = in.getChannel().size(), start = 0, end = size - 1;
                long[] r = request.getRange();
                if (r != null) {
                    long s = r[0], e = r[1];
                    if (s < 0 && e >= 0) { // suffix range: the last e bytes
                        s = Math.max(0, size - e);
                        e = size - 1;
                    } else if (e < 0 || e >= size) {
                        e = size - 1;
                    }
                    if (s >= 0 && s <= e) { // an unsatisfiable range returns the whole object
                        start = s;
                        end = e;
                    }
                }
                in.getChannel().position(start);
                meta.setContentLength(end - start + 1);
                return new OSSObject(new Bounded(in, end - start + 1), meta);
            } catch (RuntimeException | IOException e) {
                in.close();
                throw e;
            }
        });
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        return readMeta(bucket(bucketName, true), key);
    }

    public SimplifiedObjectMeta getSimplifiedObjectMeta(String bucketName, String key) {
        File d = obj(bucket(bucketName, true), "data", key);
        if (!d.isFile()) throw noSuchKey(key);
        return new SimplifiedObjectMeta(d.length(), new Date(d.lastModified()));
    }

    /** With new metadata the metadata is replaced, otherwise the source's is copied; the ETag is kept. */
    public void copyObject(CopyObjectRequest request) {
        // A missing destination bucket is created here rather than rejected, and nothing is
        // returned, where the real copyObject returns a CopyObjectResult.
        File sb = bucket(request.getSourceBucketName(), true), db = bucket(request.getDestinationBucketName(), false);
        String srcKey = request.getSourceKey(), key = request.getDestinationKey();
        rel(key, true);
        ObjectMetadata src = readMeta(sb, srcKey);
        ObjectMetadata meta = request.getNewObjectMetadata() != null ? request.getNewObjectMetadata() : src;
        io("copy " + key, () -> {
            File tmp = tmp(db);
            try {
                Files.copy(obj(sb, "data", srcKey).toPath(), tmp.toPath());
            } catch (NoSuchFileException e) {
                throw noSuchKey(srcKey);
            }
            commit(db, key, tmp, props(meta, key, src.getETag()));
            return null;
        });
    }

    public void deleteObject(String bucketName, String key) {
        File b = bucket(bucketName, true);
        io("delete " + key, () -> Files.deleteIfExists(obj(b, "data", key).toPath()) | Files.deleteIfExists(obj(b, "meta", key).toPath()));
    }

    public void deleteObjects(DeleteObjectsRequest request) {
        bucket(request.getBucketName(), true);
        // Deletes key by key and returns nothing, where the real deleteObjects sends one batch
        // request and returns a DeleteObjectsResult.
        for (String key : request.getKeys()) deleteObject(request.getBucketName(), key);
    }

    public ObjectListing listObjects(ListObjectsRequest request) {
        String bucketName = request.getBucketName();
        File b = bucket(bucketName, true);
        String prefix = nz(request.getPrefix()), marker = nz(request.getMarker()), delim = nz(request.getDelimiter());
        int max = request.getMaxKeys() == null ? 100 : request.getMaxKeys();
        if (max < 1 || max > 1000) throw new OSSException("InvalidArgument", "max-keys must be between 1 and 1000: " + max);
        String base = prefix.substring(0, prefix.lastIndexOf('/') + 1);
        List<String> keys = new ArrayList<>();
        collect(new File(b, "data" + rel(base, false)), base, prefix, keys);
        Collections.sort(keys);
        List<OSSObjectSummary> objects = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        String last = null;
        boolean truncated = false;
        for (String key : keys) {
            if (key.compareTo(marker) <= 0) continue;
            int i = delim.isEmpty() ? -1 : key.indexOf(delim, prefix.length());
            String entry = i < 0 ? key : key.substring(0, i + delim.length());
            if (i >= 0 && (entry.compareTo(marker) <= 0 || entry.equals(last))) continue;
            if (objects.size() + prefixes.size() == max) {
                truncated = true;
                break;
            }
            last = entry;
            if (i >= 0) {
                prefixes.add(entry);
            } else {
                File d = obj(b, "data", key);
                String etag = load(obj(b, "meta", key)).getProperty("ETag");
                objects.add(new OSSObjectSummary(bucketName, key, etag, d.length(), new Date(d.lastModified())));
            }
        }
        return new ObjectListing(objects, prefixes, truncated ? last : null, truncated);
    }

    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        // A missing bucket is created here instead of giving the NoSuchBucket error the real
        // service returns.
        File b = bucket(request.getBucketName(), false);
        String key = request.getKey();
        rel(key, true);
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        Properties p = props(request.getObjectMetadata(), key, null);
        p.setProperty(":key", key);
        return io("initiate multipart upload " + key, () -> {
            File tmp = tmp(b);
            store(p, tmp);
            move(tmp, new File(b, "uploads/" + id + "/init"));
            return new InitiateMultipartUploadResult(id);
        });
    }

    /** Reads exactly getPartSize() bytes (the whole stream when unset) and closes the stream. */
    public UploadPartResult uploadPart(UploadPartRequest request) {
        File b = bucket(request.getBucketName(), true);
        File dir = upload(b, request.getKey(), request.getUploadId());
        int n = request.getPartNumber();
        if (n < 1 || n > 10000) throw new OSSException("InvalidArgument", "part number must be 1 to 10000: " + n);
        return io("upload part " + request.getKey(), () -> {
            File tmp = tmp(b);
            String etag = hex(write(request.getInputStream(), tmp, request.getPartSize()));
            move(tmp, new File(dir, "part" + n));
            return new UploadPartResult(new PartETag(n, etag));
        });
    }

    /** Joins the parts in part-number order; ETag = MD5 of the part MD5s + "-" + part count. */
    public void completeMultipartUpload(CompleteMultipartUploadRequest request) {
        // Returns nothing, where the real completeMultipartUpload returns a
        // CompleteMultipartUploadResult.
        File b = bucket(request.getBucketName(), true);
        String key = request.getKey();
        File dir = upload(b, key, request.getUploadId());
        List<PartETag> parts = new ArrayList<>(request.getPartETags());
        if (parts.isEmpty()) throw new OSSException("InvalidArgument", "no parts given");
        parts.sort(Comparator.comparingInt(PartETag::getPartNumber));
        MessageDigest all = md5();
        io("complete multipart upload " + key, () -> {
            File tmp = tmp(b);
            boolean ok = false;
            try (OutputStream out = new FileOutputStream(tmp)) {
                int prev = 0;
                for (PartETag part : parts) {
                    if (part.getPartNumber() <= prev) throw new OSSException("InvalidPartOrder", "duplicate part " + prev);
                    File pf = new File(dir, "part" + (prev = part.getPartNumber()));
                    if (!pf.isFile()) throw new OSSException("InvalidPart", "part " + prev + " was not uploaded");
                    byte[] digest;
                    try (InputStream in = new FileInputStream(pf)) {
                        digest = copy(in, out, -1);
                    }
                    if (!hex(digest).equalsIgnoreCase(nz(part.getETag()).replace("\"", ""))) {
                        throw new OSSException("InvalidPart", "ETag mismatch for part " + prev);
                    }
                    all.update(digest);
                }
                ok = true;
            } finally {
                if (!ok) tmp.delete();
            }
            Properties p = load(new File(dir, "init"));
            p.remove(":key");
            p.setProperty("ETag", hex(all.digest()) + "-" + parts.size());
            commit(b, key, tmp, p);
            deleteTree(dir);
            return null;
        });
    }

    public void abortMultipartUpload(AbortMultipartUploadRequest request) {
        deleteTree(upload(bucket(request.getBucketName(), true), request.getKey(), request.getUploadId()));
    }

    // ---- store helpers ----

    private interface Io<T> {
        T run() throws IOException;
    }

    private static <T> T io(String what, Io<T> body) {
        try {
            return body.run();
        } catch (IOException e) {
            throw new ClientException(what + " failed: " + e, e);
        }
    }

    private File bucket(String name, boolean mustExist) {
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) throw new IllegalArgumentException("invalid bucket name: " + name);
        File b = new File(root, name);
        if (mustExist && !b.isDirectory()) throw new OSSException("NoSuchBucket", "The specified bucket does not exist: " + name);
        return b;
    }

    private static OSSException noSuchKey(String key) { return new OSSException("NoSuchKey", "The specified key does not exist: " + key); }

    private static File obj(File b, String tree, String key) { return new File(b, tree + rel(key, true)); }

    private static File upload(File b, String key, String id) {
        File dir = new File(b, "uploads/" + id);
        if (id == null || key == null || !id.matches("[0-9A-F]{32}") || !key.equals(load(new File(dir, "init")).getProperty(":key"))) {
            throw new OSSException("NoSuchUpload", "The specified upload does not exist: " + id);
        }
        return dir;
    }

    /** Relative path of a key's file, or (file == false) of the folders of a prefix ending in '/'. */
    private static String rel(String key, boolean file) {
        if (file && (key == null || key.isEmpty())) throw new IllegalArgumentException("object key must not be empty");
        String[] segs = key.split("/", -1);
        int n = file ? segs.length : segs.length - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String c = (file && i == n - 1 ? "f" : "d") + url(segs[i], true);
            if (c.length() > 255) throw new ClientException("key segment too long for the local store: " + key);
            sb.append('/').append(c);
        }
        return sb.toString();
    }

    private static String url(String s, boolean encode) {
        try {
            return encode ? URLEncoder.encode(s, "UTF-8") : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(File dir, String keyPrefix, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            char kind = f.getName().charAt(0);
            String key = keyPrefix + url(f.getName().substring(1), false);
            if (!key.startsWith(prefix)) continue;
            if (kind == 'd') collect(f, key + "/", prefix, out);
            else if (kind == 'f' && f.isFile()) out.add(key);
        }
    }

    private static ObjectMetadata readMeta(File b, String key) {
        File d = obj(b, "data", key);
        if (!d.isFile()) throw noSuchKey(key);
        Properties p = load(obj(b, "meta", key));
        ObjectMetadata meta = new ObjectMetadata();
        for (String name : p.stringPropertyNames()) {
            if (name.regionMatches(true, 0, USER_META, 0, USER_META.length())) meta.addUserMetadata(name.substring(USER_META.length()), p.getProperty(name));
            else meta.setHeader(name, p.getProperty(name));
        }
        meta.setContentLength(d.length());
        meta.setLastModified(new Date(d.lastModified()));
        return meta;
    }

    /** Stored form of metadata; length, time and ETag come from the store, Content-Type defaults by key. */
    private static Properties props(ObjectMetadata meta, String key, String etag) {
        Properties p = new Properties();
        if (meta != null) {
            meta.getRawMetadata().forEach((k, v) -> {
                if (v != null && !COMPUTED.contains(k.toLowerCase(Locale.ROOT))) p.setProperty(k, String.valueOf(v));
            });
            meta.getUserMetadata().forEach((k, v) -> {
                if (v != null) p.setProperty(USER_META + k, v);
            });
        }
        if (meta == null || meta.getContentType() == null) p.setProperty("Content-Type", Mimetypes.getInstance().getMimetype(key));
        if (etag != null) p.setProperty("ETag", etag);
        return p;
    }

    private static Properties load(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (FileNotFoundException e) {
            // nothing stored
        } catch (IOException e) {
            throw new ClientException("cannot read " + f, e);
        }
        return p;
    }

    private static void store(Properties p, File f) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private static File tmp(File b) throws IOException {
        return new File(Files.createDirectories(new File(b, "tmp").toPath()).toFile(), UUID.randomUUID().toString());
    }

    private static void move(File from, File to) throws IOException {
        Files.createDirectories(to.getParentFile().toPath());
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static void commit(File b, String key, File data, Properties meta) throws IOException {
        File tmp = tmp(b);
        store(meta, tmp);
        move(tmp, obj(b, "meta", key));
        move(data, obj(b, "data", key));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** Copies the stream into tmp and closes it; returns the MD5. */
    private static byte[] write(InputStream input, File tmp, long length) throws IOException {
        boolean ok = false;
        try (InputStream in = input; OutputStream out = new FileOutputStream(tmp)) {
            byte[] digest = copy(in, out, length);
            ok = true;
            return digest;
        } finally {
            if (!ok) tmp.delete();
        }
    }

    /** Copies exactly length bytes (all when length < 0) and returns their MD5. */
    private static byte[] copy(InputStream in, OutputStream out, long length) throws IOException {
        MessageDigest md = md5();
        byte[] buf = new byte[65536];
        for (long left = length < 0 ? Long.MAX_VALUE : length; left > 0; ) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0 && length >= 0) throw new ClientException("stream ended " + left + " bytes before the declared length " + length);
            if (n < 0) break;
            out.write(buf, 0, n);
            md.update(buf, 0, n);
            left -= n;
        }
        return md.digest();
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) { return String.format("%032X", new BigInteger(1, digest)); }

    private static String nz(String s) { return s == null ? "" : s; }

    /** Reads at most a given number of bytes. */
    private static class Bounded extends FilterInputStream {
        private long left;

        Bounded(InputStream in, long left) { super(in); this.left = left; }

        public int read() throws IOException {
            int c = left > 0 ? in.read() : -1;
            if (c >= 0) left--;
            return c;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return len == 0 ? 0 : -1;
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }

        public long skip(long n) throws IOException {
            long s = in.skip(Math.min(n, left));
            left -= s;
            return s;
        }

        public int available() throws IOException { return (int) Math.min(in.available(), left); }
    }
}
