// Stand-in for the Atlassian host API (atlassian-spring-scanner), not the real one.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a bean that exists only when the host is Bitbucket; the value is the bean name. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BitbucketComponent {
    String value() default "";
}
