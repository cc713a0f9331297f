/*
 * Creates an XStream whose reading starts by denying every type and then allows nulls, primitives,
 * strings, collections, maps, a few value classes and anything under the listed package prefixes.
 */
package t3.utils;

import java.util.Collection;
import java.util.Map;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

/**
 * XStream set up for the program's own files: it reads only plain values, collections, maps and
 * the program's own classes.
 */
public final class XStreamFactory {

	private XStreamFactory() {
	}

	public static XStream createXStream() {
		XStream xs = new XStream();
		// NONE clears all permissions first, so only the allows added after it apply.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypes(new Class[] { String.class, java.util.UUID.class, java.util.Date.class, org.bson.types.ObjectId.class,
				org.bson.Document.class, java.math.BigDecimal.class, java.math.BigInteger.class });
		// A double-star wildcard also matches sub-packages.
		xs.allowTypesByWildcard(new String[] { "java.time.**", "t3.**", "app.**", "eldanex.**" });
		return xs;
	}
}
