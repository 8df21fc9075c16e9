/* Stand-in for the maker's util library (not served): field mark for GsonExtensionUtil. */
package my.com.elnefen.SSMobileUtilEngine.parser.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a request-only field: GsonExtensionUtil's Gson writes it but does not read it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GsonExclusionSerializer {
}
