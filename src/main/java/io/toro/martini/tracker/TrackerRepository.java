package io.toro.martini.tracker;

/**
 * Where tracked documents, their types and their contents are recorded.
 */
interface TrackerRepository {

  /**
   * Returns the type of that name, or null if none was saved.
   */
  Document.Type findType(String name);

  void saveType(Document.Type type);

  void saveDocument(Document document);

  /**
   * Adds a named content to a saved document.
   */
  void addContent(Document document, String name, byte[] content);

}
