/*
 * Builds content from decoded text and metadata; ResourceType keeps one factory per type.
 */
package app.sharing;

@FunctionalInterface
public interface ResourceFactory {
    ResourceContent createResource(String content, ResourceMetadata metadata);
}
