package com.ellerix.oss.io;

import com.aliyun.oss.model.OSSObject;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads the content of an OSS object and closes the whole object when closed.
 */
public class OSSObjectInputStream extends FilterInputStream {
  private final OSSObject ossObject;

  public OSSObjectInputStream(OSSObject ossObject) {
    super(ossObject.getObjectContent());
    this.ossObject = ossObject;
  }

  @Override
  public void close() throws IOException {
    // Closes the whole OSSObject rather than calling super.close() on just its content stream.
    ossObject.close();
  }
}
