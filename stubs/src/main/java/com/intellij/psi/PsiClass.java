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
  private PsiClass superClass;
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

  public PsiClass getSuperClass() {
    return superClass;
  }

  public void setSuperClass(PsiClass superClass) {
    this.superClass = superClass;
    changed();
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

  /** Own methods followed by those of the superclasses, nearest first. */
  public PsiMethod[] getAllMethods() {
    List<PsiMethod> result = new ArrayList<>();
    for (PsiClass aClass = this; aClass != null; aClass = aClass.superClass) result.addAll(aClass.methods);
    return result.toArray(new PsiMethod[0]);
  }

  /** Own fields followed by those of the superclasses, nearest first. */
  public PsiField[] getAllFields() {
    List<PsiField> result = new ArrayList<>();
    for (PsiClass aClass = this; aClass != null; aClass = aClass.superClass) result.addAll(aClass.fields);
    return result.toArray(new PsiField[0]);
  }
}
