/*
 * Stores a TaskConfig as its own map plus its class name under configClass. It restores the config
 * by loading that class reflectively and calling its public static fromMap(Map). Reflection
 * failures are rethrown as IllegalStateException, and so are exceptions thrown inside fromMap,
 * with the original cause unwrapped.
 */
package t3.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes a {@link TaskConfig} with its class name, and reads it back through the class's fromMap. */
final class TaskConfigs {

	private static final String CLASS_KEY = "configClass";

	private TaskConfigs() {
	}

	static Map toMap(TaskConfig config) {
		// Copied into a new map, so adding the class name leaves the config's own map untouched.
		Map<Object, Object> map = new LinkedHashMap<>(config.toMap());
		map.put(CLASS_KEY, config.getClass().getName());
		return map;
	}

	static TaskConfig fromMap(Map map) {
		if (map == null) {
			return null;
		}
		String className = (String) map.get(CLASS_KEY);
		try {
			// The class is loaded by its stored name, so renaming a config class makes tasks saved
			// under the old name unreadable.
			Class<?> type = Class.forName(className);
			if (!TaskConfig.class.isAssignableFrom(type)) {
				throw new IllegalStateException(className + " is not a task configuration");
			}
			Method reader = type.getMethod("fromMap", Map.class);
			if (!Modifier.isStatic(reader.getModifiers())) {
				throw new IllegalStateException(className + ".fromMap is not static");
			}
			return (TaskConfig) reader.invoke(null, map);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot read the task configuration " + className, e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot read the task configuration " + className, e.getCause());
		}
	}
}
