/*
 * Holds object-storage settings bound from configuration keys under the "oss" prefix, with string
 * constants for the three storage type values that the type field accepts.
 */
package com.ellerix.oss;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "oss")
public class OSSProperties {

    /**
     * 阿里云oss
     */
    public static final String OSS_TYPE_ALIYUN = "ALIYUN";

    /**
     * Minio
     */
    public static final String OSS_TYPE_MINIO = "MINIO";

    /**
     * Amazon s3
     */
    public static final String OSS_TYPE_AMAZON_S3 = "AMAZON_S3";

    /**
     * oss存储类型ALIYUN/MINIO（阿里云OSS：ALIYUN、Minio：MINIO、Amazon s3：AMAZON_S3）
     */
    private String type;

    /**
     * 外网地址
     */
    private String endpoint;

    /**
     * 内网地址
     */
    private String internalEndpoint;

    /**
     * oss桶
     */
    private String bucketName;

    /**
     * oss、minio
     */
    private String accessKeyId;

    /**
     * oss、minio
     */
    private String accessKeySecret;

    /**
     * oss、minio，下载接口地址
     */
    private String downPath;

    /**
     * 外网协议，默认HTTPS
     */
    private String protocol = "HTTPS";

    /**
     * 内网协议，默认HTTPS
     */
    private String internalProtocol = "HTTPS";

    /**
     * 文件访问url的默认过期时间（单位：s）
     */
    private long defaultExpireSeconds = 60 * 60;
}
