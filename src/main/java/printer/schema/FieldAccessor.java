package printer.schema;

/**
 * Reads and writes the value of a field.
 */
public interface FieldAccessor extends FieldWriter, FieldReader {

  /**
   * Returns the data type of this field.
   *
   * @return the {@link types.DataType} of this field
   */
  @Override
  types.DataType getSchema();
}
