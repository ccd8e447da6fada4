package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import bsh.EvalError;
import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Instances come only from the newInstance factories, so every instance has already parsed a
 * template when run is called.
 */
public class TextPlainProcessor {
	/**
	 * Placeholder prefixes for macro blocks and extracted function calls; ids look like
	 * "$macro_12_" and "$func_0_", and the regexes below escape the leading '$' so it is matched
	 * literally.
	 */
	private static final String PREFIX_ID_MACRO = "$macro_";
	private static final String PREFIX_ID_FUNCTION = "$func_";
	/**
	 * When a non-macro line contains this word, the word is cut out and the line is dropped if
	 * nothing but whitespace is left.
	 */
	private static final String DESPREZAR_LINHA_BRANCO = "DESPREZARLINHABRANCO";
	/**
	 * Block names handed to MacroProcessor.run while preparing the template; their bodies become
	 * positional commands, the filter and the special-order fields.
	 */
	private static final String MACRO_POSICIONAL = "POSICIONAL";
	private static final String MACRO_FILTRO = "FILTRO";
	private static final String MACRO_ORDEM = "ORDEM";

	/**
	 * Template "<>" becomes the script operator "!=" in replaceOperators.
	 */
	private static final Regex regexOPDiferente = Regex.compile("<>",
			34);
	/**
	 * Matches a lone '=' with one character on each side, where the left one is not '!', '>', '<'
	 * or '=' and the right one is not '='; group 1 is the '=' alone, so "a = 1" turns into "a ==
	 * 1" while "a >= 1", "a != 1" and "a == 1" stay as they are.
	 */
	private static final Regex regexOPIgual = Regex.compile(
			"[^!><=](=)[^=]", 34);
	/**
	 * Word AND, dotted .AND. or a single '&' with whitespace on both sides; the whole match,
	 * whitespace included, is replaced by "&&".
	 */
	private static final Regex regexOPAnd = Regex.compile(
			"\\bAND\\b|\\.AND\\.|\\s&\\s",
			34);
	private static final Regex regexOPOr = Regex.compile(
			"\\bOR\\b|\\.OR\\.",
			34);
	/**
	 * Word NOT, or a single '|' with whitespace on both sides, is replaced by "!".
	 */
	private static final Regex regexOPNot = Regex.compile(
			"\\bNOT\\b|\\s\\|\\s",
			34);
	private static final Regex regexProcessedFunction = Regex.compile(
			"\\" + PREFIX_ID_FUNCTION + "[0-9]+_",
			34);
	private static final Regex regexProcessedMacro = Regex.compile(
			"\\" + PREFIX_ID_MACRO + "[0-9]+_", 34);
	/**
	 * A bare variable reference: '&', an optional '{', a word, an optional ".word" member and an
	 * optional '}', as in "&{CAB.NUNOTA}" or "&VLRTOT".
	 */
	private static final Regex regexVariable = Regex.compile(
			"&[{]{0,1}\\w+(\\.\\w+)?[}]{0,1}", 34);
	/**
	 * A variable inside a double-quoted string that otherwise holds only word characters and
	 * spaces; group 1 is the variable reference itself.
	 */
	private static final Regex regexStringWithVariable = Regex.compile(
			"\"[\\w\\s]*(&[{]{0,1}\\w+(\\.\\w+)*[}]{0,1})[\\w\\s]*\"", 34);
	/**
	 * Matches only "if(" with no space before the parenthesis; the match end minus one is the
	 * opening '(' whose partner is looked up.
	 */
	private static final Regex regexIF = Regex.compile("if\\(",
			34);
	/**
	 * Any word followed by '(' with an optional leading '&'; group 1 is the candidate function
	 * name, checked against the environment before it is treated as a call.
	 */
	private static final Regex regexFunction = Regex.compile(
			"&?(\\w+)\\(", 34);
	/**
	 * "[line,column]" prefix of a POSICIONAL body line; both numbers are 1-based in the template.
	 */
	private static final Regex regexXYPosition = Regex.compile(
			"\\[([0-9]+),([0-9]+)\\]", 34);
	private static final Regex regexSiade = Regex.compile(
			"[\\*]{3}\\s*SIADE\\s*[\\*]{3}", 34);
	private static final Regex regexOutroModelo = Regex.compile(
			"[\\*]{3}\\s*OUTRO\\s*MODELO\\s*[\\*]{3}", 34);
	private static final Regex regexOutraImpressora = Regex.compile(
			"[\\*]{3}\\s*OUTRA\\s*IMPRESSORA\\s*[\\*]{3}", 34);
	/**
	 * The header options below are searched only in the first template line.
	 */
	private static final Regex regexOrdem = Regex.compile(
			"ORDEM\\s*=\\s*([0-9]+)",
			34);
	private static final Regex regexCopias = Regex.compile(
			"COPIAS\\s*=\\s*([0-9]+)",
			34);
	/**
	 * Used only when COPIAS is not followed by plain digits; the lazy match keeps text up to the
	 * first ')' as the expression resolved in run.
	 */
	private static final Regex regexCopiaswithIf = Regex.compile(
			"COPIAS\\s*=\\s*(if\\(.+?\\))",
			34);
	private static final Regex regexQtdParcFin = Regex.compile(
			"QTDPARCFIN\\s*=\\s*([0-9]+)",
			34);
	/**
	 * Captures a single word character, stored upper-cased as the grouping type.
	 */
	private static final Regex regexAgrupa = Regex.compile(
			"AGRUPA\\s*=\\s*(\\w)",
			34);
	private static final Regex regexFonteTerminal = Regex.compile(
			"FONTE\\s*=\\s*TERMINAL",
			34);
	private static final Regex regexOrdemEspecial = Regex.compile(
			"ORDEMESPECIAL",
			34);
	private static final Regex regexImprimirTudo = Regex.compile(
			"IMPRIMIRTUDO",
			34);
	private static final Regex regexFlexivel = Regex.compile(
			"FLEXIVEL", 34);
	private static final Regex regexVerHTML = Regex.compile(
			"VERHTML", 34);
	private static final Regex regexContrato = Regex.compile(
			"CONTRATO", 34);
	private static final Regex regexNuFinPositivo = Regex.compile(
			"NUFINPOSITIVO", 34);
	private static final Regex regexImprimeDireto = Regex.compile(
			"IMPRIMEDIRETO",
			34);
	/**
	 * This marker and the ones after it are searched in every line after the header; a single hit
	 * anywhere sets the matching flag for the whole template.
	 */
	private static final Regex regexExecutante = Regex.compile(
			"EXECUT",
			34);
	private static final Regex regexCalculaPercDescGeral = Regex.compile(
			"VPDG01", 34);
	private static final Regex regexCarregaEstoque = Regex.compile(
			"VBAR01|VDVL01|TGFEST.",
			34);
	private static final Regex regexCarregaQTC = Regex.compile(
			"VQTC01", 34);
	private static final Regex regexCarregaCusto = Regex.compile(
			"TCUS01", 34);
	private static final Regex regexCarregaPedidoItem = Regex.compile(
			"VPED01", 34);
	private static final Regex regexCarregaControle = Regex.compile(
			"VTITCONT|VQTDCONT",
			34);
	private static final Regex regexCarregaClasseIpi = Regex.compile(
			"VCLAS", 34);
	private static final Regex regexCarregaDescontoItem = Regex.compile(
			"DESITEPROD|DESITESERV",
			34);
	private static final Regex regexCarregaCodCFOP = Regex.compile(
			"CODCFO|VCFO_C",
			34);
	private static final Regex regexCarregaDescCFOP = Regex.compile(
			"DESCFO|VDCF_C",
			34);
	private static final Regex regexImprimeMP = Regex.compile(
			"INICIO MP",
			34);
	private static final Regex regexCabGrupo = Regex.compile(
			"INICIO CAB GRUPO",
			34);
	/**
	 * Accepts only digits or digits with one decimal point, which is how a reference like "&0012"
	 * is recognised as a literal number instead of a variable.
	 */
	private static final Regex regexIsANumber = Regex.compile(
			"^(\\d+|\\d+\\.\\d+)$", 34);
	/**
	 * Notified for every item a macro iterates; listeners persist across runs until
	 * clearAllEvents.
	 */
	private Collection<MacroIterateEventListener> macroIterateEventListeners;
	private EnvironmentProcessor environment;
	private bsh.Interpreter bsh;
	/**
	 * Every line read from the template, header included; MacroProcessor receives this list, while
	 * sourceLines below holds the same StringBuffer objects minus the lines removed during
	 * preparation.
	 */
	private List<StringBuffer> originalSourceLines;
	private List<StringBuffer> sourceLines;
	/**
	 * One MacroIterator per macro placeholder id, created on first use in a run and reused on
	 * every page of that run.
	 */
	private Map<String, MacroIterator> iteratorsByMacros;
	/**
	 * Maps "_phold_N#" tokens to function names while a call's arguments are processed, so the
	 * outer name is not matched again.
	 */
	private Map<String, String> placeholders;
	/**
	 * Maps "$func_N_" ids to the script text of a call; N is the map size at insertion and entries
	 * are never removed, so ids stay unique within a run.
	 */
	private Map<String, StringBuffer> processedFunctions;
	/**
	 * Maps "$macro_N_" ids, where N is the macro's index in originalSourceLines, to the parsed
	 * macro block.
	 */
	private Map<String, MacroProcessor.MacroStructure> processedMacros;
	private PreparedTextPlain preparedTextPlain;
	private String pageBreakCommand;

