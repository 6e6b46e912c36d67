// Stand-in for the Atlassian host API: Active Objects' schema annotation @StringLength, not the real one.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The length of a String column (default 255); UNLIMITED for long text. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

    int UNLIMITED = -1;

    int value();
}
