/*
 * Runtime-retained annotation for methods or fields that lists the view ids to bind clicks to.
 * BaseActivity reads both value and id, and each defaults to a single View.NO_ID entry.
 */
package net.evrivio.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    int[] value() default View.NO_ID;

    int[] id() default View.NO_ID;
}
