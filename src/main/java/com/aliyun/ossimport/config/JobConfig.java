/*
 * Loads a job's properties file (read as UTF-8), turns each key into a typed field with a default,
 * then validates the result in checkProperties. Some bad values stop the load with an
 * IllegalArgumentException. Out-of-range tuning values are instead reset to a default with a
 * logged warning. Getters expose the fields and are only meaningful after load has returned;
 * before that they return null, zero or false. The raw Properties map is kept separately, so
 * setImportSince followed by store writes an updated file.
 */
package com.aliyun.ossimport.config;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

public class JobConfig {
    /**
     * Raw key/value pairs exactly as loaded, and the only thing store writes out. Normalized
     * fields such as a reset scanThreadCount or the "/" given to cos srcPrefix are not copied back
     * here, so a stored file keeps the original text for those keys.
     */
    private Properties properties = new Properties();
    private boolean isIncremental;
    private long incrementalModeInterval;
    private String jobName;
    private long importSince;
    private long lastModify;
    private String srcType;
    private String srcAccessKey;
    private String srcSecretKey;
    private String srcDomain;
    private String srcBucket;
    private String srcPrefix;
    private String destType;
    private String destAccessKey;
    private String destSecretKey;
    private String destDomain;
    private String destBucket;
    private String destPrefix;
    private long taskObjectCountLimit;
    private long taskObjectSizeLimit;
    private long taskPathLengthLimit;
    private int scanThreadCount;
    private int maxMultiThreadScanDepth;

    private String jobType;
    private String httpListFilePath;
    private String httpSeparator;
    private int httpPrefixColumn;
    private int relativePathColumn;
    private int appId;

    private boolean skipExistFile;
    private boolean downloadFromCdn;
    private String  cdnDomain;

    /**
     * Byte count produced by StringUtils.getBytesFromFormattedSize from the formatted setting, and
     * later kept within 1 to 1 TiB by checkProperties.
     */
    private long uploadThreshold;
    private long uploadPartSize;
    private int uploadThreadNum;
    private boolean serverSideEncrypt;

    private boolean allowSymbolicLink;

    private String getObjectMetaMode;

    private boolean auditAfterImport;
    private String auditMode;

    /**
     * The express tunnel fields below this flag are parsed only when it is true; otherwise the
     * five string fields stay null.
     */
    private boolean useExpressTunnel;
    private String expressTunnelHost;
    private String expressTunnelType;
    private String expressTunnelUser;
    private String expressTunnelDest;
    private String expressTunnelToken;

    /**
     * Reads the file, parses every field, then calls checkProperties last, because several checks
     * compare fields with each other. The first missing, empty or unparsable required key throws,
     * and load leaves the object partly filled.
     */
    public void load(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            // Properties.load(Reader) decodes with the reader's charset, so non-ASCII values in
            // the UTF-8 file arrive intact instead of being read as ISO-8859-1.
            BufferedReader bf = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            properties.load(bf);
        } finally {
            in.close();
        }

        // The type of the default value picks the parse overload: "" selects the String version,
        // false the boolean, 86400L the long and a plain int literal the int version. Swapping 0L
        // for 0 changes which parser runs.
        jobName = parse("jobName",true,"");
        // Boolean.valueOf never throws, so any text other than "true" in any case, such as "yes",
        // silently becomes false.
        isIncremental = parse("isIncremental",false,false);
        incrementalModeInterval = parse("incrementalModeInterval",false,86400L);
        importSince = parse("importSince",false,0L);
        lastModify = parse("lastModify",false,0L);

        // srcType is lowercased, so isSupportedSrcType() ignores case.
        srcType = parse("srcType",true,"").toLowerCase();
        // destType is optional and defaults to "oss". In this class it only matters for the "//"
        // check on destPrefix when it is "local".
        destType = parse("destType",false,"oss").toLowerCase();
        srcAccessKey = parse("srcAccessKey",false,"");
        srcSecretKey = parse("srcSecretKey",false,"");
        srcDomain = parse("srcDomain",false,"");
        srcBucket = parse("srcBucket",false,"");
        srcPrefix = parse("srcPrefix", false, "");

        // All four destination keys are required, so a missing or blank value (after trimming)
        // throws here before any validation runs.
        destAccessKey = parse("destAccessKey",true, "");
        destSecretKey = parse("destSecretKey",true, "");
        destDomain = parse("destDomain",true, "");
        destBucket = parse("destBucket", true, "");
        destPrefix = parse("destPrefix", false, "");

