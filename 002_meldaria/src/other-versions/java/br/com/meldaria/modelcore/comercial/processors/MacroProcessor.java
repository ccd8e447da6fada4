package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroProcessor {

	private static final Pattern regexMacroOpen = Pattern.compile("[\\*]{3}\\s*INICIO\\s*([\\w\\s]+)[\\*]{3}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern regexMacroClose = Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern regexMacroWithoutWhiteLine = Pattern.compile("DESPREZARLINHABRANCO", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern regexMacroMaxCount = Pattern.compile("MAX\\s*=?\\s*([0-9]{1,9})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern regexMacroMaxBrCount = Pattern.compile("MAXBR\\s*=?\\s*([0-9]{1,9})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private Collection<StringBuffer> originalSourceLines;
	private boolean removeConsumedLines;
	
	private MacroProcessor(Collection<StringBuffer> originalSourceLines, boolean removeConsLines) {
		this.removeConsumedLines = removeConsLines;
		this.originalSourceLines = originalSourceLines;
	}
	
	/** Cria uma nova instância do macro processo */
	public static MacroProcessor newInstance(Collection<StringBuffer> originalSourceLines) {
		return newInstance(originalSourceLines, false);
	}
	
	/** Cria uma nova instancia do macro processo
	 * @param originalSourceLines
	 * @param removeConsumedLines true: As linhas processadas de macros serao removidas recursivamente da lista de origem. False: as linhas de origem se manterao inalteradas. */
	public static MacroProcessor newInstance(Collection<StringBuffer> originalSourceLines, boolean removeConsumedLines) {
		MacroProcessor mProcessor = new MacroProcessor(originalSourceLines, removeConsumedLines);
		return mProcessor; 
	}
	
	/** Processa a linha de macro
	 * @param lineToEvaluate Linha inicial para processar como macro
	 * @param sourceLinesIte Iterator para recursividade do processamento
	 * @return MacroStructure preenchida */
	public MacroStructure run(StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte) throws Exception {
		return run(null, lineToEvaluate, sourceLinesIte);
	}
	
	/** Processa a linha de macro 
	 * @param macroName nome da macro que deseja trabalhar. Null = Qualquer macro que bata na estrutura do parser.
	 * @param lineToEvaluate Linha inicial para processar como macro 
	 * @param sourceLinesIte Iterator para recursividade do processamento
	 * @return MacroStructure preenchida */
	public MacroStructure run(String macroName, StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte) throws Exception {
		Matcher mMacroOpen = MacroProcessor.regexMacroOpen.matcher(lineToEvaluate);
		if (mMacroOpen.find()) {
			String openMacroName = mMacroOpen.group(1).trim();
			if (macroName == null)
				macroName = openMacroName;
			
			if (macroName.equalsIgnoreCase(openMacroName)) {
				MacroStructure macroStructure = new MacroStructure(macroName);
				int indexOfOriginalSourceLine = indexOfSourceLines(this.originalSourceLines, lineToEvaluate);
				if (indexOfOriginalSourceLine == -1)
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01320", new IllegalStateException("N\u00e3o foi poss\u00edvel encontrar o indice da linha: " + lineToEvaluate));
				else
					macroStructure.indexOfOriginalSourceLines = indexOfOriginalSourceLine + 1;
				if (MacroProcessor.regexMacroWithoutWhiteLine.matcher(lineToEvaluate).find())
					macroStructure.withoutWhiteLine = true;
				Matcher mMaxCount = MacroProcessor.regexMacroMaxCount.matcher(lineToEvaluate);
				if (mMaxCount.find()) {
					String strMaxCount = mMaxCount.group(1);
					if (strMaxCount != null)
						macroStructure.maxItens = Integer.parseInt(strMaxCount);
				}
				Matcher mMaxBrCount = MacroProcessor.regexMacroMaxBrCount.matcher(lineToEvaluate);
				if (mMaxBrCount.find()) {
					String strMaxBrCount = mMaxBrCount.group(1);
					if (strMaxBrCount != null)
						macroStructure.maxItensBr = Integer.parseInt(strMaxBrCount);
				}
				int startCount = 1;
				int finishCount = 0;
				if (this.removeConsumedLines)
					sourceLinesIte.remove();
				while (sourceLinesIte.hasNext() && (startCount != finishCount)) {
					StringBuffer bodyLine = sourceLinesIte.next();
					if (this.removeConsumedLines)
						sourceLinesIte.remove();
					Matcher mBodyMacroOpen = MacroProcessor.regexMacroOpen.matcher(bodyLine);
					if (mBodyMacroOpen.find()) {
						startCount++;
						macroStructure.bodyLines.add(bodyLine);
					} else {
						Matcher mMacroClose = MacroProcessor.regexMacroClose.matcher(bodyLine);
						if (mMacroClose.find()) {
							String closeMacroName = mMacroClose.group(1).trim();
							if (macroName.equalsIgnoreCase(closeMacroName)) {
								String strItensCount = mMacroClose.group(2);
								if (strItensCount != null)
									macroStructure.finishLine = Integer.parseInt(strItensCount.trim());
							} else
								macroStructure.bodyLines.add(bodyLine);
							finishCount++;
						} else
							macroStructure.bodyLines.add(bodyLine);
					}
				}
				if (startCount != finishCount) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01321", new Exception(lineToEvaluate + "\n Texto cont\u00e9m macro com tags de in\u00edcio e fim desbalanceadas."));
				}
				
				return macroStructure;				
			}
		}
		
		return null;
	}
	
	private int indexOfSourceLines(Collection<StringBuffer> sourceLines, StringBuffer lineToSearch) {
		int indexCount = 0;
		for (StringBuffer sourceLine : sourceLines) {
			if (sourceLine.toString().equals(lineToSearch.toString()))
				return indexCount;
			indexCount++;
		}
			
		return -1;
	}
	
	/** Classe que representa a estrutura de uma macro na linha analisada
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
			this.bodyLines = new ArrayList<StringBuffer>();
			this.macroName = name;
		}
		
		/**
		 * Conteúdo da macro
		 */
		public List<StringBuffer> getBodyLines() {
			return bodyLines;
		}
		
		/**
		 * Índice da linha no script de origem
		 */
		public int getIndexOfOriginalSourceLines() {
			return indexOfOriginalSourceLines;
		}

		/**
		 * Número informado na tag de fim da macro
		 */
		public int getFinishLine() {
			return finishLine;
		}
		
		/**
		 * Número Máximo de linhas em branco
		 */
		public int getMaxItensBr() {
			return maxItensBr;
		}

		/**
		 *  Número Máximo de linhas da macro
		 */
		public int getMaxItens() {
			return maxItens;
		}

		/**
		 * Nome da macro
		 */
		public String getName() {
			return macroName;
		}

		public boolean isWithoutWhiteLine() {
			return withoutWhiteLine;
		}
	}
}
