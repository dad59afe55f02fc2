// Stand-in for the host IDE platform API.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Topics to listener lists; a sync publisher calls every subscriber in turn. */
public class MessageBus implements Disposable {
  final List<MessageBusConnection> connections = new CopyOnWriteArrayList<>();

  public MessageBusConnection connect() {
    MessageBusConnection connection = new MessageBusConnection(this);
    connections.add(connection);
    return connection;
  }

  public MessageBusConnection connect(Disposable parentDisposable) {
    MessageBusConnection connection = connect();
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> type = topic.getListenerClass();
    return (L)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
          default: return "Publisher of " + topic;
        }
      }
      for (MessageBusConnection connection : connections) {
        for (Object handler : connection.handlers(topic)) {
          try {
            method.setAccessible(true);
            method.invoke(handler, args);
          }
          catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      }
      return null;
    });
  }

  @Override
  public void dispose() {
    connections.clear();
  }
}
