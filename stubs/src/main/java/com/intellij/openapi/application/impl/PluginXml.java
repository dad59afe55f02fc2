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

/** Every META-INF/plugin.xml on the class path: its extensions (by qualified name). */
public final class PluginXml {
  private static final PluginXml instance = new PluginXml(PluginXml.class.getClassLoader());

  private final Map<String, List<Map<String, String>>> extensions = new LinkedHashMap<>();

  public static PluginXml get() {
    return instance;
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
    for (Element block : children(document.getDocumentElement())) {
      if (block.getTagName().equals("extensions")) {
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
}
