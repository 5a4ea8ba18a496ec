// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.resource;

import ca.pelvirex.java.annotations.Position;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The registry of classes: each entry is a type (such as "usermodule") and a class name, one
 * "type class" a line, kept in a local file and read also from classpath resources of one name.
 */
public class ResourceValue {
	private static final Logger log = Logger.getLogger(ResourceValue.class);
	public static final String LOCAL_FILE = "etc/registry.txt";
	public static final String RESOURCE_NAME = "META-INF/registry.txt";

	private final String type;
	private final String value;

	public ResourceValue(String type, String value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String toString() {
		return type + " " + value;
	}

	/** Adds the entries to the local file, each once. */
	public static synchronized void add(List<ResourceValue> values) throws IOException {
		File file = new File(LOCAL_FILE);
		Set<String> lines = new LinkedHashSet<String>();
		if (file.exists())
			lines.addAll(readLines(new java.io.FileReader(file)));
		for (ResourceValue v : values)
			lines.add(v.toString());
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer w = new FileWriter(file)) {
			for (String line : lines)
				w.write(line + "\n");
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<Class<T>> loadRegisteredClasses(Class<T> type) {
		String key = type.getSimpleName().toLowerCase();
		Set<String> lines = new LinkedHashSet<String>();
		try {
			File file = new File(LOCAL_FILE);
			if (file.exists())
				lines.addAll(readLines(new java.io.FileReader(file)));
			Enumeration<URL> urls = ResourceValue.class.getClassLoader().getResources(RESOURCE_NAME);
			while (urls.hasMoreElements())
				lines.addAll(readLines(new InputStreamReader(urls.nextElement().openStream())));
		} catch (IOException e) {
			log.warn("Error reading registered classes", e);
		}
		List<Class<T>> classes = new ArrayList<Class<T>>();
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length != 2 || !parts[0].equals(key))
				continue;
			try {
				Class<?> c = Class.forName(parts[1]);
				if (!classes.contains(c))
					classes.add((Class<T>) c);
			} catch (ClassNotFoundException e) {
				log.warn("Registered class not found: " + parts[1]);
			}
		}
		classes.sort(Comparator.comparingInt(ResourceValue::position));
		return classes;
	}

	public static <T> List<T> loadRegisteredInstances(Class<T> type) {
		List<T> instances = new ArrayList<T>();
		for (Class<T> c : loadRegisteredClasses(type)) {
			try {
				instances.add(c.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				log.warn("Cannot make registered: " + c.getName(), e);
			}
		}
		return instances;
	}

	private static int position(Class<?> c) {
		Position p = c.getAnnotation(Position.class);
		return p == null ? 50 : p.value();
	}

	private static List<String> readLines(Reader reader) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(reader)) {
			for (String line = r.readLine(); line != null; line = r.readLine())
				if (!line.trim().isEmpty())
					lines.add(line.trim());
		}
		return lines;
	}
}
