/*
 * Wraps an item iterator so that a macro yields a fixed number of lines taken from
 * MacroStructure.getMaxItens(). When the source runs short, the remaining lines are filled with
 * empty strings. reset restarts the count without rewinding the source iterator.
 */
package br.com.meldaria.modelcore.comercial.processors;

import java.util.Iterator;

public class MacroIterator implements Iterator {

	private Iterator itensIterator;

	private MacroProcessor.MacroStructure macroStructure;

	private int linesCount;

	public MacroIterator(MacroProcessor.MacroStructure macroStructure, Iterator itensIterator) {
		this.macroStructure = macroStructure;
		this.itensIterator = itensIterator;
	}

	@Override
	public boolean hasNext() {
		// At 99, iteration simply follows the source iterator and no line count limit applies.
		if (macroStructure.getMaxItens() == 99) {
			return itensIterator.hasNext();
		}

		if (linesCount < macroStructure.getMaxItens()) {
			return true;
		}

		return false;
	}

	@Override
	public Object next() {
		if (hasNext()) {
			linesCount++;

			// With maxItens 3 and two source items, next returns the first item, the second item,
			// then "", and after that null.
			if (itensIterator.hasNext()) {
				return itensIterator.next();
			}
			return "";
		}
		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Operação não suportada!");
	}

	public void reset() {
		linesCount = 0;
	}
	
	public int getLinesCount() {
		return linesCount;
	}
}
