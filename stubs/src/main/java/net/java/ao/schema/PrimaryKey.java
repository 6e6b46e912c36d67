// Stand-in for the Atlassian host API: Active Objects' schema annotation @PrimaryKey, not the real one.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The primary key column, named by the value (else the property's UPPER_SNAKE name). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrimaryKey {

    String value() default "";
}
