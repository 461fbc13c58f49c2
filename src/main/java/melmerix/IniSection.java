/*
 * One bracketed section of an INI-style file owned by a SettingsStore: entries maps keys to
 * Setting objects in insertion order, getEntry gives null for an absent key, and toString writes
 * the section back out. The output is the formatted comment if any, then "[name]\r\n", then each
 * entry's text followed by "\r\n"; a section Profile0 with one entry yields "[Profile0]\r\n" plus
 * that entry and a line break.
 */
package melmerix;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

final class IniSection {

	private String			name;
	private String			comment;
	LinkedHashMap			entries;
	final SettingsStore owner;

	public IniSection(SettingsStore owner, String name, String comment) {
		this.owner = owner;
		// The bracketed name comes from the second argument. The third, after nullIfEmpty, is
		// the text written through formatComment.
		this.name = name;
		this.comment = owner.nullIfEmpty(comment);
		this.entries = new LinkedHashMap();
	}

	public final Setting getEntry(final String key) {
		Setting result = null;
		if (entries.containsKey(key)) {
			result = (Setting) entries.get(key);
		}
		return result;
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		if (null != comment) {
			sb.append( owner.formatComment( comment ) );
		}
		sb.append("[" + name + "]\r\n");
		Set set = entries.keySet();
		if (null != set) {
			Iterator it = set.iterator();
			if (null != it) {
				while (it.hasNext()) {
					Setting entry = (Setting) entries.get(it.next());
					sb.append(entry.toString());
					sb.append("\r\n");
				}
			}
		}
		return sb.toString();
	}
}
