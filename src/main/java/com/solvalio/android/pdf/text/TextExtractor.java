package com.solvalio.android.pdf.text;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The text of a page from its runs: lines from top to bottom, each from left to right.
 */
public class TextExtractor {
	private final Vector<TextRun> runs;

	public TextExtractor(Vector<TextRun> runs) {
		this.runs = runs;
	}

	/**
	 * The page text, a line each.
	 */
	public String b() {
		List<List<TextRun>> lines = new ArrayList<List<TextRun>>();
		List<TextRun> sorted = new ArrayList<TextRun>(runs);
		Collections.sort(sorted, (a, b) -> Float.compare(a.getBounds().centerY(), b.getBounds().centerY()));
		for (TextRun run : sorted) {
			List<TextRun> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
			RectF last = line == null ? null : line.get(0).getBounds(), box = run.getBounds();
			if (line == null || Math.abs(box.centerY() - last.centerY()) > Math.max(last.height(), box.height()) / 2)
				lines.add(line = new ArrayList<TextRun>());
			line.add(run);
		}
		StringBuilder text = new StringBuilder();
		for (List<TextRun> line : lines) {
			Collections.sort(line, (a, b) -> Float.compare(a.getBounds().left, b.getBounds().left));
			for (int i = 0; i < line.size(); i++) {
				RectF box = line.get(i).getBounds();
				if (i > 0 && box.left - line.get(i - 1).getBounds().right > box.height() / 5)
					text.append(' ');
				text.append(line.get(i).getText());
			}
			text.append('\n');
		}
		return text.toString();
	}

	/**
	 * The words of the page text, in order.
	 */
	public Vector e() {
		Vector<String> words = new Vector<String>();
		for (String word : b().split("\\s+")) //$NON-NLS-1$
			if (!word.isEmpty())
				words.add(word);
		return words;
	}
}
