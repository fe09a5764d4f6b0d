package printer.schema;

/**
 * Writes the value of a field into a {@link codec.FieldOutput}.
 */
public interface FieldWriter {

  /**
   * Returns the data type of this field.
   *
   * @return the {@link types.DataType} of this field
   */
  types.DataType getSchema();

  /**
   * Writes the value of the field to the output.
   *
   * @param output the target
   * @param value  the field value
   */
  void writeTo(codec.FieldOutput output, Object value);
}
