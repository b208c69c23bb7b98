/*
 * Rebuilds the text of a page from runs that have already been placed on it. Runs are sorted by
 * the vertical centre of their bounds, and each run joins the most recent line whose first run it
 * lies in line with, or else starts a new line. Each line is then sorted left to right and joined
 * into text, with a space wherever the gap between neighbours is wide. Words are the
 * whitespace-separated pieces of that text.
 */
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
	public String getText() {
		List<List<TextRun>> lines = new ArrayList<List<TextRun>>();
		List<TextRun> sorted = new ArrayList<TextRun>(runs);
		Collections.sort(sorted, (a, b) -> Float.compare(a.getBounds().centerY(), b.getBounds().centerY()));
		for (TextRun run : sorted) {
			List<TextRun> line = null;
			// Lines are searched from the newest back. After the sort by centre, the nearest line
			// is the likeliest match. Only each line's first run is tested against the new run.
			for (int i = lines.size() - 1; line == null && i >= 0; i--)
				if (lines.get(i).get(0).isOnLineOf(run))
					line = lines.get(i);
			if (line == null)
				lines.add(line = new ArrayList<TextRun>());
			line.add(run);
		}
		StringBuilder text = new StringBuilder();
		for (List<TextRun> line : lines) {
			Collections.sort(line, (a, b) -> Float.compare(a.getBounds().left, b.getBounds().left));
			for (int i = 0; i < line.size(); i++) {
				RectF box = line.get(i).getBounds();
				// A gap wider than a fifth of this run's box height counts as a space. For
				// example, a box 10 high needs a gap of more than 2 after the previous run's right
				// edge.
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
	public Vector getWords() {
		Vector<String> words = new Vector<String>();
		// The split yields an empty first piece when the text starts with whitespace, and the
		// check below drops it.
		for (String word : getText().split("\\s+")) //$NON-NLS-1$
			if (!word.isEmpty())
				words.add(word);
		return words;
	}
}
