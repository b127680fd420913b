package io.toro.martini.tracker;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Serialize the {@link HttpServletRequest} object to stream of bytes.
 */
interface HttpServletRequestSerializer {

  /**
   * Writes a representation of request, possibly including its body, to sink.
   */
  void write(HttpServletRequest request, OutputStream sink) throws IOException;

}
