// Stand-in for the host IDE platform API.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.util.EventDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusConnection implements Disposable {
  private final MessageBus bus;
  private final List<Runnable> unsubscribes = new CopyOnWriteArrayList<>();

  MessageBusConnection(MessageBus bus) {
    this.bus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    EventDispatcher<L> dispatcher = bus.dispatcher(topic);
    dispatcher.addListener(handler);
    unsubscribes.add(() -> dispatcher.removeListener(handler));
  }

  public void disconnect() {
    for (Runnable unsubscribe : unsubscribes) unsubscribe.run();
    unsubscribes.clear();
  }

  @Override
  public void dispose() {
    disconnect();
  }
}
