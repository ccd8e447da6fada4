package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Iterator;

/**
 * O objetivo dessa classe é tratar uma iteracao de uma macro LOOP, este passa linha por linha do conteudo da mesma, 
 * respeitando que só podera ter o numero de linhas que foi colocado no While. Em caso de coleçòes que possuem um numero de elemetos menor que 
 * o while, aparecera linhas em branco, mas não pode ter menos que o numero definido.
 */
public class MacroIterator implements Iterator {

	private Iterator itensIterator;
	private MacroProcessor.MacroStructure macroStructure;
	private int linesCount;

	public MacroIterator(MacroProcessor.MacroStructure macroStructure, Iterator itensIterator) {
		this.macroStructure = macroStructure;
		this.itensIterator = itensIterator;
	}

	public boolean hasNext() {
		// 99 means no fixed line count, so only the real items are returned.
		if (macroStructure.getMaxItens() == 99) {
			return itensIterator.hasNext();
		} else {
			// Otherwise exactly getMaxItens lines are produced. Missing items are padded with ""
			// and items beyond the limit are never returned.
			return linesCount < macroStructure.getMaxItens();
		}
	}

	public Object next() {
		if (hasNext()) {
			linesCount++;
			if (itensIterator.hasNext()) {
				return itensIterator.next();
			} else {
				return "";
			}
		}
		// Past the end this returns null rather than throwing NoSuchElementException.
		return null;
	}

	public void remove() {
		throw SKError.registry(TSLevel.ERROR, "CORE_E02017", new UnsupportedOperationException("Operação não suportada!"));
	}

	/**
	 * Only the counter is reset. The item iterator is not rewound, so later lines continue from
	 * the remaining items.
	 */
	public void reset() {
		linesCount = 0;
	}

	public int getLinesCount() {
		return linesCount;
	}

}
