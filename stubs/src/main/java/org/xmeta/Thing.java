// Stand-in for the thing engine's thing: an XML element with attributes, child things and actions.
package org.xmeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmeta.annotation.ActionClass;
import org.xmeta.annotation.ActionField;

/**
 * Keeps a thing as an XML element in memory, with an ordered attribute map, a child list and a
 * parent link, read and written through the JDK's DOM parser and transformer. Descriptors and
 * extends attributes are looked up through World, and doAction finds an action child there and
 * calls, by reflection, the Java method named by its className and methodName attributes inside a
 * frame pushed on the ActionContext.
 */
public class Thing {
	private String thingName = "Thing";
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final List<Thing> childs = new CopyOnWriteArrayList<>();
	private Thing parent;
	private final ThingMetadata metadata = new ThingMetadata(this);
	/** The path a root thing was loaded under. */
	String path;

	public Thing() {
	}

	/** A new thing whose descriptor is the thing at descriptorPath; its type is the descriptor's name. */
	public Thing(String descriptorPath) {
		attributes.put("descriptors", descriptorPath);
		thingName = descriptorPath.substring(Math.max(descriptorPath.lastIndexOf('.'), descriptorPath.lastIndexOf('@')) + 1);
	}

	public ThingMetadata getMetadata() {
		return metadata;
	}

	/** The type name, which is the XML element name. */
	public String getThingName() {
		return thingName;
	}

	public String getString(String name) {
		Object v = attributes.get(name);
		return v == null ? null : String.valueOf(v);
	}

	public String getStringBlankAsNull(String name) {
		String v = getString(name);
		return v == null || v.trim().isEmpty() ? null : v;
	}

	public boolean getBoolean(String name) {
		return "true".equalsIgnoreCase(getString(name));
	}

	/** The live attribute map. */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void set(String name, Object value) {
		attributes.put(name, value);
	}

	public void put(String name, Object value) {
		attributes.put(name, value);
	}

	public boolean valueExists(String name) {
		return getStringBlankAsNull(name) != null;
	}

	public List<Thing> getChilds() {
		return new ArrayList<>(childs);
	}

	/** The children whose type name is thingName. */
	public List<Thing> getChilds(String thingName) {
		List<Thing> list = new ArrayList<>();
		for (Thing child : childs) {
			if (thingName.equals(child.thingName)) {
				list.add(child);
			}
		}
		return list;
	}

	/** "X@i" is the i-th child of type X, else of name X; "X" alone is the child named X. */
	public Thing getThing(String path) {
		int at = path.lastIndexOf('@');
		if (at < 0) {
			return getChildByName(path);
		}
		String name = path.substring(0, at);
		int index = Integer.parseInt(path.substring(at + 1));
		List<Thing> list = getChilds(name);
		if (list.isEmpty()) {
			for (Thing child : childs) {
				if (name.equals(child.getMetadata().getName())) {
					list.add(child);
				}
			}
		}
		return index < list.size() ? list.get(index) : null;
	}

	Thing getChildByName(String name) {
		for (Thing child : childs) {
			if (name.equals(child.getMetadata().getName())) {
				return child;
			}
		}
		return null;
	}

	public void addChild(Thing child) {
		addChild(child, true);
	}

	/** With changeParent false the child keeps its own parent, so it is shared, not moved. */
	public void addChild(Thing child, boolean changeParent) {
		childs.add(child);
		if (changeParent) {
			child.parent = this;
		}
	}

	public void removeChild(Thing child) {
		childs.remove(child);
		if (child.parent == this) {
			child.parent = null;
		}
	}

	public Thing getParent() {
		return parent;
	}

	public Thing getRoot() {
		return parent == null ? this : parent.getRoot();
	}

	/** The things named by the comma-separated descriptors attribute that exist. */
	public List<Thing> getDescriptors() {
		List<Thing> list = new ArrayList<>();
		String descriptors = getStringBlankAsNull("descriptors");
		if (descriptors != null) {
			for (String path : descriptors.split(",")) {
				Thing d = World.getInstance().getThing(path.trim());
				if (d != null) {
					list.add(d);
				}
			}
		}
		return list;
	}

	public Thing getDescriptor() {
		List<Thing> list = getDescriptors();
		return list.isEmpty() ? null : list.get(0);
	}

