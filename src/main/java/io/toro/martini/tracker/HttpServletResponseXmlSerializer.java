/*
 * Turns a servlet response into an XML document rooted at response, holding the status code,
 * headers and, when the response is wrapped for tracking, the recorded body. The body comes from
 * the bytes the TrackableHttpServletResponse copied while the application wrote them, so it
 * reflects only output that reached that recording sink.
 */
package io.toro.martini.tracker;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.web.util.WebUtils;

final class HttpServletResponseXmlSerializer implements HttpServletResponseSerializer {

  private final XmlMapper xmlMapper;

  HttpServletResponseXmlSerializer() {
    this(new XmlMapper());
  }

  HttpServletResponseXmlSerializer(XmlMapper xmlMapper) {
    this.xmlMapper = Preconditions.checkNotNull(xmlMapper, "null xmlMapper");
  }

  @Override
  public void write(HttpServletResponse response, OutputStream sink) throws IOException {
    Preconditions.checkArgument(response != null, "null response");
    Preconditions.checkArgument(sink != null, "null sink");

    final ObjectNode rootNode = objectNode()
        .put("code", response.getStatus());

    final ObjectNode headersNode = objectNode();
    Collection<String> headerNames = response.getHeaderNames();
    for (String key : headerNames) {
      // Only the first value of a repeated header is recorded.
      String value = response.getHeader(key);
      headersNode.put(key, value);
    }
    rootNode.set("headers", headersNode);

    TrackableHttpServletResponse res = WebUtils.getNativeResponse(
        response, TrackableHttpServletResponse.class);
    if (res != null) {
      // Text still buffered in the wrapper's writer is missing here unless flushWriter ran before
      // this call.
      ByteArrayOutputStream baos = res.getRecordingSink();
      String contentType = res.getContentType();
      MediaType mediaType = null;
      if (!Strings.isNullOrEmpty(contentType)) {
        // valueOf parses the same way as parseMediaType and throws on a malformed type.
        mediaType = MediaType.valueOf(contentType);
      }

      // An XML-compatible type is parsed straight from the bytes; everything else is decoded and
      // stored as CDATA.
      if (mediaType != null && MediaType.APPLICATION_XML.isCompatibleWith(mediaType)) {
        rootNode.set("body", xmlMapper.readTree(baos.toByteArray()));
      } else {
        // Decoded with the response's character encoding, as the client decodes it.
        rootNode.set("body", new CdataNode(baos.toString(res.getCharacterEncoding())));
      }
    }

    xmlMapper.writer().withRootName("response").writeValue(sink, rootNode);
  }

  private ObjectNode objectNode() {
    return xmlMapper.createObjectNode();
  }

  private ArrayNode arrayNode() {
    return xmlMapper.createArrayNode();
  }

}
