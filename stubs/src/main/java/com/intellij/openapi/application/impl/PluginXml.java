// Stand-in for the host IDE platform API.
package com.intellij.openapi.application.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.*;

/** Every META-INF/plugin.xml on the class path: extension points and extensions (by qualified name). */
public final class PluginXml {
  private static volatile PluginXml instance;

  private final Map<String, String> extensionPointInterfaces = new LinkedHashMap<>();
  private final Map<String, List<Map<String, String>>> extensions = new LinkedHashMap<>();

  public static PluginXml get() {
    PluginXml result = instance;
    if (result == null) {
      synchronized (PluginXml.class) {
        if (instance == null) instance = new PluginXml(PluginXml.class.getClassLoader());
        result = instance;
      }
    }
    return result;
  }

  private PluginXml(ClassLoader loader) {
    try {
      Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
      while (urls.hasMoreElements()) {
        try (InputStream in = urls.nextElement().openStream()) {
          read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read plugin descriptors", e);
    }
  }

  private void read(Document document) {
    Element root = document.getDocumentElement();
    String pluginId = "";
    for (Element child : children(root)) {
      if (child.getTagName().equals("id")) pluginId = child.getTextContent().trim();
    }
    for (Element block : children(root)) {
      if (block.getTagName().equals("extensionPoints")) {
        for (Element ep : children(block)) {
          String name = ep.hasAttribute("qualifiedName") ? ep.getAttribute("qualifiedName") : pluginId + "." + ep.getAttribute("name");
          extensionPointInterfaces.put(name, ep.hasAttribute("interface") ? ep.getAttribute("interface") : ep.getAttribute("beanClass"));
        }
      }
      else if (block.getTagName().equals("extensions")) {
        String ns = block.hasAttribute("defaultExtensionNs") ? block.getAttribute("defaultExtensionNs") : block.getAttribute("xmlns");
        for (Element extension : children(block)) {
          Map<String, String> attributes = new LinkedHashMap<>();
          NamedNodeMap map = extension.getAttributes();
          for (int i = 0; i < map.getLength(); i++) attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
          for (Element nested : children(extension)) attributes.put(nested.getTagName(), nested.getTextContent().trim());
          extensions.computeIfAbsent(ns + "." + extension.getTagName(), k -> new ArrayList<>()).add(attributes);
        }
      }
    }
  }

  private static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) result.add((Element)nodes.item(i));
    }
    return result;
  }

  /** Attributes of every extension with this qualified name, e.g. {@code com.intellij.notificationGroup}. */
  public List<Map<String, String>> extensions(String qualifiedName) {
    return extensions.getOrDefault(qualifiedName, Collections.emptyList());
  }

  public boolean hasExtensionPoint(String qualifiedName) {
    return extensionPointInterfaces.containsKey(qualifiedName);
  }
}
