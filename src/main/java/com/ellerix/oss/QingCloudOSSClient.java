/*
 * Uploads files to one QingStor bucket and returns their public URLs. The constructor builds SDK
 * credentials from OSSProperties, opens the bucket, derives fileUrlPrefix from zone, endpoint host
 * and bucket name, then checks the bucket with a HEAD request. Both upload methods end in the
 * stream overload, which stores the object under fileName and answers with fileUrlPrefix plus that
 * name.
 */
package com.ellerix.oss;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONUtil;

import com.ellerix.common.domain.response.ObjectResponse;
import com.qingstor.sdk.config.EnvContext;
import com.qingstor.sdk.exception.QSException;
import com.qingstor.sdk.service.Bucket;
import com.qingstor.sdk.service.QingStor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QingCloudOSSClient {

    private static final Logger log = LoggerFactory.getLogger(QingCloudOSSClient.class);

    /**
     * OSS设置
     */
    private OSSProperties ossProperties;

    /**
     * 存储空间实例
     */
    private Bucket ctuBucket;

    /**
     * 文件初始地址
     */
    public String fileUrlPrefix;

    public QingCloudOSSClient(OSSProperties ossProperties) {
        this.ossProperties = ossProperties;

        EnvContext env = new EnvContext(ossProperties.getAccessKeyId(), ossProperties.getAccessKeySecret());
        env.setEndpoint(ossProperties.getEndpoint());


        QingStor stor = new QingStor(env);
        this.ctuBucket = stor.getBucket(ossProperties.getBucketName(), ossProperties.getZone());

        try {
            URL endpointUrl = new URL(ossProperties.getEndpoint());
            this.fileUrlPrefix = "http://" + ossProperties.getZone() + "." + endpointUrl.getHost() + "/" + ossProperties.getBucketName() + "/";

            //请求存储空间元数据信息:
            Bucket.HeadBucketOutput head = ctuBucket.head();
            Integer statueCode = head.getStatueCode();
            // Any status other than 200 goes through initFailure, but construction still completes
            // and the bucket stays in use.
            if (statueCode != 200) {
                this.initFailure();
            }
        } catch (QSException e) {
            e.printStackTrace();
            this.initFailure();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.initFailure();
        }
        // Also reached after initFailure, since none of the failure paths throw out of the
        // constructor.
        log.info("青云QingCloud OSS工具 初始化成功！");
    }


    public void initFailure() {
        String errorMsg = String.format("青云OSS参数错误，初始化失败。参数=%s", ossProperties.toString());
        log.error(errorMsg);
        try {
            // The exception is caught right here, so callers never see it; only the log and the
            // printed stack trace record the failure.
            throw new Exception(errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 可以检查你的文件上传情况, 是否错误
     */
    public ObjectResponse<String> uploadFile(InputStream fileInputStream, String fileName) {

        // The URL is built before the upload and is only returned when the PUT succeeds.
        String fileUrl = this.fileUrlPrefix + fileName;

        Bucket.PutObjectInput input = new Bucket.PutObjectInput();

        try {
            // available() need not be the whole size of a network or multipart stream, so the
            // stream is read whole and its real length is declared.
            byte[] fileBytes = fileInputStream.readAllBytes();
            input.setBodyInputStream(new ByteArrayInputStream(fileBytes));
            input.setContentLength((long) fileBytes.length);
            Bucket.PutObjectOutput putObjectOutput = ctuBucket.putObject(fileName, input);
            Integer statueCode = putObjectOutput.getStatueCode();
            // A successful PUT answers 201 Created; any other code becomes a failed response with
            // code "500" carrying the serialized SDK output.
            if (statueCode != 201) {
                String errorMsg = String.format("OSS上传文件失败，错误信息:%s", JSONUtil.toJsonStr(putObjectOutput));
                log.error(errorMsg);
                return ObjectResponse.failed("500", errorMsg);
            }
            return ObjectResponse.success(fileUrl);
        } catch (QSException | IOException e) {
            e.printStackTrace();
            String errorMsg = String.format("OSS上传文件失败，错误信息:%s", JSONUtil.toJsonStr(e.getMessage()));
            log.error(errorMsg);
            return ObjectResponse.failed("500", errorMsg);
        }
    }


    /**
     * The object key is the file's bare name without directories. The stream is closed in finally
     * whether the upload returns success or failure or throws.
     */
    public ObjectResponse<String> uploadFile(File file) {

        BufferedInputStream inputStream = FileUtil.getInputStream(file);
        try {
            return uploadFile(inputStream, file.getName());
        } finally {
            IoUtil.close(inputStream);
        }

    }

    public Bucket getCtuBucket() {
        return ctuBucket;
    }


}
