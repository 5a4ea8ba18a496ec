// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.xml.io;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.JournaledList;
import ca.pelvirex.java.proxy.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.objenesis.ObjenesisStd;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML object mapper. Each object is an element whose "class" attribute names its class (left
 * out where the field's type is that class). Its non-static, non-transient fields, up the class
 * chain, less @XMLIgnore, are child elements named as the field, or attributes where
 * @XMLNodeType("attribute"); a collection's items are "item" elements. A field with @GetMethod is
 * written from that getter; one with @AddMethod is read back through that adder, item by item.
 * On reading, an object's attributes are set, then it is handed to its parent, then its child
 * elements are read into it.
 */
public class ClassTransformer<T> {
	private static final Logger log = Logger.getLogger(ClassTransformer.class);
	private static final ObjenesisStd objenesis = new ObjenesisStd();
	private T object;
	private Class<? extends T> type;
	private String comment;

	public ClassTransformer(T object) {
		this.object = object;
	}

	public ClassTransformer(Class<? extends T> type) {
		this.type = type;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** This mapper writes no keys; kept for callers that ask for none. */
	public void suppressKeys() {
	}

	public void to(File file) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			to(out);
		}
	}

	public void to(OutputStream out) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			if (comment != null)
				doc.appendChild(doc.createComment(comment));
			doc.appendChild(write(doc, "object", object, null));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
		} catch (Exception e) {
			throw new IllegalStateException("Error writing: " + object, e);
		}
	}

	@Override
	public String toString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		to(out);
		return out.toString();
	}

	public T from(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return from(in);
		}
	}

	public T from(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return from(in);
		}
	}

	@SuppressWarnings("unchecked")
	public T from(InputStream in) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return (T) read(doc.getDocumentElement(), type, v -> {
			});
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error reading " + type.getName(), e);
		}
	}

	private static Element write(Document doc, String tag, Object value, Class<?> declared) throws Exception {
		Element e = doc.createElement(tag);
		Class<?> c = value instanceof Proxy ? ((Proxy) value).getResolvedClass() : value.getClass();
		if (declared == null || box(declared) != c)
			e.setAttribute("class", c.getName());
		if (isSimple(c)) {
			e.setTextContent(text(value));
		} else if (value instanceof Collection) {
			for (Object item : (Collection<?>) value)
				if (item != null)
					e.appendChild(write(doc, "item", item, null));
		} else {
			for (Field f : fields(c)) {
				Object v;
				GetMethod getter = f.getAnnotation(GetMethod.class);
				if (getter != null)
					v = method(c, getter.value()).invoke(value);
				else
					v = f.get(value);
				if (v == null)
					continue;
				if (isAttribute(f) && isSimple(v.getClass()))
					e.setAttribute(f.getName(), text(v));
				else
					e.appendChild(write(doc, f.getName(), v, f.getType()));
			}
		}
		return e;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Element e, Class<?> declared, Consumer<Object> handTo) throws Exception {
		Class<?> c = e.hasAttribute("class") ? Class.forName(e.getAttribute("class")) : declared;
		if (isSimple(c)) {
			Object v = parse(c, e.getTextContent());
			handTo.accept(v);
			return v;
		}
		if (Collection.class.isAssignableFrom(c)) {
			Collection coll = c.isInterface() ? (Set.class.isAssignableFrom(c) ? new LinkedHashSet() : new ArrayList())
					: (Collection) create(c);
			handTo.accept(coll);
			for (Element item : children(e))
				read(item, null, coll::add);
			if (coll instanceof JournaledList)
				((JournaledList) coll).clearModifications();
			return coll;
		}
		Object o = create(c);
		List<Field> fields = fields(c);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			Field f = field(fields, a.getNodeName());
			if (f != null)
				f.set(o, parse(f.getType(), a.getNodeValue()));
		}
		handTo.accept(o);
		for (Element child : children(e)) {
			Field f = field(fields, child.getTagName());
			if (f == null) {
				log.debug("No field: " + child.getTagName() + " in " + c.getName());
				continue;
			}
			AddMethod adder = f.getAnnotation(AddMethod.class);
			if (adder != null) {
				for (Element item : children(child))
					read(item, null, v -> {
						try {
							method(o.getClass(), adder.value(), v.getClass()).invoke(o, v);
						} catch (InvocationTargetException ex) {
							throw new IllegalStateException(ex.getCause());
						} catch (ReflectiveOperationException ex) {
							throw new IllegalStateException(ex);
						}
					});
				if (f.get(o) instanceof JournaledList)
					((JournaledList) f.get(o)).clearModifications();
			} else {
				f.set(o, read(child, f.getType(), v -> {
				}));
			}
		}
		return o;
	}

	/** Through the no-argument constructor, so that field initialisers run; without one, without a constructor. */
	private static Object create(Class<?> c) throws Exception {
		Constructor<?> ctor;
		try {
			ctor = c.getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			return objenesis.newInstance(c);
		}
		ctor.setAccessible(true);
		return ctor.newInstance();
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> fields = new ArrayList<Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
						|| f.isAnnotationPresent(XMLIgnore.class))
					continue;
				f.setAccessible(true);
				own.add(f);
			}
			fields.addAll(0, own);
		}
		return fields;
	}

	private static Field field(List<Field> fields, String name) {
		for (Field f : fields)
			if (f.getName().equals(name))
				return f;
		return null;
	}

	/** The method of that name whose parameters take the given types. */
	private static Method method(Class<?> c, String name, Class<?>... types) throws NoSuchMethodException {
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && takes(m.getParameterTypes(), types)) {
					m.setAccessible(true);
					return m;
				}
		throw new NoSuchMethodException(name);
	}

	private static boolean takes(Class<?>[] params, Class<?>[] types) {
		if (params.length != types.length)
			return false;
		for (int i = 0; i < params.length; i++)
			if (!box(params[i]).isAssignableFrom(types[i]))
				return false;
		return true;
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				list.add((Element) nodes.item(i));
		return list;
	}

	private static boolean isAttribute(Field f) {
		XMLNodeType t = f.getAnnotation(XMLNodeType.class);
		return t != null && "attribute".equals(t.value());
	}

	/** A type written as text: a string, number, boolean, character, class or enum. */
	public static boolean isSimple(Class<?> c) {
		c = box(c);
		return c == String.class || c == Class.class || c == Boolean.class || c == Character.class
				|| Number.class.isAssignableFrom(c) || c.isEnum();
	}

	/** A simple value as text: a class by its name, an enum by its name; null stays null. */
	public static String text(Object v) {
		if (v == null)
			return null;
		if (v instanceof Class)
			return ((Class<?>) v).getName();
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		return v.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object parse(Class<?> c, String s) {
		c = box(c);
		if (c == String.class)
			return s;
		if (c == Class.class) {
			try {
				return Class.forName(s);
			} catch (ClassNotFoundException e) {
				log.warn("Class not found: " + s);
				return null;
			}
		}
		if (c == Boolean.class)
			return Boolean.valueOf(s);
		if (c == Character.class)
			return s.charAt(0);
		if (c == Integer.class)
			return Integer.valueOf(s);
		if (c == Long.class)
			return Long.valueOf(s);
		if (c == Double.class)
			return Double.valueOf(s);
		if (c == Float.class)
			return Float.valueOf(s);
		if (c == Short.class)
			return Short.valueOf(s);
		if (c == Byte.class)
			return Byte.valueOf(s);
		if (c.isEnum())
			return Enum.valueOf((Class) c, s);
		throw new IllegalArgumentException("Not a simple type: " + c);
	}

	private static Class<?> box(Class<?> c) {
		if (!c.isPrimitive())
			return c;
		if (c == int.class)
			return Integer.class;
		if (c == long.class)
			return Long.class;
		if (c == boolean.class)
			return Boolean.class;
		if (c == double.class)
			return Double.class;
		if (c == float.class)
			return Float.class;
		if (c == short.class)
			return Short.class;
		if (c == byte.class)
			return Byte.class;
		return Character.class;
	}
}