        jobType = parse("jobType",false,"import");
        taskObjectCountLimit =parse("taskObjectCountLimit",false,10000L);
        taskObjectSizeLimit =parse("taskObjectSizeLimit",false,100000000L);
        taskPathLengthLimit= parse("taskPathLengthLimit",false,5000000L);

        // Values outside 1..256 for this key and 1..32 for the next are not rejected;
        // checkProperties resets them to 1.
        scanThreadCount = parse("scanThreadCount",false,1);
        maxMultiThreadScanDepth = parse("maxMultiThreadScanDepth",false,1);

        httpListFilePath = parse("httpListFilePath",false,"");
        httpPrefixColumn = parse("httpPrefixColumn", false, 1);
        relativePathColumn = parse("relativePathColumn", false,2);
        httpSeparator = parse("httpSeparator",false,"");

        appId = parse("appId",false,0);

        skipExistFile = parse("isSkipExistFile",false,false);
        downloadFromCdn = parse("isDownloadFromCdn",false,false);
        cdnDomain = parse("cdnDomain",false,"");

        // The sizes are kept as text such as "150m" and converted to bytes by StringUtils; an
        // unset key uses these defaults.
        String uploadThresholdStr = parse("multipartUploadThreshold",false,"150m");
        String uploadPartSizeStr = parse("multipartUploadPartSize",false,"50m");
        this.uploadThreshold = StringUtils.getBytesFromFormattedSize(uploadThresholdStr);
        this.uploadPartSize = StringUtils.getBytesFromFormattedSize(uploadPartSizeStr);
        // The default 0 is outside the accepted range, so when the key is absent checkProperties
        // logs a warning and sets the value to 1.
        this.uploadThreadNum = parse("uploadThreadNumPerLargeFile",false,0);

        this.serverSideEncrypt = parse("isServerSideEncryption",false,false);
        this.allowSymbolicLink = parse("isAllowSymbolicLink",false,false);
        this.getObjectMetaMode = parse("getObjectMetaMode",false,"stat");
        this.auditAfterImport = parse("isAuditAfterImport",false,true);
        this.auditMode = parse("auditMode",false,"general");

        this.useExpressTunnel = parse("isUseExpressTunnel",false,false);
        // The proxy host, user, destination and token become required only when the tunnel is
        // enabled.
        if(useExpressTunnel) {
            this.expressTunnelType = parse("expressTunnelProxyType",false,"default");
            this.expressTunnelHost = parse("expressTunnelProxyHost",true,"");
            this.expressTunnelUser = parse("expressTunnelProxyUser",true,"");
            this.expressTunnelDest = parse("expressTunnelProxyDest",true,"");
            this.expressTunnelToken = parse("expressTunnelAuthToken",true,"");
        }

