package emds.webservice.factory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that is exported as a web service operation and names its parameters; each entry may hold
 * several names separated by commas.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExportServiceMethod
{
    String[] parameterNames() default {};
}
