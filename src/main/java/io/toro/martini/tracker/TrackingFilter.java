/*
 * Wraps each matched request and response so they can be read and recorded, and records a document
 * before handing the pair to the rest of the chain. Afterwards it stores the request, the response
 * or both as XML, according to the matched scope. All collaborators are built once in init, which
 * must run before doFilter. Requests that match nothing pass through unwrapped and unrecorded.
 */
package io.toro.martini.tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tracks the requests and responses of a web app. The init-param "conditions" is the conditions
 * file inside the web app, and "repository" the folder that documents are recorded in.
 */
public class TrackingFilter implements Filter {

  /**
   * Names of the request attributes that override a tracked document's ids.
   */
  static final String INTERNAL_ID = TrackingFilter.class.getName() + ".internalId";
  static final String SENDER_ID = TrackingFilter.class.getName() + ".senderId";
  static final String RECEIVER_ID = TrackingFilter.class.getName() + ".receiverId";
  static final String DOCUMENT_TYPE = TrackingFilter.class.getName() + ".documentType";

  private TrackingMatcher matcher;
  private TrackerRepository repository;
  private HttpServletRequestTrackerFactory trackerFactory;
  private HttpServletRequestSerializer requestSerializer;
  private HttpServletResponseSerializer responseSerializer;

  @Override
  public void init(FilterConfig config) {
    String conditions = config.getInitParameter("conditions");
    // The conditions path is resolved inside the web app's folder through getRealPath, so
    // "/WEB-INF/tracking.json" names a file under the app root.
    matcher = new JsonFileTrackingMatcher(
        new File(config.getServletContext().getRealPath(conditions)));
    repository = new FileTrackerRepository(Paths.get(config.getInitParameter("repository")));
    trackerFactory = new HttpServletRequestTrackerFactory(repository);
    requestSerializer = new HttpServletRequestXmlSerializer();
    responseSerializer = new HttpServletResponseXmlSerializer();
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    TrackInfo info = matcher.match(request);
    if (info == null || info.scope() == TrackInfo.Scope.NONE) {
      chain.doFilter(req, res);
      return;
    }

    // These attributes are set before record so that the factory's document takes the condition's
    // ids and type; a null value leaves any attribute already on the request in place.
    setIfPresent(request, INTERNAL_ID, info.internalId());
    setIfPresent(request, SENDER_ID, info.senderId());
    setIfPresent(request, RECEIVER_ID, info.receiverId());
    setIfPresent(request, DOCUMENT_TYPE, info.documentTypeId());

    TrackableHttpServletRequest trackedRequest = new TrackableHttpServletRequest(request);
    TrackableHttpServletResponse trackedResponse =
        new TrackableHttpServletResponse((HttpServletResponse) res);
    // Recording comes first so that the document folder exists before addContent below writes into
    // it; if the chain throws, the document stays saved with no contents.
    Document document = trackerFactory.record(trackedRequest);
    chain.doFilter(trackedRequest, trackedResponse);
    // Pushes text still buffered in the response writer through, so writer output becomes part of
    // the recorded body.
    trackedResponse.flushWriter();

    TrackInfo.Scope scope = info.scope();
    // REQUEST records only request.xml, RESPONSE only response.xml, and ALL records both.
    if (scope == TrackInfo.Scope.REQUEST || scope == TrackInfo.Scope.ALL) {
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      requestSerializer.write(trackedRequest, xml);
      repository.addContent(document, "request.xml", xml.toByteArray());
    }
    if (scope == TrackInfo.Scope.RESPONSE || scope == TrackInfo.Scope.ALL) {
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      responseSerializer.write(trackedResponse, xml);
      repository.addContent(document, "response.xml", xml.toByteArray());
    }
  }

  private static void setIfPresent(HttpServletRequest request, String name, String value) {
    if (value != null) {
      request.setAttribute(name, value);
    }
  }

}
