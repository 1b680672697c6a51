/*
 * Declares a field annotation, kept at runtime, that Saripaar checks through PhoneValidRule. It
 * supplies the failure message, a message resource id and a sequence value.
 */
package eu.quatavan.lib.rule;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@ValidateUsing(PhoneValidRule.class)
public @interface PhoneValid {
    String message() default "Phone number is not valid";
    int messageResId() default 2131755621;
    int sequence() default -1;
}
