package codec;

/** The target a field value is written to. */
public interface FieldOutput {
}
