/*
 * XML parser built on one XStream instance that uses a DOM driver with UTF-8.
 */
package com.draverex.niaoda.common.http.parser;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.lang.reflect.Type;

public class XmlParser implements ContentParser {

	private XStream xstream = new XStream(new DomDriver("utf-8"));

	@Override
	public Object decode(String content, Type type) {
		// The root element name info is mapped to the target type, which must be a Class, and that
		// class is allowed for deserialization. Because the XStream is shared, each decode
		// re-points the alias, and the alias also applies to later encode output.
		xstream.alias("info", (Class<?>) type);
		xstream.allowTypes(new Class[]{(Class<?>) type});
		return xstream.fromXML(content);
	}

	@Override
	public String encode(Object obj) {
		return xstream.toXML(obj);
	}
}
