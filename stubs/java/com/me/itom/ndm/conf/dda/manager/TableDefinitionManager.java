// Stand-in for the framework's TableDefinitionManager: the rows of DTTableDetails and DTColumnDetails.
package com.me.itom.ndm.conf.dda.manager;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class TableDefinitionManager {
	public DataObject getDTTableDetailsDO() throws Exception {
		return DataAccess.get("DTTableDetails", null);
	}

	public DataObject getDTColumnDetailsDO() throws Exception {
		return DataAccess.get("DTColumnDetails", null);
	}
}
