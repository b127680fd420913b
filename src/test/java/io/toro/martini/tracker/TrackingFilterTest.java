package io.toro.martini.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.StreamUtils;

class TrackingFilterTest {

  private static final String CONDITIONS = "[{\"name\": \"orders\", \"patterns\": [\"/orders/**\"],"
      + " \"methods\": [\"POST\"], \"scope\": \"all\", \"documentTypeId\": \"Order\"},"
      + " {\"name\": \"reads\", \"patterns\": [\"/**\"], \"methods\": [\"GET\"],"
      + " \"scope\": \"response\"}]";

  @TempDir
  Path webapp;

  private String received;

  /**
   * The application behind the filter: reads the request body and answers "accepted".
   */
  private final HttpServlet application = new HttpServlet() {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
      received = StreamUtils.copyToString(request.getInputStream(), UTF_8);
      response.setContentType("text/plain");
      response.getOutputStream().write("accepted".getBytes(UTF_8));
    }
  };

  private TrackingFilter filter() throws IOException {
    writeConditions(CONDITIONS);
    MockFilterConfig config = new MockFilterConfig(
        new MockServletContext("file:" + webapp));
    config.addInitParameter("conditions", "/WEB-INF/tracking.json");
    config.addInitParameter("repository", webapp.resolve("repository").toString());
    TrackingFilter filter = new TrackingFilter();
    filter.init(config);
    return filter;
  }

  private void writeConditions(String conditions) throws IOException {
    Files.createDirectories(webapp.resolve("WEB-INF"));
    Files.write(webapp.resolve("WEB-INF/tracking.json"), conditions.getBytes(UTF_8));
  }

  private MockHttpServletResponse perform(TrackingFilter filter, MockHttpServletRequest request)
      throws IOException, ServletException {
    MockHttpServletResponse response = new MockHttpServletResponse();
    filter.doFilter(request, response, new MockFilterChain(application));
    return response;
  }

  private Path onlyDocument(String type) throws IOException {
    try (Stream<Path> documents = Files.list(webapp.resolve("repository").resolve(type))) {
      return documents.reduce((a, b) -> {
        throw new AssertionError("more than one document");
      }).get();
    }
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), UTF_8);
  }

  @Test
  void scopeAllRecordsRequestAndResponse() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/orders/7");
    request.setContentType("application/xml");
    request.setContent("<order><id>7</id></order>".getBytes(UTF_8));
    request.addParameter("a", "1", "2");

    MockHttpServletResponse response = perform(filter(), request);

    assertEquals("<order><id>7</id></order>", received);
    assertEquals("accepted", response.getContentAsString());
    Path document = onlyDocument("Order");
    assertTrue(read(document.resolve("document.properties")).contains("type=Order"));
    String requestXml = read(document.resolve("request.xml"));
    assertTrue(requestXml.contains("<parameters><a>1</a><a>2</a></parameters>"), requestXml);
    assertTrue(requestXml.contains("<body><id>7</id></body>"), requestXml);
    String responseXml = read(document.resolve("response.xml"));
    assertTrue(responseXml.contains("<code>200</code>"), responseXml);
    assertTrue(responseXml.contains("<body><![CDATA[accepted]]></body>"), responseXml);
  }

  @Test
  void scopeResponseRecordsNoRequest() throws Exception {
    perform(filter(), new MockHttpServletRequest("GET", "/index.html"));

    Path document = onlyDocument("HTTP");
    assertTrue(read(document.resolve("response.xml")).contains("accepted"));
    assertFalse(Files.exists(document.resolve("request.xml")));
  }

  @Test
  void unmatchedRequestIsNotRecorded() throws Exception {
    MockHttpServletResponse response =
        perform(filter(), new MockHttpServletRequest("DELETE", "/orders/7"));

    assertEquals("accepted", response.getContentAsString());
    assertFalse(Files.exists(webapp.resolve("repository")));
  }

  @Test
  void editedConditionsApplyToTheNextRequest() throws Exception {
    TrackingFilter filter = filter();
    perform(filter, new MockHttpServletRequest("GET", "/index.html"));

    writeConditions("[]");
    Path file = webapp.resolve("WEB-INF/tracking.json");
    file.toFile().setLastModified(file.toFile().lastModified() + 10_000);
    perform(filter, new MockHttpServletRequest("GET", "/other.html"));

    onlyDocument("HTTP");
  }

}
