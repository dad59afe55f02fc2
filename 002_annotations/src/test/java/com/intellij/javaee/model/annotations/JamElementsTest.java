/*
 * Exercises member element chains, lookups through AnnotationModelUtil, and root elements built by
 * JamModuleManager. Elements register with the project's JamManager while they are constructed, so
 * creation order fixes chain order. The tests then invalidate or release roots and check that
 * stale elements drop out of lookups, out of chains and out of the refresh calls that PSI changes
 * fire.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JamElementsTest extends JamTestCase {
  /** Another kind of element, without a root. */
  static class Note extends Bean {
    /**
     * With a null parent it has no root, yet as a Bean it still matches Bean lookups.
     */
    Note(PsiClass psiClass) {
      super(null, psiClass);
    }
  }

  /** An element of a method or field. */
  static class Part extends BaseJamMemberElement<PsiMember> {
    /**
     * Identified by the BEAN annotation on its method or field, with no parent.
     */
    Part(PsiMember member) {
      super(null, member);
    }

    @Override
    public PsiAnnotation getIdentifyingAnnotation() {
      return findAnnotation(getPsiMember(), BEAN);
    }
  }

  @Test
  void deepLookupReachesSuperclasses() {
    PsiClass a = addClass("x.A", BEAN);
    PsiClass b = addClass("x.B", BEAN);
    b.setSuperClass(a);
    Bean aBean = new Bean(null, a);
    Bean bBean = new Bean(null, b);
    Part aMethod = new Part((PsiMember)a.add(new PsiMethod("run", null)));
    Part bMethod = new Part((PsiMember)b.add(new PsiMethod("stop", null)));
    Part aField = new Part((PsiMember)a.add(new PsiField("count", PsiType.INT)));
    Part bField = new Part((PsiMember)b.add(new PsiField("name", PsiType.INT)));

    // Elements come grouped by kind, classes first, then methods, then fields, with the subclass
    // before its superclass in each group; with the last flag false only b's own elements remain.
    assertEquals(List.of(bBean, aBean, bMethod, aMethod, bField, aField),
                 AnnotationModelUtil.getAnnotatedMembersList(null, b, JamMemberElement.class, true, true, true, true));
    assertEquals(List.of(bBean, bMethod, bField),
                 AnnotationModelUtil.getAnnotatedMembersList(null, b, JamMemberElement.class, true, true, true, false));
  }

  @Test
  void findsModelElementsOfMembers() {
    addLibraryClass(BEAN);
    PsiClass first = addClass("x.First", BEAN);
    PsiClass second = addClass("x.Second", BEAN);
    BeanRoot root = new BeanRoot(module);
    BeanRoot otherRoot = new BeanRoot(module);
    Note note = new Note(first);
    Bean bean = new Bean(root, first);
    Bean stale = new Bean(otherRoot, first);
    Bean secondBean = new Bean(root, second);

    JamManager manager = JamManager.getInstance(project);
    // Creation order fixes the chain: note, then bean, then stale.
    assertSame(note, manager.getFirstMemberElement(first));
    assertSame(bean, note.getNextElement());
    assertSame(stale, bean.getNextElement());

    assertEquals(List.of(note, bean, stale), AnnotationModelUtil.getAnnotatedElements(first));
    // Filtering by root and class narrows the chain to bean, and a lookup for otherRoot picks
    // stale.
    assertEquals(List.of(bean), AnnotationModelUtil.getAnnotatedElements(root, first, Bean.class));
    assertSame(stale, AnnotationModelUtil.getAnnotatedElement(first, Bean.class, otherRoot));
    assertSame(root, bean.getRoot());
    assertSame(root, bean.getParentOfType(BeanRoot.class, true));
    assertNull(note.getRoot());

    // Invalidating the root makes stale invalid through its parent, and the test expects stale to
    // be unlinked, so bean ends the chain.
    otherRoot.invalidate();
    assertEquals(List.of(note, bean), AnnotationModelUtil.getAnnotatedElements(first, Bean.class));
    assertFalse(stale.isValid());
    assertNull(bean.getNextElement());

    List<Bean> found = new ArrayList<>();
    // The processor returns false after its first add, which stops the walk at note.
    AnnotationModelUtil.processAnnotatedElements(BEAN, Bean.class, psiManager, module, element -> !found.add(element));
    assertEquals(List.of(note), found);
    // One element per annotated class is expected, the first in its chain.
    assertEquals(List.of(note, secondBean), AnnotationModelUtil.findAnnotatedElements(BEAN, new ArrayList<>(), Bean.class, psiManager, module));
  }

  @Test
  void rootElementsBuildElementsForAnnotatedClasses() {
    addLibraryClass(BEAN);
    PsiClass first = addClass("x.First", BEAN);
    PsiClass second = addClass("x.Second", BEAN);
    PsiClass plain = addClass("x.Plain");
    JamModuleManager moduleManager = JamModuleManager.getInstance(module);
    BeanRoot root = moduleManager.initRootElement(BeanRoot.class);
    // A second init returns the cached instance.
    assertSame(root, moduleManager.initRootElement(BeanRoot.class));
    assertSame(root, moduleManager.getRootElement(BeanRoot.class));

    List<Bean> beans = root.beans();
    assertEquals(List.of(first, second), beans.stream().map(Bean::getPsiMember).toList());
    assertEquals(beans, root.beans());
    assertEquals(2, root.created);
    // plain has no BEAN annotation and yields nothing; updating first builds one more element.
    assertFalse(root.updatePsiClass(plain));
    assertTrue(root.updatePsiClass(first));
    assertEquals(3, root.created);

    // The PSI change reaches the support through the manager: plain is refreshed with 0 elements,
    // then postRefresh runs.
    plain.getModifierList().addAnnotation("x.Other");
    assertEquals(List.of("refresh Plain 0", "post 1"), root.support.calls);

    // Release disposes the root; the test expects its beans to become invalid, first's chain to be
    // empty and no further support calls.
    moduleManager.releaseRootElement(root);
    assertNull(moduleManager.getRootElement(BeanRoot.class));
    assertFalse(beans.get(0).isValid());
    assertTrue(AnnotationModelUtil.getAnnotatedElements(first).isEmpty());
    plain.getModifierList().addAnnotation("x.Another");
    assertEquals(2, root.support.calls.size());
  }
}
