/*
 * Rebuilds the whole condition list from the file on each getConditions call, in file order. Each
 * JSON element becomes a TrackInfoCondition made of its name, its path patterns, its HTTP methods
 * and a TrackInfo built from the ids and the scope. lastModifiedTime reports the file's
 * modification time, and read failures surface as UncheckedIOException.
 */
package io.toro.martini.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;

/**
 * Reads the conditions from a JSON array in a file, in order. Each element has a "name",
 * "patterns" (path patterns), "methods" (HTTP method names, none meaning any), a lowercase
 * "scope", and optionally "internalId", "senderId", "receiverId" and "documentTypeId".
 */
final class JsonFileTrackingMatcher extends CollectionBackedTrackingMatcher {

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final File file;

  JsonFileTrackingMatcher(File file) {
    this.file = file;
  }

  @Override
  Collection<TrackInfoCondition> getConditions() {
    List<TrackInfoCondition> conditions = new ArrayList<>();
    try {
      for (JsonNode node : objectMapper.readTree(file)) {
        // path never returns null. An absent field gives a missing node, whose textValue is null,
        // and so does a non-text value, so "internalId": 7 leaves the id null. A missing or
        // unknown scope becomes NONE, which TrackingFilter passes through untracked.
        TrackInfo info = TrackInfo.builder()
            .internalId(node.path("internalId").textValue())
            .senderId(node.path("senderId").textValue())
            .receiverId(node.path("receiverId").textValue())
            .documentTypeId(node.path("documentTypeId").textValue())
            .scope(TrackInfo.Scope.fromValue(node.path("scope").textValue()))
            .build();
        conditions.add(new TrackInfoCondition(node.path("name").textValue(),
            new PatternsRequestCondition(texts(node.path("patterns")).toArray(new String[0])),
            new RequestMethodsRequestCondition(texts(node.path("methods")).stream()
                .map(RequestMethod::valueOf).toArray(RequestMethod[]::new)),
            info));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return conditions;
  }

  @Override
  long lastModifiedTime() {
    // File.lastModified returns 0 when the file is missing or cannot be read.
    return file.lastModified();
  }

  private static List<String> texts(JsonNode array) {
    List<String> texts = new ArrayList<>();
    // A missing node has no elements, which gives an empty list; asText turns numbers into text,
    // so 7 becomes "7".
    array.forEach(node -> texts.add(node.asText()));
    return texts;
  }

}
