/*
 * Collects what WordReplace needs to fill a template: one map of text values for ${key}
 * placeholders, and two maps of callbacks for paragraphs marked $paragraph{key} and tables marked
 * $table{key}. Each add method overwrites an earlier entry with the same key.
 */
package cz.mineza.msou.word;

import java.util.HashMap;
import java.util.Map;

public class WordReplacements {

	/**
	 * A key here is the placeholder name without "${" and "}"; a null value is written as empty
	 * text.
	 */
	private Map<String, String> textReplacements;

	private Map<String, WordParagraphCallback> paragraphCallbacks;

	private Map<String, WordTableCallback> tableCallbacks;

	public WordReplacements() {
		textReplacements = new HashMap<String, String>();

		paragraphCallbacks = new HashMap<String, WordParagraphCallback>();

		tableCallbacks = new HashMap<String, WordTableCallback>();
	}
	
	public void addTextReplacement(String placeholder, String value) {
		textReplacements.put(placeholder, value);
	}
	
	public void addTextReplacements(Map<String,String> replacements) {
		textReplacements.putAll(replacements);
	}
	
	public Map<String, String> getTextReplacements() {
		// Returns the live map, so changes made through it affect later processing.
		return textReplacements;
	}

	public void addTableCallback(String tableName, WordTableCallback callback) {
		tableCallbacks.put(tableName, callback);
	}

	/**
	 * @return the tableCallbacks
	 */
	public Map<String, WordTableCallback> getTableCallbacks() {
		return tableCallbacks;
	}

	/**
	 * @param placeholder
	 * @param callback
	 */
	public void addParagraphCallback(String placeholder, WordParagraphCallback callback) {
		paragraphCallbacks.put(placeholder, callback);
	}

	/**
	 * @return the paragraphCallbacks
	 */
	public Map<String, WordParagraphCallback> getParagraphCallbacks() {
		return paragraphCallbacks;
	}
}
