/*
 * Turns a servlet request into an XML document rooted at request, holding the URI, method,
 * headers, parameters and, when the request is wrapped for tracking, its body. The tree is
 * assembled as Jackson nodes and written to the sink once, at the end. A body declared as XML is
 * embedded as parsed elements; any other body goes in as CDATA text through CdataNode.
 */
package io.toro.martini.tracker;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;

import org.springframework.http.MediaType;
import org.springframework.web.util.WebUtils;

final class HttpServletRequestXmlSerializer implements HttpServletRequestSerializer {

  private final XmlMapper xmlMapper;

  HttpServletRequestXmlSerializer() {
    this(new XmlMapper());
  }

  HttpServletRequestXmlSerializer(XmlMapper xmlMapper) {
    this.xmlMapper = Preconditions.checkNotNull(xmlMapper, "null xmlMapper");
    // Request bodies are untrusted; never resolve external entities while parsing them
    this.xmlMapper.getFactory().getXMLInputFactory()
        .setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  @Override
  public void write(HttpServletRequest request, OutputStream sink) throws IOException {
    Preconditions.checkArgument(request != null, "null request");
    Preconditions.checkArgument(sink != null, "null sink");

    final ObjectNode rootNode = objectNode()
        .put("uri", request.getRequestURI())
        .put("method", request.getMethod());

    final ObjectNode headersNode = objectNode();
    for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements(); ) {
      String key = headerNames.nextElement();
      // getHeader yields only the first value of a repeated header.
      String value = request.getHeader(key);
      headersNode.put(key, value);
    }
    rootNode.set("headers", headersNode);

    final ObjectNode paramsNode = objectNode();
    Map<String, String[]> parameterMap = request.getParameterMap();
    for (Map.Entry<String, String[]> paramEntry : parameterMap.entrySet()) {
      // A single value becomes a text field; any other count, including zero, becomes an array
      // node, which the XML writer emits as repeated elements of the same name, e.g. a=1&a=2 gives
      // two a elements.
      if (paramEntry.getValue().length == 1) {
        paramsNode.put(paramEntry.getKey(), paramEntry.getValue()[0]);
      } else {
        ArrayNode paramValues = arrayNode();
        for (String value : paramEntry.getValue()) {
          paramValues.add(value);
        }
        paramsNode.set(paramEntry.getKey(), paramValues);
      }
    }
    rootNode.set("parameters", paramsNode);

    // Unwraps the chain of request wrappers. The body is recorded only when one of them is a
    // TrackableHttpServletRequest, whose buffered bytes let this read leave the body readable for
    // the application.
    TrackableHttpServletRequest req = WebUtils.getNativeRequest(
        request, TrackableHttpServletRequest.class);
    if (req != null) {
      try (BufferedReader reader = request.getReader()) {
        String content = CharStreams.toString(reader);
        String contentType = request.getContentType();
        MediaType mediaType = null;
        if (!Strings.isNullOrEmpty(contentType)) {
          mediaType = MediaType.parseMediaType(contentType);
        }

        // Media type parameters don't affect compatibility, so "application/xml; charset=UTF-8" is
        // parsed as XML; a malformed content type makes parseMediaType throw instead.
        if (mediaType != null && MediaType.APPLICATION_XML.isCompatibleWith(mediaType)) {
          rootNode.set("body", xmlMapper.readTree(content));
        } else {
          rootNode.set("body", new CdataNode(content));
        }
      }
    }

    xmlMapper.writer().withRootName("request").writeValue(sink, rootNode);
  }

  private ObjectNode objectNode() {
    return xmlMapper.createObjectNode();
  }

  private ArrayNode arrayNode() {
    return xmlMapper.createArrayNode();
  }

}
