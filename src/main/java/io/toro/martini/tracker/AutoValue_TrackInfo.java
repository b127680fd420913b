/*
 * Immutable value holding optional internal, sender, receiver and document type ids plus a
 * required scope, with a builder that collects the fields and rejects a missing scope.
 * TrackInfo.builder() hands out the Builder here. Its setters return the same builder for
 * chaining, and build() copies the current fields into a new instance, so later setter calls don't
 * change instances already built. equals and hashCode cover all five fields, which is what
 * TrackInfoCondition.combine relies on when it compares two configurations.
 */
package io.toro.martini.tracker;

import javax.annotation.Nullable;

final class AutoValue_TrackInfo extends TrackInfo {

  private final String internalId;
  private final String senderId;
  private final String receiverId;
  private final String documentTypeId;
  /**
   * Never null in a built instance, because build() refuses a missing scope; equals and hashCode
   * rely on that.
   */
  private final Scope scope;

  private AutoValue_TrackInfo(
      @Nullable String internalId,
      @Nullable String senderId,
      @Nullable String receiverId,
      @Nullable String documentTypeId,
      Scope scope) {
    this.internalId = internalId;
    this.senderId = senderId;
    this.receiverId = receiverId;
    this.documentTypeId = documentTypeId;
    this.scope = scope;
  }

  @Nullable
  @Override
  public String internalId() {
    return internalId;
  }

  @Nullable
  @Override
  public String senderId() {
    return senderId;
  }

  @Nullable
  @Override
  public String receiverId() {
    return receiverId;
  }

  @Nullable
  @Override
  public String documentTypeId() {
    return documentTypeId;
  }

  @Override
  public Scope scope() {
    return scope;
  }

  @Override
  public String toString() {
    return "TrackInfo{"
        + "internalId=" + internalId + ", "
        + "senderId=" + senderId + ", "
        + "receiverId=" + receiverId + ", "
        + "documentTypeId=" + documentTypeId + ", "
        + "scope=" + scope
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any TrackInfo, not only this class, and compares through its accessors; the four ids
    // compare null-safely, so two null ids count as equal.
    if (o instanceof TrackInfo) {
      TrackInfo that = (TrackInfo) o;
      return (this.internalId == null ? that.internalId() == null : this.internalId.equals(that.internalId()))
          && (this.senderId == null ? that.senderId() == null : this.senderId.equals(that.senderId()))
          && (this.receiverId == null ? that.receiverId() == null : this.receiverId.equals(that.receiverId()))
          && (this.documentTypeId == null ? that.documentTypeId() == null : this.documentTypeId.equals(that.documentTypeId()))
          && this.scope.equals(that.scope());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is mixed in by multiplying by 1000003 and XORing its hash, with 0 for a null id.
    // With all four ids null, h ends as 1000003 to the fifth power, wrapped to 32 bits, XORed with
    // scope.hashCode().
    h *= 1000003;
    h ^= (internalId == null) ? 0 : internalId.hashCode();
    h *= 1000003;
    h ^= (senderId == null) ? 0 : senderId.hashCode();
    h *= 1000003;
    h ^= (receiverId == null) ? 0 : receiverId.hashCode();
    h *= 1000003;
    h ^= (documentTypeId == null) ? 0 : documentTypeId.hashCode();
    h *= 1000003;
    h ^= scope.hashCode();
    return h;
  }

  static final class Builder extends TrackInfo.Builder {
    private String internalId;
    private String senderId;
    private String receiverId;
    private String documentTypeId;
    private Scope scope;
    Builder() {
    }
    @Override
    public TrackInfo.Builder internalId(@Nullable String internalId) {
      this.internalId = internalId;
      return this;
    }
    @Override
    public TrackInfo.Builder senderId(@Nullable String senderId) {
      this.senderId = senderId;
      return this;
    }
    @Override
    public TrackInfo.Builder receiverId(@Nullable String receiverId) {
      this.receiverId = receiverId;
      return this;
    }
    @Override
    public TrackInfo.Builder documentTypeId(@Nullable String documentTypeId) {
      this.documentTypeId = documentTypeId;
      return this;
    }
    @Override
    public TrackInfo.Builder scope(Scope scope) {
      // A null scope fails here at once, rather than later in build().
      if (scope == null) {
        throw new NullPointerException("Null scope");
      }
      this.scope = scope;
      return this;
    }
    @Override
    public TrackInfo build() {
      // Collects the names of unset required properties; only scope is required, so calling
      // build() before scope() throws IllegalStateException with a message ending in " scope".
      String missing = "";
      if (this.scope == null) {
        missing += " scope";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TrackInfo(
          this.internalId,
          this.senderId,
          this.receiverId,
          this.documentTypeId,
          this.scope);
    }
  }

}
