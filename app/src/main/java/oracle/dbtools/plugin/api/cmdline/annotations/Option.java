package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * An option {@code --name}: followed by its value, or a Boolean flag when it has no argument.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Option {
    String name();

    boolean hasArgument() default true;

    TranslatableText description();
}
