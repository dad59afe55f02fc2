/*
 * Checks that JavaeeInterceptorSupport turns each class literal in the value array of an
 * x.Interceptors annotation into one Interceptor element attached to that class. The same list is
 * returned while the annotation is unchanged. After the array is replaced, the elements of classes
 * still named stay the same objects, and those of dropped classes become invalid. The overload
 * taking annotation values builds interceptors only for the values it is given.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class JavaeeInterceptorSupportTest extends JamTestCase {
  /**
   * Keeps the annotation and the class literal that named its class, so the test can check where
   * each element came from; it has no parent.
   */
  static class Interceptor extends BaseJamMemberElement<PsiClass> {
    final PsiAnnotation annotation;
    final PsiElement definingElement;

    Interceptor(PsiClass psiClass, PsiAnnotation annotation, PsiElement definingElement) {
      super(null, psiClass);
      this.annotation = annotation;
      this.definingElement = definingElement;
    }

    @Override
    public PsiAnnotation getIdentifyingAnnotation() {
      return annotation;
    }
  }

  static class Interceptors extends JavaeeInterceptorSupport<Interceptor> {
    Interceptors(Module module) {
      super(module, Interceptor.class, "x.Interceptors");
    }

    @Override
    protected Interceptor createInterceptor(PsiClass psiClass, PsiAnnotation identifyingAnnotation, PsiElement definingElement) {
      return new Interceptor(psiClass, identifyingAnnotation, definingElement);
    }
  }

  @Test
  void listsOneInterceptorPerClassNamedByTheAnnotation() {
    addLibraryClass("x.Interceptors");
    PsiClass a = addClass("x.A");
    PsiClass b = addClass("x.B");
    // c is created but not listed yet, so at first only a and b get interceptors.
    PsiClass c = addClass("x.C");
    PsiAnnotation anno = annotate(addClass("x.Service"), "x.Interceptors", "value", array(classLiteral(a), classLiteral(b)));
    Interceptors support = new Interceptors(module);

    List<Interceptor> interceptors = support.getInterceptors();
    assertEquals(Set.of(a, b), classes(interceptors));
    Interceptor ofA = AnnotationModelUtil.getAnnotatedElements(a, Interceptor.class).get(0);
    Interceptor ofB = AnnotationModelUtil.getAnnotatedElements(b, Interceptor.class).get(0);
    assertSame(anno, ofA.annotation);
    assertEquals("x.A.class", ofA.definingElement.getText());
    assertSame(interceptors, support.getInterceptors());

    anno.setDeclaredAttributeValue("value", array(classLiteral(b), classLiteral(c)));
    List<Interceptor> updated = support.getInterceptors();
    assertNotSame(interceptors, updated);
    assertEquals(Set.of(b, c), classes(updated));
    assertTrue(updated.contains(ofB));
    assertFalse(ofA.isValid());

    List<AnnotationGenericValue<PsiClass>> values = AnnotationModelUtil.getPsiClassArrayValue(anno, "value");
    // subList(1, 2) holds only the x.C.class entry of the new array, so only C gets an
    // interceptor; an empty list gives none.
    assertEquals(Set.of(c), classes(support.getInterceptors(values.subList(1, 2))));
    assertTrue(support.getInterceptors(List.of()).isEmpty());
  }

  static Set<PsiClass> classes(List<Interceptor> interceptors) {
    return interceptors.stream().map(Interceptor::getPsiMember).collect(Collectors.toSet());
  }
}
