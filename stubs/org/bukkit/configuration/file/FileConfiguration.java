// Stand-in for Bukkit's FileConfiguration: dotted paths into nested sections, defaults under the
// values, saved and loaded as YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final File file;
	private final Map<String, Object> values, defaults;
	private final Options options = new Options();

	/** The file's values, if it exists, over the defaults read from the stream, if there is one. */
	public FileConfiguration(File file, InputStream defaults) {
		this.file = file;
		try {
			values = read(file.exists() ? new FileInputStream(file) : null);
			this.defaults = read(defaults);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Map<String, Object> read(InputStream in) throws IOException {
		if (in == null) return new LinkedHashMap<>();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			Map<String, Object> map = new Yaml().load(reader);
			return map == null ? new LinkedHashMap<>() : map;
		}
	}

	public class Options {
		private String header;
		private boolean copyDefaults;

		public Options header(String header) {
			this.header = header;
			return this;
		}

		public Options copyDefaults(boolean copyDefaults) {
			this.copyDefaults = copyDefaults;
			return this;
		}
	}

	public Options options() {
		return options;
	}

	/**
	 * A section comes back as a Map here; Bukkit returns a ConfigurationSection.
	 */
	public Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object section, String path) {
		for (String key : path.split("\\.")) section = section instanceof Map ? ((Map<?, ?>) section).get(key) : null;
		return section;
	}

	/** A null value removes the path. */
	public void set(String path, Object value) {
		put(values, path, value);
	}

	public void addDefault(String path, Object value) {
		put(defaults, path, value);
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> section, String path, Object value) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		if (value == null) section.remove(keys[keys.length - 1]);
		else section.put(keys[keys.length - 1], value);
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public double getDouble(String path) {
		return get(path) instanceof Number number ? number.doubleValue() : 0;
	}

	/** A new list, empty when the path holds none. */
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		// Every item is kept, a null as "null"; Bukkit skips items that are neither strings nor
		// primitive wrappers.
		if (get(path) instanceof List<?> items) for (Object item : items) list.add(String.valueOf(item));
		return list;
	}

	/** With copyDefaults, the defaults missing from the values are written too. */
	public void save() {
		if (options.copyDefaults) copyInto(defaults, values);
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
		// Bukkit's save(File) throws IOException to its caller; this save takes no file and wraps
		// the error unchecked.
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), header + new Yaml(dumper).dump(values));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> copyInto(Map<String, Object> from, Map<String, Object> into) {
		from.forEach((key, value) -> {
			Object have = into.get(key);
			if (value instanceof Map && (have == null || have instanceof Map)) {
				into.put(key, copyInto((Map<String, Object>) value, have == null ? new LinkedHashMap<>() : (Map<String, Object>) have));
			} else into.putIfAbsent(key, value);
		});
		return into;
	}
}
