/*
 * Holds one participant's identity and a packed status word, decoding its bits into roles,
 * permissions, activity states, an icon number and a palette colour. The word is written only
 * through setFlags, which also derives a volume reset and a sort rank, so rank always matches the
 * current bits. compareTo orders participants for display: mic holders first, then screencasters,
 * then waiting participants by rank, then moderators, then by name and id. describe turns the same
 * bits plus the optional note into an HTML tooltip string.
 */
package melmerix;

import java.awt.Color;

/**
 *	Participant-specific data.
 */
public final class Participant implements Comparable {
	
	public int id;
	/**
	 * Sort rank derived in setFlags; compareTo uses it only between two waiting participants.
	 */
	private int rank = 0;
	private int flags;
	/**
	 * Forced to 0 by setFlags whenever the mic bit is clear.
	 */
	public int volume = 0;
	
	public String name;
	public Integer numberObject;
	public String note = null;
	
	boolean active;
	boolean pinned;
	
	/**
	 * Sixty-four colours, indexed by icon * 8 + extra as computed in getColor.
	 */
	private static final Color[] palette = new Color[] {
		Color.BLACK,
		Color.RED,
		Color.GREEN,
		Color.BLUE,
		new Color(0xFF1493),
		new Color(0x9400D3),
		new Color(0x008B8B),
		new Color(0xFF8C00),
		new Color(0xCCE601),
		new Color(0xF000FF),
		new Color(0x00BAFF),
		new Color(0x00FFDE),
		new Color(0x00FF7E),
		new Color(0x27E601),
		new Color(0x88E601),
		new Color(0xE67201),
		new Color(0xB46F6F),
		new Color(0xC00000),
		new Color(0x14447E),
		new Color(0xA1B46F),
		new Color(0x6FB482),
		new Color(0x6FB4B3),
		new Color(0xFF8C00),
		new Color(0x8E6FB4),
		new Color(0x147E2D),
		new Color(0x27E601),
		new Color(0x7E7314),
		new Color(0x34F69D),
		new Color(0x14447E),
		new Color(0x3F147E),
		new Color(0x7A147E),
		new Color(0x7E145C),
		new Color(0xFF0000),
		new Color(0x2A00FF),
		new Color(0xFFAE00),
		new Color(0x168A06),
		new Color(0x98672F),
		new Color(0xC00000),
		new Color(0x628EFF),
		new Color(0xFF6262),
		new Color(0x98F634),
		new Color(0x34F69D),
		new Color(0x34A6F6),
		new Color(0x6F34F6),
		new Color(0xC634F6),
		new Color(0xF334F6),
		new Color(0xF63494),
		new Color(0xF63440),
		new Color(0xA24060),
		new Color(0xA2407E),
		new Color(0x9C40A2),
		new Color(0x5E40A2),
		new Color(0x406EA2),
		new Color(0x40A246),
		new Color(0xA28E40),
		new Color(0xA25740),
		new Color(0xFFA09B),
		new Color(0xFFE29B),
		new Color(0xE6FF9B),
		new Color(0x9BFF9B),
		new Color(0x9BFFFE),
		new Color(0xA09BFF),
		new Color(0xF99BFF),
		new Color(0xFF9B9B),
	};
	
