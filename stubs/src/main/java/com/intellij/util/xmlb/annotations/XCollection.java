// Stand-in for the host IDE platform API.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XCollection {
  String propertyElementName() default "";

  // Unlike the library, where style defaults to v1, this stub has no default and no v1.
  Style style();

  enum Style {v2}
}
