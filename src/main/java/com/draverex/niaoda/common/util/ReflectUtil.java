/*
 * Offers reflection helpers that classify a Class as a collection, map or simple value type, and
 * that gather fields across a class hierarchy. Field walks climb getSuperclass from the start
 * class and stop at a given parent or when the chain ends. Results come back as new collections,
 * so callers may modify them freely.
 */
package com.draverex.niaoda.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description: Reflection util
 */
public class ReflectUtil {

	/*
	 * It is a Collection
	 */
	public static boolean isCollection(Class<?> clazz) {
		return Collection.class.isAssignableFrom(clazz);
	}

	/*
	 * It is a Map
	 */
	public static boolean isMap(Class<?> clazz) {
		return Map.class.isAssignableFrom(clazz);
	}

	/**
	 * Holds 18 entries, eight primitives, their eight wrappers, String and Date; lookup is exact,
	 * so subclasses of Date are not counted.
	 */
	public static final Set<Class<?>> SIMPLE_TYPES = new HashSet<Class<?>>(18);

	static {
		SIMPLE_TYPES.add(int.class);
		SIMPLE_TYPES.add(long.class);
		SIMPLE_TYPES.add(float.class);
		SIMPLE_TYPES.add(double.class);
		SIMPLE_TYPES.add(byte.class);
		SIMPLE_TYPES.add(char.class);
		SIMPLE_TYPES.add(short.class);
		SIMPLE_TYPES.add(boolean.class);
		SIMPLE_TYPES.add(Integer.class);
		SIMPLE_TYPES.add(Long.class);
		SIMPLE_TYPES.add(Float.class);
		SIMPLE_TYPES.add(Double.class);
		SIMPLE_TYPES.add(Byte.class);
		SIMPLE_TYPES.add(Character.class);
		SIMPLE_TYPES.add(Short.class);
		SIMPLE_TYPES.add(Boolean.class);
		SIMPLE_TYPES.add(String.class);
		SIMPLE_TYPES.add(Date.class);
	}

	/*
	 * It is a primitive, wrapper, String or Date type
	 */
	public static final boolean isSimpleType(final Class<?> type) {
		return SIMPLE_TYPES.contains(type);
	}

	/*
	 * Get all declared fields of a class and its superclasses, up to Object
	 */
	public static final Set<Field> getAllFields(final Class<?> type) {
		return getFieldsUpTo(type, Object.class);
	}

	/*
	 * Get declared fields of a class and its superclasses, up to (excluding) exclusiveParent
	 */
	public static final Set<Field> getFieldsUpTo(Class<?> startClass,
			Class<?> exclusiveParent) {

		Set<Field> result = new HashSet<Field>();

		Class<?> i = startClass;
		// The excluded parent's own fields are never added; if it is not an ancestor, the walk
		// continues until getSuperclass returns null. HashSet keeps no declaration order.
		while (i != null && i != exclusiveParent) {
			Collections.addAll(result, i.getDeclaredFields());
			i = i.getSuperclass();
		}

		return result;
	}

	public static final List<Field> getStaticFields(Class<?> clazz,
			Class<?> exclusiveParent) {

		List<Field> result = new ArrayList<Field>();

		Class<?> i = clazz;
		while (i != null && i != exclusiveParent) {
			// getFields returns public fields only, including inherited ones.
			Field[] fields = i.getFields();
			if (fields != null) {
				for (Field field : fields) {

					int modifiers = field.getModifiers();
					// Keeps fields with the static modifier bit set, whatever their other
					// modifiers.
					if ((modifiers & Modifier.STATIC) > 0) {
						// Inserting at index 0 reverses order, so fields seen later come first in
						// the list.
						result.add(0, field);
					}
				}
			}
			i = i.getSuperclass();
		}

		return result;
	}

}
