/*
 * Holds one tracked document's ids, sender, receiver, user, time and type, all set once through a
 * Builder whose setters each store one value and return the same builder for chaining. build
 * copies the builder's current values into a new Document, so later builder calls never change a
 * Document already built.
 */
package io.toro.martini.tracker;

/**
 * Immutable tracked document: who sent what to whom, and when.
 */
final class Document {

  private final String internalId;
  private final String externalId;
  private final String receiverId;
  private final String senderId;
  private final String username;
  private final long timestamp;
  private final Type type;

  /**
   * Nothing is checked here: any field the builder never set stays null, and the timestamp stays
   * 0.
   */
  private Document(Builder builder) {
    this.internalId = builder.internalId;
    this.externalId = builder.externalId;
    this.receiverId = builder.receiverId;
    this.senderId = builder.senderId;
    this.username = builder.username;
    this.timestamp = builder.timestamp;
    this.type = builder.type;
  }

  static Builder builder() {
    return new Builder();
  }

  String internalId() {
    return internalId;
  }

  String externalId() {
    return externalId;
  }

  String receiverId() {
    return receiverId;
  }

  String senderId() {
    return senderId;
  }

  String username() {
    return username;
  }

  long timestamp() {
    return timestamp;
  }

  Type type() {
    return type;
  }

  /**
   * A document type, known by its name.
   */
  static final class Type {

    /**
     * Type defines no equals, so two Type objects with one name are different objects; compare
     * them by name().
     */
    private final String name;

    Type(String name) {
      this.name = name;
    }

    String name() {
      return name;
    }

  }

  /**
   * One builder may build several documents, and each build takes a snapshot of the fields at that
   * moment.
   */
  static final class Builder {
    private String internalId;
    private String externalId;
    private String receiverId;
    private String senderId;
    private String username;
    private long timestamp;
    private Type type;

    Builder internalId(String internalId) {
      this.internalId = internalId;
      return this;
    }

    Builder externalId(String externalId) {
      this.externalId = externalId;
      return this;
    }

    Builder receiverId(String receiverId) {
      this.receiverId = receiverId;
      return this;
    }

    Builder senderId(String senderId) {
      this.senderId = senderId;
      return this;
    }

    Builder username(String username) {
      this.username = username;
      return this;
    }

    Builder timestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    Builder type(Type type) {
      this.type = type;
      return this;
    }

    Document build() {
      return new Document(this);
    }
  }

}
