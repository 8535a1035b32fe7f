// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import com.aliyun.oss.common.utils.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/** HTTP headers (case-insensitive names) plus user metadata (x-oss-meta-*). */
public class ObjectMetadata {
    private final Map<String, Object> metadata = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> userMetadata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public void setHeader(String name, Object value) { metadata.put(name, value); }
    public Map<String, Object> getRawMetadata() { return metadata; }
    public Map<String, String> getUserMetadata() { return userMetadata; }
    public void addUserMetadata(String name, String value) { userMetadata.put(name, value); }

    public void setUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata.clear();
        if (userMetadata != null) this.userMetadata.putAll(userMetadata);
    }

    private String str(String name) {
        Object v = metadata.get(name);
        return v == null ? null : v.toString();
    }

    /**
     * Parses the stored value's text, so a numeric string works as well as a Long, where the SDK
     * casts the value to Long.
     */
    public long getContentLength() {
        String v = str("Content-Length");
        return v == null ? 0L : Long.parseLong(v.trim());
    }
    public void setContentLength(long length) { metadata.put("Content-Length", length); }

    /**
     * A string value is parsed as an RFC 1123 date, giving null when unparseable, where the SDK
     * only casts the stored value to Date.
     */
    public Date getLastModified() {
        Object v = metadata.get("Last-Modified");
        if (v == null || v instanceof Date) return (Date) v;
        try {
            return DateUtil.parseRfc822Date(v.toString());
        } catch (java.text.ParseException e) {
            return null;
        }
    }
    public void setLastModified(Date date) { metadata.put("Last-Modified", date); }

    public String getContentType() { return str("Content-Type"); }
    public void setContentType(String v) { metadata.put("Content-Type", v); }
    public String getContentEncoding() { return str("Content-Encoding"); }
    public void setContentEncoding(String v) { metadata.put("Content-Encoding", v); }
    public String getContentDisposition() { return str("Content-Disposition"); }
    public void setContentDisposition(String v) { metadata.put("Content-Disposition", v); }
    public String getCacheControl() { return str("Cache-Control"); }
    public void setCacheControl(String v) { metadata.put("Cache-Control", v); }
    public String getETag() { return str("ETag"); }
    public String getRawExpiresValue() { return str("Expires"); }
    public void setServerSideEncryption(String v) { metadata.put("x-oss-server-side-encryption", v); }
}
