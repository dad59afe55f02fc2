/*
 * Checks that a change inside a class makes JamManagerEx refresh each registered model support for
 * that class and its inner classes, then call postRefresh once, then run the event listeners in
 * the order they were added. Events can be switched off, and a listener leaves either when its
 * parent disposable is disposed or when it is removed.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JamManagerEventsTest extends JamTestCase {
  @Test
  void refreshesModelSupportsAndNotifiesListenersWhenAClassChanges() {
    PsiClass outer = addClass("x.Outer");
    PsiClass inner = (PsiClass)outer.add(new PsiClass("x.Outer.Inner"));
    new Bean(null, outer);
    JamManagerEx manager = JamManagerEx.getInstance(project);
    assertSame(JamManager.getInstance(project), manager);
    RecordingSupport support = new RecordingSupport();
    manager.addModelSupport(support);
    List<String> events = new ArrayList<>();
    Disposable parent = Disposer.newDisposable();
    manager.addJamEventListener(() -> events.add("scoped"), parent);
    JamEventListener plain = () -> events.add("plain");
    manager.addJamEventListener(plain);

    outer.getModifierList().addAnnotation("x.Y");
    assertEquals(List.of("refresh Outer 1", "refresh Inner 0", "post 2"), support.calls);
    assertEquals(List.of("scoped", "plain"), events);

    // setHandleEvents returns the earlier setting: true here, and false when it is turned back on.
    // While it is off, the change to inner adds no support calls.
    assertTrue(manager.setHandleEvents(false));
    inner.getModifierList().addAnnotation("x.Y");
    assertEquals(3, support.calls.size());
    assertFalse(manager.setHandleEvents(true));

    Disposer.dispose(parent);
    manager.removeJamEventListener(plain);
    inner.getModifierList().addAnnotation("x.Z");
    assertEquals(List.of("refresh Inner 0", "post 1"), support.calls.subList(3, 5));
    assertEquals(2, events.size());
  }
}
