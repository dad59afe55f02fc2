// Stand-in for the host IDE platform API.
package org.jetbrains.annotations;

import java.lang.annotation.*;

/**
 * The library's ApiStatus also declares Obsolete and ScheduledForRemoval; this stub does not.
 */
public final class ApiStatus {
  @Documented
  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
  public @interface Internal {
  }

  @Documented
  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
  public @interface Experimental {
  }
}
