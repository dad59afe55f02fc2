// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

import java.util.LinkedHashMap;
import java.util.Map;

/** An annotation with its declared attribute values; it may itself be an attribute value. */
public class PsiAnnotation extends PsiElementBase implements PsiAnnotationMemberValue {
  private final String qualifiedName;
  private final Map<String, PsiAnnotationMemberValue> attributes = new LinkedHashMap<>();

  public PsiAnnotation(String qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  public PsiAnnotationMemberValue findDeclaredAttributeValue(String attributeName) {
    return attributes.get(attributeName);
  }

  /** The declared value, else the default of the annotation type's method of that name. */
  public PsiAnnotationMemberValue findAttributeValue(String attributeName) {
    PsiAnnotationMemberValue value = attributes.get(attributeName);
    if (value != null || getProject() == null) return value;
    PsiClass type = JavaPsiFacade.getInstance(getProject()).findClass(qualifiedName, getResolveScope());
    if (type == null) return null;
    for (PsiMethod method : type.getMethods()) {
      if (method.getName().equals(attributeName)) return method.getDefaultValue();
    }
    return null;
  }

  public <T extends PsiAnnotationMemberValue> T setDeclaredAttributeValue(String attributeName, T value) {
    if (value == null) attributes.remove(attributeName);
    else attributes.put(attributeName, adopt(this, value));
    changed();
    return value;
  }

  public void delete() {
    ((PsiModifierList)getParent()).remove(this);
  }

  /**
   * Leaves out the attributes.
   */
  @Override
  public String getText() {
    return "@" + qualifiedName;
  }
}
