/*
 * Serializes an object graph into a URL-encoded form string by reflection. encode starts
 * encodeValue with no key. encodeValue dispatches by type to the simple, array, collection, map or
 * field-by-field encoders, which recurse back into encodeValue with a bracketed key path. Every
 * simple value is appended as key=value followed by '&', and encode trims the final '&'. Null
 * values are skipped, so absent fields produce no pair.
 */
package com.draverex.niaoda.common.http.parser.form;

import com.draverex.niaoda.common.util.ReflectUtil;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FormEncoder {
	/**
	 * Fields carrying any of these modifiers are never encoded; hasExcludedModifier tests them as
	 * a bitmask.
	 */
	private int excludedModifiers = Modifier.FINAL | Modifier.STATIC
			| Modifier.TRANSIENT;

	public FormEncoder() {

	}

	public <T> T decode(String content, Class<T> clazz) {
		return null;
	}

	/**
	 * Returns null for a null object, and an empty string when nothing was appended, such as an
	 * object whose fields are all null or excluded.
	 */
	public String encode(Object obj) throws UnsupportedEncodingException {
		String result = null;
		if (obj != null) {
			Class<?> clazz = obj.getClass();
			StringBuilder sb = new StringBuilder();
			encodeValue(obj, clazz, null, sb);
			if (sb.length() == 0) {
				result = StringUtils.EMPTY;
			} else {
				// Example: fields name and age give "name=tom&age=3&", which is trimmed to
				// "name=tom&age=3".
				result = sb.substring(0, sb.length() - 1); // the last '&'
															// char.
			}
		}
		return result;
	}

	private void encodeValue(Object obj, Class<?> clazz, String key,
			StringBuilder target) throws UnsupportedEncodingException {

		if (obj != null) {
			// Every caller passes obj.getClass(), so this check only matters if a declared type
			// such as an interface or superclass is passed instead.
			if (obj.getClass() != clazz) {
				throw new IllegalStateException(
						"The type of the obj not match with the specified type.");
			}

			// Simple types are tested first, so they are written as single values and never
			// descended into. Arrays come before collections and maps, and anything left is walked
			// field by field.
			if (ReflectUtil.isSimpleType(clazz)) {
				encodeSimple(obj, key, target);
			} else if (clazz.isArray()) {
				encodeArray(obj, key, target);
			} else if (ReflectUtil.isCollection(clazz)) {
				encodeList(obj, key, target);
			} else if (ReflectUtil.isMap(clazz)) {
				encodeMap(obj, key, target);
			} else {
				encodeObject(obj, clazz, key, target);
			}
		}
	}

	private void encodeObject(Object obj, Class<?> clazz, String key,
			StringBuilder target) throws UnsupportedEncodingException {
		Set<Field> fields = ReflectUtil.getAllFields(clazz);
		if (fields != null && fields.size() > 0) {
			Iterator<Field> iter = fields.iterator();
			while (iter.hasNext()) {
				Field field = iter.next();
				// Static, final and transient fields, and fields annotated FormExclude, are
				// skipped.
				if (hasExcludedModifier(field) || isExcluded(field)) {
					continue;
				}
				String encodeKey;
				// A FormKey annotation replaces the field name as the key. Nesting below still
				// wraps it in brackets.
				FormKey formKey = field.getAnnotation(FormKey.class);
				if (formKey != null) { // set key
										// value if FormKey annotation enabled.
					encodeKey = formKey.value();
				} else {
					encodeKey = field.getName();
				}
				// Nested keys take the form parent[child]. For example, a top-level field address
				// whose field city is x gives address[city], and URLEncoder later writes it as
				// address%5Bcity%5D=x.
				if (!StringUtils.isEmpty(key)) {
					encodeKey = key + "[" + encodeKey + "]";
				}
				try {
					// Needed to read private fields. If access still fails, the field is logged
					// and skipped, and the loop continues with the rest.
					field.setAccessible(true);
					Object value = field.get(obj);
					if (value != null) { // skip, when value is null.
						// The value's runtime class is used, so a field declared as Object or an
						// interface is encoded by what it actually holds.
						encodeValue(value, value.getClass(), encodeKey, target);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void encodeArray(Object obj, String key, StringBuilder target)
			throws UnsupportedEncodingException {

		if (obj == null) {
			throw new IllegalStateException("The array can not be null");
		}

		// Each element gets an index key. A top-level array has an empty prefix, so its items
		// encode as [0], [1] and so on.
		for (int i = 0; i < Array.getLength(obj); i++) {
			Object itemObj = Array.get(obj, i);
			String encodeKey = StringUtils.nullToEmpty(key) + "[" + i + "]";
			encodeValue(itemObj, itemObj.getClass(), encodeKey, target);
		}
	}

	private void encodeList(Object obj, String key, StringBuilder target)
			throws UnsupportedEncodingException {
		if (obj == null) {
			throw new IllegalStateException("The list can not be null");
		}

		Collection<?> list = (Collection<?>) obj;
		int i = 0;
		for (Object itemObj : list) {
			// Indices follow the collection's iteration order. For example, the list ["a","b"]
			// under key tags gives tags[0]=a&tags[1]=b before URL encoding.
			String encodeKey = StringUtils.nullToEmpty(key) + "[" + i + "]";
			encodeValue(itemObj, itemObj.getClass(), encodeKey, target);
			i++;
		}
	}

	private void encodeMap(Object obj, String key, StringBuilder target)
			throws UnsupportedEncodingException {
		if (obj == null) {
			throw new IllegalStateException("The object can not be null");
		}

		Map<?, ?> map = (Map<?, ?>) obj;
		for (Object itemKey : map.keySet()) {
			// Keys must be simple types because they are written into the key path with toString.
			if (!ReflectUtil.isSimpleType(itemKey.getClass())) {
				throw new IllegalStateException(
						"the key of the map must be a simple object class.");
			}
			// At top level the map key is used directly. When nested, it becomes key[mapKey]; for
			// example, key meta with entry k=v gives meta[k]=v.
			String encodeKey = StringUtils.isEmpty(key) ? itemKey.toString()
					: key + "[" + itemKey.toString() + "]";
			Object encodeValue = map.get(itemKey);
			if (encodeValue != null) { // skip, when value is null.
				encodeValue(encodeValue, encodeValue.getClass(), encodeKey,
						target);
			}
		}
	}

	private void encodeSimple(Object obj, String key, StringBuilder target)
			throws UnsupportedEncodingException {
		if (obj == null) {
			throw new IllegalStateException("The object can not be null");
		}

		// With an empty key only the value is written, without the key= part.
		if (!StringUtils.isEmpty(key)) {
			target.append(URLEncoder.encode(key, "UTF-8")).append('=');
		}
		// Only values whose class is exactly Date are sent as epoch milliseconds. Subclasses fall
		// through to the URL-encoded toString.
		if (obj.getClass() == Date.class) {
			target.append(((Date) obj).getTime());
		} else {
			target.append(URLEncoder.encode(obj.toString(), "UTF-8"));
		}
		// Every pair ends with '&', which is why encode drops the last character.
		target.append('&');
	}

	/**
	 * A null field counts as excluded.
	 */
	private boolean isExcluded(Field field) {
		return field != null
				? (field.getAnnotation(FormExclude.class) != null)
				: true;
	}

	private boolean hasExcludedModifier(Field field) {
		return (field.getModifiers() & excludedModifiers) != 0;
	}

}
