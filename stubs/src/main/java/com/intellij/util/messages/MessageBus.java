// Stand-in for the host IDE platform API.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.EventDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Topics to listener lists; a sync publisher calls every subscriber in turn. */
public class MessageBus implements Disposable {
  private final Map<Topic<?>, EventDispatcher<?>> dispatchers = new ConcurrentHashMap<>();

  public MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  public MessageBusConnection connect(Disposable parentDisposable) {
    MessageBusConnection connection = connect();
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  @SuppressWarnings("unchecked")
  <L> EventDispatcher<L> dispatcher(Topic<L> topic) {
    return (EventDispatcher<L>)dispatchers.computeIfAbsent(topic, t -> EventDispatcher.create(topic.getListenerClass()));
  }

  public <L> L syncPublisher(Topic<L> topic) {
    return dispatcher(topic).getMulticaster();
  }

  @Override
  public void dispose() {
    dispatchers.clear();
  }
}
