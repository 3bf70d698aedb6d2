/*
 * Exposes an Aliyun OSS client through helpers that upload base64 data, byte arrays, files and
 * streams, fetch objects as streams or local files, sign expiring URLs and test for existence. The
 * client and the properties are injected through Lombok-generated setters and must be set before
 * use. Overloads without a bucket argument take it from ossProperties. Each method swallows every
 * exception after logging it and signals failure only through its return value: null for lookups,
 * false for the existence check and nothing at all for uploads.
 */
package com.ellerix.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.ellerix.common.utils.Base64Tools;
import com.ellerix.oss.io.OSSObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the accessors used to inject both fields, plus the logger every catch block
 * writes to.
 */
@Slf4j
@Data
public class OssService {

    /**
     * Client behind every call. While it is unset, each method fails into its catch block.
     */
    private OSS oss;
    /**
     * Supplies the default bucket and the download directory for getOSS2File.
     */
    private OSSProperties ossProperties;

    /**
     * 上传图片文件Base64
     *
     * @param base64    图片base64编码
     * @param fileName  需要保存到OSS文件名称
     */
    public void uploadBase64(String base64, String fileName) {
        try {
            // If decoding throws, the catch below logs it. Upload errors never get here, because
            // uploadFileStream handles them itself.
            byte[] file = Base64Tools.decode2Byte(base64);
            this.uploadFileStream(file, fileName);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 上传图片文件Base64
     *
     * @param base64    图片base64编码
     * @param fileName  文件名称
     * @param bucketName bucket名称
     */
    public void uploadBase64(String base64, String fileName, String bucketName) {
        try {
            // Decoded bytes are stored in the bucket the caller names, not the configured default.
            byte[] file = Base64Tools.decode2Byte(base64);
            this.uploadFileStream(file, fileName, bucketName);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 从oss服务器上获取文件URL
     *
     * @param name 文件名称
     * @param seconds URL有效秒数
     * @return 文件Url
     */
    public String getImageUrlTime(String name, Long seconds) {
        try {
            // seconds = 120 expires two minutes after the call. A null seconds throws on unboxing,
            // and the method then returns null.
            Date expiration = new Date(System.currentTimeMillis() + seconds * 1000);
            String bucketName = ossProperties.getBucketName();
            URL url = oss.generatePresignedUrl(bucketName, name, expiration);
            return url.toString().replace("http://", "https://");
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }

    /**
     * 从oss服务器上获取文件URL 1小时
     *
     * @param name 文件名称
     *
     * @return 文件Url
     */
    public String getImageUrl(String name) {
        try {
            // 3600 seconds times 1000 gives 3,600,000 ms, so the URL is valid for one hour from
            // now.
            Date expiration = new Date(System.currentTimeMillis() + 3600l * 1000);
            String bucketName = ossProperties.getBucketName();
            URL url = oss.generatePresignedUrl(bucketName, name, expiration);
            return url.toString().replace("http://", "https://");
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }
 
    /**
     * 从oss服务器上获取文件URL 1小时
     *
     * @param bucketName 租户的bucketname
     * @param name       文件名称
     * @return 文件Url
     */
    public String getImageUrl(String name, String bucketName) {
        try {
            // One-hour expiry as above, signed against the caller-supplied bucket.
            Date expiration = new Date(System.currentTimeMillis() + 3600l * 1000);
            URL url = oss.generatePresignedUrl(bucketName, name, expiration);
            return url.toString().replace("http://", "https://");
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }

    /**
     * 从oss服务器上获取文件流 默认bucketName
     *
     * @param name 文件名称
     * @return 文件流
     */
    public InputStream getOSS2InputStream(String name) {
        try {
            // A failed fetch, for example for an absent key, is logged and yields null rather than
            // an exception.
            OSSObject ossObj = oss.getObject(ossProperties.getBucketName(), name);
            // The stream wraps the fetched object and is returned unread and unclosed, so closing
            // it is the caller's job.
            return new OSSObjectInputStream(ossObj);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }

    /**
     * 从oss服务器上获取文件流
     *
     * @param bucketName 租户的bucketname
     * @param name       文件名称
     * @return 文件流
     */
    public InputStream getOSS2InputStream(String name, String bucketName) {
        try {
            OSSObject ossObj = oss.getObject(bucketName, name);
            return new OSSObjectInputStream(ossObj);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }

    /**
     * 上传文件流 默认bucketName
     *
     * @param fileStream 文件流
     * @param fileName   文件名
     */
    public void uploadFileStream(byte[] fileStream, String fileName) {
        try {
            // Passing null bytes makes the ByteArrayInputStream constructor throw, and that is
            // logged like any upload error.
            oss.putObject(ossProperties.getBucketName(), fileName,  new ByteArrayInputStream(fileStream));
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 上传文件流
     *
     * @param fileStream 文件流
     * @param fileName   文件名
     * @param bucketName bucket名称
     */
    public void uploadFileStream(byte[] fileStream, String fileName, String bucketName) {
        try {
            oss.putObject(bucketName, fileName, new ByteArrayInputStream(fileStream));
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 上传文件 默认bucketName
     *
     * @param file     文件
     * @param fileName 文件名
     */
    public void uploadFile(File file, String fileName) {
        try {
            // Errors are logged only, so a returning call does not prove the file was stored.
            oss.putObject(ossProperties.getBucketName(), fileName,file);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 上传文件
     *
     * @param file       文件
     * @param fileName   文件名
     * @param bucketName bucket名称
     */
    public void uploadFile(File file, String fileName, String bucketName) {
        try {
            oss.putObject(bucketName, fileName, file);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 获取文件 返回file
     *
     * @param fileName 文件名称,相对路径 如 xxx-xxx-xxx-xxx/out/test.jpg或/xxx-xxx-xxx-xxx/out/test.jpg
     * @return 文件
     */
    public File getOSS2File(String fileName) {
        try {
            String bucketName = ossProperties.getBucketName();
            String path = ossProperties.getDownPath();
            // A downPath that is null or empty defaults to /tmp/oss/.
            if(StringUtils.isEmpty(path)){
                path = "/tmp/oss/";
            }
            // The local name is the key's last segment: "a/out/test.jpg" becomes "test.jpg", so
            // two keys ending in the same segment write the same local file. A key of "/" yields
            // an empty array, and the index below throws, giving null.
            String[] split = fileName.split("/");
            String localFileName = split[split.length - 1];
            log.info("***fileName=" + fileName);
            File file = new File(path);
            // Taken only when path does not exist. A failed mkdirs is merely logged, after which
            // the download can fail into the catch block.
            if (!file.exists() && !file.isDirectory())
            {
                boolean mkdirs = file.mkdirs();
                if(mkdirs){
                    log.info("oss创建文件夹成功 路径:" + path);
                }else {
                    log.info("oss创建文件夹失败");
                }
            }
            // Directory and name are joined by plain concatenation: "/tmp/oss/" plus "test.jpg" is
            // "/tmp/oss/test.jpg".
            File f = new File(path + localFileName);
            log.info("***File path: {}", f);
            // The object is fetched by its full key and its content is written to f, which is
            // returned.
            oss.getObject(new GetObjectRequest(bucketName, fileName), f);
            return f;
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }

    /**
     * 获取文件 返回file
     *
     * @param fileName   文件名称,相对路径 如 xxx-xxx-xxx-xxx/out/test.jpg或/xxx-xxx-xxx-xxx/out/test.jpg
     * @param bucketName 租户的bucketname
     * @return 文件
     */
    public File getOSS2File(String fileName, String bucketName) {
        try {
            // The bucket comes from the argument, while directory fallback and naming follow the
            // single-argument form.
            String path = ossProperties.getDownPath();
            if(StringUtils.isEmpty(path)){
                path = "/tmp/oss/";
            }
            String[] split = fileName.split("/");
            String localFileName = split[split.length - 1];
            log.info("***fileName=" + fileName);
            File file = new File(path);
            if (!file.exists() && !file.isDirectory())
            {
                boolean mkdirs = file.mkdirs();
                if(mkdirs){
                    log.info("创建文件夹成功 路径:" + path);
                }else {
                    log.info("创建文件夹失败");
                }
            }
            File f = new File(path + localFileName);
            log.info("***File path: {}", f);
            oss.getObject(new GetObjectRequest(bucketName, fileName), f);
            return f;
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return null;
    }

    /**
     * 上传文件 默认bucketName
     *
     * @param inputStream 输入流
     * @param fileName      文件名
     */
    public void uploadFile(InputStream inputStream, String fileName) {
        try {
            // The SDK consumes the stream, but this method does not close it, so the caller must.
            oss.putObject(ossProperties.getBucketName(), fileName, inputStream);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 上传文件
     *
     * @param inputStream 输入流
     * @param fileName      文件名
     * @param bucketName    bucket名称
     */
    public void uploadFile(InputStream inputStream, String fileName, String bucketName) {
        try {
            // Same as above, with the caller's bucket, and the stream is still the caller's to
            // close.
            oss.putObject(bucketName, fileName, inputStream);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
    }

    /**
     * 检验文件是否存在
     *
     * @param fileName 文件名
     * @return boolean
     */
    public boolean isExistFile(String fileName) {
        try {
            // Returns false both for a missing object and for any error during the check.
            return oss.doesObjectExist(ossProperties.getBucketName(), fileName);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return false;
    }


}
