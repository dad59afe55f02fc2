/*
 * Checks the value readers of AnnotationModelUtil against a small PSI model in which library
 * classes play the annotation type and the enum, and one annotation on x.Bean carries every
 * attribute kind. Each assertion pins how a reader resolves an attribute, falls back to a default
 * or converts the value. errorPaths covers null annotations, an unmatched enum constant and an
 * annotation class that does not exist.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.intellij.javaee.model.annotations.AnnotationModelUtil.*;
import static org.junit.jupiter.api.Assertions.*;

class AnnotationValuesTest extends JamTestCase {
  /**
   * The test expects a reference to field B of x.Kind to read as Kind.B.
   */
  enum Kind { A, B }

  @Test
  void readsAnnotationValuesOfMembers() {
    // Expected as the type of an int field, so member types come back boxed.
    PsiClass integer = addLibraryClass("java.lang.Integer");
    PsiClass object = addLibraryClass("java.lang.Object");
    PsiClass config = addLibraryClass("x.Config");
    // Defaults on the annotation type: enabled and title are absent from the annotation, so reads
    // of them can fall back here.
    config.add(new PsiMethod("enabled", PsiType.BOOLEAN).setDefaultValue(new PsiLiteralExpression(true)));
    config.add(new PsiMethod("title", null).setDefaultValue(new PsiLiteralExpression("fromType")));
    PsiClass kind = addLibraryClass("x.Kind");
    PsiField a = (PsiField)kind.add(new PsiField("A", new PsiClassType(kind)));
    PsiField b = (PsiField)kind.add(new PsiField("B", new PsiClassType(kind)));
    PsiClass target = addClass("x.Target");
    PsiClass bean = addClass("x.Bean");
    PsiAnnotation anno = annotate(bean, "x.Config", "name", "bean", "lazy", true, "kind", ref(b), "kinds", array(ref(a), ref(b)),
                                  "type", classLiteral(target), "typeName", "x.Target", "base", classLiteral(object),
                                  "types", array(classLiteral(target), "x.Bean", "x.Missing"), "names", array("a", "b"),
                                  "inner", new PsiAnnotation("x.Inner"),
                                  "inners", array(new PsiAnnotation("x.Inner"), new PsiAnnotation("x.Other"), new PsiAnnotation("x.Inner")));

    assertEquals("bean", getStringValue(anno, "name", "other").getValue());
    // The caller's default text, with its quotes stripped, wins over the type's default;
    // getObjectValue instead reaches the type default fromType.
    assertEquals("given", getStringValue(anno, "title", "'given'").getValue());
    assertEquals("fromType", getObjectValue(anno, "title", String.class).getValue());

    assertTrue(getBooleanValue(anno).getValue());
    assertFalse(getBooleanValue(null).getValue());
    assertTrue(getBooleanValue(anno, "lazy", false).getValue());
    assertTrue(getBooleanValue(anno, "enabled", false).getValue());
    assertTrue(getBooleanValue(anno, "absent", true).getValue());

    assertEquals(Kind.B, getEnumValue(anno, "kind", Kind.class).getValue());
    assertEquals(List.of(Kind.A, Kind.B), values(getEnumArrayValue(anno, "kinds", Kind.class)));
    assertSame(target, getPsiClassValue(anno, "type", null).getValue());
    assertSame(target, getPsiClassValue(anno, "typeName", null).getValue());
    // A class literal of Object is expected to count as unset, so the given default bean comes
    // back.
    assertSame(bean, getPsiClassValue(anno, "base", bean).getValue());
    // The unresolvable x.Missing is dropped, and the name x.Bean resolves like a class literal.
    assertEquals(List.of(target, bean), values(getPsiClassArrayValue(anno, "types")));
    assertEquals(List.of("a", "b"), values(getStringArrayValue(anno, "names")));

    assertSame(anno.findDeclaredAttributeValue("inner"), getAnnotationValue(anno, "inner", "x.Inner"));
    // A single annotation counts as a one-element list; in arrays only annotations of the given
    // name are kept, here 2 of 3.
    assertEquals(1, getAnnotationsValue(anno, "inner", "x.Inner").size());
    assertEquals(2, getAnnotationsValue(anno, "inners", "x.Inner").size());

    PsiField count = (PsiField)bean.add(new PsiField("count", PsiType.INT));
    PsiMethod isActive = (PsiMethod)bean.add(new PsiMethod("isActive", PsiType.BOOLEAN));
    PsiMethod setTarget = (PsiMethod)bean.add(new PsiMethod("setTarget", null, new PsiClassType(target)));
    PsiMethod run = (PsiMethod)bean.add(new PsiMethod("run", null));
    assertSame(integer, getPsiMemberType(count));
    assertSame(target, getPsiMemberType(setTarget));
    assertNull(getPsiMemberType(run));
    assertEquals("x.Bean/count", getPsiMemberName(count));
    // The is prefix is dropped and the rest starts lowercase; run yields no property name.
    assertEquals("x.Bean/active", getPsiMemberName(isActive));
    assertNull(getPsiMemberName(run));
  }

  @Test
  void errorPaths() {
    PsiClass other = addLibraryClass("x.Other");
    PsiField c = (PsiField)other.add(new PsiField("C", new PsiClassType(other)));
    PsiAnnotation anno = annotate(addClass("x.Bean", "x.Unknown"), "x.Config", "kind", ref(c));

    // C names no constant of Kind.
    assertThrows(IllegalArgumentException.class, () -> getEnumValue(anno, "kind", Kind.class));
    // No class x.Unknown exists, so the processor must never run.
    findAnnotatedPsiMembers("x.Unknown", psiManager, module, member -> fail("no annotation class, no search"));
    assertNull(getStringValue(null, "name", null).getValue());
    assertEquals("d", getStringValue(null, "name", "\"d\"").getValue());
  }

  static PsiReferenceExpression ref(PsiField field) {
    return new PsiReferenceExpression(field.getContainingClass().getName() + "." + field.getName(), field);
  }

  /**
   * Unwraps each lazy or plain value, keeping the order.
   */
  static <T> List<T> values(List<AnnotationGenericValue<T>> values) {
    return values.stream().map(AnnotationGenericValue::getValue).collect(Collectors.toList());
  }
}
