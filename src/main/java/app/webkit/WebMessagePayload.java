package app.webkit;

import java.util.Objects;

/**
 * Message payload holding either a string or an array buffer, together with the ports passed along
 * with it.
 */
public class WebMessagePayload {
  private final String text;

  private final byte[] bytes;
  private final WebMessagePort[] ports;
  private final int type;

  /** Type of a payload that holds a string. */
  private static final int STRING = 0;

  /** Type of a payload that holds an array buffer. */
  private static final int ARRAY_BUFFER = 1;

  /**
   * String payload: bytes stay null and the type is STRING, so getString succeeds and the
   * array-buffer state never does.
   */
  public WebMessagePayload(final String data, WebMessagePort[] ports) {
    this.text = data;
    bytes = null;
    this.ports = ports;
    type = STRING;
  }

  /**
   * Throws IllegalStateException when the accessor's type differs from the stored one; the message
   * names the stored type first.
   */
  private void checkDataType(int expectedType) {
    if (expectedType != this.type) {
      throw new IllegalStateException(
          "Wrong data accessor type detected. "
              + typeName(this.type)
              + " expected, but got "
              + typeName(expectedType));
    }
  }

  private String typeName(int type) {
    switch (type) {
      case STRING:
        return "String";
      case ARRAY_BUFFER:
        return "ArrayBuffer";
      default:
        return "Unknown";
    }
  }

  /** Returns the string data; throws if this payload does not hold a string. */
  public String getString() {
    checkDataType(STRING);
    return text;
  }

  /**
   * Array-buffer payload: data must be non-null or requireNonNull throws, while ports are stored
   * as given.
   */
  public WebMessagePayload(final byte[] data, WebMessagePort[] ports) {
    Objects.requireNonNull(data);
    bytes = data;
    text = null;
    this.ports = ports;
    type = ARRAY_BUFFER;
  }
}
