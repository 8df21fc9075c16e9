/* Stand-in for the maker's util library (not served): the kit's Gson with two field marks. */
package my.com.elnefen.SSMobileUtilEngine.parser;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;

import my.com.elnefen.SSMobileUtilEngine.parser.annotations.GsonExclusionDeserializer;
import my.com.elnefen.SSMobileUtilEngine.parser.annotations.GsonExclusionSerializer;

/**
 * Builds the Gson the kit uses for payloads.
 */
public class GsonExtensionUtil {

    private GsonExtensionUtil() {}

    /**
     * Returns a Gson (not a builder, despite the name). The marks are read by where the kit puts
     * them: {@link GsonExclusionSerializer} sits on request-only fields, so those are skipped when
     * deserialising; {@link GsonExclusionDeserializer} sits on response-only fields, so those are
     * skipped when serialising.
     */
    public static Gson createExtendedGsonBuilder() {
        return new GsonBuilder()
                .addSerializationExclusionStrategy(skipFieldsMarked(GsonExclusionDeserializer.class))
                .addDeserializationExclusionStrategy(skipFieldsMarked(GsonExclusionSerializer.class))
                .create();
    }

    private static ExclusionStrategy skipFieldsMarked(final Class<? extends Annotation> mark) {
        return new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return field.getAnnotation(mark) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };
    }
}
