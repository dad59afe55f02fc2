/*
 * Provides static helpers that read values out of Java annotations in the PSI tree and find the
 * element objects that JamManager attaches to annotated members. The element lookups start at the
 * head returned by getFirstAnnotatedElement and follow getNextElement, dropping any element that
 * checkIsValid rejects, and then filter by class, parent or root. The value readers go from an
 * attribute (or each entry of an array attribute) through getObjectValue, getEnumValue or
 * getPsiClass, and wrap each result with the annotation and member value it came from in an
 * AnnotationGenericValue. The search methods find every member carrying a given annotation class
 * and feed it, or its matching elements, to a Processor.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.javaee.util.JamCommonUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedMembersSearch;
import com.intellij.psi.util.PropertyUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.ReflectionCache;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xml.converters.QuotedValueConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class AnnotationModelUtil {
  private AnnotationModelUtil() {
  }

  @NotNull
  public static List<JamMemberElement> getAnnotatedElements(final PsiMember psiMember) {
    // Unlike the typed overloads below, this keeps every valid element of the member, whatever its
    // class or parent.
    ArrayList<JamMemberElement> result = new ArrayList<JamMemberElement>();
    for (JamMemberElement element = getFirstAnnotatedElement(psiMember); element != null; element = element.getNextElement()) {
      if (checkIsValid(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Treats an element as usable only if it and its root (when it has one) are both valid;
   * otherwise it calls invalidate on the element as a side effect before returning false, so
   * callers skip it. A null root counts as valid.
   */
  static boolean checkIsValid(JamMemberElement element) {
    final JamRootElement root = element.getRoot();
    if (!element.isValid() || root != null && !root.isValid()) {
      element.invalidate();
      return false;
    }
    return true;
  }

  @NotNull
  public static <T> List<T> getAnnotatedElements(@NotNull final PsiMember psiElement, final Class<T> elementClass) {
    // Passing a null parent turns off the parent check, so elements of any parent are returned.
    return getAnnotatedElements(null, psiElement, elementClass);
  }

  @NotNull
  public static <T> List<T> getAnnotatedElements(@Nullable JamElement parent, @NotNull final PsiMember psiElement, final Class<T> elementClass) {
    final List<T> list = new SmartList<T>();
    for (JamMemberElement element = getFirstAnnotatedElement(psiElement); element != null; element = element.getNextElement()) {
      if (!checkIsValid(element)) continue;
      if (ReflectionCache.isAssignable(elementClass, element.getClass())) {
        // The parent is compared by identity, not equals, so only the exact parent instance
        // matches.
        if (parent == null || element.getParent() == parent) {
          //noinspection unchecked
          list.add((T)element);
        }
      }
    }
    return list;
  }

  @Nullable
  public static <T> T getAnnotatedElement(@NotNull final PsiAnnotation annotation, final Class<T> elementClass) {
    // The annotation's nearest enclosing PsiMember is the member whose elements are searched; an
    // annotation outside any member gives null.
    final PsiMember psiMember = PsiTreeUtil.getParentOfType(annotation, PsiMember.class);
    return psiMember != null ? getAnnotatedElement(psiMember, elementClass, annotation) : null;
  }

  @Nullable
  public static <T> T getAnnotatedElement(@NotNull PsiMember psiElement, final Class<T> elementClass, final PsiAnnotation annotation) {
    for (T t : getAnnotatedElements(psiElement, elementClass)) {
      // Only AnnotationElement instances can be matched, because the match is made on their
      // identifying annotation; other results of the class are skipped.
      if (t instanceof AnnotationElement) {
        if (annotation.equals(((AnnotationElement)t).getIdentifyingAnnotation())) return t;
      }
    }
    return null;
  }


  @Nullable
  public static <T> T getAnnotatedElement(@NotNull PsiMember psiElement, final Class<T> elementClass, final JamRootElement rootElement) {
    for (JamMemberElement element = getFirstAnnotatedElement(psiElement); element != null; element = element.getNextElement()) {
      if (!checkIsValid(element)) continue;
      if (ReflectionCache.isAssignable(elementClass, element.getClass())) {
        // The root is compared by identity, and the first element in chain order that matches is
        // returned.
        if (element.getRoot() == rootElement) {
          return (T)element;
        }
      }
    }
    return null;
  }

  @Nullable
  public static PsiAnnotation getAnnotationValue(PsiAnnotation annotation, String parameterName, String childAnnotationName) {
    if (annotation != null) {
      PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(parameterName);
      if (attributeValue instanceof PsiAnnotation) {
        final PsiAnnotation childAnnotation = (PsiAnnotation)attributeValue;
        // The nested annotation is returned only when its qualified name equals
        // childAnnotationName; a nested annotation of another type gives null.
        if (childAnnotationName.equals(childAnnotation.getQualifiedName())) {
          return childAnnotation;
        }
      }
    }
    return null;
  }

  @NotNull
  public static List<PsiAnnotation> getAnnotationsValue(PsiAnnotation annotation, String parameterName, String childAnnotationName) {
    if (annotation != null) {
      PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(parameterName);

      // Handles both forms of an annotation-array attribute: a braced list {@A, @A} and a single
      // @A written without braces.
      if (attributeValue instanceof PsiArrayInitializerMemberValue) {
        final PsiArrayInitializerMemberValue arrayInitializer = (PsiArrayInitializerMemberValue)attributeValue;
        List<PsiAnnotation> result = new ArrayList<PsiAnnotation>();
        for (PsiAnnotationMemberValue value : arrayInitializer.getInitializers()) {
          if (value instanceof PsiAnnotation) {
            final PsiAnnotation childAnnotation = (PsiAnnotation)value;
            // Entries that are not annotations, or whose qualified name differs, are dropped, so
            // the list can be shorter than the initializer list.
            if (childAnnotationName.equals(childAnnotation.getQualifiedName())) {
              result.add(childAnnotation);
            }
          }
        }
        return result;
      }
      else if (attributeValue instanceof PsiAnnotation) {
        final PsiAnnotation childAnnotation = (PsiAnnotation)attributeValue;
        if (childAnnotationName.equals(childAnnotation.getQualifiedName())) {
          return Collections.singletonList(childAnnotation);
        }
      }
    }
    return Collections.emptyList();
  }

  @NotNull
  public static List<AnnotationGenericValue<String>> getStringArrayValue(PsiAnnotation annotation,
                                                                         @NonNls String attributeName) {
    // Function.ID leaves each extracted String as it is.
    return getObjectArrayValue(annotation, attributeName, Function.ID);
  }

  @NotNull
  public static <T extends Enum> List<AnnotationGenericValue<T>> getEnumArrayValue(PsiAnnotation annotation, final @NonNls String attributeName, final Class<T> clazz) {
    // Enum entries are read through getObjectValue, which sends enum classes to getEnumValue, and
    // Function.ID keeps the constant.
    return getObjectArrayValue(annotation, attributeName, clazz, Function.ID);
  }

  @NotNull
  public static <T> List<AnnotationGenericValue<T>> getObjectArrayValue(PsiAnnotation annotation, String attributeName, Function<String, T> function) {
    return getObjectArrayValue(annotation, attributeName, String.class, function);
  }

  /**
   * Reads each entry as a V and maps it to T; every result keeps its own member value as its
   * source, so each can point back to its own array entry.
   */
  @NotNull
  public static <T,V> List<AnnotationGenericValue<T>> getObjectArrayValue(PsiAnnotation annotation, String attributeName, Class<V> clazz, Function<V,T> mapper) {
    if (annotation != null) {
      PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(attributeName);

      if (attributeValue instanceof PsiArrayInitializerMemberValue) {
        final ArrayList<AnnotationGenericValue<T>> result = new ArrayList<AnnotationGenericValue<T>>();
        final PsiArrayInitializerMemberValue arrayInitializer = (PsiArrayInitializerMemberValue)attributeValue;
        for (PsiAnnotationMemberValue psiAnnotationMemberValue : arrayInitializer.getInitializers()) {
          final V v = getObjectValue(psiAnnotationMemberValue, clazz);
          // Entries that give null are skipped, so the list may be shorter than the array; for
          // example with clazz String, an entry whose computed value is not a String is not
          // assignable to String and is left out.
          if (v != null) {
            result.add(AnnotationGenericValue.getInstance(mapper.fun(v), annotation, psiAnnotationMemberValue));
          }
        }
        return result;
      }
      else if (attributeValue != null) {
        final V v = getObjectValue(attributeValue, clazz);
        if (v != null) {
          return Collections.singletonList(AnnotationGenericValue.getInstance(mapper.fun(v), annotation, attributeValue));
        }
      }
    }
    return Collections.emptyList();
  }

  @NotNull
  public static AnnotationGenericValue<Boolean> getBooleanValue(PsiAnnotation annotation) {
    // Only the annotation's presence is read: TRUE when present, FALSE for null, and no member
    // value is attached.
    return AnnotationGenericValue.getInstance(annotation != null ? Boolean.TRUE : Boolean.FALSE, annotation, null);
  }

  @NotNull
  public static AnnotationGenericValue<Boolean> getBooleanValue(PsiAnnotation annotation,  @NonNls String attributeName, boolean def) {
    PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(attributeName);
    // Boolean.parseBoolean returns true only for the text "true" in any case, so any other source
    // text, such as a constant name, reads as false; def applies only when no attribute value is
    // found.
    return AnnotationGenericValue.getInstance(attributeValue != null ? Boolean.parseBoolean(attributeValue.getText()) : def, annotation, attributeValue);
  }

  @NotNull
  public static <T extends Enum> AnnotationGenericValue<T> getEnumValue(PsiAnnotation annotation, String attributeName, final Class<T> clazz) {
    if (annotation != null) {
      final PsiAnnotationMemberValue memberValue = annotation.findAttributeValue(attributeName);
      T value = getEnumValue(memberValue, clazz);
      if (value != null) {
        return AnnotationGenericValue.getInstance(value, annotation, memberValue);
      }
    }
    // A missing annotation or an attribute that does not give a constant both end in the shared
    // NULL value instead of a wrapper holding null.
    return AnnotationGenericValue.NULL;
  }

  @Nullable
  public static <T extends Enum> T getEnumValue(final PsiAnnotationMemberValue attributeValue, final Class<T> clazz) {
    // The clazz argument must be an enum class; this is checked only when assertions are on.
    assert ReflectionCache.isAssignable(Enum.class, clazz);
    if (attributeValue instanceof PsiReferenceExpression) {
      final PsiReferenceExpression refExpr = (PsiReferenceExpression)attributeValue;
      // The attribute must be a reference that resolves to a field; the constant is then found by
      // the field's name.
      final PsiElement element = refExpr.resolve();
      if (element instanceof PsiField) {
        final PsiField field = (PsiField)element;
        // Enum.valueOf throws IllegalArgumentException if clazz has no constant with that name,
        // for example when the reference resolves to a field of another enum.
        return (T)Enum.valueOf(clazz, field.getName());
      }
    }
    return null;
  }

  @NotNull
  public static <T> AnnotationGenericValue<T> getLazyObjectValue(PsiAnnotation annotation, @NonNls String attributeName, Function<String, T> converter) {
    if (annotation != null) {
      PsiAnnotationMemberValue value = annotation.findAttributeValue(attributeName);
      // Only the raw string is read here; the converter is handed to getLazyInstance together with
      // it rather than applied now.
      final String stringValue = getObjectValue(value, String.class);
      return AnnotationGenericValue.getLazyInstance(stringValue, annotation, value, converter);
    }
    return AnnotationGenericValue.NULL;
  }

  @NotNull
  public static AnnotationGenericValue<String> getStringValue(PsiAnnotation annotation, @NonNls String attributeName, final @Nullable String defaultValue) {
    if (annotation != null) {
      // findDeclaredAttributeValue returns only a value written in this annotation, so
      // defaultValue is used whenever the attribute is left out.
      final PsiAnnotationMemberValue memberValue = annotation.findDeclaredAttributeValue(attributeName);
      final String val = getObjectValue(memberValue, String.class);
      // The result is unquoted, whether it comes from the attribute or from defaultValue.
      return AnnotationGenericValue.getInstance(QuotedValueConverter.unquote(val == null ? defaultValue : val), annotation, memberValue);
    }
    else if (defaultValue != null) {
      // Without an annotation, a non-null default still gives a value, but with no annotation or
      // member value as its source.
      return AnnotationGenericValue.getInstance(QuotedValueConverter.unquote(defaultValue), null, null);
    }
    return AnnotationGenericValue.NULL;
  }

  @NotNull
  public static <T> AnnotationGenericValue<T> getObjectValue(PsiAnnotation annotation, @NonNls String attributeName, Class<T> clazz) {
    if (annotation != null) {
      final PsiAnnotationMemberValue memberValue = annotation.findAttributeValue(attributeName);
      final T val = getObjectValue(memberValue, clazz);
      // Here a null val is still wrapped with its annotation and member value; the result is not
      // NULL.
      return AnnotationGenericValue.getInstance(val, annotation, memberValue);
    }
    else {
      return AnnotationGenericValue.NULL;
    }
  }

  @Nullable
  public static <T> T getObjectValue(@Nullable PsiAnnotationMemberValue attributeValue, Class<T> clazz) {
    // The String flag decides below whether surrounding quotes are stripped from the computed
    // value.
    final boolean string = clazz == String.class;
    // Enum classes are checked first, so enum values are read by resolving a reference and never
    // through computeMemberValue.
    if (ReflectionCache.isAssignable(Enum.class, clazz)) {
      return (T)getEnumValue(attributeValue, (Class<? extends Enum>)clazz);
    }
    else if (attributeValue instanceof PsiExpression) {
      Object val = JamCommonUtil.computeMemberValue(attributeValue);
      if (val == null) return null;
      // A computed value whose runtime class is not assignable to clazz gives null instead of a
      // cast error.
      if (ReflectionCache.isAssignable(clazz, val.getClass())) {
        return string ? (T)StringUtil.stripQuotesAroundValue((String)val) : (T)val;
      }
    }
    return null;
  }

  @NotNull
  public static AnnotationGenericValue<PsiClass> getPsiClassValue(PsiAnnotation annotation,
                                                                  String attributeName,
                                                                  PsiClass defaultValue) {
    if (annotation != null) {
      PsiAnnotationMemberValue memberValue = annotation.findAttributeValue(attributeName);
      // A value that does not resolve to a class, including java.lang.Object, falls back to
      // defaultValue.
      PsiClass aClass = getPsiClass(memberValue);
      if (aClass == null) aClass = defaultValue;
      // NULL is returned only when there is neither a class nor a member value; an attribute that
      // is present but cannot be resolved still gives a value, with a null class and the member
      // value as its source.
      if (aClass != null || memberValue != null) return AnnotationGenericValue.getInstance(aClass, annotation, memberValue);
    }
    return AnnotationGenericValue.NULL;
  }

  @NotNull
  public static AnnotationGenericValue<PsiClass> getDeclaredPsiClassValue(PsiAnnotation annotation,
                                                                          String attributeName,
                                                                          PsiClass defaultValue) {
    if (annotation != null) {
      // Same as getPsiClassValue, except that only an attribute written in the annotation is read.
      PsiAnnotationMemberValue memberValue = annotation.findDeclaredAttributeValue(attributeName);
      PsiClass aClass = getPsiClass(memberValue);
      if (aClass == null) aClass = defaultValue;
      if (aClass != null || memberValue != null) return AnnotationGenericValue.getInstance(aClass, annotation, memberValue);
    }
    return AnnotationGenericValue.NULL;
  }

  @Nullable
  public static PsiClass getPsiClass(PsiAnnotationMemberValue psiAnnotationMemberValue) {
    PsiClass psiClass = null;

    // Accepts two forms: a class literal such as Foo.class, resolved from its operand type, or a
    // constant expression whose String value is a fully qualified class name.
    if (psiAnnotationMemberValue instanceof PsiClassObjectAccessExpression) {
      PsiType type = ((PsiClassObjectAccessExpression)psiAnnotationMemberValue).getOperand().getType();
      if (type instanceof PsiClassType) {
        psiClass = ((PsiClassType)type).resolve();
      }
    }
    else if (psiAnnotationMemberValue instanceof PsiExpression) {
      final Object val = JamCommonUtil.computeMemberValue(psiAnnotationMemberValue);
      if (val instanceof String) {
        final String className = StringUtil.stripQuotesAroundValue((String)val);
        // The name is looked up in the value's own resolve scope, so a class not visible from
        // there gives null.
        psiClass = JavaPsiFacade.getInstance(psiAnnotationMemberValue.getProject()).findClass(className, psiAnnotationMemberValue.getResolveScope());
      }
    }
    // A resolved java.lang.Object is reported as null, the same as no class, so the value getters
    // above replace it with their default.
    if (psiClass != null && "java.lang.Object".equals(psiClass.getQualifiedName())) psiClass = null;
    return psiClass;
  }

  @Nullable
  public static AnnotationGenericValue<PsiClass> createPsiClassValue(PsiAnnotation annotation, PsiAnnotationMemberValue psiAnnotationMemberValue) {
    final PsiClass aClass = getPsiClass(psiAnnotationMemberValue);
    // Returns plain null rather than NULL when no class resolves.
    return aClass == null? null : AnnotationGenericValue.getInstance(aClass, annotation, psiAnnotationMemberValue);
  }

  @NotNull
  public static List<AnnotationGenericValue<PsiClass>> getPsiClassArrayValue(PsiAnnotation annotation, String attributeName) {
    if (annotation != null) {
      PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(attributeName);

      if (attributeValue instanceof PsiArrayInitializerMemberValue) {
        final ArrayList<AnnotationGenericValue<PsiClass>> result = new ArrayList<AnnotationGenericValue<PsiClass>>();
        final PsiArrayInitializerMemberValue arrayInitializer = (PsiArrayInitializerMemberValue)attributeValue;
        for (PsiAnnotationMemberValue psiAnnotationMemberValue : arrayInitializer.getInitializers()) {
          // Unresolvable entries, and entries naming java.lang.Object, are dropped from the list.
          final PsiClass aClass = getPsiClass(psiAnnotationMemberValue);
          if (aClass != null) {
            result.add(AnnotationGenericValue.getInstance(aClass, annotation, psiAnnotationMemberValue));
          }
        }
        return result;
      }
      else if (attributeValue != null) {
        final PsiClass aClass = getPsiClass(attributeValue);
        if (aClass != null) {
          return Collections.singletonList(AnnotationGenericValue.getInstance(aClass, annotation, attributeValue));
        }
      }
    }
    return Collections.emptyList();
  }

  public static void findAnnotatedPsiMembers(final String annotationClass,
                                             final PsiManager psiManager,
                                             final Module module,
                                             final Processor<PsiMember> psiMemberConsumer) {
    // Members are searched in the module together with its dependencies and libraries.
    findAnnotatedPsiMembers(annotationClass, psiManager, GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module), psiMemberConsumer);
  }

  private static void findAnnotatedPsiMembers(final String annotationClass,
                                              final PsiManager psiManager,
                                              final GlobalSearchScope moduleScope,
                                              final Processor<PsiMember> psiMemberConsumer) {
    // The annotation class itself is looked up in the whole project scope, which can be wider than
    // the search scope, so an annotation declared outside the module is still found.
    final PsiClass annotationPsiClass = JavaPsiFacade.getInstance(psiManager.getProject()).findClass(annotationClass, GlobalSearchScope.allScope(psiManager.getProject()));
    // If the annotation class cannot be found, the consumer is never called.
    if (annotationPsiClass == null) return;

    // The consumer's boolean result is what forEach uses to decide whether to go on.
    AnnotatedMembersSearch.search(annotationPsiClass, moduleScope).forEach(psiMemberConsumer);
  }

  public static <T extends JamElement> void processAnnotatedElements(final String annotationClass,
                                                                  final Class<T> elementClass,
                                                                  final PsiManager psiManager,
                                                                  final Module module,
                                                                  final Processor<T> consumer) {
    findAnnotatedPsiMembers(annotationClass, psiManager, module, new Processor<PsiMember>() {
      public boolean process(PsiMember psiMember) {
        // For each member only the first valid element assignable to elementClass is passed on,
        // and its result is returned as the search result; a member with no such element lets the
        // search go on.
        for (JamMemberElement annotatedElement = getFirstAnnotatedElement(psiMember); annotatedElement != null; annotatedElement = annotatedElement.getNextElement()) {
          if (checkIsValid(annotatedElement)) {
            if (ReflectionCache.isAssignable(elementClass, annotatedElement.getClass())) {
              return consumer.process((T)annotatedElement);
            }
          }
        }
        return true;
      }
    });
  }

  private static JamMemberElement getFirstAnnotatedElement(final PsiMember psiMember) {
    // The JamManager of the member's project supplies the head of the chain that getNextElement
    // walks.
    return JamManager.getInstance(psiMember.getProject()).getFirstMemberElement(psiMember);
  }

  public static <T extends JamElement> List<T> findAnnotatedElements(final String annotationClass,
                                                                     final List<T> result,
                                                                     final Class<T> elementClass,
                                                                     final PsiManager psiManager,
                                                                     final Module module) {
    // The given result list is filled in place and also returned; since CollectProcessor's process
    // returns true here, the search is not stopped early.
    processAnnotatedElements(annotationClass, elementClass, psiManager, module, new CommonProcessors.CollectProcessor<T>(result));
    return result;
  }

  @Nullable
  public static String getPsiMemberName(final PsiMember member) {
    // PropertyUtil returns a property name for a field or for a simple getter or setter; any other
    // member gives null.
    final String attributeName = PropertyUtil.getPropertyName(member);
    // For a getter getFoo in class com.x.Bean this gives "com.x.Bean/foo".
    return attributeName == null ? null : member.getContainingClass().getQualifiedName() + "/" + attributeName;
  }

  @Nullable
  public static PsiClass getPsiMemberType(final PsiMember member) {
    final PsiTypeElement typeElement = getPsiMemberTypeElement(member);
    if (typeElement != null) {
      final PsiType type = typeElement.getType();
      // A class type resolves to its class; a primitive resolves to its boxed class in the
      // member's resolve scope, so an int property gives java.lang.Integer; array and other types
      // give null.
      return type instanceof PsiClassType
             ? ((PsiClassType)type).resolve()
             : TypeConversionUtil.isPrimitiveAndNotNull(type) ? JavaPsiFacade.getInstance(member.getProject())
               .findClass(((PsiPrimitiveType)type).getBoxedTypeName(), member.getResolveScope()) : null;
    }
    return null;
  }


  @Nullable
  public static PsiTypeElement getPsiMemberTypeElement(final PsiMember member) {
    if (member instanceof PsiMethod) {
      final PsiMethod method = ((PsiMethod)member);
      // Setters are checked before getters; for a setter the type is that of its one parameter.
      if (PropertyUtil.isSimplePropertySetter(method)) {
        return method.getParameterList().getParameters()[0].getTypeElement();
      }
      else if (PropertyUtil.isSimplePropertyGetter(method)) {
        return method.getReturnTypeElement();
      }
    }
    else if (member instanceof PsiField) {
      return ((PsiField)member).getTypeElement();
    }
    return null;
  }

  /**
   * Gathers, in order, the elements of the class, then of its methods, then of its fields, with
   * each group turned on by its flag and filtered by parent and clazz as in getAnnotatedElements.
   */
  public static <T extends JamMemberElement> List<T> getAnnotatedMembersList(@Nullable final JamMemberElement parent,final PsiClass psiClass,final Class<T> clazz,boolean checkClass,boolean checkMethods,boolean checkFields,boolean checkDeep) {
    if (psiClass==null) return Collections.emptyList();

    final ArrayList<T> annotatedMemberList=new ArrayList<T>();

    Processor<PsiMember> processor = new Processor<PsiMember>() {
      @Override
      public boolean process(PsiMember member) {
        annotatedMemberList.addAll(getAnnotatedElements(parent, member, clazz));
        return true;
      }
    };
    if (checkClass){
      if (checkDeep) {
        // With checkDeep the class and each class that JamCommonUtil.getSuperClassList returns are
        // searched, and getAllMethods and getAllFields add inherited members below.
        for (PsiClass curClass : JamCommonUtil.getSuperClassList(psiClass)) {
          processor.process(curClass);
        }
      } else {
        processor.process(psiClass);
      }
    }

    if (checkMethods){
      // The processor always returns true, so every method is visited.
      ContainerUtil.<PsiMember>process(Arrays.asList(checkDeep?psiClass.getAllMethods():psiClass.getMethods()), processor);
    }

    if (checkFields){
      ContainerUtil.<PsiMember>process(Arrays.asList(checkDeep?psiClass.getAllFields():psiClass.getFields()), processor);
    }

    return annotatedMemberList;
  }

  public static List<PsiAnnotation> getAnnotationsValueIncludingSingle(final PsiModifierListOwner modifierListOwner,final String annotationName,String contentAnnotation){
    if (modifierListOwner==null) return Collections.emptyList();
    final PsiModifierList modifierList=modifierListOwner.getModifierList();
    if (modifierList==null) return Collections.emptyList();

    final List<PsiAnnotation> resultAnnotationList = new ArrayList<>();
    final PsiAnnotation psiSingleAnnotation=modifierList.findAnnotation(contentAnnotation);
    if (psiSingleAnnotation!=null) {
      resultAnnotationList.add(psiSingleAnnotation);
    }

    final PsiAnnotation annotation = modifierList.findAnnotation(annotationName);
    // A missing container annotation is passed as null, which getAnnotationsValue turns into an
    // empty list.
    for (PsiAnnotation psiAnnotation : getAnnotationsValue(annotation,"value",contentAnnotation)) {
      resultAnnotationList.add(psiAnnotation);
    }

    return resultAnnotationList;
  }
}
