package types;

/** The data type of a schema field. */
public interface DataType {
}
