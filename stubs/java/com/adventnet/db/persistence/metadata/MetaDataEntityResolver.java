// Stand-in for the persistence framework's MetaDataEntityResolver: serves data-dictionary.dtd from the classpath.
package com.adventnet.db.persistence.metadata;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MetaDataEntityResolver implements EntityResolver {
	public InputSource resolveEntity(String publicId, String systemId) {
		if (systemId != null && systemId.endsWith("data-dictionary.dtd")) {
			return new InputSource(getClass().getResourceAsStream("data-dictionary.dtd"));
		}
		return null;
	}
}
