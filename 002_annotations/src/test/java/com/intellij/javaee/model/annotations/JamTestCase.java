/*
 * Base fixture for the JAM tests: before each test it opens a project named jam with one module
 * and the project's PsiManager, and after each test it disposes the project. Helpers build
 * PsiClass objects in memory and register them with the module or with no module. They also attach
 * annotations whose attribute values are literals, arrays or class literals. Bean,
 * RecordingSupport and BeanRoot are the small JAM element, model support and root that the tests
 * register and then inspect.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiModifierListOwner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** A project with one module; classes are built in code and registered with the module. */
abstract class JamTestCase {
  static final String BEAN = "x.Bean";
  Project project;
  Module module;
  PsiManager psiManager;

  @BeforeEach
  void setUpProject() {
    project = ProjectManager.getInstance().openProject("jam");
    module = new ModuleImpl("main", project);
    psiManager = PsiManager.getInstance(project);
  }

  @AfterEach
  void disposeProject() {
    Disposer.dispose(project);
  }

  PsiClass addClass(String name, String... annotations) {
    PsiClass psiClass = new PsiClass(name);
    for (String annotation : annotations) psiClass.getModifierList().addAnnotation(annotation);
    // The annotations are added before the class is registered, and the result is whatever
    // psiManager.addClass returns for it.
    return psiManager.addClass(psiClass, module);
  }

  /** Annotation types and other library classes belong to no module. */
  PsiClass addLibraryClass(String name) {
    return psiManager.addClass(new PsiClass(name), null);
  }

  /** Annotates the owner; attributes come as name/value pairs, plain Java values becoming literals. */
  static PsiAnnotation annotate(PsiModifierListOwner owner, String name, Object... attributes) {
    PsiAnnotation annotation = owner.getModifierList().addAnnotation(name);
    // Attributes are read in pairs, so annotate(c, "x.Y", "value", 3) sets value to the literal 3.
    // An odd count fails with ArrayIndexOutOfBoundsException, and a name that is not a String
    // fails with ClassCastException.
    for (int i = 0; i < attributes.length; i += 2) annotation.setDeclaredAttributeValue((String)attributes[i], value(attributes[i + 1]));
    return annotation;
  }

  static PsiAnnotationMemberValue value(Object value) {
    // PSI values pass through unchanged, and anything else, null included, becomes a literal
    // expression.
    return value instanceof PsiAnnotationMemberValue ? (PsiAnnotationMemberValue)value : new PsiLiteralExpression(value);
  }

  static PsiArrayInitializerMemberValue array(Object... values) {
    return new PsiArrayInitializerMemberValue(Stream.of(values).map(JamTestCase::value).toArray(PsiAnnotationMemberValue[]::new));
  }

  static PsiClassObjectAccessExpression classLiteral(PsiClass psiClass) {
    return new PsiClassObjectAccessExpression(new PsiClassType(psiClass));
  }

  /** An element of a class, identified by its {@code x.Bean} annotation. */
  static class Bean extends BaseJamMemberElement<PsiClass> {
    Bean(JamElement parent, PsiClass psiClass) {
      super(parent, psiClass);
    }

    @Override
    public PsiAnnotation getIdentifyingAnnotation() {
      return findAnnotation(getPsiMember(), BEAN);
    }
  }

  /** Records the refresh calls the JamManager makes. */
  static class RecordingSupport extends JamModelSupport {
    /**
     * Holds one entry per call, in call order, across every refresh this support sees.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public boolean refreshPsiClass(Project project, PsiClass psiClass, List<JamMemberElement> elements) {
      calls.add("refresh " + psiClass.getName() + " " + elements.size());
      return true;
    }

    @Override
    public void postRefresh(Project project, Set<PsiClass> affectedClasses) {
      calls.add("post " + affectedClasses.size());
    }
  }

  /** A root building a Bean for every class annotated {@code x.Bean}; it counts the factory runs. */
  static class BeanRoot extends BaseJamRootElement {
    final RecordingSupport support;
    int created;

    BeanRoot(Module module) {
      // A field cannot be set before super() runs, so this constructor makes the support and
      // passes it to the private one, which hands it to super and also keeps it.
      this(module, new RecordingSupport());
    }

    private BeanRoot(Module module, RecordingSupport support) {
      super(module, support);
      this.support = support;
      registerJamElementFactory(BEAN, Bean.class, (psiClass, annotation) -> {
        // created counts each run of this factory. The annotation argument is not used, and each
        // Bean gets this root as its parent.
        created++;
        return new Bean(this, psiClass);
      });
    }

    List<Bean> beans() {
      return getPsiClassChildren(BEAN);
    }
  }
}
