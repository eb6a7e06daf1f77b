package oracle.dbtools.rest.resource.generator;

/**
 * Names the bundle oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages for TranslatableMessage.
 */
public final class ResourceGeneratorMessages {
    private ResourceGeneratorMessages() {
    }
}
