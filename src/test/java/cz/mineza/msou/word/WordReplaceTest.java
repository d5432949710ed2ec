/*
 * Exercises WordReplace and WordType by building small documents with Apache POI, running them
 * through WordReplace.process and reading the output back. The process helper round-trips an
 * in-memory XWPFDocument through bytes, so each DOCX test inspects a freshly parsed result. Tests
 * cover ${key} markers in split runs, tables, nested tables and picture text boxes, paragraph and
 * table callbacks, a binary .doc resource, argument checks, extension lookup and the replaceKeys
 * syntax with fallbacks and suffixes.
 */
package cz.mineza.msou.word;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;

/**
 * Tests of {@link WordReplace} and {@link WordType} through their public calls.
 */
public class WordReplaceTest {

	/**
	 * The shared values are a plain word for name, a value with an embedded newline for lines, and
	 * a value made only of a newline for breaks, so the tests can check where line breaks land in
	 * runs.
	 */
	private static WordReplacements replacements() {
		WordReplacements replacements = new WordReplacements();
		replacements.addTextReplacement("name", "Jan");
		replacements.addTextReplacement("lines", "a\nb");
		replacements.addTextReplacement("breaks", "\n");
		return replacements;
	}

	/**
	 * Serializes the template, feeds the bytes to WordReplace.process as a DOCX and parses the
	 * output anew; only bytes reach process, so assertions must use the returned document, not the
	 * template.
	 */
	private static XWPFDocument process(XWPFDocument template, WordReplacements replacements) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		template.write(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WordReplace.process(WordType.DOCX, new ByteArrayInputStream(in.toByteArray()), out, replacements);
		return new XWPFDocument(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void fillsDocxParagraphs() throws IOException {
		XWPFDocument template = new XWPFDocument();
		// A key with no value, such as ${missing}, is expected to stay as written.
		template.createParagraph().createRun().setText("Dear ${name}, ${missing}");
		template.createParagraph().createRun().setText("${lines}");
		// ${name} is split across two runs with different formatting; the whole replacement is
		// expected in the first run, leaving the bold run empty.
		XWPFParagraph split = template.createParagraph();
		split.createRun().setText("Hi ${na");
		XWPFRun bold = split.createRun();
		bold.setBold(true);
		bold.setText("me}!");
		// A lone $ that starts no key, then a break, then a key checks that the dollar sign is
		// kept and the later key is still found.
		XWPFParagraph price = template.createParagraph();
		price.createRun().setText("5 $");
		price.createRun().addBreak();
		price.createRun().setText("${name}");
		// A value made only of a newline is expected to leave the paragraph text empty.
		template.createParagraph().createRun().setText("${breaks}");

		List<XWPFParagraph> paragraphs = process(template, replacements()).getParagraphs();

		assertEquals("Dear Jan, ${missing}", paragraphs.get(0).getText());
		assertEquals("a\nb", paragraphs.get(1).getText());
		// The newline inside the value is expected to stay within a single run rather than
		// splitting the paragraph into several runs.
		assertEquals(1, paragraphs.get(1).getRuns().size());
		assertEquals("Hi Jan!", paragraphs.get(2).getRuns().get(0).text());
		assertEquals("", paragraphs.get(2).getRuns().get(1).text());
		assertEquals("5 $\nJan", paragraphs.get(3).getText());
		assertEquals("", paragraphs.get(4).getText());
	}

	@Test
	public void fillsTablesAndNestedTables() throws IOException {
		XWPFDocument template = new XWPFDocument();
		XWPFTable table = template.createTable(1, 2);
		table.getRow(0).getCell(0).setText("${name}");
		// insertNewTbl at the cursor of the cell's first paragraph nests a table in the second
		// cell, so replacement must reach tables inside cells.
		table.getRow(0).getCell(1).insertNewTbl(table.getRow(0).getCell(1).getParagraphArray(0).getCTP().newCursor())
				.createRow().createCell().setText("in ${name}");

		XWPFTable result = process(template, replacements()).getTables().get(0);

		assertEquals("Jan", result.getRow(0).getCell(0).getText());
		assertEquals("in Jan", result.getRow(0).getCell(1).getTables().get(0).getRow(0).getCell(0).getText());
	}

	@Test
	public void fillsPictureText() throws Exception {
		XWPFDocument template = new XWPFDocument();
		// The run holds a VML picture whose text box contains ${name} split over two runs; the
		// result is read through getPictureText.
		template.createParagraph().createRun().getCTR().addNewPict().set(CTPicture.Factory.parse(
				"<w:pict xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'"
				+ " xmlns:v='urn:schemas-microsoft-com:vml'><v:shape><v:textbox><w:txbxContent><w:p>"
				+ "<w:r><w:t>Hi ${na</w:t></w:r><w:r><w:t>me}</w:t></w:r>"
				+ "</w:p></w:txbxContent></v:textbox></v:shape></w:pict>"));

		XWPFRun run = process(template, replacements()).getParagraphs().get(0).getRuns().get(0);

		assertEquals("Hi Jan", run.getPictureText());
	}

	@Test
	public void callsParagraphCallback() throws IOException {
		XWPFDocument template = new XWPFDocument();
		template.createParagraph().createRun().setText("$paragraph{list}");
		List<String> keys = new ArrayList<String>();
		WordReplacements replacements = replacements();
		// The callback receives the key, the paragraph that held the $paragraph{...} marker and
		// the document being filled.
		replacements.addParagraphCallback("list", (key, paragraph, doc) -> {
			keys.add(key);
			assertSame(doc, paragraph.getDocument());
			paragraph.createRun().setText("filled");
			// another template is filled at the same time in another thread
			Thread other = new Thread(() -> assertDoesNotThrow(() -> process(new XWPFDocument(), replacements())));
			other.start();
			// Joining inside the callback makes the second fill run and finish while this fill is
			// still in progress, so the two fills overlap in time.
			assertDoesNotThrow(() -> other.join());
		});

		XWPFParagraph result = process(template, replacements).getParagraphs().get(0);

		assertEquals(List.of("list"), keys);
		// The marker run is expected to end empty, while the run added by the callback supplies
		// the paragraph text.
		assertEquals("", result.getRuns().get(0).text());
		assertEquals("filled", result.getText());
	}

	@Test
	public void callsTableCallbackAndSkipsItsCells() throws IOException {
		XWPFDocument template = new XWPFDocument();
		XWPFTable table = template.createTable(1, 2);
		table.getRow(0).getCell(0).setText("Title");
		// The marker sits at the start of the cell's second paragraph; the output is expected to
		// drop it and keep Head.
		table.getRow(0).getCell(0).addParagraph().createRun().setText("$table{rows}Head");
		table.getRow(0).getCell(1).setText("${name}");
		List<String> keys = new ArrayList<String>();
		WordReplacements replacements = replacements();
		// The callback receives the table that contains the marker; the other cells of that table
		// are expected to stay unfilled, as the ${name} assertion below shows.
		replacements.addTableCallback("rows", (key, found) -> {
			keys.add(key);
			found.createRow().getCell(0).setText("added");
		});

		XWPFTable result = process(template, replacements).getTables().get(0);

		assertEquals(List.of("rows"), keys);
		assertEquals("Title", result.getRow(0).getCell(0).getParagraphArray(0).getText());
		assertEquals("Head", result.getRow(0).getCell(0).getParagraphArray(1).getText());
		assertEquals("${name}", result.getRow(0).getCell(1).getText());
		assertEquals("added", result.getRow(1).getCell(0).getText());
	}

	@Test
	public void fillsBinaryDoc() throws IOException {
		WordReplacements replacements = new WordReplacements();
		replacements.addTextReplacement("NAME", "Jan");
		// A null value is expected to remove the key. In the binary format the keys are plain
		// words such as NAME, not ${...} markers, as the expected text shows.
		replacements.addTextReplacement("Dear", null);
		replacements.addTextReplacement("you", "you, you");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The value for you contains you itself; the preemptive timeout fails the test instead of
		// letting it hang if replacement keeps matching its own output.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			try (InputStream is = getClass().getResourceAsStream("/template.doc")) {
				WordReplace.process(WordType.DOC, is, out, replacements);
			}
		});

