// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Content type by file name extension. */
public class Mimetypes {
    private static final Mimetypes INSTANCE = new Mimetypes();
    private final Map<String, String> types = new HashMap<String, String>();

    private Mimetypes() {
        // A fixed table of a few extensions stands in for the mime.types resource the SDK loads,
        // so other extensions fall back to application/octet-stream here.
        String[] t = { "txt", "text/plain", "html", "text/html", "htm", "text/html", "css", "text/css",
                "js", "application/javascript", "json", "application/json", "xml", "text/xml",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp",
                "mp3", "audio/mpeg", "mp4", "video/mp4", "ts", "video/MP2T", "m3u8", "application/x-mpegURL",
                "pdf", "application/pdf", "zip", "application/zip", "gz", "application/x-gzip",
                "apk", "application/vnd.android.package-archive", "flv", "video/x-flv",
                "swf", "application/x-shockwave-flash" };
        for (int i = 0; i < t.length; i += 2) types.put(t[i], t[i + 1]);
    }

    public static Mimetypes getInstance() { return INSTANCE; }

    public String getMimetype(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot > fileName.lastIndexOf('/')) {
            String type = types.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) return type;
        }
        return "application/octet-stream";
    }

    public String getMimetype(File file) { return getMimetype(file.getName()); }
}