	/** True when descriptorPath is among the descriptors, or among what they extend (extends attribute). */
	public boolean isThing(String descriptorPath) {
		String descriptors = getStringBlankAsNull("descriptors");
		if (descriptors != null) {
			for (String path : descriptors.split(",")) {
				if (path.trim().equals(descriptorPath)) {
					return true;
				}
			}
		}
		for (Thing d : getDescriptors()) {
			for (Thing ext : d.getExtends()) {
				if (ext.getMetadata().getPath().equals(descriptorPath) || ext.isThing(descriptorPath)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<Thing> getExtends() {
		List<Thing> list = new ArrayList<>();
		String ext = getStringBlankAsNull("extends");
		if (ext != null) {
			for (String path : ext.split(",")) {
				Thing t = World.getInstance().getThing(path.trim());
				if (t != null) {
					list.add(t);
				}
			}
		}
		return list;
	}

	/** Writes the root thing's XML to its file in the world home. */
	public void save() {
		Thing root = getRoot();
		if (root.path == null) {
			return;
		}
		try {
			File file = new File(World.getInstance().getPath(), root.path.replace('.', '/') + ".xml");
			file.getParentFile().mkdirs();
			java.nio.file.Files.writeString(file.toPath(), root.toXML());
		} catch (Exception e) {
			throw new RuntimeException("Can not save thing " + root.path, e);
		}
	}

	public String toXML() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString().trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Element toElement(Document doc) {
		Element e = doc.createElement(thingName);
		for (Map.Entry<String, Object> a : attributes.entrySet()) {
			if (a.getValue() != null) {
				e.setAttribute(a.getKey(), String.valueOf(a.getValue()));
			}
		}
		for (Thing child : childs) {
			e.appendChild(child.toElement(doc));
		}
		return e;
	}

	/** Replaces the attributes and children by those of the XML text. */
	public void parseXML(String xml) throws SAXParseException {
		Thing parsed;
		try {
			parsed = read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (SAXParseException e) {
			throw e;
		} catch (SAXException e) {
			throw new SAXParseException(e.getMessage(), null, e);
		}
		attributes.clear();
		attributes.putAll(parsed.attributes);
		childs.clear();
		for (Thing child : parsed.childs) {
			addChild(child);
		}
	}

	static Thing read(InputStream in) throws SAXException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
			builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return fromElement(builder.parse(in).getDocumentElement());
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Thing fromElement(Element e) {
		Thing thing = new Thing();
		thing.thingName = e.getTagName();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			thing.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				thing.addChild(fromElement((Element) n));
			}
		}
		return thing;
	}

	public Object doAction(String name, ActionContext actionContext) {
		return doAction(name, actionContext, (Map<String, Object>) null);
	}

	public Object doAction(String name, ActionContext actionContext, Object... keyValuePairs) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 0; keyValuePairs != null && i + 1 < keyValuePairs.length; i += 2) {
			params.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
		}
		return doAction(name, actionContext, params);
	}

	/**
	 * Runs the action named name, found among the actions children of this thing, then of its
	 * descriptors and what they extend. The call runs in a new frame holding self and the
	 * parameters. An action that is not found gives null.
	 */
	public Object doAction(String name, ActionContext actionContext, Map<String, Object> params) {
		Thing action = findAction(name);
		if (action == null) {
			return null;
		}
		Bindings frame = actionContext.push();
		try {
			frame.put("self", this);
			if (params != null) {
				frame.putAll(params);
			}
			return runJavaAction(action, name, actionContext);
		} finally {
			actionContext.pop();
		}
	}

	private Thing findAction(String name) {
		for (Thing actions : getChilds("actions")) {
			Thing action = actions.getChildByName(name);
			if (action != null) {
				return action;
			}
		}
		for (Thing d : getDescriptors()) {
			Thing action = d.findActionInDescriptor(name);
			if (action != null) {
				return action;
			}
		}
		return null;
	}

	private Thing findActionInDescriptor(String name) {
		for (Thing actions : getChilds("actions")) {
			Thing action = actions.getChildByName(name);
			if (action != null) {
				return action;
			}
		}
		for (Thing ext : getExtends()) {
			Thing action = ext.findActionInDescriptor(name);
			if (action != null) {
				return action;
			}
		}
		return null;
	}

	private static Object runJavaAction(Thing action, String name, ActionContext ac) {
		String methodName = action.getStringBlankAsNull("methodName");
		if (methodName == null) {
			methodName = name;
		}
		try {
			Class<?> cls = Class.forName(action.getString("className"), true, Thing.class.getClassLoader());
			Method method = findMethod(cls, methodName);
			Object target = null;
			if (!Modifier.isStatic(method.getModifiers())) {
				ActionClass ann = cls.getAnnotation(ActionClass.class);
				if (ann == null) {
					throw new IllegalStateException(cls.getName() + " has no @ActionClass for " + methodName);
				}
				target = cls.getMethod(ann.creator(), ActionContext.class).invoke(null, ac);
				if (target == null) {
					return null;
				}
				for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
					for (Field f : c.getDeclaredFields()) {
						if (f.isAnnotationPresent(ActionField.class) && ac.containsKey(f.getName())) {
							f.setAccessible(true);
							f.set(target, ac.get(f.getName()));
						}
					}
				}
			}
			method.setAccessible(true);
			return method.getParameterCount() == 1 ? method.invoke(target, ac) : method.invoke(target);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Action " + name + " failed", e);
		}
	}

	private static Method findMethod(Class<?> cls, String methodName) throws NoSuchMethodException {
		Method noArgs = null;
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(methodName)) {
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == ActionContext.class) {
					return m;
				}
				if (m.getParameterCount() == 0) {
					noArgs = m;
				}
			}
		}
		if (noArgs == null) {
			throw new NoSuchMethodException(cls.getName() + "." + methodName);
		}
		return noArgs;
	}

	@Override
	public String toString() {
		return getMetadata().getPath() != null ? getMetadata().getPath() : thingName;
	}
}
