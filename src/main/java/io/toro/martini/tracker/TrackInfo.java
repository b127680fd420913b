package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * Track configuration
 */
@AutoValue
abstract class TrackInfo {

  /**
   * Creates a {@code TrackInfo} that will cause no request and response to be tracked.
   */
  public static TrackInfo none() {
    // Equal to create(Scope.NONE).
    return builder().scope(Scope.NONE).build();
  }

  /**
   * Creates a {@code TrackInfo} based on the given {@code scope}. All other fields are left unset.
   */
  public static TrackInfo create(Scope scope) {
    return builder().scope(scope).build();
  }

  public static Builder builder() {
    return new AutoValue_TrackInfo.Builder();
  }

  /**
   * Internal id of this track info.
   */
  @Nullable
  public abstract String internalId();

  /**
   * Sender id of this track info.
   */
  @Nullable
  public abstract String senderId();

  /**
   * Receiver id of this track info.
   */
  @Nullable
  public abstract String receiverId();

  /**
   * The document type id of this track info.
   */
  @Nullable
  public abstract String documentTypeId();

  /**
   * A scope of this track info.
   */
  public abstract Scope scope();

  /**
   * A scope to configure which of the incoming request and outgoing response should be tracked.
   */
  public enum Scope {

    /**
     * Indicates that the request/response associated with this tracker info should not be tracked.
     */
    NONE,

    /**
     * Indicates that the incoming request associated with this tracker info should be tracked.
     */
    REQUEST,

    /**
     * Indicates that the outgoing response associated with this tracker info should be tracked.
     */
    RESPONSE,

    /**
     * Indicates that both the incoming request and the outgoing response associated with this
     * tracker info should be tracked.
     */
    ALL;

    /**
     * Matches only the exact lowercase constant name. For example, "request" gives REQUEST, while
     * "REQUEST", "Request" or unknown text give NONE. Null also gives NONE.
     */
    static Scope fromValue(String text) {
      if (text == null) {
        return NONE;
      }

      for (Scope value : Scope.values()) {
        if (value.name().toLowerCase().equals(text)) {
          return value;
        }
      }
      return Scope.NONE;
    }

  }

  /**
   * build() throws IllegalStateException unless scope was set.
   */
  public abstract static class Builder {

    public abstract Builder internalId(String internalId);

    public abstract Builder senderId(String senderId);

    public abstract Builder receiverId(String receiverId);

    public abstract Builder documentTypeId(String documentTypeId);

    public abstract Builder scope(Scope scope);

    public abstract TrackInfo build();

  }

}
