/*
 * Runtime-retained field annotation that names the view which BaseActivity.setContentView stores
 * in the field; id takes precedence over value.
 */
package net.evrivio.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewById {
    int value() default View.NO_ID;

    int id() default View.NO_ID;
}
