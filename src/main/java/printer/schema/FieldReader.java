package printer.schema;

/**
 * Reads a field value from a {@link codec.FieldInput}.
 */
public interface FieldReader {

  /**
   * Returns the data type of this field.
   *
   * @return the {@link types.DataType} of this field
   */
  types.DataType getSchema();

  /**
   * Reads the value of the field from the input.
   *
   * @param input the source
   * @return the value of this field
   */
  Object readFrom(codec.FieldInput input);
}
