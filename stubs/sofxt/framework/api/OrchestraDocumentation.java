// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a field of a transferred type for the generated documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OrchestraDocumentation
{
    String description();
}