	/**
	 * Blocks named "TOT GRUPO" and "CAB GRUPO" found by preProcessMacros; their bodies are emitted
	 * after or before an item's body when a SubMacroIterateEventListener returns true.
	 */
	private MacroProcessor.MacroStructure subMacroTotGrupo;
	private MacroProcessor.MacroStructure subMacroCabGrupo;
	private Collection<SubMacroIterateEventListener> subMacroIterateEventListeners;

	/**
	 * The interpreter built here is replaced in configureEnvironment at every run, which sets the
	 * same compatibility flag again.
	 */
	private TextPlainProcessor() throws Exception {
		this.bsh = new bsh.Interpreter();
		this.bsh.set("__snkUseFormulaCompatibility", true);
		this.pageBreakCommand = "\f";
		this.macroIterateEventListeners = new ArrayList<MacroIterateEventListener>();
		this.subMacroIterateEventListeners = new ArrayList<SubMacroIterateEventListener>();
	}

	public void addAllMacroIterateEventListener(
			Collection<MacroIterateEventListener> events) {
		this.macroIterateEventListeners.addAll(events);
	}

	public void addMacroIterateEventListener(MacroIterateEventListener event) {
		this.macroIterateEventListeners.add(event);
	}

	public void addAllSubMacroIterateEventListener(
			Collection<SubMacroIterateEventListener> events) {
		this.subMacroIterateEventListeners.addAll(events);
	}

	public void addSubMacroIterateEventListener(
			SubMacroIterateEventListener event) {
		this.subMacroIterateEventListeners.add(event);
	}

	/**
	 * Swaps in new empty lists instead of clearing, so lists handed to addAll earlier are not
	 * touched.
	 */
	public void clearAllEvents() {
		this.macroIterateEventListeners = new ArrayList<MacroIterateEventListener>();
		this.subMacroIterateEventListeners = new ArrayList<SubMacroIterateEventListener>();
	}

	/**
	 * InputStreamReader without a charset decodes with the platform default encoding.
	 */
	public static TextPlainProcessor newInstance(InputStream inputStream)
			throws Exception {
		return newInstance(
				new InputSource(new InputStreamReader(inputStream)), null);
	}

	public static TextPlainProcessor newInstance(InputSource inputSource)
			throws Exception {
		return newInstance(inputSource, null);
	}

	public static TextPlainProcessor newInstance(InputStream inputStream,
			String pageBreakCommand) throws Exception {
		return newInstance(
				new InputSource(new InputStreamReader(inputStream)),
				pageBreakCommand);
	}

	/**
	 * Parsing happens before the page-break command is stored; a null command falls back to "\f"
	 * in setPageBreakCommand.
	 */
	public static TextPlainProcessor newInstance(InputSource inputSource,
			String pageBreakCommand) throws Exception {
		TextPlainProcessor textPlainProcessor = new TextPlainProcessor();

		textPlainProcessor.prepareTextPlain(inputSource);
		textPlainProcessor.setPageBreakCommand(pageBreakCommand);
		return textPlainProcessor;
	}

	public EnvironmentProcessor getEnvironment() {
		return this.environment;
	}

	public String getPageBreakCommand() {
		return this.pageBreakCommand;
	}

	public PreparedTextPlain getPreparedTextPlain() {
		return this.preparedTextPlain;
	}

	/**
	 * Fails with CORE_E04328 when the template is empty or its first line lacks the SIADE marker;
	 * otherwise resets preparedTextPlain and fills it from the header and the remaining lines,
	 * removing the header and any OUTRA IMPRESSORA or OUTRO MODELO lines from sourceLines.
	 */
	public PreparedTextPlain prepareTextPlain(InputSource inputSource)
			throws Exception {
		Iterator<StringBuffer> sourceLinesIte;
		RegexMatcher mSiade;

		this.sourceLines = this.inputProcessor(inputSource.getCharacterStream());

		if (sourceLines.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04328",
					new Exception("O modelo não pertence ao MGE!!!"));
		sourceLinesIte = this.sourceLines.iterator();
		// --- Procura pelas informações "SIADE" obrigatórias no cabeçalho
		// --- do modelo de impressão
		StringBuffer firstLine = sourceLinesIte.next();
		sourceLinesIte.remove();

		mSiade = this.regexSiade.matcher(firstLine);
		if (!mSiade.find()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04328",
					new Exception("O modelo não pertence ao MGE!!!"));
		}

		this.preparedTextPlain = new PreparedTextPlain();

		// For a header like "*** SIADE *** ORDEM=2 COPIAS=3 AGRUPA=p" this yields ordem 2, copias
		// 3 and tipoAgrupamento "P".
		RegexMatcher mAgrupa = regexAgrupa.matcher(firstLine);
		if (mAgrupa.find())
			this.preparedTextPlain.tipoAgrupamento = mAgrupa.group(1)
					.toUpperCase();

		RegexMatcher mOrdem = regexOrdem.matcher(firstLine);
		if (mOrdem.find()) {
			this.preparedTextPlain.ordem = Integer.parseInt(mOrdem.group(1));
		}

		// A numeric COPIAS wins; the if( form is kept as text in nuCopiasExp and resolved against
		// the environment in run.
		RegexMatcher mCopias = this.regexCopias.matcher(firstLine);
		RegexMatcher mCopiaswithIf = this.regexCopiaswithIf.matcher(firstLine);
		if (mCopias.find()) {
			this.preparedTextPlain.copias = Integer.parseInt(mCopias.group(1));
		} else if (mCopiaswithIf.find()) {
			this.preparedTextPlain.nuCopiasExp = mCopiaswithIf.group(1);
		}

		RegexMatcher mQtdParcFin = this.regexQtdParcFin.matcher(firstLine);
		if (mQtdParcFin.find()) {
			this.preparedTextPlain.qtdParcFin = Integer.parseInt(mQtdParcFin
					.group(1));
		}

		if (this.regexOrdemEspecial.matcher(firstLine).find()) {
			this.preparedTextPlain.usaOrdemEspecial = true;
		}
		if (this.regexImprimirTudo.matcher(firstLine).find()) {
			this.preparedTextPlain.imprimirTudo = true;
		}
		if (this.regexFlexivel.matcher(firstLine).find()) {
			this.preparedTextPlain.flexivel = true;
		}
		if (this.regexVerHTML.matcher(firstLine).find()) {
			this.preparedTextPlain.verHtml = true;
		}
		if (this.regexContrato.matcher(firstLine).find()) {
			this.preparedTextPlain.verificarContrato = true;
		}
		if (this.regexNuFinPositivo.matcher(firstLine).find()) {
			this.preparedTextPlain.financeiroPendente = true;
		}
		if (this.regexImprimeDireto.matcher(firstLine).find()) {
			this.preparedTextPlain.imprimeDireto = true;
		}
		if (this.regexFonteTerminal.matcher(firstLine).find()) {
			this.preparedTextPlain.fonteTerminal = true;
		}

