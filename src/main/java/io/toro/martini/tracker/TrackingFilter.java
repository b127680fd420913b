package io.toro.martini.tracker;

/**
 * Tracks the requests and responses of a web app.
 */
public class TrackingFilter {

  /**
   * Names of the request attributes that override a tracked document's ids.
   */
  static final String INTERNAL_ID = TrackingFilter.class.getName() + ".internalId";
  static final String SENDER_ID = TrackingFilter.class.getName() + ".senderId";
  static final String RECEIVER_ID = TrackingFilter.class.getName() + ".receiverId";
  static final String DOCUMENT_TYPE = TrackingFilter.class.getName() + ".documentType";

  public TrackingFilter() {
  }

}
