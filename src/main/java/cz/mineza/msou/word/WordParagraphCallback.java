package cz.mineza.msou.word;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Callback for paragraph in document processed with WordReplace tool.
 *
 * @see WordReplace
 */
public interface WordParagraphCallback {

	/**
	 * Processes paragraph from document processed by WordReplace tool.
	 *
	 * @param key
	 * 				key used for finding this callback
	 * @param paragraph
	 * 				found paragraph
	 * @param doc
	 * 				processed document
	 * @see WordReplace
	 */
	void process(String key, XWPFParagraph paragraph, XWPFDocument doc);
}
