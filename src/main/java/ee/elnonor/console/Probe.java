/*
 * Copies fields from the live Console's data JSON into out, picking the keys by diagnostics
 * section id.
 */
package ee.elnonor.console;

import org.json.JSONObject;

class Probe {

	/** Fills `out` with the console values belonging to the diagnostics section `id`. */
	static void read(String id, JSONObject out) throws Exception {
		Console o = (Console) Diagnostics.owner.get();
		/* without a live console only the offline flag is reported */
		if (o == null || !o.online) { out.put("online", false); return; }
		JSONObject d = o.data;
		if(id.equals("obd")) {
			/* counters, -1 when absent */
			final String[] counters = {"sessions32", "timeouts32", "softProbes32", "lastCycle32"};
			// Missing counters are written as −1.
			for(String counter: counters) out.put(counter, d.optLong(counter, -1));
		}
		if(id.equals("bluetooth"))
			out.put("online", true).put("batteryA", d.optInt("battery", -1));
		// The "obd" section gets both the counters and this source block. An unknown id leaves out
		// unchanged while online.
		if(id.equals("obd") || id.equals("gps"))
			out.put("source", d.optString("source27", ""))
			.put("phase", d.optInt("phase281", -1)).put("speed", d.optInt("speed", -1));
		// Unlike the −1 defaults above, missing values here become false and 0.
		if(id.equals("ui"))
			out.put("rec", d.optBoolean("rec")).put("drive", d.optBoolean("drive")).put("limit", d.optInt("limit"));
	}

}
