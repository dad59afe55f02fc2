// Stand-in for the host IDE platform API.
package org.jetbrains.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE, ElementType.PACKAGE, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
public @interface Nls {
  Capitalization capitalization() default Capitalization.NotSpecified;

  // The library's enum also has Title; this stub does not.
  enum Capitalization { NotSpecified, Sentence }
}
