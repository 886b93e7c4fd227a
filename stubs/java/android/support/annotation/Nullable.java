/*
 * Stand-in for android.support.annotation.Nullable from the Android support annotations library
 * (com.android.support:support-annotations), which no registry here serves. It only marks a value
 * that may be null; the project puts it on constructor parameters (TimelineRecyclerView).
 */
package android.support.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface Nullable {
}
