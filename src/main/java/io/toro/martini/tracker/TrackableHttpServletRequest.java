/*
 * Request wrapper that reads the whole body into memory on first access, so it can be read more
 * than once, by the application and then by the XML serializer. Each getInputStream call returns a
 * new stream over the same bytes, and getReader goes through it, so both views share the one
 * buffer.
 */
package io.toro.martini.tracker;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TrackableHttpServletRequest extends HttpServletRequestWrapper {

  private static final Logger logger = LoggerFactory.getLogger(TrackableHttpServletRequest.class);

  private byte[] content;

  TrackableHttpServletRequest(HttpServletRequest request) {
    super(request);
  }

  @Override
  public final ServletInputStream getInputStream() throws IOException {
    // Buffer the body once so it can be read again for tracking
    if (content == null) {
      ServletInputStream originalStream = super.getInputStream();
      // Reads the original stream to its end; the whole body stays in memory for the life of this
      // wrapper.
      content = ByteStreams.toByteArray(originalStream);
    }

    return new FixedContentServletInputStream(content);
  }

  @Override
  public BufferedReader getReader() throws IOException {
    // Decodes with the request's character encoding, else with the platform default charset.
    String encoding = getCharacterEncoding();
    return new BufferedReader(encoding == null
        ? new InputStreamReader(getInputStream())
        : new InputStreamReader(getInputStream(), encoding));
  }

  private class FixedContentServletInputStream extends ServletInputStream {

    private final InputStream inputStream;

    private FixedContentServletInputStream(byte[] content) {
      inputStream = new ByteArrayInputStream(content);
    }

    @Override
    public boolean isFinished() {
      return false;
    }

    @Override
    public boolean isReady() {
      return false;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
    }

    @Override
    public int read() throws IOException {
      // Returns -1 once the buffered bytes run out, as any InputStream does at its end.
      return inputStream.read();
    }

  }


}
