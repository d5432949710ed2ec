package cz.mineza.msou.word;

import cz.mineza.helpers.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class {@code WordReplace} is able to process *.doc, *.docx, *.docm and *.dot files formats (based on file version).
 */
public class WordReplace {

	static Logger LOGGER = LoggerFactory.getLogger(WordReplace.class.getName());

	/**
	 * Processes input Word file template type {@code is} using {@code replacements} map and writes output file to {@code os}. DOTX and DOTM templates are not supported.
	 *
	 * @param wordType
	 * 				Word file type as defined in {@link WordType}
	 * @param is
	 * 				input Word file template
	 * @param os
	 * 				OutputStream for writing processed document
	 * @param replacements
	 * 				are used for replacing text in template
	 * @throws IOException
	 *             when there's a problem with template or with writing output document
	 * @see WordReplacements
	 */
	public static void process(WordType wordType, InputStream is, OutputStream os, WordReplacements replacements) throws IOException {

		if (is == null || replacements == null || wordType == null)
			throw new IllegalArgumentException("Nebyla zadána jedna z povinných hodnot: is, replacementMap nebo wordType");
		else {

			// --- DOTX and DOTM templates are not supported
			if (WordType.DOTX.equals(wordType) || WordType.DOTM.equals(wordType)) {
				throw new NotImplementedException("Převeďte šablonu na dokument, tento typ souboru není momentálně podporován");
			} 
			// --- binary working (DOT and DOC)
			else if (WordType.isFormatBinary(wordType)) {
				processBinary(is, os, replacements);
			} 
			// --- processing OOXML documents (DOCX and DOCM)
			else {
				processXml(is, os, replacements);
			}
		}
	}

	private static void processBinary(InputStream is, OutputStream os, WordReplacements replacements) throws IOException {
		HWPFDocument doc = new HWPFDocument(is);
		Range range = doc.getRange();

		for (Map.Entry<String, String> entry : replacements.getTextReplacements().entrySet()) {
			// A null value counts as empty; the search goes on behind the inserted value, so a value
			// holding its key is not replaced again.
			String value = Objects.toString(entry.getValue(), "");
			int offset = range.text().indexOf(entry.getKey());

			while (offset >= 0) {
				range.replaceText(entry.getKey(), value, offset);
				offset = range.text().indexOf(entry.getKey(), offset + value.length());
			}
		}
		doc.write(os);
	}

	/**
	 * Processes xml document.
	 * 
	 * @param is
	 * @param os
	 * @param replacements
	 * @throws IOException
	 */
	private static void processXml(InputStream is, OutputStream os, WordReplacements replacements) throws IOException {
		
		XWPFDocument doc = new XWPFDocument(is);
		
		// --- process tables in document
		processXmlTables(replacements, doc.getTables());

		// --- process paragraphs in document
		processXmlParagraphs(replacements, doc.getParagraphs());

		// --- write document to output stream
		doc.write(os);

	}

	/**
	 * Processes list of paragraphs.
	 * 
	 * @param replacements
	 * @param paragraphs
	 */
	private static void processXmlParagraphs(WordReplacements replacements, List<XWPFParagraph> paragraphs) {
		// Greedy group: in "$paragraph{a} x}" the key is "a} x", and an optional space before the
		// closing brace stays in the key.
		Pattern pattern = Pattern.compile("\\$paragraph\\{\\s?(.*)\\s?\\}");

		for (XWPFParagraph paragraph : paragraphs) {
			Matcher matcher = null;
			ListIterator<XWPFRun> it = paragraph.getRuns().listIterator();

			while (it.hasNext()) {
				XWPFRun run = it.next();

				String text = safeGetText(run);

				if (text != null) {
					int pos = text.indexOf("$");

					// A "$" without a later "}" in this run means the placeholder is split across
					// runs by formatting, so following runs are merged in first.
					if (pos >= 0 && text.indexOf("}", pos) == -1) {
						text = skipFormatBreak(paragraph, it, text);
					}

					matcher = pattern.matcher(text);
				}

				// A run holding $paragraph{...} is blanked and the matcher kept, so the callback
				// fires once after all runs of the paragraph are seen.
				if (matcher != null && matcher.find()) {
					run.setText("", 0);
				} else {
					// Resetting here means only a $paragraph placeholder in the last run with text
					// triggers the callback.
					matcher = null;
					runWordBreak(replacements, run, text);

					/* word picture text */
					String pictureText = run.getPictureText().replaceAll("\\n","");

					String newPictureText = replaceKeys(replacements.getTextReplacements(), pictureText);

					if (!pictureText.equals(newPictureText)) {
						setPictureText(replacements, run);
					}
				}
			}

			if (matcher != null) {
				String key = matcher.group(1);
				WordParagraphCallback paragraphCallback = replacements.getParagraphCallbacks().get(key);

				if (paragraphCallback != null) {
					paragraphCallback.process(key, paragraph, paragraph.getDocument());
				}
			}
		}
	}

