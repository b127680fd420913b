/*
 * Checks how TrackInfo parses scopes and validates its builder, and how TrackInfoCondition matches
 * requests and combines.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;

class TrackInfoTest {

  @Test
  void scopeFromValueTakesOnlyTheExactLowercaseName() {
    assertEquals(TrackInfo.Scope.REQUEST, TrackInfo.Scope.fromValue("request"));
    // Matching is case-sensitive: an uppercase name and null both fall back to NONE rather than
    // throwing.
    assertEquals(TrackInfo.Scope.NONE, TrackInfo.Scope.fromValue("REQUEST"));
    assertEquals(TrackInfo.Scope.NONE, TrackInfo.Scope.fromValue(null));
  }

  @Test
  void buildWithoutScopeThrows() {
    // Setting ids without a scope is not enough, because build demands a scope.
    assertThrows(IllegalStateException.class, () -> TrackInfo.builder().internalId("id").build());
  }

  @Test
  void conditionMatchesMethodAndPattern() {
    TrackInfoCondition condition = new TrackInfoCondition("orders",
        new PatternsRequestCondition("/orders/**"),
        new RequestMethodsRequestCondition(RequestMethod.POST),
        TrackInfo.create(TrackInfo.Scope.ALL));

    assertNotNull(condition.getMatchingCondition(new MockHttpServletRequest("POST", "/orders/7")));
    assertNull(condition.getMatchingCondition(new MockHttpServletRequest("GET", "/orders/7")));
    assertNull(condition.getMatchingCondition(new MockHttpServletRequest("POST", "/items/7")));
  }

  @Test
  void combiningDifferentTrackInfoThrows() {
    // Null pattern and method conditions are accepted here; combine rejects the pair because their
    // TrackInfo differ, one being ALL and the other none().
    TrackInfoCondition all = new TrackInfoCondition("a", null, null,
        TrackInfo.create(TrackInfo.Scope.ALL));
    TrackInfoCondition none = new TrackInfoCondition("b", null, null, TrackInfo.none());
    assertThrows(IllegalArgumentException.class, () -> all.combine(none));
  }

}
