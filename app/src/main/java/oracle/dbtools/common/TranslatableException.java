/*
 * Keeps the Translatable alongside the ordinary Throwable message, which is the Translatable's
 * default-locale text taken once, at construction.
 */
package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An exception whose message can be translated.
 */
public class TranslatableException extends Exception {
    public TranslatableException(Translatable message, Throwable cause) {
        super(message.toString(), cause);
        this.message = message;
    }

    public Translatable getTranslatableMessage() {
        return message;
    }

    private final Translatable message;
    private static final long serialVersionUID = 1L;
}
