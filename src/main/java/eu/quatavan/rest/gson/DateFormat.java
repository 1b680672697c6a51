/*
 * Runtime-retained annotation for fields that carries a single pattern string in value().
 */
package eu.quatavan.rest.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DateFormat {
	String value();
}
