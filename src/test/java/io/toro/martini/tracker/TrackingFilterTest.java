/*
 * Drives a real TrackingFilter in front of a small servlet, initialised from a conditions file in
 * a temporary web app folder, and inspects the files it records under the web app's repository
 * folder. The tests cover each scope, body encodings, writer output, unmatched requests, reloading
 * edited conditions, and a match that races a reload.
 */
package io.toro.martini.tracker;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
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
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;

class TrackingFilterTest {

  private static final String CONDITIONS = "[{\"name\": \"orders\", \"patterns\": [\"/orders/**\"],"
      + " \"methods\": [\"POST\"], \"scope\": \"all\", \"documentTypeId\": \"Order\"},"
      + " {\"name\": \"reads\", \"patterns\": [\"/**\"], \"methods\": [\"GET\"],"
      + " \"scope\": \"response\"}]";

  /**
   * Serves as the servlet context's root, so getRealPath puts both the conditions file and the
   * repository inside it.
   */
  @TempDir
  Path webapp;

  /**
   * Set by the servlet, so a test can check that the application still saw the whole body after
   * the filter wrapped the request.
   */
  private String received;
  /**
   * Records whether flushing the wrapped writer committed the real response.
   */
  private boolean committedByFlush;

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

  /**
   * Each call rewrites the default conditions file and builds a fresh filter, so the tests share
   * no state.
   */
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
      // reduce throws as soon as a second element appears, and get throws NoSuchElementException
      // when the folder is empty, so the helper proves there is exactly one document.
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
    // Two values of one parameter are expected to come out as repeated elements.
    request.addParameter("a", "1", "2");

    MockHttpServletResponse response = perform(filter(), request);

    assertEquals("<order><id>7</id></order>", received);
    assertEquals("accepted", response.getContentAsString());
    Path document = onlyDocument("Order");
    assertTrue(read(document.resolve("document.properties")).contains("type=Order"));
    String requestXml = read(document.resolve("request.xml"));
    assertTrue(requestXml.contains("<parameters><a>1</a><a>2</a></parameters>"), requestXml);
    // The XML request body is embedded as markup, while the plain-text response goes into a CDATA
    // section.
    assertTrue(requestXml.contains("<body><id>7</id></body>"), requestXml);
    String responseXml = read(document.resolve("response.xml"));
    assertTrue(responseXml.contains("<code>200</code>"), responseXml);
    assertTrue(responseXml.contains("<body><![CDATA[accepted]]></body>"), responseXml);
  }

  @Test
  void requestBodyIsRecordedInItsDeclaredEncoding() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/orders/8");
    request.setContentType("text/plain;charset=ISO-8859-1");
    request.setCharacterEncoding("ISO-8859-1");
    // é is a single byte in ISO-8859-1; the recording must hold it decoded as é, read back here as
    // UTF-8, rather than as a mangled byte.
    request.setContent("caf\u00e9".getBytes(ISO_8859_1));

    perform(filter(), request);

    String requestXml = read(onlyDocument("Order").resolve("request.xml"));
    assertTrue(requestXml.contains("<body><![CDATA[caf\u00e9]]></body>"), requestXml);
  }

  @Test
  void writerTextAndFlushesReachTheClientAndTheRecording() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    filter().doFilter(new MockHttpServletRequest("GET", "/index.html"), response,
        new MockFilterChain(new HttpServlet() {
          @Override
          protected void service(HttpServletRequest request, HttpServletResponse response)
              throws IOException {
            response.setContentType("text/plain");
            response.getWriter().print("caf");
            // The flush must reach the real response and commit it, while later output must still
            // be captured and recorded.
            response.getWriter().flush();
            committedByFlush = response.isCommitted();
            response.getWriter().print("\u00e9");
          }
        }));

    assertTrue(committedByFlush);
    // Both prints reach the client and the recording as one text.
    assertEquals("caf\u00e9", response.getContentAsString());
    String responseXml = read(onlyDocument("HTTP").resolve("response.xml"));
    assertTrue(responseXml.contains("<body><![CDATA[caf\u00e9]]></body>"), responseXml);
  }

  @Test
  void scopeResponseRecordsNoRequest() throws Exception {
    perform(filter(), new MockHttpServletRequest("GET", "/index.html"));

    Path document = onlyDocument("HTTP");
    assertTrue(read(document.resolve("response.xml")).contains("accepted"));
    // A GET matches only the response-scoped condition, so no request.xml is written.
    assertFalse(Files.exists(document.resolve("request.xml")));
  }

  @Test
  void unmatchedRequestIsNotRecorded() throws Exception {
    MockHttpServletResponse response =
        perform(filter(), new MockHttpServletRequest("DELETE", "/orders/7"));

    assertEquals("accepted", response.getContentAsString());
    // A request that matches no condition reaches the application unchanged, and not even the
    // repository folder is created.
    assertFalse(Files.exists(webapp.resolve("repository")));
  }

  @Test
  void editedConditionsApplyToTheNextRequest() throws Exception {
    TrackingFilter filter = filter();
    perform(filter, new MockHttpServletRequest("GET", "/index.html"));

    writeConditions("[]");
    Path file = webapp.resolve("WEB-INF/tracking.json");
    // Moving the modification time well ahead makes the rewrite visible even where the file system
    // stores times coarsely.
    file.toFile().setLastModified(file.toFile().lastModified() + 10_000);
    perform(filter, new MockHttpServletRequest("GET", "/other.html"));

    // The second request falls under the emptied conditions, so only the first request is
    // recorded.
    onlyDocument("HTTP");
  }

  @Test
  void matchDuringAReloadUsesThePreviousConditions() throws Exception {
    AtomicLong time = new AtomicLong(1);
    CountDownLatch reloading = new CountDownLatch(1);
    CountDownLatch reloaded = new CountDownLatch(1);
    CollectionBackedTrackingMatcher matcher = new CollectionBackedTrackingMatcher() {
      @Override
      Collection<TrackInfoCondition> getConditions() {
        // Only a reload, once the time has moved past 1, blocks here: it signals that it is
        // reloading and then waits until the test releases it.
        if (time.get() > 1) {
          reloading.countDown();
          await(reloaded);
        }
        return List.of(new TrackInfoCondition("all", new PatternsRequestCondition("/**"), null,
            TrackInfo.create(TrackInfo.Scope.ALL)));
      }

      @Override
      long lastModifiedTime() {
        return time.get();
      }
    };
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/index.html");
    // The first match loads the conditions at time 1 without blocking.
    matcher.match(request);

    time.set(2);
    // This thread sees the newer time, starts a reload and blocks inside getConditions.
    Thread reloader = new Thread(() -> matcher.match(request));
    reloader.start();
    await(reloading);
    try {
      // While that reload is stuck, a match on this thread must still return the earlier
      // conditions rather than wait or find nothing.
      assertNotNull(matcher.match(request));
    } finally {
      // Releasing the latch and joining in finally lets the reloader finish even when the
      // assertion fails.
      reloaded.countDown();
      reloader.join();
    }
  }

  private static void await(CountDownLatch latch) {
    try {
      // The 10-second limit turns a deadlock into a test failure instead of a hang.
      assertTrue(latch.await(10, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

}
