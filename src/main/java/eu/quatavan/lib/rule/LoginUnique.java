package eu.quatavan.lib.rule;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// unique login annotation rule
@ValidateUsing(LoginUniqueRule.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LoginUnique {
    /**
     * If set to a value other than -1 sequencing feature is enabled for the current {@link
     * android.view.View}. This value is used to order the execution of this {@link
     * LoginUnique} among others.
     *
     * @return the sequence number for this rule so that the order of execution is maintained
     */
    int sequence() default -1;

    /**
     * A custom failure message.
     *
     * @return the default failure message.
     */
    String message() default "Login occupied by another user";

    /**
     * Resource id of the failure message.
     *
     * @return Custom resId for the error message.
     */
    int messageResId() default 2131755617;
}
