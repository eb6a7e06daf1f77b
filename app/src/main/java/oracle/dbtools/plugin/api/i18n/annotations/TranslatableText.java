package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A text of a message bundle: the bundle is the resource named after {@code type}, the text is
 * its entry {@code id}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TranslatableText {
    Class<?> type();

    String id();
}
