/*
 * Caches a module's interceptor elements and rebuilds the list whenever the PSI out-of-code-block
 * modification count changes. A rebuild finds members that carry the configured annotation and
 * reads their class-array "value" attribute into a map from class to value. It then keeps valid
 * existing elements of classes still listed, invalidates elements of classes no longer listed, and
 * creates new ones through createInterceptor for newly listed classes. The last count seen is also
 * exposed as this object's own modification count.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.util.Processor;
import com.intellij.util.xml.GenericValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JavaeeInterceptorSupport<T extends JamMemberElement> implements ModificationTracker {
  private final Module myModule;
  private final PsiManager myPsiManager;
  private final String myAnnotationName;
  private final Class<T> myInterceptorClass;
  private final String[] myMethodAnnotations;
  /**
   * Classes listed at the last rebuild. Classes not in this set get a new interceptor.
   */
  private Set<PsiClass> myInterceptorClasses = new HashSet<PsiClass>();

  private List<T> myInterceptors;
  protected abstract T createInterceptor(PsiClass psiClass,
                               PsiAnnotation identifyingAnnotation, PsiElement definingElement);
  /**
   * Starts at -1 until the first rebuild, and is then the PSI count that the cached list matches.
   */
  private long myModificationCount = -1;

  public long getModificationCount() {
    return myModificationCount;
  }

  protected JavaeeInterceptorSupport(final Module module, final Class<T> interceptorClass, final String annotationName, final String... methodAnnotations) {
    myModule = module;
    myAnnotationName = annotationName;
    myInterceptorClass = interceptorClass;
    myMethodAnnotations = methodAnnotations;
    myPsiManager = PsiManager.getInstance(module.getProject());
  }

  public void reset() {
    myInterceptorClasses.clear();
    // Clearing the list forces the next getInterceptors call to rebuild, even if the PSI count is
    // unchanged.
    myInterceptors = null;
  }

  public List<T> getInterceptors() {
    if (myInterceptors == null || myModificationCount != myPsiManager.getModificationTracker().getOutOfCodeBlockModificationCount()) {
      myModificationCount = myPsiManager.getModificationTracker().getOutOfCodeBlockModificationCount();

      HashMap<PsiClass, AnnotationGenericValue<PsiClass>> map = new HashMap<PsiClass, AnnotationGenericValue<PsiClass>>();

      AnnotationModelUtil.findAnnotatedPsiMembers(myAnnotationName, myPsiManager, myModule, new Processor<PsiMember>() {
        public boolean process(PsiMember psiMember) {
          final PsiAnnotation psiAnnotation = psiMember.getModifierList().findAnnotation(myAnnotationName);

          for(AnnotationGenericValue<PsiClass> value:AnnotationModelUtil.getPsiClassArrayValue(psiAnnotation, "value")) {
            // If several annotations list the same class, the value processed last replaces the
            // earlier ones in the map.
            map.put(value.getValue(), value);
          }
          return true;
        }
      });

      final ArrayList<T> interceptors = new ArrayList<T>();
      for(Iterator<PsiClass> it = myInterceptorClasses.iterator();it.hasNext();) {
        final PsiClass aClass = it.next();
        final List<T> list = AnnotationModelUtil.getAnnotatedElements(aClass, myInterceptorClass);
        // A class that is no longer listed has its elements invalidated and none of them are
        // returned.
        if (!map.containsKey(aClass)) {
          for(T t:list) {
            t.invalidate();
          }
        } else {
          boolean hasValid = false;
          for(T t:list) {
            if (t.isValid()) {
              interceptors.add(t);
              hasValid = true;
            }
          }

          if (!hasValid) {
            // Removing a listed class whose elements are all invalid makes the loop below create a
            // fresh interceptor for it.
            it.remove();
          }
        }
      }

      for(Map.Entry<PsiClass, AnnotationGenericValue<PsiClass>> entry:map.entrySet()) {
        if (!myInterceptorClasses.contains(entry.getKey())) {
          final AnnotationGenericValue<PsiClass> value = entry.getValue();
          interceptors.add(createInterceptor(entry.getKey(), value.getIdentifyingAnnotation(), value.getDefiningElement()));
        }
      }

      // The map's keys replace the set, so the next rebuild tracks only the classes listed now.
      myInterceptorClasses = new HashSet<PsiClass>(map.keySet());
      myInterceptors = interceptors;
    }

    return myInterceptors;
  }

  public List<T> getInterceptors(Collection<? extends GenericValue<PsiClass>> psiClasses) {
    // An empty input returns at once without refreshing the cache.
    if (psiClasses.size() == 0) return Collections.emptyList();
    // Called only to refresh the cache. Its return value is ignored, and the result comes from the
    // per-class lookup below.
    getInterceptors();
    final ArrayList<T> result = new ArrayList<T>();

    for(GenericValue<PsiClass> value:psiClasses) {
      final PsiClass psiClass = value.getValue();
      // Values that resolve to no class are skipped.
      if (psiClass == null) continue;
      result.addAll(AnnotationModelUtil.getAnnotatedElements(psiClass, myInterceptorClass));
    }

    return result;
  }
}