	private static void runWordBreak(WordReplacements replacements, XWPFRun run,String inputtext) {
		String text = replaceKeys(replacements.getTextReplacements(), inputtext);
		if (text != null) {
			// split on line breaks
			String[] rozdeleny = text.split("\\n");
			// Line breaks in a replacement value become carriage returns in the same run: "a\nb"
			// gives text "a", a return, then "b". Trailing line breaks are dropped, so a text of line
			// breaks alone gives "".
			run.setText(rozdeleny.length > 0 ? rozdeleny[0] : "", 0);
			
			for (int i=1;i<rozdeleny.length;i++) {
				run.addCarriageReturn();
				run.setText(rozdeleny[i]);
			}
		}
	}
	
	private static String safeGetText(XWPFRun run) {
		String text = null;

		try {
			// Falls back to position 0, and finally to null, when the stored text position cannot
			// be read.
			text = run.getText(run.getTextPosition());
		} catch (Throwable e) {
			try {
				text = run.getText(0);
			} catch (Throwable e2) {
				LOGGER.error("Unable to get text from paragraph", e2);
			}
		}

		return text;
	}

	/**
	 * Appends text of following runs up to the first one containing "}", blanks those runs and
	 * advances the caller's iterator past them; if no "}" follows before a run without text or the
	 * end, nothing changes.
	 */
	private static String skipFormatBreak(XWPFParagraph paragraph,
			ListIterator<XWPFRun> it, String text) {
		boolean found = false;
		StringBuilder appendText = new StringBuilder();
		int skipCount = 0;

		// start looking from next run
		ListIterator<XWPFRun> forwardLookIt = paragraph.getRuns().listIterator(it.nextIndex());

		while (forwardLookIt.hasNext()) {
			XWPFRun forwardLookRun = forwardLookIt.next();
			String forwardLookText = forwardLookRun.getText(forwardLookRun.getTextPosition());

			// A run without text, such as an image, ends the search.
			if (forwardLookText == null) {
				break;
			}
			appendText.append(forwardLookText);
			skipCount++;

			if (forwardLookText.contains("}")) {
				found = true;

				break;
			}
		}

		if (found) {
			// reflect processed text to this run
			text = text + appendText;

			// skip processed runs
			for (int i = 0; i < skipCount; i++) {
				it.next().setText("", 0);
			}
		}

		return text;
	}

	/**
	 * Replaces keys written as ${key} found in the text of pictures in the run.
	 * 
	 * @param replacements
	 * @param run
	 */
	private static void setPictureText(WordReplacements replacements,
			XWPFRun run) {
		Text firstKid = null;
		StringBuffer text = new StringBuffer();

		// Text of all w:t nodes in the run's pictures is gathered into the first text node and the
		// others are emptied, so a key split across nodes is replaced as a whole.
		for (CTPicture picture : run.getCTR().getPictList()) {
			XmlObject[] t = picture
					.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' .//w:t");

			for (int m = 0; m < t.length; m++) {
				NodeList kids = t[m].getDomNode().getChildNodes();
				
				for (int n = 0; n < kids.getLength(); n++) {
					if (kids.item(n) instanceof Text) {
						text.append(kids.item(n).getNodeValue());
						
						if (firstKid == null) {
							firstKid = (Text) kids.item(n);
						} else {
							kids.item(n).setNodeValue("");
						}
					}
				}
			}
		}
		if (firstKid != null) {
			// set the text to first node
			firstKid.setNodeValue(replaceKeys(replacements.getTextReplacements(), text.toString()));
		}
	}