		// One MacroProcessor serves all three block helpers; each hands it the current line and
		// the shared iterator, and any lines it consumes from that iterator are not visited by
		// this loop.
		MacroProcessor macroProcessorWithDel = MacroProcessor.newInstance(
				this.originalSourceLines, true);
		// --- Analisa as demais linhas do modelo
		while (sourceLinesIte.hasNext()) {
			StringBuffer lineToEvaluate = sourceLinesIte.next();

			// --- Procura por comando que use carga do combo executante
			if (this.regexExecutante.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.executante = true;
			}
			// --- Procura por comando que use carga do combo Calcula
			// percentual desconto.
			if (this.regexCalculaPercDescGeral.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.calculaPercDescGeral = true;
			}
			// --- Procura pelos comandos que utilizam a carga da lista de
			// estoque.
			if (this.regexCarregaEstoque.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaEstoque = true;
			}
			// --- Procura por comando que use carga do combo quantidade
			// cotada.
			if (this.regexCarregaQTC.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaQTC = true;
			}
			// --- Procura por comando que use carga do combo custo
			if (this.regexCarregaCusto.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaCusto = true;
			}
			// --- Procura por comando que use carga do combo pedido do item
			if (this.regexCarregaPedidoItem.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaPedidoItem = true;
			}
			// --- Procura pelos comandos que utilizam a carga da lista de
			// controle.
			if (this.regexCarregaControle.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaControle = true;
			}
			// --- Procura pelos comandos que utilizam a carga da lista de
			// classe de ipi.
			if (this.regexCarregaClasseIpi.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaClasseIpi = true;
			}
			// --- Procura por comando que use carga do combo desconto de
			// item.
			if (this.regexCarregaDescontoItem.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaDescontoItem = true;
			}
			// --- Procura por comando que use carga do combo cod CFOP.
			if (this.regexCarregaCodCFOP.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaCodCFOP = true;
			}
			// --- Procura por comando que use carga do combo desc CFOP.
			if (this.regexCarregaDescCFOP.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.carregaDescCFOP = true;
			}
			// --- Procura por comando que use carga do combo imprime mp.
			if (this.regexImprimeMP.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.imprimeMP = true;
			}
			// --- Procura por comando que use cab Grupo
			if (this.regexCabGrupo.matcher(lineToEvaluate).find()) {
				this.preparedTextPlain.temMacroAgrupCab = true;
			}

			// --- Monta a lista de comandos para impressão posicional
			this.positionMacroProcessor(macroProcessorWithDel,
					lineToEvaluate, sourceLinesIte);
			// --- Monta o filtro
			this.filterMacroProcessor(macroProcessorWithDel,
					lineToEvaluate, sourceLinesIte);
			// --- Monta a lista de campos da ordem especial
			this.specialOrderMacroProcessor(macroProcessorWithDel,
					lineToEvaluate, sourceLinesIte);

			RegexMatcher mOutraImpressora = this.regexOutraImpressora
					.matcher(lineToEvaluate);
			// The text after the marker names the alternate printer; the line is removed from
			// sourceLines and continue skips the OUTRO MODELO test for that line.
			if (mOutraImpressora.find()) {
				this.preparedTextPlain.outraImpressora = lineToEvaluate
						.substring(mOutraImpressora.end()).trim();
				sourceLinesIte.remove();
				continue;
			}
			RegexMatcher mOutroModelo = this.regexOutroModelo
					.matcher(lineToEvaluate);
			if (mOutroModelo.find()) {
				// Same handling for an alternate template name: text after the marker is stored
				// and the line is dropped from sourceLines.
				this.preparedTextPlain.outroModelo = lineToEvaluate.substring(
						mOutroModelo.end()).trim();
				sourceLinesIte.remove();
			}
		}
		return this.preparedTextPlain;
	}

	/**
	 * Turns script operators into SQL ones, e.g. "A != 1 && B" into "A <> 1 AND B"; the buffer is
	 * changed in place.
	 */
	public static void replaceOperatorsForSQL(StringBuffer lineToEvaluate)
			throws Exception {
		StringUtils.replaceString("!=", "<>", lineToEvaluate, true);
		StringUtils.replaceString("&&", "AND", lineToEvaluate, true);
		StringUtils.replaceString("||", "OR", lineToEvaluate, true);
	}

	/**
	 * Evaluates the prepared template against the environment and returns the whole document, each
	 * page's lines ended by CRLF, with the computed page count.
	 */
	public TextPlainResult run(EnvironmentProcessor environment)
			throws Exception {
		this.configureEnvironment(environment);

		// --- Resolve a expressão IF da quantidade de cópias
		if (this.preparedTextPlain.nuCopiasExp != null) {
			try {
				StringBuffer exp = new StringBuffer(
						this.preparedTextPlain.nuCopiasExp);
				this.ifsProcessor(exp);

				if (exp != null) {
					this.preparedTextPlain.copias = Integer
							.parseInt(exp.toString());
				}
			} catch (Exception e) {
				System.out
						.println("Erro ao resolver IF da expressão de quantidade de cópias: "
								+ e.getMessage());
			}
		}

		// --- Processa as Macros
		this.preProcessMacros(this.sourceLines);
		int pagesCount = this.pagesCountProcessor(this.sourceLines);
		StringBuffer document = new StringBuffer();
		// NROPAG, and PAGATU and ULTPAG below, are upper-cased by updateEnvironmentVar so
		// templates can read them as &NROPAG, &PAGATU and &ULTPAG.
		this.updateEnvironmentVar("nropag", StringUtils.formatNumeric(
				"###", new Integer(pagesCount)));

		// Every page re-evaluates all source lines; macro iterators in iteratorsByMacros are kept
		// from page to page within the run.
		for (int iPage = 1; iPage <= pagesCount; iPage++) {
			this.updateEnvironmentVar("pagatu", StringUtils.formatNumeric(
					"###", new Integer(iPage)));

			if (iPage == pagesCount) {
				this.updateEnvironmentVar("ultpag", "S");
			} else {
				this.updateEnvironmentVar("ultpag", "N");
			}

			// evaluateLines copies each source line before changing it, so the template text stays
			// intact for the next page.
			List<StringBuffer> evaluatedLines = this
					.evaluateLines(this.sourceLines);

			Iterator<PositionalCommand> positionalCommandsIte = this.preparedTextPlain.positionalCommands
					.iterator();
			while (positionalCommandsIte.hasNext()) {
				// Each positional command is evaluated as a one-line list, and the lines it yields
				// are joined with CRLF into evalCommand before being inserted into this page's
				// lines.
				Collection<StringBuffer> commandsList = new ArrayList<StringBuffer>();
				PositionalCommand posCommand = positionalCommandsIte.next();
				commandsList.add(new StringBuffer(posCommand.command));
				List<StringBuffer> evalCommandList = this
						.evaluateLines(commandsList);
				Iterator<StringBuffer> evalCommandListIte = evalCommandList
						.iterator();
				while (evalCommandListIte.hasNext()) {
					StringBuffer evalCommand = evalCommandListIte.next();
					if (posCommand.evalCommand != null) {
						posCommand.evalCommand += "\r\n"
								+ evalCommand.toString();
					} else {
						posCommand.evalCommand = evalCommand.toString();
					}
				}

				this.positionCommand(posCommand, evaluatedLines);
			}

			StringBuffer strResult = new StringBuffer();
			for (StringBuffer evaluatedLine : evaluatedLines) {
				// With FONTE=TERMINAL in the header, accented characters are replaced in each
				// output line before it is appended.
				if (this.preparedTextPlain.fonteTerminal) {
					StringUtils.replaceAccentuatedChars(evaluatedLine);
				}
				strResult.append(evaluatedLine).append("\r\n");
			}
			document.append(strResult.toString());
		}

		TextPlainResult txtPlainResult = new TextPlainResult();
		txtPlainResult.pagesCount = pagesCount;
		txtPlainResult.document = document.toString();
		return txtPlainResult;
	}

	public void setPageBreakCommand(String pageBreakCommand) {
		this.pageBreakCommand = (pageBreakCommand == null) ? "\f" : pageBreakCommand;
	}

	/**
	 * Builds a script object named typeName from the current row of rset: the type is registered
	 * from the result-set metadata only while the environment lacks that name, the row's values
	 * are set as interpreter variables, createCLASS_<typeName>() is evaluated, and the resulting
	 * object is stored in the environment under typeName.
	 */
	public void updateEnviromentVar(String typeName, java.sql.ResultSet rset)
			throws Exception {
		java.sql.ResultSetMetaData rsmd = rset.getMetaData();
		if (!this.environment.containsVariable(typeName))
			ProcessorUtils.registryType(typeName, rsmd, this.bsh, true);

		Map<String, Object> variables = ProcessorUtils
				.buildVariablesToInstantiateType(typeName, rsmd, rset);
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			this.bsh.set(entry.getKey(), entry.getValue());
		}
		this.bsh.eval(typeName + " = createCLASS_" + typeName + "();");
		this.environment.putVariable(typeName, this.bsh.eval("return "
				+ typeName + ";"));
	}

	/**
	 * Names are upper-cased and written to both the environment and the interpreter; varsProcessor
	 * checks existence in the environment but evaluates through the interpreter, so the two must
	 * stay in step.
	 */
	public void updateEnvironmentVar(String varName, Object value)
			throws Exception {
		this.environment.putVariable(varName.toUpperCase(), value);
		this.bsh.set(varName.toUpperCase(), value);
	}

	/**
	 * Used for each Map item of a macro, making every key of the current item an upper-cased
	 * variable before the macro body is evaluated.
	 */
	public void updateEnvironmentVars(Map<String, Object> variables)
			throws Exception {
		Iterator<Map.Entry<String, Object>> variablesIte = variables.entrySet()
				.iterator();
		while (variablesIte.hasNext()) {
			Map.Entry<String, Object> variable = variablesIte.next();
			this.updateEnvironmentVar(variable.getKey(), variable.getValue());
		}
	}

	/**
	 * Gives each run a fresh interpreter and empty id maps, so function and macro ids restart at
	 * zero, then loads environment variables, static and instance function delegates, result-set
	 * object types and entity types into it.
	 */
	private void configureEnvironment(EnvironmentProcessor environment)
			throws Exception {
		this.bsh = new Interpreter();
		this.bsh.set("__snkUseFormulaCompatibility", true);
		this.iteratorsByMacros = new HashMap<String, MacroIterator>();
		this.processedMacros = new HashMap<String, MacroProcessor.MacroStructure>();
		this.processedFunctions = new HashMap<String, StringBuffer>();
		this.placeholders = new HashMap<String, String>();
		this.environment = environment;
		// Plain variables are copied into the interpreter under their environment keys before the
		// typed objects below are created.
		for (Iterator<Map.Entry<String, Object>> it = environment.getVariables()
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			bsh.set(entry.getKey(), entry.getValue());
		}

		Iterator<Class> staticFunctionsIte = environment.getStaticFunctions()
				.iterator();
		while (staticFunctionsIte.hasNext()) {
			Class delegateClass = staticFunctionsIte.next();
			// The value returned when delegates are registered is passed back to the environment,
			// whose isKnowedFunction decides later which calls funcsProcessor extracts.
			environment.registryFunctions(ProcessorUtils
					.registryStaticFunctions(delegateClass, bsh));
		}

		Iterator<Object> instanceFunctionsIte = environment
				.getInstanceFunctions().iterator();
		while (instanceFunctionsIte.hasNext()) {
			Object delegateObj = instanceFunctionsIte.next();
			environment.registryFunctions(ProcessorUtils
					.registryInstanceFunctions(delegateObj, bsh));
		}

		Iterator<Map.Entry<String, String>> rsetVariablesIte = environment
				.getRsetObjVariables().entrySet().iterator();
		while (rsetVariablesIte.hasNext()) {
			Map.Entry<String, String> entry = rsetVariablesIte.next();
			String typeName = entry.getKey();
			String scriptClassToInstType = entry.getValue();
			// Each entry's script is evaluated first, as it is expected to declare
			// createCLASS_<typeName>() called on the next line.
			this.bsh.eval(scriptClassToInstType);
			this.bsh.eval(typeName + " = createCLASS_" + typeName + "();");
			environment.putVariable(typeName, this.bsh.eval("return " + typeName
					+ ";"));
		}
		Iterator<Map.Entry<String, EnvironmentProcessor.JapeEntity>> japeEntityVariablesIte = environment
				.getJapeEntityVariables().entrySet().iterator();
		while (japeEntityVariablesIte.hasNext()) {
			Map.Entry<String, EnvironmentProcessor.JapeEntity> entry = japeEntityVariablesIte
					.next();
			String typeName = entry.getKey();
			EnvironmentProcessor.JapeEntity japeEntity = entry
					.getValue();
			ProcessorUtils.registryType(typeName, japeEntity.dao, this.bsh);
			Object objInstance = ProcessorUtils.instantiateType(typeName,
					japeEntity.dao, japeEntity.vo, this.bsh);
			environment.putVariable(typeName, objInstance);
		}
		// The environment receives this run's interpreter, so environment-side code and this
		// processor share one script namespace.
		environment.setBsh(this.bsh);
	}

	private void executeProcessedFunc(StringBuffer lineToEvaluate)
			throws Exception {
		this.executeProcessedFunc(lineToEvaluate, true);
	}

	/**
	 * Handles only the first "$func_N_" id in the buffer. A nested id inside the stored body is
	 * first replaced by that call's text; with exec the whole body is then evaluated and the id
	 * replaced by the result, otherwise by the body text. Unknown ids are left untouched. The
	 * stored body is rewritten in place, so later lookups see the expanded text.
	 */
	private void executeProcessedFunc(StringBuffer lineToEvaluate, boolean exec)
			throws Exception {
		RegexMatcher mProcessedFunc;
		mProcessedFunc = this.regexProcessedFunction.matcher(lineToEvaluate);
		if (mProcessedFunc.find()) {
			String funcID = mProcessedFunc.group();
			StringBuffer funcBody = this.processedFunctions.get(funcID);

			if (funcBody != null) {
				this.executeProcessedFunc(funcBody, false);
				if (exec) {
					Object evalResult = bsh.eval(funcBody.toString());
					String asString = String.valueOf(evalResult);
					// --- Double sem parte fracionária é exibido como inteiro
					if (evalResult instanceof Double
							&& ((Number) evalResult).intValue() == ((Number) evalResult)
									.doubleValue()) {
						asString = String.valueOf(((Number) evalResult)
								.intValue());
					}
					StringUtils.replaceString(funcID, asString, lineToEvaluate,
							true);
				} else {
					StringUtils.replaceString(funcID, funcBody.toString(),
							lineToEvaluate, true);
				}
			}
		}
	}

	/**
	 * Concatenates the FILTRO body lines with no separator and trims the result, so lines "A = 1"
	 * and " AND B = 2" give "A = 1 AND B = 2"; any spacing between clauses has to be inside the
	 * lines.
	 */
	private void filterMacroProcessor(MacroProcessor macroProcessorWithDel,
			StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte)
			throws Exception {
		MacroProcessor.MacroStructure filterMacro = macroProcessorWithDel.run(
				MACRO_FILTRO, lineToEvaluate, sourceLinesIte);
		if (filterMacro != null) {
			Iterator<StringBuffer> bodyLinesIte = null;
			StringBuffer filter = new StringBuffer();
			bodyLinesIte = filterMacro.getBodyLines().iterator();

			while (bodyLinesIte.hasNext()) {
				StringBuffer bodyLine = bodyLinesIte.next();
				filter.append(bodyLine);
			}
			this.preparedTextPlain.filtro = filter.toString().trim();
		}
	}

	/**
	 * Replaces each registered call by a "$func_N_" id whose stored body has its ifs resolved,
	 * nested calls extracted, variables turned into upper-cased names for later evaluation and the
	 * function name upper-cased. For example "&soma(&A, 2)" is stored as " SOMA(A, 2)". With
	 * execEval the ids left in the line are then evaluated and replaced by their results.
	 * Unbalanced parentheses raise CORE_E04329.
	 */
	private void funcsProcessor(StringBuffer lineToEvaluate, boolean execEval)
			throws Exception {
		boolean foundAnyFunction = false;
		RegexMatcher m = this.regexFunction.matcher(lineToEvaluate);
		while (m.find()) {
			int funcBlockOpen = m.end() - 1;
			int funcBlockClose = StringUtils.getDelimiterClosingPosition(
					lineToEvaluate, '(', ')', funcBlockOpen);
			if (funcBlockClose > funcBlockOpen) {

				String functionName = m.group(1);
				// "if" and names unknown to the environment are skipped without resetting the
				// matcher, so the search goes on after them.
				if (!isRegisteredFunction(functionName))
					continue;

				foundAnyFunction = true;
				StringBuffer functionBody = new StringBuffer(lineToEvaluate
						.substring(m.start(), funcBlockClose + 1));
				// The leading '&' of "&func(" is blanked to a space rather than removed, keeping
				// the body's length.
				char c = functionBody.charAt(0);
				if (c == '&')
					functionBody.setCharAt(0, ' ');

				// The body still starts with "name(", so the recursive funcsProcessor below would
				// match the same call again; hiding the name behind a placeholder token prevents
				// that, and the name is restored right after.
				String placeholder = "_phold_" + this.placeholders.size()
						+ "#";
				this.placeholders.put(placeholder, functionName);
				StringUtils.replaceString(functionName, placeholder,
						functionBody, false);

				this.ifsProcessor(functionBody);
				this.funcsProcessor(functionBody, false);
				StringUtils.replaceString(placeholder,
						this.placeholders.get(placeholder), functionBody, false);

				this.varsProcessor(functionBody, false);
				// --- Atualiza o nome da função
				StringUtils.replaceString(functionName,
						functionName.toUpperCase(), functionBody, false);
				String funcID = PREFIX_ID_FUNCTION
						+ this.processedFunctions.size() + "_";
				this.processedFunctions.put(funcID, functionBody);

				// The buffer changed length, so the matcher is reset and scanning restarts from
				// the beginning.
				lineToEvaluate.replace(m.start(), funcBlockClose + 1, funcID);
				m.reset();

			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04329",
						new Exception(lineToEvaluate
								+ "\n Texto com parenteses desbalanceados."));
			}
		}
		if (foundAnyFunction && execEval) {
			RegexMatcher mProcessedFunc = this.regexProcessedFunction
					.matcher(lineToEvaluate);
			// Loops until no id remains; each pass replaces the first id found.
			while (mProcessedFunc.find()) {
				this.executeProcessedFunc(lineToEvaluate);
				mProcessedFunc.reset();
			}
		}
	}

	/**
	 * Excludes "if" so that "if(" blocks, which regexFunction also matches, are left to
	 * ifsProcessor.
	 */
	private boolean isRegisteredFunction(String functionName) {
		return (!"if".equalsIgnoreCase(functionName))
				&& environment.isKnowedFunction(functionName);
	}

	/**
	 * Replaces each if( block by the value BeanShell computes for it. Nested calls become ids,
	 * IFProcessor turns the block into script text, variables become upper-cased names, template
	 * operators become script operators, ids are swapped back for their call text so everything is
	 * evaluated in one call, and "[attrib]" becomes "=". A null result is inserted as the text
	 * "null". Unbalanced parentheses raise CORE_E04330.
	 */
	private void ifsProcessor(StringBuffer lineToEvaluate) throws Exception {
		RegexMatcher m = this.regexIF.matcher(lineToEvaluate);
		while (m.find()) {
			int ifBlockOpen = m.end() - 1;
			int ifBlockClose = StringUtils.getDelimiterClosingPosition(
					lineToEvaluate, '(', ')', ifBlockOpen);
			if (ifBlockClose > ifBlockOpen) {
				StringBuffer ifBody = new StringBuffer(lineToEvaluate.substring(
						m.start(), ifBlockClose + 1));
				this.funcsProcessor(ifBody, false);
				StringBuffer processedIf = new StringBuffer(new IFProcessor()
						.run(ifBody.toString()));

				this.varsProcessor(processedIf, false);
				this.replaceOperators(processedIf);

				RegexMatcher mProcessedFunc = this.regexProcessedFunction
						.matcher(processedIf);
				while (mProcessedFunc.find()) {
					String funcID = mProcessedFunc.group();
					StringBuffer funcBody = (StringBuffer) this.processedFunctions
							.get(funcID);
					if (funcBody != null) {
						StringUtils.replaceString(funcID, funcBody
								.toString(), processedIf, true);
					}
					mProcessedFunc.reset();
				}

				// Done after replaceOperators, so an '=' produced here is not turned into "==".
				StringUtils.replaceString("[attrib]", "=", processedIf, true);
				lineToEvaluate.replace(m.start(), ifBlockClose + 1, String
						.valueOf(bsh.eval(processedIf.toString())));
				m.reset();

			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04330",
						new Exception(lineToEvaluate
								+ "\n Texto com parenteses desbalanceados."));
			}
		}
	}

	/**
	 * readLine strips "\n", "\r" and "\r\n" terminators, so lines hold no line breaks; the
	 * returned list is a new list holding the same buffers as originalSourceLines.
	 */
	private List<StringBuffer> inputProcessor(java.io.Reader in)
			throws Exception {
		this.originalSourceLines = new ArrayList<StringBuffer>();
		java.io.BufferedReader bufferedReader = new java.io.BufferedReader(in);
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			StringBuffer buf = new StringBuffer();
			buf.append(line);
			this.originalSourceLines.add(buf);
		}

		List<StringBuffer> sourceLines = new ArrayList<StringBuffer>();
		sourceLines.addAll(this.originalSourceLines);

		return sourceLines;
	}

	/**
	 * Evaluates each line on a copy, in a fixed order: parenthesis balance check, quote and zero
	 * helpers, ifs, functions, variables, then macros. A macro placeholder line expands into the
	 * macro's output; any other line is kept unless it carries DESPREZARLINHABRANCO and ends up
	 * blank.
	 */
	private List<StringBuffer> evaluateLines(Collection<StringBuffer> sourceLines)
			throws Exception {
		List<StringBuffer> resultedLines = new ArrayList<StringBuffer>();

		boolean desprezarLinhaEmBranco = false;
		Iterator<StringBuffer> sourceLinesIte = sourceLines.iterator();
		while (sourceLinesIte.hasNext()) {
			StringBuffer originalLine = sourceLinesIte.next();
			StringBuffer lineToEvaluate = new StringBuffer(originalLine);
			try {
				if (!StringUtils.isDelimitersBalanced(lineToEvaluate
						.toString(), '(', ')')) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04332",
							new Exception(lineToEvaluate
									+ "\n Texto com parenteses desbalanceados."));
				}

				ProcessorUtils.toBalanceSimpleQuotes(lineToEvaluate);
				ProcessorUtils.removeLeftZeros(lineToEvaluate);

				this.ifsProcessor(lineToEvaluate);
				this.funcsProcessor(lineToEvaluate, true);

				this.varsProcessor(lineToEvaluate, true);
				MacroResult macroResult = this.evaluateMacros(lineToEvaluate);
				if (macroResult != null) {
					resultedLines.addAll(macroResult.lines);

					// Pads with blank lines until the count of lines produced so far in this call
					// reaches the macro's finish line; for example, 5 lines and a finish line of
					// 12 add 7 blank lines.
					while (resultedLines.size() < macroResult.macroStructure
							.getFinishLine()) {
						resultedLines.add(new StringBuffer(""));
					}
				} else {
					desprezarLinhaEmBranco = lineToEvaluate.toString().indexOf(
							DESPREZAR_LINHA_BRANCO) > -1;
					if (desprezarLinhaEmBranco) {
						StringUtils.replaceString(DESPREZAR_LINHA_BRANCO, "",
								lineToEvaluate, true);
					}

					if (!desprezarLinhaEmBranco
							|| (!(desprezarLinhaEmBranco && isWhiteLine(lineToEvaluate)))) {
						resultedLines.add(lineToEvaluate);
					}
				}
			} catch (Exception eError) {
				eError.printStackTrace();
				// A script evaluation error anywhere in the cause chain keeps the original,
				// unevaluated line in the output; every other error aborts with CORE_E04331.
				if (ExceptionIterator
						.isCausedBy(eError, EvalError.class)) {
					resultedLines.add(originalLine);
				} else {
					throw (Exception) SKError.registry(
							TSLevel.ERROR,
							"CORE_E04331",
							new Exception("Erro ao avaliar o seguinte texto: "
									+ '\n'
									+ lineToEvaluate.toString().trim() + '\n'
									+ '\n' + "Mensagem original:"
									+ eError.getMessage()));
				}
			}
		}
		return resultedLines;
	}

	/**
	 * Returns null when the line has no "$macro_N_" id; otherwise only the macro's generated lines
	 * are returned and any other text on that line is discarded. The items come from the
	 * interpreter variable named after the macro, and each Map item's keys become environment
	 * variables before CAB GRUPO, the body and TOT GRUPO are evaluated; nested macro ids in the
	 * body expand through evaluateLines.
	 */
	private MacroResult evaluateMacros(StringBuffer lineToEvaluate)
			throws Exception {
		MacroResult result = null;
		RegexMatcher mProcessedMacro = this.regexProcessedMacro
				.matcher(lineToEvaluate);
		if (mProcessedMacro.find()) {
			result = new MacroResult();
			String macroID = mProcessedMacro.group();
			MacroProcessor.MacroStructure macroStructure = this.processedMacros
					.get(macroID);
			MacroIterator macroIte = this.iteratorsByMacros.get(macroID);

			result.macroStructure = macroStructure;

			if (macroIte == null) {
				Collection<?> itensList = (Collection<?>) this.bsh
						.get(macroStructure.getName());
				macroIte = new MacroIterator(macroStructure, itensList
						.iterator());
				this.iteratorsByMacros.put(macroID, macroIte);
			}

			while (macroIte.hasNext()) {
				Object item = macroIte.next();
				Iterator<MacroIterateEventListener> macroIterateEventListenersIte = this.macroIterateEventListeners
						.iterator();
				while (macroIterateEventListenersIte.hasNext()) {
					MacroIterateEventListener eventListener = macroIterateEventListenersIte
							.next();

					// A fresh event per listener and item; item stays null when the iterated
					// element is not a Map, and lineIndex comes from the iterator's line count.
					MacroIterateEvent event = new MacroIterateEvent();
					event.lineIndex = macroIte.getLinesCount();
					event.macroName = macroStructure.getName();
					event.processor = this;
					if (item instanceof Map)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> mapItem = (Map<String, Object>)item;
						event.item = mapItem;
					}
					eventListener.execute(event);
				}

				// Items that are not Maps produce no lines, though listeners were still notified
				// for them.
				if (item instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> mapItem = (Map<String, Object>)item;
					this.updateEnvironmentVars(mapItem);

					Iterator<SubMacroIterateEventListener> subMacroIteratorCabGrupo = this.subMacroIterateEventListeners
							.iterator();

					while (subMacroIteratorCabGrupo.hasNext()) {
						SubMacroIterateEventListener subMacroIte = subMacroIteratorCabGrupo
								.next();
						SubMacroIterateEvent event = new SubMacroIterateEvent();
						event.macroName = macroStructure.getName();
						event.processor = this;
						event.item = mapItem;
						if (subMacroCabGrupo != null) {
							event.subMacroName = subMacroCabGrupo.getName();
							// Each listener that returns true adds one copy of the CAB GRUPO body,
							// so two approving listeners emit it twice; with no such block,
							// executeBefore is never called.
							if (subMacroIte.executeBefore(event)) {
								result.lines
										.addAll(this
												.evaluateLines(subMacroCabGrupo
														.getBodyLines()));
							}
						}
					}

					result.lines.addAll(this.evaluateLines(macroStructure
							.getBodyLines()));

					Iterator<SubMacroIterateEventListener> subMacroTotGrupoIte = this.subMacroIterateEventListeners
							.iterator();

					while (subMacroTotGrupoIte.hasNext()) {
						SubMacroIterateEventListener subMacroIte = subMacroTotGrupoIte
								.next();
						SubMacroIterateEvent event = new SubMacroIterateEvent();
						event.macroName = macroStructure.getName();
						event.processor = this;
						event.item = mapItem;
						// Same rule for TOT GRUPO, evaluated after the item's body through
						// executeAfter.
						if (subMacroTotGrupo != null) {
							event.subMacroName = subMacroTotGrupo.getName();
							if (subMacroIte.executeAfter(event)) {
								result.lines
										.addAll(this
												.evaluateLines(subMacroTotGrupo
														.getBodyLines()));
							}
						}
					}
				}
			}
			
			// Called after the items run out on this pass; what reset restores is decided by
			// MacroIterator.
			macroIte.reset();

			// Blocks marked as having no blank lines lose every whitespace-only line they
			// produced, including the ones from CAB GRUPO and TOT GRUPO.
			if (macroStructure.isWithoutWhiteLine()) {
				Iterator<StringBuffer> ite = result.lines.iterator();
				while (ite.hasNext()) {
					if (isWhiteLine(ite.next())) {
						ite.remove();
					}
				}
			}
		}
		return result;
	}

	/**
	 * An empty buffer and one of whitespace only both count as blank.
	 */
	private boolean isWhiteLine(StringBuffer buf) {
		int len = buf.length();
		if (len > 0) {
			for (int i = 0; i < len;) {
				if (!Character.isWhitespace(buf.charAt(i++))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Takes the largest page count needed by any macro placeholder in the top-level lines, at
	 * least 1. A macro needs ceil(size / maxItens) pages, or 1 when maxItens is not positive: 21
	 * items with 10 per page round to 2, and since 2*10 < 21 the count is raised to 3. An empty
	 * list gives 0, which the initial 1 overrides. Macros whose variable is not a Collection raise
	 * CORE_E04333.
	 */
	private int pagesCountProcessor(Collection<StringBuffer> sourceLines)
			throws Exception {
		int pagesCount = 1;
		Iterator<StringBuffer> sourceLinesIte = sourceLines.iterator();
		Collection<Integer> usedPagesByMacro = new ArrayList<Integer>();
		while (sourceLinesIte.hasNext()) {
			StringBuffer lineToEvaluate = sourceLinesIte.next();
			RegexMatcher mProcessedMacro = this.regexProcessedMacro
					.matcher(lineToEvaluate);
			if (mProcessedMacro.find()) {
				String macroID = mProcessedMacro.group();
				MacroProcessor.MacroStructure macroStructure = this.processedMacros
						.get(macroID);
				if (macroStructure != null
						&& this.environment.containsVariable(macroStructure
								.getName())) {
					Object list = this.environment
							.getVariableValue(macroStructure.getName());
					if (list instanceof Collection<?>) {
						int maxCount = macroStructure.getMaxItens();
						int pageCountByMacro = 1;

						if (maxCount > 0) {
							pageCountByMacro = (int) BigDecimalUtil
									.getRoundedDouble((((double) ((Collection<?>) list)
											.size()) / maxCount), 0);

							if ((pageCountByMacro * maxCount) < ((Collection<?>) list)
									.size()) {
								pageCountByMacro++;
							}
						}

						// For ITENS, ITEPAG holds the free item slots on the last page: 3 pages of
						// 10 for 21 items leave 9; without a per-page limit it holds the page
						// count.
						if ("ITENS".equalsIgnoreCase(macroStructure.getName())) {
							if (maxCount == 0) {
								this.updateEnvironmentVar("itepag", new Integer(
										pageCountByMacro));
							} else {
								this.updateEnvironmentVar(
										"itepag",
										new Integer((pageCountByMacro * maxCount)
												- ((Collection<?>) list)
														.size()));
							}
						}

						usedPagesByMacro.add(new Integer(pageCountByMacro));
					} else {
						throw (UnsupportedOperationException) SKError
								.registry(
										TSLevel.ERROR,
										"CORE_E04333",
										new UnsupportedOperationException(
												"Não é possível executar a macro \""
														+ macroStructure
																.getName()
														+ "\", pois ela não é uma coleção."));
					}
				}
			}
		}

		Iterator<Integer> usedPagesByMacroIte = usedPagesByMacro.iterator();
		while (usedPagesByMacroIte.hasNext()) {
			Integer usedPages = usedPagesByMacroIte.next();
			pagesCount = Math.max(pagesCount, usedPages.intValue());
		}

		return pagesCount;
	}

	/**
	 * Pads evaluatedLines with blank lines up to the command's 0-based line, then inserts the
	 * evaluated text at its column. The text is inserted, not written over, so any existing text
	 * from that column on moves to the right.
	 */
	private void positionCommand(PositionalCommand posCommand,
								List<StringBuffer> evaluatedLines) throws Exception {
		while (evaluatedLines.size() < posCommand.line) {
			evaluatedLines.add(new StringBuffer(""));
		}

		if (posCommand.line >= evaluatedLines.size()) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04334",
							new IllegalStateException(
									"Não é possível imprimir na linha \""
											+ posCommand.line
											+ "\" pois ela não existe no modelo. Verifique "
											+ "o comando "
											+ MACRO_POSICIONAL
											+ " \""
											+ posCommand.source
											+ "\"."));
		}

		StringBuffer line = evaluatedLines.get(posCommand.line);
		// A short line is padded so the column exists: length 5 and column 9 append 9 - 5 + 1 = 5
		// spaces, giving length 10 and inserting at index 9.
		if (posCommand.column >= line.length()) {
			line.append(StringUtils.replicate(" ", posCommand.column
					- line.length() + 1));
		}
		line.insert(posCommand.column, posCommand.evalCommand);
	}

	private void positionMacroProcessor(
			MacroProcessor macroProcessorWithDel,
			StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte)
			throws Exception {
		MacroProcessor.MacroStructure positionMacro = macroProcessorWithDel.run(
				MACRO_POSICIONAL, lineToEvaluate, sourceLinesIte);
		if (positionMacro != null) {
			Iterator<StringBuffer> bodyLinesIte = null;
			bodyLinesIte = positionMacro.getBodyLines().iterator();
			while (bodyLinesIte.hasNext()) {
				StringBuffer bodyLine = bodyLinesIte.next();
				RegexMatcher mXYPosition = this.regexXYPosition.matcher(bodyLine);
				if (mXYPosition.find()) {
					PositionalCommand posCommand = new PositionalCommand();
					posCommand.line = Integer.parseInt(mXYPosition.group(1)) - 1;
					posCommand.column = Integer.parseInt(mXYPosition.group(2)) - 1;
					posCommand.command = bodyLine.substring(mXYPosition.end()).trim();
					posCommand.source = bodyLine.toString();
					this.preparedTextPlain.positionalCommands.add(posCommand);
				}
			}
		}
	}

	/**
	 * Walks the lines with a ListIterator so a "$macro_N_" placeholder can be added at the
	 * iterator's position right after each macro MacroProcessor recognises. N is the block's index
	 * in originalSourceLines, which keeps ids unique. Any other macro name must be an environment
	 * Collection, or CORE_E04336 / CORE_E04335 is raised. Every body is processed recursively, so
	 * nested macros get placeholders too.
	 */
	private void preProcessMacros(List<StringBuffer> sourceLines)
			throws Exception {
		ListIterator<StringBuffer> sourceLinesIte = sourceLines.listIterator();
		MacroProcessor macroProcessor = MacroProcessor.newInstance(this.originalSourceLines, true);

		while (sourceLinesIte.hasNext()) {
			StringBuffer lineToEvaluate = sourceLinesIte.next();
			MacroProcessor.MacroStructure macroStructure = macroProcessor.run(
					lineToEvaluate, sourceLinesIte);

			if (macroStructure != null)
			{
				String macroName = macroStructure.getName();
				// The two group sub-blocks get no placeholder and need no environment variable; a
				// later block with the same name replaces the stored one.
				if ("TOT GRUPO".equals(macroName)) {
					subMacroTotGrupo = macroStructure;
				} else if ("CAB GRUPO".equals(macroName)) {
					subMacroCabGrupo = macroStructure;
				} else {
					if (this.environment.containsVariable(macroName)) {
						if (this.environment.getVariableValue(macroName) instanceof Collection<?>) {
							String placeholder = PREFIX_ID_MACRO+ macroStructure.getIndexOfOriginalSourceLines() + "_";
							this.processedMacros.put(placeholder, macroStructure);
							// ListIterator.add places the placeholder before the cursor, so the
							// next call to next() does not return it.
							sourceLinesIte.add(new StringBuffer(placeholder));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR,
									"CORE_E04336",
									new Exception(lineToEvaluate
											+ "\n Texto contém a macro \""
											+ macroName
											+ "\" mas ela não é uma Collection."));
						}
					} else {
						throw (Exception) SKError
								.registry(
										TSLevel.ERROR,
										"CORE_E04335",
										new Exception(
												lineToEvaluate
														+ "\n Texto contém a macro \""
														+ macroName
														+ "\" mas ela não foi declarada no ambiente."));
					}
				}

				this.preProcessMacros(macroStructure.getBodyLines());
			}
		}
	}

	/**
	 * The order matters: "<>" becomes "!=" before the single-'=' rule runs, and that rule refuses
	 * an '=' preceded by '!', so the new "!=" is not turned into "!==".
	 */
	private void replaceOperators(StringBuffer lineToEvaluate) throws Exception {
		replaceWithRegex(lineToEvaluate,
				this.regexOPDiferente.matcher(lineToEvaluate), "!=");
		replaceWithRegex(lineToEvaluate,
				this.regexOPAnd.matcher(lineToEvaluate), "&&");
		replaceWithRegex(lineToEvaluate,
				this.regexOPOr.matcher(lineToEvaluate), "||");
		replaceWithRegex(lineToEvaluate,
				this.regexOPNot.matcher(lineToEvaluate), "!");
		replaceWithRegex(lineToEvaluate,
				this.regexOPIgual.matcher(lineToEvaluate), "==", 1);
	}

	/**
	 * Replaces the first match, resets the matcher and repeats until nothing matches; the
	 * replacement text must not match the pattern itself, or the loop never ends.
	 */
	private static void replaceWithRegex(StringBuffer buf, RegexMatcher m,
			String replaceWith) {
		while (m.find()) {
			buf.replace(m.start(), m.end(), replaceWith);
			m.reset();
		}
	}

	/**
	 * Replaces only the captured group, keeping the surrounding characters the pattern needed as
	 * context; in "a = b" only the '=' becomes "==".
	 */
	private static void replaceWithRegex(StringBuffer buf, RegexMatcher m,
			String replaceWith, int group) {
		while (m.find()) {
			buf.replace(m.start(group), m.end(group), replaceWith);
			m.reset();
		}
	}

	/**
	 * Every ORDEM body line is trimmed and added in order as a special-order field; a blank body
	 * line adds an empty string.
	 */
	private void specialOrderMacroProcessor(
			MacroProcessor macroProcessorWithDel,
			StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte)
			throws Exception {
		MacroProcessor.MacroStructure specialOrdersMacro = macroProcessorWithDel
				.run(MACRO_ORDEM, lineToEvaluate, sourceLinesIte);
		if (specialOrdersMacro != null) {
			Iterator<StringBuffer> bodyLinesIte = null;
			bodyLinesIte = specialOrdersMacro.getBodyLines().iterator();
			while (bodyLinesIte.hasNext()) {
				StringBuffer bodyLine = bodyLinesIte.next();
				this.preparedTextPlain.camposOrdemEspecial.add(bodyLine
						.toString().trim());
			}
		}
	}

	/**
	 * First fills variables inside double-quoted strings, always evaluating them, so "\"Nota
	 * &NUNOTA\"" with NUNOTA 15 becomes "\"Nota 15\"". Then bare references become their value
	 * when execEval is set, or upper-cased expression text such as "CAB.NUNOTA" for later
	 * evaluation. Numeric references are normalised through BigDecimal, so "&0012" gives "12".
	 * Only the part before a dot must exist in the environment.
	 */
	private void varsProcessor(StringBuffer lineToEvaluate, boolean execEval)
			throws Exception {
		RegexMatcher mStringWithVar = regexStringWithVariable.matcher(lineToEvaluate);
		while (mStringWithVar.find()) {
			String strVar = mStringWithVar.group();
			// Removes '&', quotes and braces and upper-cases, so "&{cab.nunota}" is evaluated as
			// "CAB.NUNOTA".
			String exprVar = mStringWithVar.group(1).replaceAll("'|&", "").trim().toUpperCase();
			exprVar = exprVar.replace("{", "").replace("}", "");
			int dotIndex = exprVar.indexOf(".");
			String varName = exprVar;

			if (dotIndex > -1) {
				varName = exprVar.substring(0, dotIndex);
			}
			if (this.environment.containsVariable(varName)) {
				Object evalBsh = bsh.eval(exprVar);
				strVar = strVar.replace(mStringWithVar.group(1), String.valueOf(evalBsh == null ? "" : evalBsh));
				lineToEvaluate.replace(mStringWithVar.start(), mStringWithVar.end(), strVar);
				mStringWithVar.reset();

			} else if (regexIsANumber.matcher(varName).find()) {
				// For a number the whole quoted match, quotes included, is replaced by the number,
				// so "\"&007\"" becomes 7.
				lineToEvaluate.replace(mStringWithVar.start(), mStringWithVar.end(), new BigDecimal(varName)
						.toString());
				mStringWithVar.reset();
			} else {
				// An unknown name inside a quoted string is an error, whereas an unknown bare
				// reference in the second loop is simply left in place.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04337",
						new IllegalStateException("A variável \"" + varName + "\" não está disponível."));
			}
		}
		RegexMatcher mVar = regexVariable.matcher(lineToEvaluate);
		while (mVar.find()) {
			String exprVar = mVar.group().replaceAll("'|&", "").trim().toUpperCase();
			exprVar = exprVar.replace("{", "").replace("}", "");
			String varName = exprVar;
			int dotIndex = exprVar.indexOf(".");
			if (dotIndex > -1) {
				varName = exprVar.substring(0, dotIndex);
			}
			if (this.environment.containsVariable(varName)) {
				if (execEval) {
					Object evalBsh = bsh.eval(exprVar);
					// A null value prints as an empty string rather than "null".
					lineToEvaluate.replace(mVar.start(), mVar.end(), String.valueOf(evalBsh == null ? "" : evalBsh));
				} else {
					lineToEvaluate.replace(mVar.start(), mVar.end(), exprVar.toUpperCase());
				}
				mVar.reset();
			} else if (regexIsANumber.matcher(varName).find()) {
				lineToEvaluate.replace(mVar.start(), mVar.end(), new BigDecimal(varName).toString());
				mVar.reset();
			}
		}
	}

	/**
	 * Carries a macro's generated lines together with its structure, which evaluateLines uses to
	 * pad the output up to the finish line.
	 */
	private static class MacroResult {
		Collection<StringBuffer> lines = new ArrayList<StringBuffer>();

		MacroProcessor.MacroStructure macroStructure;
	}

	/**
	 * Holds the whole rendered document, all pages joined, and the page count set by run.
	 */
	public static class TextPlainResult {
		private String document;
		private int pagesCount;

		public String getDocument() {
			return this.document;
		}

		public int getPagesCount() {
			return this.pagesCount;
		}

		public void setDocument(String document) {
			this.document = document;
		}
	}

	/**
	 * Filled field by field by prepareTextPlain and run; nuCopiasExp can also be set from outside
	 * and is resolved on the next run.
	 */
	public class PreparedTextPlain {
		private Collection<String> camposOrdemEspecial;
		private Collection<PositionalCommand> positionalCommands = new ArrayList<PositionalCommand>();
		private String filtro;
		private String outraImpressora;
		private String outroModelo;
		private String tipoAgrupamento;
		private boolean calculaPercDescGeral;
		private boolean carregaClasseIpi;
		private boolean carregaCodCFOP;
		private boolean carregaControle;
		private boolean carregaCusto;
		private boolean carregaDescCFOP;
		private boolean carregaDescontoItem;
		private boolean carregaEstoque;
		private boolean carregaPedidoItem;
		private boolean carregaQTC;
		private boolean executante;
		private boolean financeiroPendente;
		private boolean flexivel;
		private boolean fonteTerminal;
		private boolean imprimeDireto;
		private boolean imprimeMP;
		private boolean imprimirTudo;
		private boolean usaOrdemEspecial;
		private boolean verHtml;
		private boolean verificarContrato;
		private boolean temMacroAgrupCab;
		private int copias;
		private int ordem;
		private int qtdParcFin;
		private String nuCopiasExp;

		/**
		 * Defaults when the header omits an option: ordem -1, grouping type "N" and one copy.
		 */
		public PreparedTextPlain() {
			this.camposOrdemEspecial = new ArrayList<String>();
			this.ordem = -1;
			this.tipoAgrupamento = "N";
			this.copias = 1;
		}

		public boolean getCalculaPercDescGeral() {
			return this.calculaPercDescGeral;
		}

		public Collection<String> getCamposOrdemEspecial() {
			return this.camposOrdemEspecial;
		}

		public boolean getCarregaClasseIpi() {
			return this.carregaClasseIpi;
		}

		public boolean getCarregaCodCFOP() {
			return this.carregaCodCFOP;
		}

		public boolean getCarregaControle() {
			return this.carregaControle;
		}

		public boolean getCarregaCusto() {
			return this.carregaCusto;
		}

		public boolean getCarregaDescCFOP() {
			return this.carregaDescCFOP;
		}

		public boolean getCarregaDescontoItem() {
			return this.carregaDescontoItem;
		}

		public boolean getCarregaEstoque() {
			return this.carregaEstoque;
		}

		public boolean getCarregaPedidoItem() {
			return this.carregaPedidoItem;
		}

		public boolean getCarregaQTC() {
			return this.carregaQTC;
		}

		public int getCopias() {
			// Values below 1, such as COPIAS=0, are reported as 1.
			return (this.copias < 1) ? 1 : this.copias;
		}

		public boolean getExecutante() {
			return this.executante;
		}

		public String getFiltro() {
			return this.filtro;
		}

		public boolean getFinanceiroPendente() {
			return this.financeiroPendente;
		}

		public boolean getFlexivel() {
			return this.flexivel;
		}

		public boolean getFonteTerminal() {
			return this.fonteTerminal;
		}

		public boolean getImprimeDireto() {
			return this.imprimeDireto;
		}

		public boolean getImprimeMP() {
			return this.imprimeMP;
		}

		public boolean getImprimirTudo() {
			return this.imprimirTudo;
		}

		public int getOrdem() {
			return this.ordem;
		}

		public String getOutraImpressora() {
			return this.outraImpressora;
		}

		public String getOutroModelo() {
			return this.outroModelo;
		}

		public int getQtdParcFin() {
			return this.qtdParcFin;
		}

		public String getTipoAgrupamento() {
			return this.tipoAgrupamento;
		}

		public boolean getUsaOrdemEspecial() {
			return this.usaOrdemEspecial;
		}

		public boolean getVerHtml() {
			return this.verHtml;
		}

		public boolean getVerificarContrato() {
			return this.verificarContrato;
		}

		public boolean getTemMacroAgrupCab() {
			return this.temMacroAgrupCab;
		}

		@Override
		public String toString() {
			// Lists each field declared on this class as "name = value", one per line; a field
			// that cannot be read is printed as a stack trace and skipped.
			Field[] fields = this.getClass().getDeclaredFields();
			StringBuffer buf = new StringBuffer();

			for (Field field : fields) {
				try {
					buf.append(field.getName() + " = " + field.get(this))
							.append("\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return buf.toString();
		}

		public String getNuCopiasExp() {
			return nuCopiasExp;
		}

		public void setNuCopiasExp(String nuCopiasExp) {
			this.nuCopiasExp = nuCopiasExp;
		}

	}

	/**
	 * Built fresh for each listener and each iterated item, with fields assigned directly by
	 * evaluateMacros before execute is called.
	 */
	public class MacroIterateEvent {
		private int lineIndex;
		private Map<String, Object> item;
		private String macroName;
		private TextPlainProcessor processor;

		public int getLineIndex() {
			return this.lineIndex;
		}

		public Map<String, Object> getItem() {
			return this.item;
		}

		public String getMacroName() {
			return this.macroName;
		}

		public TextPlainProcessor getProcessor() {
			return this.processor;
		}
	}

	/**
	 * Called for every item before the item's lines are evaluated; an exception thrown here goes
	 * through evaluateLines, which keeps the original line for script evaluation errors and
	 * otherwise raises CORE_E04331.
	 */
	public static interface MacroIterateEventListener {
		void execute(MacroIterateEvent event) throws Exception;
	}

	public class SubMacroIterateEvent {
		private Map<String, Object> item;
		private String macroName;
		private String subMacroName;
		private TextPlainProcessor processor;

		public Map<String, Object> getItem() {
			return this.item;
		}

		public String getMacroName() {
			return this.macroName;
		}

		public String getSubMacroName() {
			return this.subMacroName;
		}

		public TextPlainProcessor getProcessor() {
			return this.processor;
		}
	}

	/**
	 * executeBefore and executeAfter return true to emit the CAB GRUPO or TOT GRUPO body around
	 * the current item; they are called only when the template defines that block.
	 */
	public static interface SubMacroIterateEventListener {
		boolean executeBefore(SubMacroIterateEvent event) throws Exception;

		boolean executeAfter(SubMacroIterateEvent event) throws Exception;
	}

	/**
	 * line and column are 0-based; source keeps the raw body line for error messages, command the
	 * unevaluated text, and evalCommand the text inserted into the page.
	 */
	public class PositionalCommand {
		private String source;
		private String command;
		private String evalCommand;
		private int line;
		private int column;

		public String getCommand() {
			return this.command;
		}

		public String getEvalCommand() {
			return this.evalCommand;
		}

		public int getLine() {
			return this.line;
		}

		public int getColumn() {
			return this.column;
		}

		public String getSource() {
			return source;
		}
	}
}
