/*
 * Builds the tracking Document for an incoming servlet request. Each field first takes a String
 * request attribute stored under the matching TrackingFilter key, and otherwise falls back to a
 * value derived from the request itself: the client address, the path info, the literal document
 * type, or the principal's name. createDocument runs these lookups once per request and uses one
 * clock reading for both the timestamp and the external id.
 */
package io.toro.martini.tracker;

import com.google.common.collect.ImmutableList;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Tracker factory for {@link javax.servlet.http.HttpServletRequest}.
 */
final class HttpServletRequestTrackerFactory
    extends RepositoryRecordingTrackerFactory<HttpServletRequest> {

  HttpServletRequestTrackerFactory(TrackerRepository repository) {
    super(repository);
  }

  /**
   * Internal id of the incoming request.
   */
  private static String internalId(HttpServletRequest request, String defaultId) {
    // A non-String attribute, including a missing one, is ignored and the id passed by the caller
    // is used.
    Object val = request.getAttribute(TrackingFilter.INTERNAL_ID);
    if (!(val instanceof String)) {
      return defaultId;
    }
    return (String) val;
  }

  /**
   * Client id of the incoming request.
   */
  private static String senderIdOf(HttpServletRequest request) {
    Object val = request.getAttribute(TrackingFilter.SENDER_ID);
    if (val instanceof String) {
      return (String) val;
    }

    List<String> headerNames = ImmutableList.of(
        "X-Forwarded-For",
        "Proxy-Client-IP",
        "WL-Proxy-Client-IP",
        "HTTP_CLIENT_IP",
        "HTTP_X_FORWARDED_FOR");

    String senderId = null;
    // Stops at the first header that is present and not "unknown"; otherwise the value kept is the
    // last header read. So if only HTTP_X_FORWARDED_FOR is set and it equals "unknown", senderId
    // stays "unknown" and the remote address is not consulted. A matching header value is used
    // whole, without splitting a comma list.
    for (String headerName : headerNames) {
      senderId = request.getHeader(headerName);
      if (senderId != null && !senderId.equals("unknown")) {
        break;
      }
    }

    if (senderId == null) {
      senderId = request.getRemoteAddr();
    }

    if (senderId == null) {
      senderId = "unknown";
    }

    return senderId;
  }

  /**
   * Endpoint path of the incoming request.
   */
  private static String receiverIdOf(HttpServletRequest request) {
    Object val = request.getAttribute(TrackingFilter.RECEIVER_ID);
    if (!(val instanceof String)) {
      val = request.getPathInfo();
      if (val == null) {
        val = "/";
      }
    }
    return (String) val;
  }

  /**
   * Document type of the incoming request (HTTP in default case).
   */
  private static String documentTypeOf(HttpServletRequest request) {
    Object val = request.getAttribute(TrackingFilter.DOCUMENT_TYPE);
    if (!(val instanceof String)) {
      return "HTTP";
    }
    return (String) val;
  }

  /**
   * Gets the username associated with the incoming request. Default to "Anonymous" if no user is
   * associated.
   */
  private static String usernameOf(HttpServletRequest request) {
    Principal principal = request.getUserPrincipal();
    return principal != null ? principal.getName() : "Anonymous";
  }

  @Override
  protected Document createDocument(String id, HttpServletRequest source) {
    final Document.Type type = createOrGetType(documentTypeOf(source));
    // The same reading feeds externalId as a decimal string and timestamp as a number, so the two
    // always agree.
    final long now = System.currentTimeMillis();

    return Document.builder()
        .internalId(internalId(source, id))
        .externalId(now + "")
        .receiverId(receiverIdOf(source))
        .senderId(senderIdOf(source))
        .username(usernameOf(source))
        .timestamp(now)
        .type(type)
        .build();
  }

  public boolean supports(Object source) {
    return source instanceof HttpServletRequest;
  }

}
