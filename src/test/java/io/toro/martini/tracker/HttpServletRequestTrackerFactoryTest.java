/*
 * Runs the request tracker factory against a file repository in a temporary folder, and checks the
 * recorded fields, the default and attribute-given ids, and the folder layout.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class HttpServletRequestTrackerFactoryTest {

  @TempDir
  Path root;

  @Test
  void recordsDocumentFolderAndReusesTypeFolder() throws IOException {
    HttpServletRequestTrackerFactory factory =
        new HttpServletRequestTrackerFactory(new FileTrackerRepository(root));
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders/7");
    request.setPathInfo("/orders/7");
    request.setRemoteAddr("client");

    // Recording one request twice gives two document folders under the one HTTP type folder, since
    // each record draws a fresh random internal id.
    Document first = factory.record(request);
    Document second = factory.record(request);

    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(
        root.resolve("HTTP").resolve(first.internalId()).resolve("document.properties"))) {
      properties.load(in);
    }
    // With no attributes set, the sender is the remote address, the receiver is the path info, the
    // user is Anonymous and the type is HTTP; the external id equals the timestamp.
    assertEquals("client", properties.getProperty("senderId"));
    assertEquals("/orders/7", properties.getProperty("receiverId"));
    assertEquals("Anonymous", properties.getProperty("username"));
    assertEquals("HTTP", properties.getProperty("type"));
    assertEquals(properties.getProperty("timestamp"), properties.getProperty("externalId"));
    try (Stream<Path> documents = Files.list(root.resolve("HTTP"))) {
      assertEquals(2, documents.count());
    }
    assertEquals(second.type().name(), first.type().name());
  }

  @Test
  void idsComeFromAttributesThenDefaults() {
    HttpServletRequestTrackerFactory factory =
        new HttpServletRequestTrackerFactory(new FileTrackerRepository(root));
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/orders");
    request.setRemoteAddr("remote");
    // Without path info, the receiver defaults to "/".
    assertEquals("remote", factory.record(request).senderId());
    assertEquals("/", factory.record(request).receiverId());

    // Headers in their order, skipping "unknown"
    request.addHeader("X-Forwarded-For", "unknown");
    request.addHeader("HTTP_CLIENT_IP", "last");
    request.addHeader("WL-Proxy-Client-IP", "proxy");
    // WL-Proxy-Client-IP wins over HTTP_CLIENT_IP, even though both are set.
    assertEquals("proxy", factory.record(request).senderId());

    // Attributes take precedence over every default, and the internal id becomes the document's
    // folder name under the type that the attribute names.
    request.setAttribute(TrackingFilter.SENDER_ID, "sender");
    request.setAttribute(TrackingFilter.RECEIVER_ID, "receiver");
    request.setAttribute(TrackingFilter.INTERNAL_ID, "order-7");
    request.setAttribute(TrackingFilter.DOCUMENT_TYPE, "Order");
    Document document = factory.record(request);
    assertEquals("sender", document.senderId());
    assertEquals("receiver", document.receiverId());
    assertEquals("order-7", document.internalId());
    assertEquals("Order", document.type().name());
    assertEquals(true, Files.exists(root.resolve("Order").resolve("order-7")));
  }

}