	public boolean hasIcon() {
		if(getIcon() != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads bits 28 to 30 as a number from 0 to 7 through signed comparisons; a word with bit 31
	 * set is negative, fails every test and yields 0. Example: 0x35000000 is at least 0x30000000
	 * but below 0x40000000, giving 3.
	 */
	public int getIcon() {
		if(flags >= 0x70000000) {
			return 7;
		} else if(flags >= 0x60000000) {
			return 6;
		} else if(flags >= 0x50000000) {
			return 5;
		} else if(flags >= 0x40000000) {
			return 4;
		} else if(flags >= 0x30000000) {
			return 3;
		} else if(flags >= 0x20000000) {
			return 2;
		} else if(flags >= 0x10000000) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Reports the active field, which setFlags never changes.
	 */
	public final boolean isHost() { return active; }
	
	public Participant(String n, int f, int flags) {
		id = f;
		name = n;
		numberObject = new Integer(id);
		setFlags(flags);
	}
	
	public final Color getColor() {
		int icon = getIcon();
		// Bits 27, 26 and 25 add 4, 2 and 1, so extra ranges from 0 to 7.
		int extra = 0;
		if((flags & 0x08000000) != 0) extra += 4;
		if((flags & 0x04000000) != 0) extra += 2;
		if((flags & 0x02000000) != 0) extra += 1;
		// icon and extra digits are joined into one decimal code
		int colorIndex = Integer.parseInt(icon + "" + extra);
		// The joined code equals icon * 10 + extra; getModifiedColorCode subtracts twice the tens
		// digit, leaving icon * 8 + extra in 0 to 63. Example: icon 3, extra 5 gives 35, then 35 -
		// 3 * 2 = 29.
		return palette[getModifiedColorCode(colorIndex)];
	}
	
	private int getModifiedColorCode(int code) {
		return code - (code / 10) * 2;
	}
	
	public final int getFlags() {
		return flags;
	}
	
	public final void setFlags(int flags) {
		// Volume is cleared right after storing the word, so a participant losing the mic keeps no
		// stale level.
		this.flags = flags;
		if(!hasMic()) volume = 0;
		
		// calculate rank
		if(isLocked()) {
			rank = 12;
		} else if(hasMic()) {
			rank = 1;
		} else if(isScreencasting()) {
			rank = 16;
		} else if((this.flags & 0x00002000) != 0) {
			rank = 2;
		} else if((this.flags & 0x00004000) != 0) {
			rank = 3;
		} else if((this.flags & 0x00008000) != 0) {
			rank = 4;
		} else if((this.flags & 0x00010000) != 0) {
			rank = 5;
		} else if((this.flags & 0x00020000) != 0) {
			rank = 6;
		} else if(isTyping()) {
			rank = 7;
		} else if((this.flags & 0x00000040) != 0) {
			rank = 14;
		} else if(isAway()) {
			rank = 15;
		} else if(isRecording()) {
			rank = 8;
		} else if(isAudioMuted() && isTextMuted()) {
			rank = 11;
		} else if(isAudioMuted()) {
			rank = 9;
		} else if(isTextMuted()) {
			rank = 10;
		} else if((this.flags & 0x00040000) != 0) {
			rank = 13;
		} else {
			rank = 0;
		}
	}
	
	public final String toString() {
		return name;
	}
	
	public final int getRank() {
		return rank;
	}
	
	/**
	 * Builds a comma-separated list: role, screencasting, presenting, one of speaking, waiting or
	 * audio muted, one of typing or text muted, recording and away, with the note after a line
	 * break. Returns null when nothing applies, which as a Swing tooltip means none is shown.
	 */
	public final String describe() {	
		StringBuffer buffer = new StringBuffer();
		if(isAdmin()) {
			buffer.append(melmeRix.getString("Administrator"));
		} else if(isModerator()) {
			buffer.append(melmeRix.getString("Moderator"));
		}
		
		if(isScreencasting()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append("Screencasting");
		}
		
		if(isPresenting()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Presenting"));
		}
		
		if(hasMic()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Speaking"));
		} else if(isWaiting()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Waiting_to_speak"));
		} else if(isAudioMuted()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Audio_muted"));
		}
		
		if(isTyping()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Typing"));
		} else if(isTextMuted()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Text_muted"));
		}
		
		if(isRecording()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Recording"));
		}
		
		if(isAway()) {
			if(buffer.length() > 0) buffer.append(", ");
			buffer.append(melmeRix.getString("Away"));
		}
		
		if(note != null) {
			// The note is escaped because the result is rendered as HTML, and the &nbsp; indents
			// it to match the first line.
			if(buffer.length() > 0) buffer.append("<br>&nbsp;");
			buffer.append(escapeHtml(note));
		}
		if(buffer.length() > 0) {
			return "<html>&nbsp;" + buffer.toString() + "</html>";
		} else {
			return null;
		}
	}
	
	/**
	 * Replaces the five characters that carry HTML meaning; for example a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public final boolean isWaiting() {
		// Mask 0x3F000 covers the mic bit 0x1000 and the five bits 0x2000 to 0x20000, so a mic
		// holder also counts as waiting.
		if((flags & 0x0003F000) != 0) return true;
		return false;
	}
	
	public final boolean isModerator() {
		if((flags & 0x80) != 0) return true;
		return false;
	}
	
	public final boolean isAdmin() {
		if((flags & 0x00000100) != 0) return true;
		return false;
	}
	
	public final boolean isTextMuted() {
		if((flags & 2) != 0) return true;
		return false;
	}

	public final boolean isAudioMuted() {
		if((flags & 1) != 0) return true;
		return false;
	}

	public final boolean hasMic() {
		if((flags & 0x00001000) != 0) return true;
		return false;
	}

	public final boolean isTalking() {
		// Same bits as isWaiting but without the mic bit 0x1000.
		if((flags & 0x0003E000) != 0) return true;
		return false;
	}

	private boolean isTyping() {
		if((flags & 0x10) != 0) return true;
		return false;
	}

	private boolean isRecording() {
		if((flags & 0x00000400) != 0) return true;
		return false;
	}

	public final boolean isAway() {
		if((flags & 0x00200000) != 0) return true;
		return false;
	}

	public final boolean isPresenting() {
		if((flags & 0x00080000) != 0) return true;
		return false;
	}

	public final boolean isPending() {
		if((flags & 0x00100000) != 0) return true;
		return false;
	}

	/**
	 * Set by the client in its own status word while it wants to talk.
	 */
	public final boolean isRequesting() {
		if((flags & 0x00000800) != 0) return true;
		return false;
	}

	/**
	 * The server announces a departure as a flag word with bit 31 set.
	 */
	public final boolean hasLeft() {
		if((flags & 0x80000000) != 0) return true;
		return false;
	}
	
	public final boolean isLocked() {
		if((flags & 4) != 0) return true;
		return false;
	}

	public final boolean canSendPrivate() {
		if((flags & 32) != 0) return true;
		return false;
	}

	public final boolean canBrowse() {
		if((flags & 8) != 0) return true;
		return false;
	}

	public final boolean canRecord() {
		if((flags & 0x200) != 0) return true;
		return false;
	}

	public final boolean canDraw() {
		if((flags & 0x00C00000) != 0) return true;
		return false;
	}

	public final boolean canClear() {
		if((flags & 0x00800000) != 0) return true;
		return false;
	}

	public final boolean canLoad() {
		// Requires both drawing bits, while canDraw accepts either one.
		if((flags & 0x00400000) != 0 && (flags & 0x00800000) != 0) return true;
		return false;
	}

	private boolean isScreencasting() {
		if((flags & 0x01000000) != 0) return true;
		return false;
	}

	/**
	 * A negative result means this participant sorts above the other.
	 */
	public final int compareTo(Object po) {
		Participant other = (Participant)po;
		
		// "this" is considered "less" than other if it should sort higher
		if(this.equals(other)) return 0; // if they're the same
		
		// Equal ids are treated as the same participant regardless of name or flags.
		if(this.id == other.id) return 0; // if both numbers are the same
		
		// show speaking at top...
		if(this.hasMic() && !other.hasMic()) { // we are speaking
			return -1; // we're "less"
		} else if(other.hasMic() && !this.hasMic()) { // they are speaking
			return 1; // we're "more"
		}
		
		if(this.isScreencasting() && !other.isScreencasting()) {
			return -1;
		} else if(other.isScreencasting() && !this.isScreencasting()) {
			return 1;
		}
		
		// then waiting...
		if(this.isWaiting() && other.isWaiting() && rank != other.rank) {
			return rank - other.rank;
		} else if(this.isWaiting() && !other.isWaiting()) {
			return -1;
		} else if(other.isWaiting() && !this.isWaiting()) {
			return 1;
		}
		
		if(this.isModerator() && !other.isModerator()) {
			return -1;
		} else if(other.isModerator() && !this.isModerator()) {
			return 1;
		}

		
		// Names are compared ignoring case; identical names are separated by ascending id, so
		// distinct ids never compare equal.
		int result = this.name.compareToIgnoreCase(other.name);
		if(result == 0) {
			if(this.id < other.id) {
				result = -1;
			} else if(this.id > other.id) {
				result = 1;
			} else {
				result = 0;
			}
		}
		
		return result;
		
	}
	
}
