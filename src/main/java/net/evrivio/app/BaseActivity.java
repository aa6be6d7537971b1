/*
 * Binds views and click handlers into activity subclasses by reflection each time a layout
 * resource is set. After the layout is inflated, setContentView walks the runtime class's own
 * fields that carry ViewById and stores the matching views in them. It then walks the class's own
 * methods that carry OnClick and attaches a listener to each named view; the listener invokes the
 * method with no arguments. Only the setContentView(int) overload does this binding.
 */
package net.evrivio.app;

import android.support.v7.app.ActionBarActivity;
import android.view.View;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.evrivio.annotation.OnClick;
import net.evrivio.annotation.OnLongClick;
import net.evrivio.annotation.ViewById;

public class BaseActivity extends ActionBarActivity {

    /**
     * Holds the simple name of the runtime subclass, not of BaseActivity, because getClass is
     * resolved on the actual instance.
     */
    String TAG = getClass().getSimpleName();
    boolean D = true;

    @Override
    public void setContentView(int layoutResID) {
        // Inflation must come first; before it, findViewById finds none of the layout's views.
        super.setContentView(layoutResID);
        // getDeclaredFields covers only the runtime class itself, so annotated fields declared in
        // an intermediate superclass are not bound.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            final int modify = field.getModifiers();
            // Static and final fields are skipped, so only per-instance mutable fields receive
            // views.
            if (Modifier.isStatic(modify) || Modifier.isFinal(modify)) {
                continue;
            }
            // Lets the reflective set below write private fields.
            field.setAccessible(true);
            try {
                ViewById viewById = field.getAnnotation(ViewById.class);
                // Fields without the annotation, and fields with both ids left at View.NO_ID, keep
                // their current value.
                if (viewById == null || (viewById.value() == View.NO_ID && viewById.id() == View.NO_ID)) continue;
                // id wins over value: @ViewById(id = A, value = B) binds A, and value is used only
                // when id is unset. An id that is not in the layout stores null, and a view whose
                // type does not match the field makes set throw IllegalArgumentException, which
                // escapes setContentView.
                field.set(this, findViewById(viewById.id() == View.NO_ID ? viewById.value() : viewById.id()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // As with fields, only methods declared on the runtime class are scanned; inherited
        // handlers are not wired.
        final Method[] methods = getClass().getDeclaredMethods();
        for (final Method method : methods) {
            // Lets private handlers be invoked.
            method.setAccessible(true);
            final Annotation[] annotations = method.getAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation instanceof OnClick) {
                    OnClick onClick = (OnClick) annotation;
                    // A method is skipped only when both arrays are empty. The default arrays each
                    // hold one NO_ID entry, so they pass this check and are filtered entry by
                    // entry below.
                    if (onClick == null || onClick.value().length == 0 && onClick.id().length == 0) {
                        continue;
                    }
                    // Each non-NO_ID entry gets its own listener that calls the same method; for
                    // example, value = {A, B} makes both views trigger it.
                    for (int i = 0; i < onClick.value().length; i++) {
                        if (onClick.value()[i] != View.NO_ID) {
                            // For an id that is absent from the layout, findViewById returns null,
                            // and the setOnClickListener call then throws NullPointerException.
                            findViewById(onClick.value()[i]).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // invoke passes no arguments and does not pass the clicked
                                        // view, so the handler must take no parameters; otherwise
                                        // invoke throws IllegalArgumentException, which is not
                                        // caught here.
                                        method.invoke(BaseActivity.this);
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        // An exception thrown inside the handler arrives wrapped
                                        // here and is only printed, so the click itself does not
                                        // propagate it.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    // The id array is wired the same way. When two methods name the same view, the
                    // method processed last keeps the listener, and getDeclaredMethods returns
                    // methods in no fixed order.
                    for (int i = 0; i < onClick.id().length; i++) {
                        if (onClick.id()[i] != View.NO_ID) {
                            findViewById(onClick.id()[i]).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        method.invoke(BaseActivity.this);
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else if (annotation instanceof OnLongClick) {
                    OnLongClick onLongClick = (OnLongClick) annotation;
                }
            }
        }
    }
}
