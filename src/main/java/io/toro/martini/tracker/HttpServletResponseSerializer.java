package io.toro.martini.tracker;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Serialize {@link HttpServletResponse} object into a stream of bytes.
 */
interface HttpServletResponseSerializer {

  /**
   * Writes a representation of response, possibly including its recorded body, to sink.
   */
  void write(HttpServletResponse response, OutputStream sink) throws IOException;

}
