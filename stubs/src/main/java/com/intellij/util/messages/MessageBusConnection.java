// Stand-in for the host IDE platform API.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusConnection implements Disposable {
  private final MessageBus bus;
  private final Map<Topic<?>, List<Object>> subscriptions = new ConcurrentHashMap<>();

  MessageBusConnection(MessageBus bus) {
    this.bus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    subscriptions.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }

  List<Object> handlers(Topic<?> topic) {
    List<Object> handlers = subscriptions.get(topic);
    return handlers == null ? new ArrayList<>() : handlers;
  }

  public void disconnect() {
    bus.connections.remove(this);
  }

  @Override
  public void dispose() {
    disconnect();
  }
}
