package printer.schema;

/**
 * Thrown for a field index that is not known.
 */
public final class UnknownFieldException extends SchemaException {

  public UnknownFieldException(String message) {
    super(message);
  }

  /**
   * Builds the message from the field index the caller could not resolve.
   */
  public UnknownFieldException(int number) {
    this("An unknown field for index " + number);
  }
}
