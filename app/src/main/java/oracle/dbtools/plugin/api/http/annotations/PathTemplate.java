package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A path such as {@code /items/:id} or {@code /files/:path*}: {@code :name} matches one segment,
 * {@code :name*} and {@code *} match the rest of the path. The values matched become request
 * attributes of those names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    String value();

    /**
     * The methods answered; none listed means every method.
     */
    String[] methods() default {};

    /**
     * Whether other templates may match the same paths; such a template gives way to one that
     * does not overlap.
     */
    boolean overlaps() default false;

    /**
     * The privilege the user must hold; empty for none.
     */
    String requiresPrivilege() default "";
}
