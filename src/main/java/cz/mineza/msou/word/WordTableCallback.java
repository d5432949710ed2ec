package cz.mineza.msou.word;

import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * Callback for table in document processed with WordReplace tool.
 * 
 * @see WordReplace
 */
public interface WordTableCallback {

	/**
	 * Processes table from document processed by WordReplace tool.
	 * 
	 * @param key
	 * 				key used for finding this callback
	 * @param table
	 * 				found table
	 * @see WordReplace
	 */
	void process(String key, XWPFTable table);
}
