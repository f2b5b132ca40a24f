// Stand-in for the persistence framework's MetaDataErrorHandler: an error fails the parse.
package com.adventnet.db.persistence.metadata;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class MetaDataErrorHandler implements ErrorHandler {
	public void warning(SAXParseException ex) {
	}

	public void error(SAXParseException ex) throws SAXParseException {
		throw ex;
	}

	public void fatalError(SAXParseException ex) throws SAXParseException {
		throw ex;
	}
}
