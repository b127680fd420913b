/*
 * Jackson string value node that the XML writer emits as a CDATA section, so request and response
 * bodies that are not parsed as XML keep markup characters intact in the tracking document. Other
 * code sees it as an ordinary string node.
 */
package io.toro.martini.tracker;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.Objects;

final class CdataNode extends ValueNode {

  private final String value;

  CdataNode(String value) {
    this.value = value;
  }

  @Override
  public JsonToken asToken() {
    return JsonToken.VALUE_STRING;
  }

  @Override
  public void serialize(JsonGenerator jgen, SerializerProvider provider)
      throws IOException
  {
    if (value == null) {
      jgen.writeNull();
    } else {
      // The cast requires serialization through the XML data format; only this one string is
      // marked as CDATA, because the flag is reset right after writing it.
      ToXmlGenerator g = (ToXmlGenerator) jgen;
      g.setNextIsCData(true);
      jgen.writeString(value);
      g.setNextIsCData(false);
    }
  }

  @Override
  public JsonNodeType getNodeType() {
    return JsonNodeType.STRING;
  }

  @Override
  public String asText() {
    return value;
  }

  @Override public int hashCode() {
    return Objects.hash(value);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (o instanceof CdataNode) {
      return ((CdataNode) o).value.equals(value);
    }

    return false;
  }

}
