package cz.mineza.msou.word;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

public enum WordType {

	DOC,
	DOT,

	DOCX,
	DOCM,

	DOTX,
	DOTM;

	/**
	 * DOTX and DOTM count as OOXML here although process rejects them.
	 */
	public static final WordType[] FORMAT_BINARY = new WordType[] {DOC, DOT};
	public static final WordType[] FORMAT_OOXML = new WordType[] {DOCX, DOCM, DOTX, DOTM};
	
	public static boolean isFormatBinary(WordType wordType) {
		return ArrayUtils.contains(FORMAT_BINARY, wordType);
	}

	public static boolean isFormatOoxml(WordType wordType) {
		return ArrayUtils.contains(FORMAT_OOXML, wordType);
	}
	
	/**
	 * A name with an unknown extension maps to null, which contains rejects, so these return
	 * false.
	 */
	public static boolean isFormatBinary(String fileName) {
		return isFormatBinary(findType(fileName));
	}
	
	public static boolean isFormatOoxml(String fileName) {
		return isFormatOoxml(findType(fileName));
	}
	
	/**
	 * Method finds and returns correct {@link WordType} value according to file name extension
	 * 
	 * @param fileName
	 * 				name with extension
	 * @return {@link WordType} type according to extension or null on error / not correct {@link WordType}
	 */
	public static WordType findType(String fileName) {
		WordType result = null;

		try {
			// An extension that names no constant, including an empty one, throws and yields null;
			// "a.docx" gives DOCX.
			result = WordType.valueOf(FilenameUtils.getExtension(fileName).toUpperCase());
		} catch (Exception e) {
			result = null;
		}

		return result;
	}
}
