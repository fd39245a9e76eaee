/*
 * Takes the user part out of a SIP contact: everything after the first '<' is matched against
 * USER.
 */
package cn.melbelix.assistant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析 SIP 联系人："name" <sip:user@host:port>、<sip:user@host>、sip:user@host、user@host
 */
public class SipUri {
	private static final Pattern USER = Pattern.compile("^\\s*(?:sips?:)?([^@>]*)@");

	public static class ParsedSipContactInfos {
		public String userName = "";
	}

	public static ParsedSipContactInfos parseSipContact(String contact) {
		ParsedSipContactInfos infos = new ParsedSipContactInfos();
		// Without '<', indexOf gives -1, so +1 gives 0 and the whole string is used. For
		// "bob"<sip:800002@host> the matcher sees sip:800002@host> and group 1 is 800002.
		Matcher m = USER.matcher(contact.substring(contact.indexOf('<') + 1));
		if (m.find()) {
			infos.userName = m.group(1);
		}
		return infos;
	}
}
