// Stand-in for the persistence framework's Do2JsonConverter: writes a DataObject as JSON, {"table": [{"COLUMN": value}]}.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;

public class Do2JsonConverter {
	public static void transform(DataObject dataObject, String fileName) throws Exception {
		JSONObject json = new JSONObject();
		for (Row row : dataObject.getRows()) {
			JSONObject rowJson = new JSONObject();
			for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
				Object value = entry.getValue();
				rowJson.put(entry.getKey(), value == null ? JSONObject.NULL : value instanceof Number || value instanceof Boolean ? value : value.toString());
			}
			json.append(row.getTableName(), rowJson);
		}
		Files.writeString(Paths.get(fileName), json.toString(2));
	}
}
