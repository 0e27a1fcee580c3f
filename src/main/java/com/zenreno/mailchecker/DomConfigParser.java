/*
 * Builds a Config from the direct children of one DOM element by matching each child's name to a
 * setting and parsing its text. Unknown names are skipped, so omitted settings keep Config's
 * defaults, and a repeated name overwrites the earlier value. A malformed number throws
 * NumberFormatException out of parseConfig; only the password branch catches its own exceptions.
 */
package com.zenreno.mailchecker;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomConfigParser {

	/**
	 * @param node
	 *            węzeł z konfiguracją
	 */
	public Config parseConfig(Node node) {

		Config config = new Config();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node child = nl.item(i);
			// Whitespace and comment nodes have names such as #text, so they match no branch and
			// are skipped.
			if (child.getNodeName().equals("url")) {
				config.setUrl(parseText(child));
			}
			else if (child.getNodeName().equals("login")) {
				config.setLogin(parseText(child));
			}
			else if (child.getNodeName().equals("password")){
				try {
					// The key string here must match the one used to encode the stored password,
					// or decoding gives nothing usable.
					CRC5Encryptor crc5Encryptor = new CRC5Encryptor("ENCRYPTION_KEY_PLACEHOLDER");					
					// decodeString returns an empty string for text without the [al01] prefix or
					// with a bad length, and that empty result is how a plain-text password is
					// recognised and kept as written.
					String password = crc5Encryptor.decodeString(parseText(child));
					if(password==""){
						//to znaczy ze haslo niezakodowane
						config.setPassword(parseText(child));
						Logger.log(Logger.LogLevel.ERROR, "Błąd podczas rozkodowywania hasła, hasło jest puste, niezakodowane lub źle wprowadzone.");
					}
					else{
						//hasło poprawne
						config.setPassword(password);
					}
				} catch (Exception e) {					
					
				}
			}

			else if (child.getNodeName().equals("logfile")) {
				config.setLogfile(parseText(child));
			}

			else if (child.getNodeName().equals("loglevel")) {
				config.setLogLevel(parseText(child));
			}

			else if (child.getNodeName().equals("maxlogfilesize")) {
				config.setMaxLogfileSize(Long.parseLong(parseText(child)));
			}

			else if (child.getNodeName().equals("interval")) {
				config.setInterval(Float.parseFloat(parseText(child)));
			}

			else if (child.getNodeName().equals("send_interval")) {
				config.setSendInterval(Integer.parseInt(parseText(child)));
			}

			else if (child.getNodeName().equals("err_send_interval")) {
				config.setErrSendInterval(Integer.parseInt(parseText(child)));
			}

			else if (child.getNodeName().equals("time_out")) {
				// The setting is given in seconds and stored in milliseconds: 30 becomes 30000.
				config.setTimeOut(Long.parseLong(parseText(child))*1000);
			}
			else if (child.getNodeName().equals("count_sent_serial_message")) {
				config.setCountSendSerialMessage(Integer.parseInt(parseText(child)));
			}
			else if (child.getNodeName().equals("synchronize_imap_interval")) {
				config.setSynchronize_imap_interval(Integer.parseInt(parseText(child)));
			}
			else if (child.getNodeName().equals("max_count_connections")) {
				// Out-of-range values are dropped by the setter, not here.
				config.setMax_count_connections(Integer.parseInt(parseText(child)));
			}
			else if (child.getNodeName().equals("send_period")) {
				config.setSendPeriod(Integer.parseInt(parseText(child)));
			}
			else if (child.getNodeName().equals("mailchecker_id")) {
				config.setMailcheckerId(Integer.parseInt(parseText(child)));
			}
			
		}
		return config;
	}

	/**
	 * @param node
	 * @return string text
	 */
	private String parseText(Node node) {
		// Joins every direct text child, so text split by a comment is rejoined; CDATA sections
		// and nested elements are ignored, and an empty element gives an empty string.
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node child = node.getChildNodes().item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				str.append(child.getNodeValue());
			}
		}
		return str.toString();
	}

}
