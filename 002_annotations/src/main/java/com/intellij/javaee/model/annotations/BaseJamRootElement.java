/*
 * Root of an annotation-backed model for one module. It keeps a map from annotation name to a pair
 * of element class and factory, and builds child elements for classes that carry those
 * annotations. The constructor registers the model support with the project's JamManager, and
 * dispose unregisters it and then invalidates the tree. Subclasses register factories. After that,
 * initializePsiClasses and updatePsiClass run the factory for each annotated class.
 * getPsiClassChildren reuses elements already attached to a class and calls the factory only when
 * none exist.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.util.PairFunction;
import com.intellij.util.Processor;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseJamRootElement extends BaseJamElement implements JamRootElement {
  private final Module myModule;
  private final JamModelSupport mySupport;
  /**
   * Keyed by annotation name. Each value holds the element class used to find existing children
   * and the factory that builds one from a class and its annotation. Registering the same name
   * again replaces the earlier pair.
   */
  private final Map<String, Pair<Class<?>, PairFunction<PsiClass, PsiAnnotation, ?>>> myFactories = new THashMap<String, Pair<Class<?>, PairFunction<PsiClass, PsiAnnotation, ?>>>();

  public BaseJamRootElement(@NotNull final Module module, @NotNull final JamModelSupport support) {
    myModule = module;
    mySupport = support;
    JamManager.getInstance(myModule.getProject()).addModelSupport(support);
  }

  public void dispose() {
    // When the project is already disposed, unregistering is skipped, and so is invalidation.
    if (myModule.getProject().isDisposed()) return;
    JamManager.getInstance(myModule.getProject()).removeModelSupport(mySupport);
    invalidate();
  }

  public PsiManager getPsiManager() {
    return PsiManager.getInstance(myModule.getProject());
  }

  @Nullable
  public PsiAnnotation getIdentifyingAnnotation() {
    // A root element has no identifying annotation of its own.
    return null;
  }

  public Module getModule() {
    return myModule;
  }

  protected final <T extends BaseJamMemberElement<PsiClass>> void registerJamElementFactory(@NonNls final String anno, Class<T> aClass, PairFunction<PsiClass, PsiAnnotation,T> function) {
    myFactories.put(anno, Pair.<Class<?>, PairFunction<PsiClass, PsiAnnotation, ?>>create(aClass, function));
  }

  protected final void unRegisterJamElementFactory(@NonNls final String anno) {
    myFactories.remove(anno);
  }

  protected final void unRegisterAllJamElementFactories() {
    myFactories.clear();
  }

  /**
   * Runs the factory for each registered annotation found on the class and returns true if at
   * least one was found. Example: with two registered names and only one present on the class, one
   * factory runs and the result is true.
   */
  public boolean updatePsiClass(PsiClass psiClass) {
    boolean hasChanges = false;
    for (final String anno : myFactories.keySet()) {
      final PsiAnnotation annotation = findAnnotation(psiClass, anno);
      if (annotation == null) {
        continue;
      }
      hasChanges = true;
      myFactories.get(anno).second.fun(psiClass, annotation);
    }
    return hasChanges;
  }

  public final void initializePsiClasses() {
    for (final String anno : myFactories.keySet()) {
      AnnotationModelUtil.findAnnotatedPsiMembers(anno, getPsiManager(), getModule(), new Processor<PsiMember>() {
        public boolean process(final PsiMember psiMember) {
          if (psiMember instanceof PsiClass) {
            // The search yields only members, so the annotation is looked up again before it is
            // passed to the factory.
            myFactories.get(anno).second.fun((PsiClass)psiMember, findAnnotation(psiMember, anno));
          }
          return true;
        }
      });
    }
  }

  protected <T extends BaseJamMemberElement<PsiClass>> List<T> getPsiClassChildren(@NonNls final String anno) {
    // An uninitialized or invalid root yields a fresh empty list instead of searching.
    if (!checkInitialized() || !isValid()) return Collections.emptyList();
    return getPsiClassChildren(anno, new ArrayList<T>());
  }

  protected final <T extends BaseJamMemberElement<PsiClass>> List<T> getPsiClassChildren(@NonNls final String anno, final List<T> result) {
    if (!checkInitialized() || !isValid()) return result;
    final Pair<Class<?>, PairFunction<PsiClass, PsiAnnotation, ?>> pair = myFactories.get(anno);
    // An annotation name with no registered factory adds nothing and returns the list unchanged.
    if (pair == null) return result;
    final Class<?> ancestor = pair.first;
    AnnotationModelUtil.findAnnotatedPsiMembers(anno, getPsiManager(), getModule(), new Processor<PsiMember>() {
      public boolean process(final PsiMember psiMember) {
        if (!(psiMember instanceof PsiClass)) return true;
        // Elements of the registered class already attached to the member take priority. The
        // factory is called only when there are none, and a null result from it is dropped.
        final List<T> elements = AnnotationModelUtil.getAnnotatedElements(BaseJamRootElement.this, psiMember, (Class<T>)ancestor);
        if (!elements.isEmpty()) {
          result.addAll(elements);
        } else {
          final T t = (T)pair.second.fun((PsiClass)psiMember, findAnnotation(psiMember, anno));
          if (t != null) {
            result.add(t);
          }
        }
        return true;
      }
    });
    return result;
  }

  protected void doInitialize() {
    initializePsiClasses();
  }

  public void invalidate() {
    super.invalidate();
    invalidateImpl();
  }

  protected void invalidateImpl() {
    for (String anno : myFactories.keySet()) {
      // Each registered annotation's children are invalidated in turn.
      for (BaseJamMemberElement<PsiClass> element : getPsiClassChildren(anno)) {
        element.invalidate();
      }
    }
  }
}
