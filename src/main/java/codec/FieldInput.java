package codec;

/** The source a field value is read from. */
public interface FieldInput {
}
