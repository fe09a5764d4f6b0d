/*
 * Plain JUnit test that an anonymous FieldAccessor can be written against the schema interfaces
 * and used as a FieldReader, and that UnknownFieldException names the field index in its message.
 */
package printer.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import codec.FieldInput;
import codec.FieldOutput;
import types.DataType;

public class SchemaTest {
    @Test
    public void callersAccessorCompilesAndUnknownFieldsNameTheirIndex() {
        DataType text = new DataType() { };
        FieldAccessor accessor = new FieldAccessor() {
            public DataType getSchema() {
                return text;
            }

            public Object readFrom(FieldInput input) {
                return "value";
            }

            public void writeTo(FieldOutput output, Object value) {
            }
        };
        // At run time this cast works only if FieldAccessor extends FieldReader.
        assertSame(text, ((FieldReader) accessor).getSchema());
        assertEquals("value", accessor.readFrom(new FieldInput() { }));

        SchemaException unknown = new UnknownFieldException(7);
        assertEquals("An unknown field for index 7", unknown.getMessage());
    }
}
