// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the parameter names of a component method; each entry may hold several names separated by commas.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodDeclaration
{
    String[] parameterNames() default {};
}
