package io.toro.martini.tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A wrapper of a {@link HttpServletResponse} that allow contents of this response to be recorded.
 */
final class TrackableHttpServletResponse extends HttpServletResponseWrapper {

  /**
   * Copy of every byte sent through getOutputStream or getWriter. It grows in memory for the whole
   * response.
   */
  private ByteArrayOutputStream sink = new ByteArrayOutputStream();

  private PrintWriter writer;

  TrackableHttpServletResponse(HttpServletResponse response) {
    super(response);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    // Every call makes a new tee, and all tees share the same recording sink.
    ServletOutputStream originalSink = super.getOutputStream();
    return new TeeServletOutputStream(originalSink, sink);
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    // Encodes with the response's character encoding. Every call returns the same writer.
    if (writer == null) {
      writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
    }
    return writer;
  }

  /**
   * Flushes the writer, if one was handed out, so that the text it still buffers reaches the
   * client and the recording sink.
   */
  void flushWriter() {
    if (writer != null) {
      writer.flush();
    }
  }

  /**
   * Returns the live buffer, not a copy, so later writes appear in it.
   */
  public ByteArrayOutputStream getRecordingSink() {
    return sink;
  }

  private class TeeServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream originalSink;
    private final OutputStream sink;

    private TeeServletOutputStream(ServletOutputStream originalSink, OutputStream sink) {
      this.originalSink = originalSink;
      this.sink = sink;
    }

    @Override
    public boolean isReady() {
      return originalSink.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
      originalSink.setWriteListener(writeListener);
    }

    @Override
    public void write(int b) throws IOException {
      // The client write comes first. If it throws, the byte is not recorded.
      originalSink.write(b);
      sink.write(b);
    }

    @Override
    public void flush() throws IOException {
      originalSink.flush();
    }

    @Override
    public void close() throws IOException {
      // If the client close throws, the recording sink is not closed. Closing a
      // ByteArrayOutputStream has no effect anyway, so recorded bytes stay readable.
      originalSink.close();
      sink.close();
    }

  }

}
