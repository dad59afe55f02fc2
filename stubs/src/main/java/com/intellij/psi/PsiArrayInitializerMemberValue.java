// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

/** An array attribute value such as {@code {A.class, B.class}}. */
public class PsiArrayInitializerMemberValue extends PsiElementBase implements PsiAnnotationMemberValue {
  private final PsiAnnotationMemberValue[] initializers;

  public PsiArrayInitializerMemberValue(PsiAnnotationMemberValue... initializers) {
    this.initializers = initializers;
    for (PsiAnnotationMemberValue initializer : initializers) adopt(this, initializer);
  }

  public PsiAnnotationMemberValue[] getInitializers() {
    return initializers;
  }

  @Override
  public String getText() {
    // The text is rebuilt with comma-space separators, while the platform returns the source text
    // as written.
    StringBuilder text = new StringBuilder("{");
    for (PsiAnnotationMemberValue initializer : initializers) text.append(text.length() > 1 ? ", " : "").append(initializer.getText());
    return text.append('}').toString();
  }
}
