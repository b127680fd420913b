package io.toro.martini.tracker;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the track configuration of a request.
 */
interface TrackingMatcher {

  /**
   * Returns the {@link TrackInfo} of request, or null if it is not tracked.
   */
  TrackInfo match(HttpServletRequest request);

}