        checkProperties();
    }

    /**
     * Writes the raw properties map, not the typed fields. An IOException is logged and swallowed,
     * so callers get no signal that the write failed.
     */
    public void store(String path) {
        try (OutputStream os = new FileOutputStream(path)) {
            this.properties.store(os,"");
        } catch (IOException e) {
            // only key names are logged, the values hold access secrets
            LogPrint.error("Store JobConfig failed, path" + path + " content:" + properties.stringPropertyNames() + " Exception:" + StringUtils.getStackTrace(e));
        }
    }

    public long getImportSince() {
        return importSince;
    }

    /**
     * Updates the map as well as the field so that a later store persists the new value.
     */
    public void setImportSince(long importSince) {
        this.importSince = importSince;
        properties.setProperty("importSince", String.valueOf(importSince));
    }

    public long getLastModify() {
        return lastModify;
    }

    public boolean isIncrementalMode() {
        return isIncremental;
    }

    public long getIncrementalModeInterval() {return incrementalModeInterval;}

    public String getJobName() {
        return jobName;
    }

    public String getSrcType(){
        return srcType;
    }

    public String getSrcPrefix() {
        return srcPrefix;
    }

    public String getDestPrefix() {
        return destPrefix;
    }

    public String getSrcAccessKey(){
        return srcAccessKey;
    }

    public String getSrcSecretKey() {
        return srcSecretKey;
    }

    public String getSrcDomain() {
        return srcDomain;
    }

    public String getSrcBucket() {
        return srcBucket;
    }

    public String getDestAccessKey() { return destAccessKey; }

    public String getDestSecretKey() {
        return destSecretKey;
    }

    public String getDestDomain() {
        return destDomain;
    }

    public String getDestBucket() {
        return destBucket;
    }

    public long getTaskObjectCountLimit() {
        return taskObjectCountLimit;
    }

    public long getTaskObjectSizeLimit() {
        return taskObjectSizeLimit;
    }

    public long getTaskPathLengthLimit() {
        return taskPathLengthLimit;
    }

    public String getJobType() { return jobType; }

    public String getHttpListFilePath() {
        return httpListFilePath;
    }

    public int getHttpPrefixColumn(){
        return httpPrefixColumn;
    }

    public int getRelativePathColumn(){
        return relativePathColumn;
    }

    public String getHttpSeparator() {
        return httpSeparator;
    }

    public int getAppId(){
        return appId;
    }

    public int getScanThreadCount(){
        return scanThreadCount;
    }

    public int getMaxMultiThreadScanDepth(){
        return maxMultiThreadScanDepth;
    }

    public boolean isSkipExistFile() { return skipExistFile; }

    public boolean isDownloadFromCdn() {
        return downloadFromCdn;
    }

    public String getCdnDomain() {
        return cdnDomain;
    }

    public long getUploadThreshold() {
        return uploadThreshold;
    }

    public long getUploadPartSize() {
        return uploadPartSize;
    }

    public int getUploadThreadNum() {
        return uploadThreadNum;
    }

    public boolean isServerSideEncrypt() {
        return serverSideEncrypt;
    }

    public boolean isAllowSymbolicLink(){ return allowSymbolicLink; }

    public String getObjectMetaMode(){return getObjectMetaMode;}

    public boolean isAuditAfterImport() { return auditAfterImport;}

    public String getAuditMode() { return   auditMode;}

    public boolean isUseExpressTunnel() {
        return useExpressTunnel;
    }

    public String getExpressTunnelHost() {
        return expressTunnelHost;
    }

    public String getExpressTunnelType() { return expressTunnelType; }

    public String getExpressTunnelUser() {
        return expressTunnelUser;
    }

    public String getExpressTunnelDest() {
        return expressTunnelDest;
    }

    public String getExpressTunnelToken() {
        return expressTunnelToken;
    }

    /**
     * Checks run in order and the first failure throws. The tuning clamps at the end only warn, so
     * they apply just when every earlier check has passed.
     */
    private void checkProperties(){
        if(jobName.length() > 1024)
            throw new IllegalArgumentException("jobName length must between 0 and 1024");
        if(StringUtils.isContainCtlStr(jobName))
            throw new IllegalArgumentException("jobName can't contain invisible characters");
        // srcType was lowercased in load, so "OSS" and "oss" both pass here.
        if(!isSupportedSrcType(srcType))
            throw new IllegalArgumentException("srcType can't support " + srcType);
        if(srcDomain.endsWith("/"))
            throw new IllegalArgumentException("srcDomain can't end with /");
        if(destDomain.endsWith("/"))
            throw new IllegalArgumentException("destDomain can't end with /");
        if(!srcPrefix.isEmpty() && !srcPrefix.endsWith("/")){
            throw new IllegalArgumentException("srcPrefix must end with /");
        }

        if(!destPrefix.isEmpty() && !destPrefix.endsWith("/")){
            throw new IllegalArgumentException("destPrefix must end with /");
        }

        // Rejects a srcPrefix in which StringUtils.filteredStrCount finds "//". The same test is
        // applied to httpListFilePath only for http sources, and to destPrefix only for a local
        // destination.
        if(StringUtils.filteredStrCount("//",srcPrefix) > 0){
            throw new IllegalArgumentException("srcPrefix can't contain //");
        }

        if(srcType.equals("http") && httpListFilePath.endsWith("/")){
            throw new IllegalArgumentException("httpListFilePath can't  end with  /");
        }

        if((srcType.equals("http")) && StringUtils.filteredStrCount("//",httpListFilePath) > 0){
            throw new IllegalArgumentException("httpListFilePath can't contain //");
        }

        if(httpListFilePath != null) {
            File httpFile = new File(httpListFilePath);
            if (srcType.equals("http")) {
                if(!httpFile.exists()){
                    throw new IllegalArgumentException("httpListFilePath not exists");
                }
            }
        }

        if (destType.equals("local") && StringUtils.filteredStrCount("//", destPrefix) > 0) {
            throw new IllegalArgumentException("destPrefix can't contain // when destType is local");
        }

        // A bucket is required for every source type except local, http and qiniu.
        if(!srcType.equals("local")){
            if(!srcType.equals("http")){
                if(!srcType.equals("qiniu")){
                    if(srcBucket.isEmpty()){
                        throw  new IllegalArgumentException(emptyNotice("srcBucket"));
                    }
                }
            }
        }

        // Remote sources other than http need both keys. A domain is also needed, except for cos.
        if(!srcType.equals("local") && !srcType.equals("http")) {
            if (srcAccessKey.isEmpty())
                throw new IllegalArgumentException(emptyNotice("srcAccessKey"));
            if (srcSecretKey.isEmpty())
                throw new IllegalArgumentException(emptyNotice("srcSecretKey"));
            if (srcDomain.isEmpty()) {
                if (!srcType.equals("cos")) {
                    throw new IllegalArgumentException(emptyNotice("srcDomain"));
                }
            }
        }

        if (srcType.equals("http") && httpListFilePath.isEmpty()){
            throw new IllegalArgumentException(emptyNotice("httpListFilePath"));
        }

        // Only the key's presence is checked. Its value was already parsed as an int in load, so
        // an unparsable appId failed earlier.
        if(srcType.equals("cos") && !properties.containsKey("appId")){
            throw new IllegalArgumentException(notExistNotice("appId"));
        }

        if(destPrefix.startsWith("/") ||  destPrefix.startsWith("\\")){
            throw new IllegalArgumentException("destPrefix can't start with / or \\");
        }

        // An empty cos prefix becomes "/", which satisfies the trailing-slash rule checked just
        // below.
        if(srcType.equals("cos") && srcPrefix.isEmpty()){
            srcPrefix = "/";
        }

        if((srcType.equals("cos") || srcType.equals("youpai")) && !srcPrefix.isEmpty()) {
            if (!srcPrefix.endsWith("/")) {
                throw new IllegalArgumentException("youpai and cos only support import directory, srcPrefix must ends with '/'"
                    + "(又拍云和腾讯云不支持前缀迁移,只支持目录迁移,请确认srcPrefix是否以'/'结尾");
            }
        }

        if(destDomain.startsWith(destBucket)
                || destDomain.startsWith("http://" + destBucket)
                || destDomain.startsWith("https://" + destBucket)){
            System.out.println("Warning: config destDomain must not include bucket, please double check!");
            System.out.println("Domain help: https://help.aliyun.com/document_detail/31837.html");
        }

        if(downloadFromCdn && cdnDomain.isEmpty()){
            throw new IllegalArgumentException(emptyNotice("cdnDomain"));
        }

        // Each tuning value is forced into a range instead of being rejected. For example,
        // scanThreadCount 300 or -2 becomes 1, and a warning is logged.
        if(scanThreadCount > 256){
            LogPrint.warn("scanThreadCount " + scanThreadCount + "> 256,reset 1");
            scanThreadCount = 1;
        }
        else if(scanThreadCount <= 0){
            LogPrint.warn("scanThreadCount " + scanThreadCount + "<= 0,reset 1");
            scanThreadCount = 1;
        }
        if(maxMultiThreadScanDepth > 32 ){
            LogPrint.warn("maxMultiThreadScanDepth " + maxMultiThreadScanDepth + "> 32,reset 1");
            maxMultiThreadScanDepth = 1;
        }
        else if(maxMultiThreadScanDepth <= 0){
            LogPrint.warn("maxMultiThreadScanDepth " + maxMultiThreadScanDepth + "<= 0,reset 1");
            maxMultiThreadScanDepth = 1;
        }
        // The L on the first factor makes the whole product a long, 1,099,511,627,776 (1 TiB); in
        // int arithmetic it would overflow. The reset value 1024*1024*150L is 157,286,400 bytes.
        if(uploadThreshold > 1024L*1024*1024*1024){
            LogPrint.warn("multipartUploadThreshold\u00a0  " + uploadThreshold + "> 1T,reset 150m");
            uploadThreshold = 1024*1024*150L;
        }
        else if(uploadThreshold <= 0){
            LogPrint.warn("multipartUploadThreshold\u00a0  " + uploadThreshold + "<= 0,reset 150m");
            uploadThreshold = 1024*1024*150L;
        }
        if(uploadPartSize > 1024L*1024*1024*1024){
            LogPrint.warn("multipartUploadPartSize " + uploadPartSize + "> 1T,reset 50m");
            uploadPartSize = 1024*1024*50L;
        }
        else if(uploadPartSize <= 0){
            LogPrint.warn("multipartUploadPartSize " + uploadPartSize + "<= 0,reset 50m");
            uploadPartSize = 1024*1024*50L;
        }
        // An absent key parses as 0, so it always ends here as 1 with a warning.
        if(uploadThreadNum > 256){
            LogPrint.warn("uploadThreadNumPerLargeFile " + uploadThreadNum + "> 256,reset 1");
            uploadThreadNum = 1;
        }
        else if(uploadThreadNum <= 0){
            LogPrint.warn("uploadThreadNumPerLargeFile " + uploadThreadNum + "<= 0,reset 1");
            uploadThreadNum = 1;
        }
    }

    /**
     * Case-insensitive match against a fixed list.
     */
    private static boolean isSupportedSrcType(String srcType) {
        // "cosV5" also matches the lowercased "cosv5" because the comparison ignores case.
        String[] supportedSrcTypes = new String[]{"cos","cosV5","youpai","http","s3","ks3",
        "local","azure","gcp","qiniu","oss","bos"};
        for (String type : supportedSrcTypes) {
            if (type.equalsIgnoreCase(srcType))
                return true;
        }
        return false;
    }

    /**
     * Trims the value. A required key must be present and non-blank. An optional key that is
     * present but blank returns "" rather than the default.
     */
    private String parse(String key,boolean necessity,String defaultValue){
        if(!properties.containsKey(key)){
            if(necessity)
                throw new IllegalArgumentException(notExistNotice(key));
            else
                return defaultValue;
        }
        String value = properties.getProperty(key).trim();
        if(necessity && value.isEmpty())
            throw  new IllegalArgumentException(emptyNotice(key));
        return value;
    }

    /**
     * The necessity flag only matters when the key is absent. A present but empty or non-numeric
     * value, for example "10k", always throws with invalidNotice, even for optional keys.
     */
    private long parse(String key,boolean necessity,long defaultValue){
        if(!properties.containsKey(key)){
            if(necessity)
                throw new IllegalArgumentException(notExistNotice(key));
            else
                return defaultValue;
        }
        String value = properties.getProperty(key).trim();
        try{
            return Long.valueOf(value).longValue();
        }catch(Exception e){
            throw new IllegalArgumentException(invalidNotice(key,value));
        }
    }

    private int parse(String key,boolean necessity,int defaultValue){
        if(!properties.containsKey(key)){
            if(necessity)
                throw new IllegalArgumentException(notExistNotice(key));
            else
                return defaultValue;
        }
        String value = properties.getProperty(key).trim();
        try{
            return Integer.valueOf(value).intValue();
        }catch(Exception e){
            throw new IllegalArgumentException(invalidNotice(key,value));
        }
    }

    /**
     * The catch never fires, because Boolean.valueOf does not throw; unrecognized text yields
     * false.
     */
    private boolean parse(String key,boolean necessity,boolean defaultValue){
        if(!properties.containsKey(key)){
            if(necessity)
                throw new IllegalArgumentException(notExistNotice(key));
            else
                return defaultValue;
        }
        String value = properties.getProperty(key).trim();
        try {
            return Boolean.valueOf(value).booleanValue();
        } catch (Exception e) {
            throw new IllegalArgumentException(invalidNotice(key,value));
        }
    }

    /**
     * Each notice carries English text followed by a Chinese version of the same message, with the
     * key name in both.
     */
    private String notExistNotice(String key){
        return (key + " dose not exist in job config(" + "配置文件中找不到配置项'" + key + "',请检查是否删除或者注释掉!)");
    }

    private String emptyNotice(String key) {
        return "config:" + key + " can not be empty(" + "配置项'" + key + "'不能为空)";
    }

    private String invalidNotice(String key,String value) {
        return "Invalid config:" + key + " = " + value + "(" + "不合法的配置项'" + key + "=" + value + "')";
    }
}
