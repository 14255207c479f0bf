package emds.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * an annotation to describe an orchestra function.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OrchestraFunction {
    // not optional
    String description();

    // optional
    String author() default "[unassigned]";

    // not optional
    String date();
}
