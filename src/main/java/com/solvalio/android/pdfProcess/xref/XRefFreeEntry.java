/*
 * Free cross-reference entry: serialize ignores the offset and writes the next free object number,
 * the generation and an f marker.
 */
package com.solvalio.android.pdfProcess.xref;

public class XRefFreeEntry extends XRefEntry {
	private int nextFree = 0;
	
	public XRefFreeEntry(int id, int gen) {
		super(id, gen, 0);
	}
	
	@Override
	public String serialize(long offset) {
		return  offsetFormat.format(nextFree) + " " + generationFormat.format(generation) + " f \n";
	}
	
	public void setNextFree(int nextFree) {
		this.nextFree = nextFree;
	}
	
	public int getNextFree() {
		return nextFree;
	}
}
