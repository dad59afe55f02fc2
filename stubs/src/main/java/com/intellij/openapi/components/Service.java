// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
  Level[] value() default {};

  /**
   * Only PROJECT is declared here, while the platform also has APP.
   */
  enum Level { PROJECT }
}
