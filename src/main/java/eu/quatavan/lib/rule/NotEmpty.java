package eu.quatavan.lib.rule;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// custom not empty annotation rule
@ValidateUsing(NotEmptyRule.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotEmpty {
    /**
     * If set to a value other than -1 sequencing feature is enabled for the current {@link
     * android.view.View}. This value is used to order the execution of this {@link
     * NotEmpty} among others.
     *
     * @return the sequence number for this rule so that the order of execution is maintained
     */
    int sequence() default -1;

    /**
     * A custom failure message.
     *
     * @return the default failure message.
     */
    String message() default "Required field";

    /**
     * Resource id of the failure message.
     *
     * @return Custom resId for the error message.
     */
    int messageResId() default 2131755884;

    /**
     * Specify whether the supplied string needs to be trimmed before doing a
     * {@link String#equals(Object)} comparison with the {@code emptyText()}.
     * <code>true</code> by default.
     *
     * @return whether to trim the string.
     */
    boolean trim() default true;

    /**
     * The string that should be ignored by this rule.
     *
     * @return The string that should be considered as empty or to be "ignored".
     */
    String emptyText() default "";

    /**
     * The resource ID of the string that should be ignored by this rule.
     *
     * @return The resId of the string that should be considered as empty or to be "ignored".
     */
    int emptyTextResId() default -1;
}
