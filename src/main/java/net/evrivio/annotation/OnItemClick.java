/*
 * Runtime-retained annotation for fields or methods. It carries a single view id plus position and
 * item ids, and each of the four defaults to View.NO_ID.
 */
package net.evrivio.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnItemClick {
    int value() default View.NO_ID;

    int id() default View.NO_ID;

    int positionId() default View.NO_ID;

    int itemId() default View.NO_ID;
}
