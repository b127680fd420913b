/*
 * Pairs a TrackInfo with Spring URL-pattern and HTTP-method conditions, so that a request can be
 * mapped to a tracking configuration. CollectionBackedTrackingMatcher asks each condition for
 * getMatchingCondition and takes getInfo from the first non-null result, so the order of its
 * collection decides which configuration wins when several match.
 */
package io.toro.martini.tracker;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;

/**
 * A condition for a {@link TrackInfo}. The field {@code info} holds the track configuration, the
 * remaining fields (name, patternsCondition, and methodsCondition) are used to check if the given
 * condition accepts the current request.
 */
final class TrackInfoCondition implements RequestCondition<TrackInfoCondition> {

  private final String name;
  private final PatternsRequestCondition patternsCondition;
  private final RequestMethodsRequestCondition methodsCondition;
  private final TrackInfo info;

  TrackInfoCondition(String name,
                     PatternsRequestCondition patternsCondition,
                     RequestMethodsRequestCondition methodsCondition,
                     TrackInfo info) {
    this.name = name;
    // A null condition is replaced with an empty one, so combine, getMatchingCondition and
    // compareTo never dereference null.
    this.patternsCondition = patternsCondition == null
        ? new PatternsRequestCondition(new String[0]) : patternsCondition;
    this.methodsCondition = methodsCondition == null
        ? new RequestMethodsRequestCondition(new RequestMethod[0]) : methodsCondition;
    this.info = Objects.requireNonNull(info, "null trackInfo");
  }

  public TrackInfo getInfo() {
    return info;
  }

  @Override
  public TrackInfoCondition combine(TrackInfoCondition other) {
    // Only conditions with equal TrackInfo can merge; the names are joined with '#', so "a" and
    // "b" give "a#b".
    if (!getInfo().equals(other.info)) {
      throw new IllegalArgumentException("Cannot combine different TrackInfo. "
          + getInfo() + " - " + other.getInfo());
    }

    String name = this.name + "#" + other.name;
    PatternsRequestCondition patterns = patternsCondition.combine(other.patternsCondition);
    RequestMethodsRequestCondition methods = methodsCondition.combine(other.methodsCondition);

    return new TrackInfoCondition(name, patterns, methods, info);
  }

  @Override
  public TrackInfoCondition getMatchingCondition(HttpServletRequest request) {
    // The method is checked before the path; failing either returns null, meaning no match.
    RequestMethodsRequestCondition methods = this.methodsCondition.getMatchingCondition(request);
    if (methods == null) {
      return null;
    }

    PatternsRequestCondition patterns = this.patternsCondition.getMatchingCondition(request);
    if (patterns == null) {
      return null;
    }

    // Returns a fresh condition built from this one's own patterns and methods, not the narrowed
    // ones just computed.
    return new TrackInfoCondition(name, patternsCondition, methodsCondition, info);
  }

  @Override
  public int compareTo(TrackInfoCondition other, HttpServletRequest request) {
    // Methods decide the order only for HEAD requests; otherwise, or on a tie, the pattern
    // comparison Spring performs decides.
    if (HttpMethod.HEAD.matches(request.getMethod())) {
      int result = this.methodsCondition.compareTo(other.methodsCondition, request);
      if (result != 0) return result;
    }

    return this.patternsCondition.compareTo(other.patternsCondition, request);
  }

}
