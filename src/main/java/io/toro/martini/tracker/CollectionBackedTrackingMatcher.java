package io.toro.martini.tracker;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

/**
 * Caches the conditions and reloads them only when lastModifiedTime() moves past the last value
 * seen. A negative time forces a reload on every call.
 */
abstract class CollectionBackedTrackingMatcher implements TrackingMatcher {

  private final AtomicLong lastKnownModifiedTime = new AtomicLong(-1);
  private volatile Collection<TrackInfoCondition> conditions = new CopyOnWriteArraySet<>();

  @Override
  public final TrackInfo match(HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    // Reload the conditions when they changed or when no modification time is known. The new set
    // replaces the old one whole, so a concurrent match sees either of them, never an empty one.
    long lmt = lastModifiedTime();
    if (lastKnownModifiedTime.get() < lmt || lmt < 0) {
      lastKnownModifiedTime.set(lmt);
      conditions = new CopyOnWriteArraySet<>(getConditions());
    }

    // The first matching condition in set order wins, and that order is insertion order. No match
    // returns null, not TrackInfo.none().
    return conditions.stream()
        .filter(c -> c.getMatchingCondition(request) != null)
        .findFirst()
        .map(TrackInfoCondition::getInfo)
        .orElse(null);
  }

  /**
   * Gets the current collection of conditions.
   */
  abstract Collection<TrackInfoCondition> getConditions();

  /**
   * Returns the last modified time of this matcher.
   */
  abstract long lastModifiedTime();

}
