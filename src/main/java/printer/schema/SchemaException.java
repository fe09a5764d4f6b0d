package printer.schema;

/**
 * Thrown when an error occurred with schema.
 */
public abstract class SchemaException extends IllegalArgumentException {

  /**
   * Unchecked, so schema errors need no throws clause on callers.
   */
  public SchemaException(String message) {
    super(message);
  }

  public SchemaException(String message, Throwable cause) {
    super(message, cause);
  }
}
