/*
 * Reads the Word template at the first argument's path, fills it with key=value text replacements
 * from the remaining arguments, and writes the result to the second argument's path.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import cz.mineza.msou.word.WordReplace;
import cz.mineza.msou.word.WordReplacements;
import cz.mineza.msou.word.WordType;

/**
 * Fills a Word template: {@code java FillTemplate.java template output key=value...}.
 */
public class FillTemplate {

	public static void main(String[] args) throws Exception {
		WordReplacements replacements = new WordReplacements();

		for (int i = 2; i < args.length; i++) {
			// Splitting at most once keeps later '=' signs in the value, so a=b=c maps a to b=c.
			String[] pair = args[i].split("=", 2);
			replacements.addTextReplacement(pair[0], pair[1]);
		}

		try (InputStream is = new FileInputStream(args[0]); OutputStream os = new FileOutputStream(args[1])) {
			WordReplace.process(WordType.findType(args[0]), is, os, replacements);
		}
	}
}
