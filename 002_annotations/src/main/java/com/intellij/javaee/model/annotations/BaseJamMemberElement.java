package com.intellij.javaee.model.annotations;

import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiMember;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element built for one member; it attaches itself to the member through the project's JamManager,
 * so all elements of a member form one chain. It is valid while it and its parent are.
 */
public abstract class BaseJamMemberElement<T extends PsiMember> extends BaseJamElement implements JamMemberElement<T> {
  private final JamElement myParent;
  private final T myMember;
  /**
   * The link to the next element of the same member; JamManagerImpl reads and changes it under its
   * lock.
   */
  BaseJamMemberElement<?> myNext;

  protected BaseJamMemberElement(@Nullable JamElement parent, @NotNull T member) {
    myParent = parent;
    myMember = member;
    // Appends this element to the end of its member's chain, before any subclass constructor has
    // run.
    getManager().attach(this);
  }

  private JamManagerImpl getManager() {
    return (JamManagerImpl)JamManager.getInstance(myMember.getProject());
  }

  public T getPsiMember() {
    return myMember;
  }

  public <V extends JamElement> V getParent() {
    //noinspection unchecked
    return (V)myParent;
  }

  public <V extends JamRootElement> V getRoot() {
    // Null when no ancestor, this element included, is a root element.
    return (V)getParentOfType(JamRootElement.class, false);
  }

  @Nullable
  public <V extends JamElement> V getParentOfType(Class<V> typeClass, boolean strict) {
    // When strict, the search starts at the parent; otherwise this element counts too.
    JamElement element = strict ? myParent : this;
    while (element != null && !typeClass.isInstance(element)) {
      // The walk stops with null at a parent that is not a member element.
      element = element instanceof JamMemberElement ? ((JamMemberElement<?>)element).getParent() : null;
    }
    //noinspection unchecked
    return (V)element;
  }

  public boolean isValid() {
    // Invalidating any ancestor invalidates every element below it.
    return super.isValid() && (myParent == null || myParent.isValid());
  }

  /**
   * Also detaches the element from its member's chain; the element keeps its own link, so a walk
   * that is on it goes on.
   */
  public void invalidate() {
    super.invalidate();
    getManager().detach(this);
  }

  @Nullable
  public JamMemberElement<? extends PsiMember> getNextElement() {
    return myNext;
  }

  public PsiAnnotation addAnnotation(PsiAnnotation annotation) throws IncorrectOperationException {
    return (PsiAnnotation)myMember.getModifierList().add(annotation);
  }

  public void removeAnnotation(final String name) throws IncorrectOperationException {
    final PsiAnnotation annotation = findAnnotation(myMember, name);
    if (annotation != null) {
      annotation.delete();
    }
  }

  public void setAnnotationParameter(PsiAnnotation annotation, String name, String value) throws IncorrectOperationException {
    // The value is Java expression text, so a string must keep its quotes: "\"x\"", not "x".
    annotation.setDeclaredAttributeValue(name, JavaPsiFacade.getInstance(myMember.getProject()).getElementFactory().createExpressionFromText(value, annotation));
  }
}
