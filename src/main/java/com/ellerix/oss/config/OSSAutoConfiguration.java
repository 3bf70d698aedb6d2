/*
 * Binds the oss.* settings and, only when oss.type equals the ALIYUN value, builds two OSS
 * clients: one for the public endpoint and one for the internal endpoint. Each client is wrapped
 * in its own service bean. Both clients are built by the same helper with the shared access key
 * pair, so only the endpoint and protocol differ. Spring calls shutdown on each client when the
 * context closes. For any other oss.type the nested configuration is skipped and only
 * OSSProperties is bound.
 */
package com.ellerix.oss.config;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.comm.Protocol;
import com.ellerix.oss.InternalOssService;
import com.ellerix.oss.OSSProperties;
import com.ellerix.oss.OssService;
import com.ellerix.oss.constants.OssType;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Binds OSSProperties from oss.* and, when oss.type is ALIYUN, creates the oss and internalOss
 * clients with the OssService and InternalOssService that work through them. MINIO and AMAZON_S3
 * have no clients in this version, so nothing is created for them.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(OSSProperties.class)
public class OSSAutoConfiguration {

    /**
     * 阿里云OSS
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "oss", name = "type", havingValue = OssType.ALIYUN_VALUE)
    static class AliyunConfiguration {

        /**
         * 外网OSS客户端
         */
        @Bean(destroyMethod = "shutdown")
        public OSS oss(OSSProperties ossProperties) {
            // Two OSS beans exist, so the OSS parameters of the service methods below are matched
            // by name: oss gets this public client, internalOss gets the other.
            return buildClient(ossProperties.getEndpoint(), ossProperties.getProtocol(), ossProperties);
        }

        /**
         * 内网OSS客户端
         */
        @Bean(destroyMethod = "shutdown")
        public OSS internalOss(OSSProperties ossProperties) {
            return buildClient(ossProperties.getInternalEndpoint(), ossProperties.getInternalProtocol(), ossProperties);
        }

        /**
         * 外网OSS服务
         */
        @Bean
        public OssService ossService(OSS oss, OSSProperties ossProperties) {
            // The service is wired through setters, and it needs both the client and the
            // properties set before any of its methods are called.
            OssService ossService = new OssService();
            ossService.setOss(oss);
            ossService.setOssProperties(ossProperties);
            return ossService;
        }

        /**
         * 内网OSS服务
         */
        @Bean
        public InternalOssService internalOssService(OSS internalOss, OSSProperties ossProperties) {
            // This mirrors ossService but takes the internalOss client, so its calls reach only
            // the internal endpoint.
            InternalOssService internalOssService = new InternalOssService();
            internalOssService.setInternalOss(internalOss);
            internalOssService.setOssProperties(ossProperties);
            return internalOssService;
        }

        /**
         * The protocol text must match a Protocol constant name exactly, such as HTTP. Otherwise
         * valueOf throws IllegalArgumentException, or NullPointerException when the text is unset,
         * and the context fails to start.
         */
        private static OSS buildClient(String endpoint, String protocol, OSSProperties ossProperties) {
            ClientBuilderConfiguration configuration = new ClientBuilderConfiguration();
            configuration.setProtocol(Protocol.valueOf(protocol));
            return new OSSClientBuilder().build(endpoint, ossProperties.getAccessKeyId(),
                    ossProperties.getAccessKeySecret(), configuration);
        }
    }
}
