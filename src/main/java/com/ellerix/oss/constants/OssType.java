/*
 * Lists storage backends, with their names as compile-time string constants.
 */
package com.ellerix.oss.constants;

public enum OssType {

    ALIYUN, MINIO, AMAZON_S3;

    /**
     * Each string matches its constant's name(), so valueOf accepts it.
     */
    public final static String ALIYUN_VALUE = "ALIYUN";
    public final static String MINIO_VALUE = "MINIO";

    public final static String AMAZON_S3_VALUE = "AMAZON_S3";

}
