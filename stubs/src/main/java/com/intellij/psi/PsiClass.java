// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiMemberBase;

import java.util.ArrayList;
import java.util.List;

/** A class built in code; top-level classes join a project through {@link PsiManager#addClass}. */
public class PsiClass extends PsiMemberBase {
  private final String qualifiedName;
  private final List<PsiMethod> methods = new ArrayList<>();
  private final List<PsiField> fields = new ArrayList<>();
  private final List<PsiClass> innerClasses = new ArrayList<>();
  private Project project;

  public PsiClass(String qualifiedName) {
    super(qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1));
    this.qualifiedName = qualifiedName;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  @Override
  public Project getProject() {
    return project != null ? project : super.getProject();
  }

  void setProject(Project project) {
    this.project = project;
  }

  /** Adds a method, field or inner class. */
  public PsiElement add(PsiElement member) {
    adopt(this, member);
    if (member instanceof PsiMethod) methods.add((PsiMethod)member);
    else if (member instanceof PsiField) fields.add((PsiField)member);
    else innerClasses.add((PsiClass)member);
    changed();
    return member;
  }

  /** Classes built here have no superclass. */
  public PsiClass getSuperClass() {
    return null;
  }

  public PsiMethod[] getMethods() {
    return methods.toArray(new PsiMethod[0]);
  }

  public PsiField[] getFields() {
    return fields.toArray(new PsiField[0]);
  }

  public PsiClass[] getInnerClasses() {
    return innerClasses.toArray(new PsiClass[0]);
  }

  public PsiMethod[] getAllMethods() {
    return getMethods();
  }

  public PsiField[] getAllFields() {
    return getFields();
  }
}
