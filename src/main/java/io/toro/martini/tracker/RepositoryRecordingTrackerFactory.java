package io.toro.martini.tracker;

import java.util.UUID;

/**
 * Creates a {@link Document} for a tracked source and records it in a {@link TrackerRepository}.
 */
abstract class RepositoryRecordingTrackerFactory<T> {

  private final TrackerRepository repository;

  RepositoryRecordingTrackerFactory(TrackerRepository repository) {
    this.repository = repository;
  }

  /**
   * Creates the document of source; id is the internal id to use when source names none.
   */
  protected abstract Document createDocument(String id, T source);

  /**
   * Returns the repository's type of that name, creating and saving it first when there is none.
   */
  protected Document.Type createOrGetType(String name) {
    Document.Type type = repository.findType(name);
    if (type == null) {
      type = new Document.Type(name);
      repository.saveType(type);
    }
    return type;
  }

  /**
   * Creates the document of source with a fresh random id as default, and saves it.
   */
  Document record(T source) {
    Document document = createDocument(UUID.randomUUID().toString(), source);
    repository.saveDocument(document);
    return document;
  }

}
