/*
 * Uses Mockito mocks to check that closing the stream returned by getOSS2InputStream(key, bucket)
 * also closes the OSSObject the client handed back.
 */
package com.ellerix.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.OSSObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ObjectStreamCloseTest {

    @Test
    void closingTheReturnedStreamClosesTheOssObject() throws Exception {
        OSS client = mock(OSS.class);
        OSSObject ossObject = mock(OSSObject.class);
        when(ossObject.getObjectContent()).thenReturn(new ByteArrayInputStream(new byte[1]));
        when(client.getObject("bucket", "a.txt")).thenReturn(ossObject);
        OssService ossService = new OssService();
        ossService.setOss(client);
        // A bare OSSProperties is enough because the call below names the bucket explicitly.
        ossService.setOssProperties(new OSSProperties());

        InputStream stream = ossService.getOSS2InputStream("a.txt", "bucket");
        stream.close();

        // Fails unless close was called on the object exactly once.
        verify(ossObject).close();
    }
}