		String text = new HWPFDocument(new ByteArrayInputStream(out.toByteArray())).getRange().text();
		assertTrue(text.startsWith(" Jan,\rthank you, you."), text);
		assertFalse(text.contains("NAME"), text);
	}

	@Test
	public void refusesTemplatesAndMissingValues() {
		InputStream is = new ByteArrayInputStream(new byte[0]);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		WordReplacements replacements = new WordReplacements();

		// Template types DOTX and DOTM are expected to be refused with NotImplementedException,
		// and a null stream, null replacements or null type with IllegalArgumentException.
		assertThrows(NotImplementedException.class, () -> WordReplace.process(WordType.DOTX, is, os, replacements));
		assertThrows(NotImplementedException.class, () -> WordReplace.process(WordType.DOTM, is, os, replacements));
		assertThrows(IllegalArgumentException.class, () -> WordReplace.process(WordType.DOCX, null, os, replacements));
		assertThrows(IllegalArgumentException.class, () -> WordReplace.process(WordType.DOCX, is, os, null));
		assertThrows(IllegalArgumentException.class, () -> WordReplace.process(null, is, os, replacements));
	}

	@Test
	public void findsTypeAndFormat() {
		// Extension matching is expected to ignore case, and a name with an unknown extension or
		// no extension gives null.
		assertEquals(WordType.DOCM, WordType.findType("report.Docm"));
		assertNull(WordType.findType("report.pdf"));
		assertNull(WordType.findType("report"));
		assertTrue(WordType.isFormatBinary("a.DOT"));
		assertFalse(WordType.isFormatBinary("a.docx"));
		assertTrue(WordType.isFormatOoxml("a.dotx"));
		assertFalse(WordType.isFormatOoxml("a.doc"));
		assertFalse(WordType.isFormatOoxml("a.txt"));
		// The cast picks the WordType overload; a null type counts as not binary.
		assertFalse(WordType.isFormatBinary((WordType) null));
	}

	@Test
	public void replacesKeysInText() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", "Jan");
		map.put("total", "100");
		map.put("nick", "");
		// nick maps to the empty string and none to null; both are present in the map, which
		// matters for the marker rules below.
		map.put("none", null);

		assertEquals("Dear Jan, your total is 100 Kč and your nick is Jan.",
				WordReplace.replaceKeys(map, "Dear ${name}, your total is ${total+ Kč} and your nick is ${nick|name}."));
		// When every alternative is empty or null the marker becomes empty, and a suffix is still
		// written when the value is null, giving " Kč".
		assertEquals("[] [ Kč] [Jan]", WordReplace.replaceKeys(map, "[${nick|none}] [${none+ Kč}] [${name+}]"));
		// A marker stays as written when a named key is absent from the map, even when an earlier
		// alternative is present but empty.
		assertEquals("${absent} ${nick|absent}", WordReplace.replaceKeys(map, "${absent} ${nick|absent}"));
		// A null text is expected to return null rather than throw.
		assertNull(WordReplace.replaceKeys(map, null));
	}
}
