/*
 * A shared stateless encoder that casts the value to String and the context to
 * ValueEncoderContext, then passes the string to the context's d method. A value of any other type
 * fails with ClassCastException.
 */
package unnamed;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.io.IOException;

public final class StringValueEncoder implements ValueEncoder {
    public static final StringValueEncoder instance = new StringValueEncoder();

    @Override
    public final void a(Object value, Object context) throws IOException {
        String str = (String) value;
        ValueEncoderContext valueEncoderContext = (ValueEncoderContext) context;
        JsonDataEncoderBuilder.TimestampEncoder timestampEncoder = JsonDataEncoderBuilder.a;
        valueEncoderContext.d(str);
    }

}
