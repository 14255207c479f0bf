/*
 * Declares private fields for a resource type's id, documentation, parameters, methods and nested
 * sub-resources.
 */
package emds.epi.decl.modell.wadl;

import java.util.List;

/**
 * Optional resource type definition.
 */
public class ResourceType {

    private String id;
    private Doc doc;
    private List<Parameter> parameters;
    private List<AbstractMethod> methods;
    private List<Resource> subResources;

}
