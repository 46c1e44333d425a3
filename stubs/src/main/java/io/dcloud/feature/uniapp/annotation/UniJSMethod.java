/*
 * Stand-in for the uni-app host SDK (not the real SDK): marks a module method that a page's
 * JavaScript may call. A real app uses the uni-app SDK instead.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host calls the method on the UI thread. */
    boolean uiThread() default true;
}
