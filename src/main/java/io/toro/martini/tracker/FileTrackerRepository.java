/*
 * Maps types and documents onto folders and files. saveType and saveDocument create folders, while
 * addContent writes into a document's folder, which only saveDocument creates, so a document must
 * be saved before content is added. Every IOException is rethrown as UncheckedIOException.
 */
package io.toro.martini.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Keeps everything in files under a root folder: a type is the folder {@code <root>/<type name>},
 * a document the folder {@code <type folder>/<internal id>} holding {@code document.properties}
 * and one file per content.
 */
final class FileTrackerRepository implements TrackerRepository {

  private final Path root;

  FileTrackerRepository(Path root) {
    this.root = root;
  }

  @Override
  public Document.Type findType(String name) {
    // A type exists exactly when its folder does, and each call returns a new Type with that name.
    return Files.isDirectory(root.resolve(name)) ? new Document.Type(name) : null;
  }

  @Override
  public void saveType(Document.Type type) {
    try {
      // createDirectories also succeeds when the folder already exists, so saving a type twice is
      // harmless.
      Files.createDirectories(root.resolve(type.name()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void saveDocument(Document document) {
    Properties properties = new Properties();
    // Properties is a Hashtable, so a null id, username or type name makes setProperty throw
    // NullPointerException before any file is touched.
    properties.setProperty("internalId", document.internalId());
    properties.setProperty("externalId", document.externalId());
    properties.setProperty("receiverId", document.receiverId());
    properties.setProperty("senderId", document.senderId());
    properties.setProperty("username", document.username());
    properties.setProperty("timestamp", Long.toString(document.timestamp()));
    properties.setProperty("type", document.type().name());

    Path folder = folderOf(document);
    try {
      Files.createDirectories(folder);
      // Saving a document again with the same type and internal id rewrites document.properties
      // from scratch.
      try (OutputStream out = Files.newOutputStream(folder.resolve("document.properties"))) {
        properties.store(out, null);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void addContent(Document document, String name, byte[] content) {
    try {
      // Files.write creates or truncates the file, and it fails with an IOException when the
      // document folder does not exist.
      Files.write(folderOf(document).resolve(name), content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private Path folderOf(Document document) {
    return root.resolve(document.type().name()).resolve(document.internalId());
  }

}
