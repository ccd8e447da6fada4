/*
 * Pulls a named block of template lines out of a line iterator. A block is delimited by "***
 * INICIO name ***" and "*** FIM name ***" markers, and options come from its opening line. The
 * caller advances its own iterator to a candidate line, then passes that line and the same
 * iterator to run, which consumes lines up to the balancing close marker. The collection given at
 * construction is only searched to record where the opening line sits.
 */
package br.com.meldaria.modelcore.comercial.processors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroProcessor {

	/**
	 * Group 1 is the block name and run trims it, so "***INICIO ITENS ***" yields "ITENS".
	 */
	private static final Pattern regexMacroOpen = Pattern.compile("[\\*]{3}\\s*INICIO\\s*([\\w\\s]+)[\\*]{3}",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 2 is an optional number after the closing stars, e.g. "*** FIM ITENS *** 12" gives
	 * "12", which run stores as finishLine.
	 */
	private static final Pattern regexMacroClose = Pattern.compile("[\\*]{3}\\s*FIM\\s*([\\w\\s]+)[\\*]{3}\\s*([0-9]+)?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern regexMacroWithoutWhiteLine = Pattern.compile("DESPREZARLINHABRANCO",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * At most nine digits, so Integer.parseInt cannot overflow. A "MAXBR=5" token does not match
	 * here, because "MAX" must be followed by an optional "=" and then a digit.
	 */
	private static final Pattern regexMacroMaxCount = Pattern.compile("MAX\\s*=?\\s*([0-9]{1,9})",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern regexMacroMaxBrCount = Pattern.compile("MAXBR\\s*=?\\s*([0-9]{1,9})",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private Collection<StringBuffer> originalSourceLines;
	/**
	 * When true, the opening line and every consumed line are removed through the iterator, so the
	 * caller's collection shrinks by the whole block.
	 */
	private boolean removeConsumedLines;

	private MacroProcessor(Collection<StringBuffer> originalSourceLines, boolean removeConsLines) {
		this.removeConsumedLines = removeConsLines;
		this.originalSourceLines = originalSourceLines;
	}

	public static MacroProcessor newInstance(Collection<StringBuffer> originalSourceLines) {
		return newInstance(originalSourceLines, false);
	}

	public static MacroProcessor newInstance(Collection<StringBuffer> originalSourceLines, boolean removeConsumed) {
		MacroProcessor mProcessor = new MacroProcessor(originalSourceLines, removeConsumed);
		return mProcessor;
	}

	public MacroStructure run(StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte) throws Exception {
		return run(null, lineToEvaluate, sourceLinesIte);
	}

	/**
	 * Returns null when the line opens no block or opens one whose name differs from macroName,
	 * ignoring case. A null macroName accepts any name.
	 */
	public MacroStructure run(String macroName, StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte)
			throws Exception {
		Matcher mMacroOpen = regexMacroOpen.matcher(lineToEvaluate);

		if (mMacroOpen.find()) {
			String openMacroName = mMacroOpen.group(1).trim();

			if (macroName == null) {
				macroName = openMacroName;
			}

			if (macroName.equalsIgnoreCase(openMacroName)) {

				MacroStructure macroStructure = new MacroStructure(macroName);

				// Matched by text, so among duplicate lines the first one wins; an index of 4 is
				// stored as 5.
				int indexOfOriginalSourceLine = indexOfSourceLines(originalSourceLines, lineToEvaluate);

				if (indexOfOriginalSourceLine == -1) {
					throw new IllegalStateException("Não foi possível encontrar o indice da linha: " + lineToEvaluate);
				}

				macroStructure.indexOfOriginalSourceLines = (indexOfOriginalSourceLine + 1);

				Matcher mWithoutWhiteLine = regexMacroWithoutWhiteLine.matcher(lineToEvaluate);

				if (mWithoutWhiteLine.find()) {
					macroStructure.withoutWhiteLine = true;
				}

				Matcher mMaxCount = regexMacroMaxCount.matcher(lineToEvaluate);

				if (mMaxCount.find()) {
					String strMaxCount = mMaxCount.group(1);

					if (strMaxCount != null) {
						macroStructure.maxItens = Integer.parseInt(strMaxCount);
					}
				}

				Matcher mMaxBrCount = regexMacroMaxBrCount.matcher(lineToEvaluate);

				if (mMaxBrCount.find()) {
					String strMaxBrCount = mMaxBrCount.group(1);

					if (strMaxBrCount != null) {
						macroStructure.maxItensBr = Integer.parseInt(strMaxBrCount);
					}
				}

				int startCount = 1;
				int finishCount = 0;

				// Iterator.remove deletes the element last returned by next(), so lineToEvaluate
				// must come from this iterator's latest next() call.
				if (removeConsumedLines) {
					sourceLinesIte.remove();
				}

				// Every nested opening marker adds a start and every close marker of any name adds
				// a finish. For A{ B{ }B }A the counts go 1/0, 2/0, 2/1, 2/2, leaving the B lines
				// in the body.
				while (sourceLinesIte.hasNext() && startCount != finishCount) {
					StringBuffer bodyLine = sourceLinesIte.next();

					if (removeConsumedLines) {
						sourceLinesIte.remove();
					}

					// verifica se dentro da macro encontra outra macro e
					// contabiliza o start
					Matcher mMacroOpen2 = regexMacroOpen.matcher(bodyLine);

					if (mMacroOpen2.find()) {
						startCount++;
						macroStructure.bodyLines.add(bodyLine);
						continue;
					}

					Matcher mMacroClose = regexMacroClose.matcher(bodyLine);

					// A close marker with this block's name stays out of the body and its trailing
					// number overwrites finishLine. Other names stay in the body for later
					// processing.
					if (mMacroClose.find()) {
						String closeMacroName = mMacroClose.group(1).trim();

						if (macroName.equalsIgnoreCase(closeMacroName)) {
							String strItensCount = mMacroClose.group(2);

							if (strItensCount != null) {
								macroStructure.finishLine = Integer.parseInt(strItensCount.trim());
							}
						} else {
							macroStructure.bodyLines.add(bodyLine);
						}

						finishCount++;
						continue;
					}

					macroStructure.bodyLines.add(bodyLine);
				}

				// Reached when the iterator runs out before the counts balance.
				if (startCount != finishCount) {
					throw new Exception(
							lineToEvaluate + "\n Texto contém macro com tags de início e fim desbalanceadas.");
				}

				return macroStructure;
			}
		}

		return null;
	}

	private int indexOfSourceLines(Collection<StringBuffer> sourceLines, StringBuffer lineToSearch) {
		int indexCount = 0;

		for (StringBuffer sourceLine : sourceLines) {
			if (sourceLine.toString().equals(lineToSearch.toString())) {
				return indexCount;
			}

			indexCount++;
		}

		return -1;
	}

	/**
	 * Filled only by run. maxItens defaults to 99, while maxItensBr and finishLine stay 0 when no
	 * value is given.
	 */
	public class MacroStructure {

		private List<StringBuffer> bodyLines;

		private String macroName;

		private boolean withoutWhiteLine;

		private int indexOfOriginalSourceLines;

		private int finishLine;

		private int maxItensBr;

		private int maxItens = 99;

		private MacroStructure(String name) {
			bodyLines = new ArrayList<StringBuffer>();
			macroName = name;
		}

		public List<StringBuffer> getBodyLines() {
			return bodyLines;
		}

		public int getIndexOfOriginalSourceLines() {
			return indexOfOriginalSourceLines;
		}

		public int getFinishLine() {
			return finishLine;
		}

		public int getMaxItensBr() {
			return maxItensBr;
		}

		public int getMaxItens() {
			return maxItens;
		}

		public String getName() {
			return macroName;
		}

		public boolean isWithoutWhiteLine() {
			return withoutWhiteLine;
		}

	}

}