	/**
	 * Replaces ${key}, ${a|b} (first key with a non-empty value wins, the last is used regardless)
	 * and ${key+suffix} (suffix appended to the value). Keys absent from the map stay in the text
	 * unchanged; a present key mapped to null becomes "".
	 */
	public static String replaceKeys(Map<String, String> replacementMap, String text) {

		if (text == null)
			return text;
		else {
			// all keys starting with ${ and ending with }
			Matcher matcher = Pattern.compile("\\$\\{\\s?([^}^+]*)\\s?(\\+[^}]*)?\\}").matcher(text);
			StringBuffer sb = new StringBuffer();

			while (matcher.find()) {
				// alternative keys separated by |, first one with a value wins
				String[] keys = matcher.group(1).split("\\|");
				
				for (int i = 0; i < keys.length; i++) {
					boolean existingKey = replacementMap.containsKey(keys[i].trim());
					String val = replacementMap.get(keys[i].trim());

					if (StringHelper.isNull(val) && i != keys.length - 1) {
						continue;
					} else {
						String appendText = matcher.group(2);

						if (appendText != null && appendText.length() > 1) {
							// A null value counts as empty, so only the suffix is left.
							val = (val == null ? "" : val) + appendText.substring(1);
						}
						
						if (existingKey) {
							matcher.appendReplacement(sb, Matcher.quoteReplacement(val == null ? "" : val));
						}
						
						break;
					}
				}
			}
			matcher.appendTail(sb);
			return sb.toString();
		}
	}

	/**
	 * Processes all tables in document and find callback or processes documents in cells recursively.
	 * 
	 * @param replacements
	 * @param tables
	 */
	private static void processXmlTables(WordReplacements replacements, List<XWPFTable> tables) {

		for (XWPFTable table : tables) {

			// Tables claimed by $table{key} are skipped entirely, even when no callback is
			// registered for that key.
			if (callbackXmlTable(replacements, table)) {
				// --- table handled by callback, its cells are not processed
				continue;
			} else {
				for (XWPFTableRow row : table.getRows()) {
					for (XWPFTableCell cell : row.getTableCells()) {
						// --- process paragraphs in table
						processXmlParagraphs(replacements, cell.getParagraphs());

						// --- process tables in table
						processXmlTables(replacements, cell.getTables());
					}
				}
			}
		}
	}

	/**
	 * Calls the callback registered in {@link WordReplacements#getTableCallbacks()} for a table whose first cell contains $table{key}.
	 * 
	 * @param replacements
	 * @param table
	 * @return false when the first cell of the table doesn't contain $table{key}
	 */
	private static boolean callbackXmlTable(WordReplacements replacements, XWPFTable table) {
		Pattern pattern = Pattern.compile("\\$table\\{\\s?(.*)\\s?\\}");
		Matcher matcher = null;

		String key = "";
		
		// Only the first cell of the first row is inspected; a table with no rows fails here.
		for (XWPFParagraph paragraph : table.getRow(0).getCell(0).getParagraphs()) {
			String text = "";
			
			ListIterator<XWPFRun> it = paragraph.getRuns().listIterator();

			while (it.hasNext()) {
				XWPFRun run = it.next();
				text += Objects.toString(safeGetText(run), "");
			}
			matcher = pattern.matcher(text);

			if (matcher.find()) {
				// The paragraph is emptied and refilled with its text minus the placeholder, which
				// drops its run formatting; the cell's other paragraphs stay.
				while (!paragraph.getRuns().isEmpty()) {
					paragraph.removeRun(0);
				}
				key = matcher.group(1);
				paragraph.createRun().setText(text.replace("$table{"+key+"}", ""));
				break;
			} else {
				matcher = null;
			}
		}

		if (matcher == null) {
			return false;
		} else {
			WordTableCallback callback = replacements.getTableCallbacks().get(key);

			if (callback != null) {
				callback.process(key, table);
			}
			
			return true;
		}
	}
}
