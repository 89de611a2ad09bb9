/*
 * Helpers for tablet entries stored under keys with the tablet321. prefix: name builds a display
 * label, and saved lists known addresses with the current one first.
 */
package ee.elnonor.console;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

final class Tablets {
	static final String prefix = "tablet321.";
	static String name(String value, String ip) {
		// Control characters become spaces, and a blank result falls back to a label ending with
		// the last five characters of ip.
		String text = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim();
		return text.length() == 0 ? "Планшет " + suffix(ip) : text;
	}
	static String suffix(String ip) {
		return ip.substring(Math.max(0, ip.length() - 5));
	}
	static ArrayList<String> saved(Map<String, ?> all, String current) {
		ArrayList<String> list = new ArrayList<>();
		if (!current.isEmpty()) list.add(current);
		// TreeSet gives sorted key order; only six colon-joined uppercase hex pairs pass, and
		// current is not repeated.
		for (String key : new TreeSet<>(all.keySet())) {
			if (!key.startsWith(prefix)) continue;
			String ip = key.substring(prefix.length());
			if (!ip.equals(current) && ip.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) list.add(ip);
		}
		return list;
	}
}
