/*
 * Builds MemcachedClient instances from a list of server nodes plus an optional command protocol
 * and serializer. The nodes, command and serializer can be set in code or read from an XML element
 * by config. Nodes pile up from the constructor, addNode and config, and create passes whatever is
 * held at that moment to a new client. A command or serializer that was never set is passed on as
 * null.
 */
package net.galnenia.nest.cache.memcached;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemcachedClientFacotry implements ObjectFactory<MemcachedClient>, XmlLoader.XmlConfiguable {
  private List<MemcachedNode> nodes;
  private MemcachedCommand command;
  private ObjectSerializer serializer;

  /**
   * The given list is kept as is, not copied, so later addNode calls also add to the caller's
   * list.
   */
  public MemcachedClientFacotry(List<MemcachedNode> nodes) {
    this.nodes = nodes;
  }

  public MemcachedClientFacotry() {
    this(new ArrayList<MemcachedNode>());
  }

  /**
   * One node is made per server string, in argument order, through the single-argument
   * MemcachedNode constructor.
   */
  public MemcachedClientFacotry(String... servers) {
    this.nodes = new ArrayList<>(servers.length);
    for (String server : servers) {
      nodes.add(new MemcachedNode(server));
    }
  }

  public void addNode(String server, float weight) {
    nodes.add(new MemcachedNode(server, weight));
  }

  public void addNode(String server) {
    addNode(server, 1);
  }

  public MemcachedCommand getCommand() {
    return command;
  }

  public void setCommand(MemcachedCommand command) {
    this.command = command;
  }

  public ObjectSerializer getSerializer() {
    return serializer;
  }

  public void setSerializer(ObjectSerializer serializer) {
    this.serializer = serializer;
  }

  @Override
  public MemcachedClient create() throws IOException, MemcachedException {
    // toArray copies the current nodes into a fresh array, so nodes added after this call do not
    // reach this client, and each create call builds a separate client.
    MemcachedClient client = new MemcachedClient(nodes.toArray(new MemcachedNode[nodes.size()]));
    client.setCommand(command);
    client.setSerializer(serializer);
    return client;
  }

  @Override
  public void config(Element element, XmlLoader loader) throws Exception {
    // Node elements with no server attribute are skipped. Weight defaults to 1, and a weight that
    // will not parse, such as "abc", is ignored and also stays 1. Nodes are added to any nodes
    // already held.
    NodeList nodeList = XmlUtils.getChildElements(element, "node");
    int n = nodeList.getLength();
    for (int i = 0; i < n; i++) {
      Element nodeElement = (Element) nodeList.item(i);
      String server = nodeElement.getAttribute("server");
      if (StringUtils.isEmpty(server)) {
        continue;
      }
      String weightString = nodeElement.getAttribute("weight");
      float weight = 1;
      if (!StringUtils.isEmpty(weightString)) {
        try {
          weight = Float.parseFloat(weightString);
        } catch (NumberFormatException ex) {
        }
      }
      addNode(server, weight);
    }

    // Only "binary" and "line" are recognised; any other value, or no attribute, leaves the
    // current command unchanged.
    String command = element.getAttribute("command");
    if ("binary".equals(command)) {
      setCommand(BinaryCommand.INSTANCE);
    } else if ("line".equals(command)) {
      setCommand(LineCommand.INSTANCE);
    }

    // A name that ObjectSerializers does not resolve (a null result) leaves the current serializer
    // in place.
    String serializer = element.getAttribute("serializer");
    if (!StringUtils.isEmpty(serializer)) {
      ObjectSerializer objectSerializer = ObjectSerializers.getSerializer(serializer);
      if (objectSerializer != null) {
        setSerializer(objectSerializer);
      }
    }
  }

}
