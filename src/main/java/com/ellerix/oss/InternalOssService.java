/*
 * Wraps an Aliyun OSS client with helpers for uploading, downloading to a stream or a local file,
 * signing time-limited URLs and checking whether an object exists. Both fields are filled through
 * the Lombok setters and must be set before any call. If either is missing, the resulting
 * NullPointerException is caught like any other failure. Each overload without a bucket argument
 * reads the bucket from ossProperties. Every method catches Exception and only logs it, so
 * failures never reach the caller: uploads just return, lookups return null and the existence
 * check returns false.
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

@Slf4j
@Data
public class InternalOssService {

    /**
     * Client that every method delegates to. If it is null, each call drops into its catch block
     * and returns its fallback.
     */
    private OSS internalOss;
    /**
     * Source of the default bucket name and of the local download directory used by getOSS2File.
     */
    private OSSProperties ossProperties;

    /**
     * 上传图片文件Base64
     *
     * @param base64    图片base64编码
     * @param fileName  需要保存到OSS文件名称
     */
    public void uploadBase64(String base64, String fileName) {
        // Only a decoding failure reaches this catch, because uploadFileStream logs its own upload
        // errors and returns normally.
        try {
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
        // Same flow as the two-argument form, but the decoded bytes go to the given bucket instead
        // of the configured one.
        try {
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
            // seconds = 600 gives a link valid for ten minutes. A null seconds fails on unboxing
            // and the method returns null.
            Date expiration = new Date(System.currentTimeMillis() + seconds * 1000);
            String bucketName = ossProperties.getBucketName();
            URL url = internalOss.generatePresignedUrl(bucketName, name, expiration);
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
            // 3600l * 1000 is 3,600,000 ms, so the link expires one hour after this call.
            Date expiration = new Date(System.currentTimeMillis() + 3600l * 1000);
            String bucketName = ossProperties.getBucketName();
            URL url = internalOss.generatePresignedUrl(bucketName, name, expiration);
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
            // Same one-hour expiry, but the URL is signed for the caller's bucket rather than the
            // configured one.
            Date expiration = new Date(System.currentTimeMillis() + 3600l * 1000);
            URL url = internalOss.generatePresignedUrl(bucketName, name, expiration);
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
            // Any SDK failure, such as a missing key, lands in the catch block, so callers must
            // check for a null stream.
            OSSObject ossObj = internalOss.getObject(ossProperties.getBucketName(), name);
            // The returned wrapper holds the fetched object. This method neither reads nor closes
            // it, so that is left to the caller.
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
            OSSObject ossObj = internalOss.getObject(bucketName, name);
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
            // A null array makes the ByteArrayInputStream constructor throw, which is logged and
            // swallowed like an upload failure.
            internalOss.putObject(ossProperties.getBucketName(), fileName,  new ByteArrayInputStream(fileStream));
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
            internalOss.putObject(bucketName, fileName, new ByteArrayInputStream(fileStream));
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
            // Any SDK error is only logged, so the caller cannot tell from this void method
            // whether the upload happened.
            internalOss.putObject(ossProperties.getBucketName(), fileName,file);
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
            internalOss.putObject(bucketName, fileName, file);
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
            // A null or empty downPath falls back to /tmp/oss/.
            if(StringUtils.isEmpty(path)){
                path = "/tmp/oss/";
            }
            // Only the last path segment names the local file: "/x/out/test.jpg" gives "test.jpg",
            // and keys that share that segment overwrite the same local file. A key of "/" splits
            // to an empty array, so the index below throws and null is returned.
            String[] split = fileName.split("/");
            String localFileName = split[split.length - 1];
            log.info("***fileName=" + fileName);
            File file = new File(path);
            // Both checks pass only when nothing exists at path. If mkdirs fails, the failure is
            // just logged, and the download below can then fail into the catch block.
            if (!file.exists() && !file.isDirectory())
            {
                boolean mkdirs = file.mkdirs();
                if(mkdirs){
                    log.info("oss创建文件夹成功 路径:" + path);
                }else {
                    log.info("oss创建文件夹失败");
                }
            }
            // The name is appended with no separator, so downPath "/data/oss/" and key
            // "a/out/test.jpg" give "/data/oss/test.jpg".
            File f = new File(path + localFileName);
            log.info("***File path: {}", f);
            // The full key, not the local name, is requested, and the object's content is written
            // into f, which is returned as the local copy.
            internalOss.getObject(new GetObjectRequest(bucketName, fileName), f);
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
            // Unlike the single-argument form, the bucket comes from the caller, while the
            // directory fallback and local naming rules are the same.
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
            internalOss.getObject(new GetObjectRequest(bucketName, fileName), f);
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
            // The stream is handed to the SDK and not closed here, so the caller keeps ownership
            // of it.
            internalOss.putObject(ossProperties.getBucketName(), fileName, inputStream);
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
            // As above, the caller still owns and must close inputStream.
            internalOss.putObject(bucketName, fileName, inputStream);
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
            // A false result means either that the object is absent or that the check itself
            // failed, since errors also fall through to return false.
            return internalOss.doesObjectExist(ossProperties.getBucketName(), fileName);
        } catch (Exception e) {
            log.error("[oss异常]e", e);
        }
        return false;
    }


}
