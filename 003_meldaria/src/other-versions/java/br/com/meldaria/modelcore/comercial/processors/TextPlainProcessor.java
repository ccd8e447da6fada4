/*
 * Turns a plain-text print template into a finished document by evaluating its embedded
 * expressions through a BeanShell interpreter. newInstance builds the processor and calls
 * prepareTextPlain once. That step checks the header line, gathers settings into a
 * PreparedTextPlain, and strips the POSICIONAL, FILTRO and ORDEM blocks and the printer or model
 * redirection lines. run then configures a fresh interpreter from an EnvironmentProcessor, swaps
 * macro blocks for "$macro_N_" ids, works out the page count, and evaluates every remaining line
 * once per page. Line evaluation runs if( ) blocks, then function calls (held as "$func_N_" ids in
 * processedFunctions), then &variables, then macro expansion over collections, with registered
 * listeners called for each macro item.
 */
package br.com.meldaria.modelcore.comercial.processors;

import bsh.EvalError;
import bsh.Interpreter;

import br.com.meldaria.modelcore.comercial.processors.MacroProcessor.MacroStructure;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.xml.sax.InputSource;

public class TextPlainProcessor {

	/**
	 * Built once per registered MacroIterateEventListener for every item a macro iterates, before
	 * that item's body is evaluated. evaluateMacros fills the fields directly. item stays null
	 * when the element is not a Map, and lineIndex is taken from the macro iterator's line count
	 * at that moment.
	 */
	public class MacroIterateEvent {
		private int lineIndex;
		private Map<String, Object> item;
		private String macroName;
		private TextPlainProcessor processor;

		public int getLineIndex() {
			return lineIndex;
		}

		public Map<String, Object> getItem() {
			return item;
		}

		public String getMacroName() {
			return macroName;
		}

		public TextPlainProcessor getProcessor() {
			return processor;
		}

	}

	/**
	 * Built per listener for each Map item of a macro. subMacroName is filled only when
	 * preProcessMacros found a CAB GRUPO or TOT GRUPO block. The listener's boolean answer decides
	 * whether that block's lines are emitted around the item.
	 */
	public class SubMacroIterateEvent {
		private Map<String, Object> item;
		private String macroName;
		private String subMacroName;
		private TextPlainProcessor processor;

		public Map<String, Object> getItem() {
			return item;
		}

		public String getMacroName() {
			return macroName;
		}

		public String getSubMacroName() {
			return subMacroName;
		}

		public TextPlainProcessor getProcessor() {
			return processor;
		}

	}
	/**
	 * One entry of a POSICIONAL block: text to be inserted at a fixed place on each page. line and
	 * column are zero-based, converted from the one-based "[line,column]" written in the template.
	 * evalCommand collects each evaluated result of command, joined with CRLF when a run yields
	 * more than one.
	 */
	public class PositionalCommand {
		private String source;
		private String command;
		private String evalCommand;
		private int line;
		private int column;

		public String getCommand() {
			return command;
		}

		public String getEvalCommand() {
			return evalCommand;
		}

		public int getLine() {
			return line;
		}

		public int getColumn() {
			return column;
		}

		public String getSource() {
			return source;
		}

	}

	/**
	 * Settings harvested by prepareTextPlain: header keys and flags from the first line, and
	 * content flags raised when any visited body line contains certain tokens. Flags only ever go
	 * from false to true within one preparation.
	 */
	public class PreparedTextPlain {

		private Collection<String> camposOrdemEspecial;
		private Collection<PositionalCommand> positionalCommands;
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

		/**
		 * Defaults apply when the header lacks the key: ordem -1 means no ORDEM=n was given,
		 * grouping type "N", one copy.
		 */
		public PreparedTextPlain() {
			positionalCommands = new ArrayList<TextPlainProcessor.PositionalCommand>();
			camposOrdemEspecial = new ArrayList<String>();
			ordem = -1;
			tipoAgrupamento = "N";
			copias = 1;
		}

		public boolean getCalculaPercDescGeral() {
			return calculaPercDescGeral;
		}

		public Collection<String> getCamposOrdemEspecial() {
			return camposOrdemEspecial;
		}

		public boolean getCarregaClasseIpi() {
			return carregaClasseIpi;
		}

		public boolean getCarregaCodCFOP() {
			return carregaCodCFOP;
		}

		public boolean getCarregaControle() {
			return carregaControle;
		}

		public boolean getCarregaCusto() {
			return carregaCusto;
		}

		public boolean getCarregaDescCFOP() {
			return carregaDescCFOP;
		}

		public boolean getCarregaDescontoItem() {
			return carregaDescontoItem;
		}

		public boolean getCarregaEstoque() {
			return carregaEstoque;
		}

		public boolean getCarregaPedidoItem() {
			return carregaPedidoItem;
		}

		public boolean getCarregaQTC() {
			return carregaQTC;
		}

		public int getCopias() {
			// Clamps values below one, so a header with COPIAS=0 still reports a single copy; the
			// header regex accepts only digits, so zero is the only low value it can produce.
			return copias < 1 ? 1 : copias;
		}

		public boolean getExecutante() {
			return executante;
		}

		public String getFiltro() {
			return filtro;
		}

		public boolean getFinanceiroPendente() {
			return financeiroPendente;
		}

		public boolean getFlexivel() {
			return flexivel;
		}

		public boolean getFonteTerminal() {
			return fonteTerminal;
		}

		public boolean getImprimeDireto() {
			return imprimeDireto;
		}

		public boolean getImprimeMP() {
			return imprimeMP;
		}

		public boolean getImprimirTudo() {
			return imprimirTudo;
		}

		public int getOrdem() {
			return ordem;
		}

		public String getOutraImpressora() {
			return outraImpressora;
		}

		public String getOutroModelo() {
			return outroModelo;
		}

		public int getQtdParcFin() {
			return qtdParcFin;
		}

		public String getTipoAgrupamento() {
			return tipoAgrupamento;
		}

		public boolean getUsaOrdemEspecial() {
			return usaOrdemEspecial;
		}

		public boolean getVerHtml() {
			return verHtml;
		}

		public boolean getVerificarContrato() {
			return verificarContrato;
		}

		public boolean getTemMacroAgrupCab() {
			return temMacroAgrupCab;
		}

		@Override
		public String toString() {
			// Dumps every declared field of this class as "name = value" lines by reflection; a
			// field that cannot be read has its stack trace printed and is skipped, so the dump
			// may be partial.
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
	}

	/**
	 * Output of run: the concatenated page text and the page count, the latter set only by run.
	 */
	public static class TextPlainResult {

		private String document;
		private int pagesCount;

		public String getDocument() {
			return document;
		}

		public int getPagesCount() {
			return pagesCount;
		}

		public void setDocument(String document) {
			this.document = document;
		}

	}

	/**
	 * Lines produced by expanding one macro occurrence, plus its structure, which evaluateLines
	 * uses to pad output up to the macro's finish line.
	 */
	private static class MacroResult {

		Collection<StringBuffer> lines;
		MacroStructure macroStructure;

		MacroResult() {
			lines = new ArrayList<StringBuffer>();
		}
	}

	public static interface MacroIterateEventListener {
		public void execute(MacroIterateEvent event) throws Exception;
	}

	public static interface SubMacroIterateEventListener {
		public boolean executeBefore(SubMacroIterateEvent event) throws Exception;

		public boolean executeAfter(SubMacroIterateEvent event) throws Exception;
	}

	/**
	 * Prefixes of the ids that replace macro blocks and function calls in the source;
	 * preProcessMacros and funcsProcessor build ids with literal "$macro_" and "$func_" strings,
	 * so those literals and these constants must stay equal.
	 */
	private static final String PREFIX_ID_MACRO = "$macro_";
	private static final String PREFIX_ID_FUNCTION = "$func_";
	/**
	 * A line carrying this token has it removed and is then dropped if nothing but whitespace
	 * remains.
	 */
	private static final String DESPREZAR_LINHA_BRANCO = "DESPREZARLINHABRANCO";
	private static final String MACRO_POSICIONAL = "POSICIONAL";
	private static final String MACRO_FILTRO = "FILTRO";
	private static final String MACRO_ORDEM = "ORDEM";

	/**
	 * The five operator patterns below are used by replaceOperators to turn template syntax into
	 * BeanShell syntax inside if( ) blocks.
	 */
	private static final Regex regexOPDiferente = Regex
			.compile("<>", 34);
	/**
	 * Matches a lone "=" with group 1 being the sign itself. The neighbour characters are
	 * required, so "a=b" becomes "a==b" while "!=", "<=", ">=" and "==" are left alone, and an "="
	 * at the very start or end of the text is not matched.
	 */
	private static final Regex regexOPIgual = Regex.compile("[^!><=](=)[^=]",
			34);
	/**
	 * The " & " alternative consumes the surrounding spaces, so "x & y" becomes "x&&y"; the NOT
	 * pattern's " | " form behaves the same way.
	 */
	private static final Regex regexOPAnd = Regex
			.compile("\\bAND\\b|\\.AND\\.|\\s&\\s", 34);
	private static final Regex regexOPOr = Regex.compile("\\bOR\\b|\\.OR\\.",
			34);
	private static final Regex regexOPNot = Regex.compile("\\bNOT\\b|\\s\\|\\s",
			34);
	/**
	 * Recognises ids such as "$func_3_" produced by funcsProcessor; the leading "\\" escapes the
	 * dollar sign of the prefix.
	 */
	private static final Regex regexProcessedFunction = Regex
			.compile("\\" + PREFIX_ID_FUNCTION + "[0-9]+_",
					34);
	private static final Regex regexProcessedMacro = Regex.compile("\\"
			+ PREFIX_ID_MACRO + "[0-9]+_", 34);
	/**
	 * A template variable: "&" plus a name with at most one ".member" part, for example
	 * "&CAB.TOTAL".
	 */
	private static final Regex regexVariable = Regex
			.compile("&\\w+(\\.\\w+)?", 34);
	/**
	 * A double-quoted literal of word characters and spaces that contains one &variable, captured
	 * as group 1, for example "\"Total &VALOR\"".
	 */
	private static final Regex regexStringWithVariable = Regex
			.compile("\"[\\w\\s]*(&\\w+(\\.\\w+)*)[\\w\\s]*\"",
					34);
	private static final Regex regexIF = Regex.compile("if\\(",
			34);
	/**
	 * A call such as "soma(" or "&soma("; group 1 is the function name without the optional "&".
	 * funcsProcessor filters out "if" by name.
	 */
	private static final Regex regexFunction = Regex.compile("&?(\\w+)\\(",
			34);

	/**
	 * The "[line,column]" prefix of a POSICIONAL body line; both groups are one-based numbers.
	 */
	private static final Regex regexXYPosition = Regex.compile(
			"\\[([0-9]+),([0-9]+)\\]", 34);

	/**
	 * Header marker that the first template line must contain, or prepareTextPlain rejects the
	 * template; the other "***...***" patterns mark redirection lines whose trailing text is kept.
	 */
	private static final Regex regexSiade = Regex.compile(
			"[\\*]{3}\\s*SIADE\\s*[\\*]{3}", 34);
	private static final Regex regexOutroModelo = Regex.compile(
			"[\\*]{3}\\s*OUTRO\\s*MODELO\\s*[\\*]{3}", 34);
	private static final Regex regexOutraImpressora = Regex
			.compile("[\\*]{3}\\s*OUTRA\\s*IMPRESSORA\\s*[\\*]{3}",
					34);
	/**
	 * Header "KEY=digits" settings; only the first match on the header line is read.
	 */
	private static final Regex regexOrdem = Regex.compile(
			"ORDEM\\s*=\\s*([0-9]+)", 34);
	private static final Regex regexCopias = Regex.compile(
			"COPIAS\\s*=\\s*([0-9]+)", 34);
	private static final Regex regexQtdParcFin = Regex.compile(
			"QTDPARCFIN\\s*=\\s*([0-9]+)", 34);
	private static final Regex regexAgrupa = Regex.compile(
			"AGRUPA\\s*=\\s*(\\w)", 34);
	private static final Regex regexFonteTerminal = Regex.compile(
			"FONTE\\s*=\\s*TERMINAL", 34);
	private static final Regex regexOrdemEspecial = Regex.compile(
			"ORDEMESPECIAL", 34);
	private static final Regex regexImprimirTudo = Regex.compile(
			"IMPRIMIRTUDO", 34);
	private static final Regex regexFlexivel = Regex.compile("FLEXIVEL",
			34);
	private static final Regex regexVerHTML = Regex.compile("VERHTML",
			34);
	private static final Regex regexContrato = Regex.compile("CONTRATO",
			34);
	private static final Regex regexNuFinPositivo = Regex.compile(
			"NUFINPOSITIVO", 34);
	private static final Regex regexImprimeDireto = Regex.compile(
			"IMPRIMEDIRETO", 34);
	private static final Regex regexExecutante = Regex.compile("EXECUT",
			34);
	private static final Regex regexCalculaPercDescGeral = Regex.compile(
			"VPDG01", 34);
	/**
	 * Content tokens from here on are searched in every body line by prepareTextPlain, and any hit
	 * sets the matching "carrega..." or other flag.
	 */
	private static final Regex regexCarregaEstoque = Regex.compile(
			"VBAR01|VDVL01|TGFEST.", 34);
	private static final Regex regexCarregaQTC = Regex.compile("VQTC01",
			34);
	private static final Regex regexCarregaCusto = Regex.compile("TCUS01",
			34);
	private static final Regex regexCarregaPedidoItem = Regex.compile("VPED01",
			34);
	private static final Regex regexCarregaControle = Regex.compile(
			"VTITCONT|VQTDCONT", 34);
	private static final Regex regexCarregaClasseIpi = Regex.compile("VCLAS",
			34);
	private static final Regex regexCarregaDescontoItem = Regex.compile(
			"DESITEPROD|DESITESERV", 34);
	private static final Regex regexCarregaCodCFOP = Regex.compile(
			"CODCFO|VCFO_C", 34);
	private static final Regex regexCarregaDescCFOP = Regex.compile(
			"DESCFO|VDCF_C", 34);
	private static final Regex regexImprimeMP = Regex.compile("INICIO MP",
			34);
	private static final Regex regexCabGrupo = Regex.compile(
			"INICIO CAB GRUPO", 34);

	/**
	 * Accepts plain integers or decimals such as "12" or "3.50"; used to turn number-like &tokens
	 * into normalised BigDecimal text.
	 */
	private static final Regex regexIsANumber = Regex.compile(
			"^(\\d+|\\d+\\.\\d+)$", 34);

	/**
	 * Called once for every item of every macro expansion, in insertion order.
	 */
	private Collection<MacroIterateEventListener> macroIterateEventListeners;

	// Escopos
	private EnvironmentProcessor environment;

	/**
	 * Replaced by a new interpreter on each configureEnvironment call; the instance created by the
	 * constructor only lives until the first run.
	 */
	private Interpreter bsh;

	/**
	 * Every raw line of the template including the header, each kept as its own buffer;
	 * MacroProcessor instances are built from it.
	 */
	private List<StringBuffer> originalSourceLines;

	/**
	 * Working copy of the template minus the header and removed lines. It holds the same
	 * StringBuffer objects as originalSourceLines, so editing a buffer in place changes both
	 * lists, while removals and insertions touch only this list.
	 */
	private List<StringBuffer> sourceLines;

	/**
	 * One iterator per macro id, created on the first expansion and reused on later evaluations,
	 * including those of later pages.
	 */
	private Map<String, MacroIterator> iteratorsByMacros;

	/**
	 * Maps "_phold_N#" keys to function names during funcsProcessor; its size doubles as the
	 * counter for new keys.
	 */
	private Map<String, String> placeholders;

	/**
	 * Maps "$func_N_" ids to their rewritten call text; the map's size supplies N, so ids stay
	 * unique within a run.
	 */
	private Map<String, StringBuffer> processedFunctions;

	/**
	 * Maps "$macro_<index>_" ids, where index comes from the macro's position in the original
	 * lines, to the parsed block.
	 */
	private Map<String, MacroStructure> processedMacros;
	private PreparedTextPlain preparedTextPlain;

	/**
	 * Defaults to form feed and is reset to it whenever setPageBreakCommand gets null.
	 */
	private String pageBreakCommand;

	/**
	 * The last TOT GRUPO and CAB GRUPO blocks seen by preProcessMacros. They are shared by every
	 * macro and are emitted after and before each Map item when a listener agrees.
	 */
	private MacroStructure subMacroTotGrupo;

	private MacroStructure subMacroCabGrupo;

	private Collection<SubMacroIterateEventListener> subMacroIterateEventListeners;

	/**
	 * Private so instances come only from newInstance, which guarantees prepareTextPlain has run
	 * before run can be called.
	 */
	private TextPlainProcessor() throws Exception {
		this.bsh = new Interpreter();
		this.bsh.set("__snkUseFormulaCompatibility", true);
		this.pageBreakCommand = "\f";
		this.macroIterateEventListeners = new ArrayList<MacroIterateEventListener>();
		this.subMacroIterateEventListeners = new ArrayList<SubMacroIterateEventListener>();
	}

	public void addAllMacroIterateEventListener(
			Collection<MacroIterateEventListener> events) {
		// Listeners are kept in insertion order and receive each event in that order.
		macroIterateEventListeners.addAll(events);
	}

	public void addMacroIterateEventListener(MacroIterateEventListener event) {
		macroIterateEventListeners.add(event);
	}

	public void addAllSubMacroIterateEventListener(
			Collection<SubMacroIterateEventListener> events) {
		subMacroIterateEventListeners.addAll(events);
	}

	public void addSubMacroIterateEventListener(
			SubMacroIterateEventListener event) {
		subMacroIterateEventListeners.add(event);
	}

	/**
	 * Swaps in new lists instead of clearing, so any collection earlier handed to addAll... is
	 * left untouched.
	 */
	public void clearAllEvents() {
		macroIterateEventListeners = new ArrayList<MacroIterateEventListener>();
		subMacroIterateEventListeners = new ArrayList<SubMacroIterateEventListener>();
	}

	/**
	 * Instancia um novo Processador para avaliar expressões no formato texto
	 * plano.
	 * 
	 * @param input
	 *            Texto plano contendo as expressões que serão avaliadas.
	 * @return Processador pronto para trabalhar com o texto plano.
	 * @throws Exception
	 *             É lançada quando o texto não está formatado de acordo com o
	 *             padrão.
	 */
	public static TextPlainProcessor newInstance(InputStream input) throws Exception {
		// The InputStreamReader uses the platform default charset, so templates with accented text
		// must be stored in that encoding.
		return newInstance(new InputSource(new InputStreamReader(input)), null);
	}

	/**
	 * Instancia um novo Processador para avaliar expressões no formato texto
	 * plano.
	 * 
	 * @param input
	 *            informa uma fonte que pode ser lida por um Reader.
	 * @return Processador pronto para trabalhar com o texto plano.
	 * @throws Exception
	 *             É lançada quando o texto não está formatado de acordo com o
	 *             padrão.
	 */
	public static TextPlainProcessor newInstance(
			InputSource input) throws Exception {
		return newInstance(input, null);
	}

	/**
	 * Instancia um novo Processador para avaliar expressões no formato texto
	 * plano.
	 * 
	 * @param input
	 *            Texto plano contendo as expressões que serão avaliadas.
	 * @param pageBreakCommand
	 *            Comando utilizado para quebrar página ao imprimir.
	 * @return Processador pronto para trabalhar com o texto plano.
	 * @throws Exception
	 *             É lançada quando o texto não está formatado de acordo com o
	 *             padrão.
	 */
	public static TextPlainProcessor newInstance(InputStream input,
			String pageBreakCommand) throws Exception {
		return newInstance(new InputSource(new InputStreamReader(input)),
				pageBreakCommand);
	}

	/**
	 * Instancia um novo Processador para avaliar expressões no formato texto
	 * plano.
	 * 
	 * @param input
	 *            informa uma fonte que pode ser lida por um Reader.
	 * @param pageBreakCommand
	 *            Comando utilizado para quebrar página ao imprimir.
	 * @return Processador pronto para trabalhar com o texto plano.
	 * @throws Exception
	 *             É lançada quando o texto não está formatado de acordo com o
	 *             padrão.
	 */
	public static TextPlainProcessor newInstance(
			InputSource input, String pageBreakCommand)
			throws Exception {
		// Parsing happens here, so a malformed template fails at creation; the page break is then
		// normalised, with null meaning form feed.
		TextPlainProcessor textPlainProcessor = new TextPlainProcessor();
		textPlainProcessor.prepareTextPlain(input);
		textPlainProcessor.setPageBreakCommand(pageBreakCommand);
		return textPlainProcessor;
	}

	public EnvironmentProcessor getEnvironment() {
		return environment;
	}

	public String getPageBreakCommand() {
		return this.pageBreakCommand;
	}

	public PreparedTextPlain getPreparedTextPlain() {
		return this.preparedTextPlain;
	}

	public PreparedTextPlain prepareTextPlain(InputSource input)
			throws Exception {
		// inputProcessor also fills originalSourceLines as a side effect; the list returned here
		// becomes the working sourceLines.
		this.sourceLines = inputProcessor(input
				.getCharacterStream());

		// Primeira linha
		if (sourceLines.isEmpty()) {
			// An empty input and a first line without the header marker both raise the same
			// exception.
			throw new Exception("O modelo não pertence ao MGE!!!");
		}
		Iterator<StringBuffer> sourceLinesIte = sourceLines.iterator();
		StringBuffer firstLine = sourceLinesIte.next();
		// The header is removed only from sourceLines, so it never reaches the output, but it
		// stays in originalSourceLines.
		sourceLinesIte.remove();
		RegexMatcher mSiade = regexSiade.matcher(firstLine);
		if (!mSiade.find()) {
			throw new Exception("O modelo não pertence ao MGE!!!");
		}
		preparedTextPlain = new PreparedTextPlain();

		RegexMatcher mAgrupa = regexAgrupa.matcher(firstLine);
		if (mAgrupa.find()) {
			// Only the first character after "AGRUPA=" is kept, upper-cased, so "AGRUPA=p" gives
			// "P".
			preparedTextPlain.tipoAgrupamento = mAgrupa.group(1).toUpperCase();
		}

		RegexMatcher mOrdem = regexOrdem.matcher(firstLine);
		if (mOrdem.find()) {
			preparedTextPlain.ordem = Integer.parseInt(mOrdem.group(1));
		}

		RegexMatcher mCopias = regexCopias.matcher(firstLine);
		if (mCopias.find()) {
			preparedTextPlain.copias = Integer.parseInt(mCopias.group(1));
		}

		RegexMatcher mQtdParcFin = regexQtdParcFin.matcher(firstLine);
		if (mQtdParcFin.find()) {
			preparedTextPlain.qtdParcFin = Integer.parseInt(mQtdParcFin
					.group(1));
		}

		if (regexOrdemEspecial.matcher(firstLine).find()) {
			preparedTextPlain.usaOrdemEspecial = true;
		}

		if (regexImprimirTudo.matcher(firstLine).find()) {
			preparedTextPlain.imprimirTudo = true;
		}

		if (regexFlexivel.matcher(firstLine).find()) {
			preparedTextPlain.flexivel = true;
		}

		if (regexVerHTML.matcher(firstLine).find()) {
			preparedTextPlain.verHtml = true;
		}

		if (regexContrato.matcher(firstLine).find()) {
			preparedTextPlain.verificarContrato = true;
		}

		if (regexNuFinPositivo.matcher(firstLine).find()) {
			preparedTextPlain.financeiroPendente = true;
		}

		if (regexImprimeDireto.matcher(firstLine).find()) {
			preparedTextPlain.imprimeDireto = true;
		}

		if (regexFonteTerminal.matcher(firstLine).find()) {
			preparedTextPlain.fonteTerminal = true;
		}

		// A single macro processor serves the POSICIONAL, FILTRO and ORDEM checks, each of which
		// receives the same line iterator as this loop.
		MacroProcessor macroProcessorWithDel = MacroProcessor
				.newInstance(originalSourceLines, true);

		// Content flags are checked before the block processors run on the line, so tokens on a
		// block's first line still raise flags.
		while (sourceLinesIte.hasNext()) {
			StringBuffer lineToEvaluate = sourceLinesIte.next();

			if (regexExecutante.matcher(lineToEvaluate).find()) {
				preparedTextPlain.executante = true;
			}

			if (regexCalculaPercDescGeral.matcher(lineToEvaluate).find()) {
				preparedTextPlain.calculaPercDescGeral = true;
			}

			if (regexCarregaEstoque.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaEstoque = true;
			}

			if (regexCarregaQTC.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaQTC = true;
			}

			if (regexCarregaCusto.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaCusto = true;
			}

			if (regexCarregaPedidoItem.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaPedidoItem = true;
			}

			if (regexCarregaControle.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaControle = true;
			}

			if (regexCarregaClasseIpi.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaClasseIpi = true;
			}

			if (regexCarregaDescontoItem.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaDescontoItem = true;
			}

			if (regexCarregaCodCFOP.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaCodCFOP = true;
			}

			if (regexCarregaDescCFOP.matcher(lineToEvaluate).find()) {
				preparedTextPlain.carregaDescCFOP = true;
			}

			if (regexImprimeMP.matcher(lineToEvaluate).find()) {
				preparedTextPlain.imprimeMP = true;
			}

			if (regexCabGrupo.matcher(lineToEvaluate).find()) {
				preparedTextPlain.temMacroAgrupCab = true;
			}

			// Each of these three calls looks for its own block name on the current line and
			// records the block's content in preparedTextPlain.
			positionMacroProcessor(macroProcessorWithDel, lineToEvaluate,
					sourceLinesIte);

			filterMacroProcessor(macroProcessorWithDel, lineToEvaluate,
					sourceLinesIte);

			specialOrderMacroProcessor(macroProcessorWithDel, lineToEvaluate,
					sourceLinesIte);

			RegexMatcher mOutraImpressora = regexOutraImpressora
					.matcher(lineToEvaluate);
			if (mOutraImpressora.find()) {
				// Keeps the text after the marker, trimmed, for example "***OUTRA IMPRESSORA*** X"
				// gives "X", and removes the line so it is not printed. Because of the else, a
				// line holding both markers only sets outraImpressora.
				preparedTextPlain.outraImpressora = lineToEvaluate.substring(
						mOutraImpressora.end()).trim();
				sourceLinesIte.remove();
			} else {
				RegexMatcher mOutroModelo = regexOutroModelo
						.matcher(lineToEvaluate);
				if (mOutroModelo.find()) {
					preparedTextPlain.outroModelo = lineToEvaluate.substring(
							mOutroModelo.end()).trim();
					sourceLinesIte.remove();
				}
			}
		}
		return preparedTextPlain;
	}

	public static void replaceOperatorsForSQL(StringBuffer lineToEvaluate)
			throws Exception {
		// Rewrites operators in the opposite direction to replaceOperators: "!=" to "<>", "&&" to
		// "AND", "||" to "OR", so "a != 1 && b" becomes "a <> 1 AND b".
		StringUtils.replaceString("!=", "<>", lineToEvaluate, true);
		StringUtils.replaceString("&&", "AND", lineToEvaluate, true);
		StringUtils.replaceString("||", "OR", lineToEvaluate, true);
	}

	/**
	 * Executa o texto plano.
	 * 
	 * @param environment
	 *            Contêm as variáveis e configurações necessárias para avaliar
	 *            as macros do texto plano.
	 * @return Um TextPlainResult com o documento resultante de todas as macros
	 *         e textos avaliados e o número de páginas.
	 * @throws Exception
	 *             É lançada se houver alguma macro com erro.
	 */
	public TextPlainResult run(EnvironmentProcessor environment)
			throws Exception {

		// Configura o processador para a avaliação do texto plano
		configureEnvironment(environment);

		// Pré-processa as macros substituindo-as por identificadores
		preProcessMacros(sourceLines);

		// Quantas páginas?
		int pagesCount = pagesCountProcessor(sourceLines);

		// Environment variables are upper-cased on the way in, so the template sees NROPAG, PAGATU
		// and ULTPAG. NROPAG is set once, while the other two change on every page.
		StringBuffer document = new StringBuffer();

		updateEnvironmentVar("nropag",
				StringUtils.formatNumeric("###", new Integer(pagesCount)));

		// Executa varas vezes o processador e obtem como resultado uma lista de
		// linhas evaluadas para cada página
		for (int iPage = 1; iPage <= pagesCount; iPage++) {

			updateEnvironmentVar("pagatu",
					StringUtils.formatNumeric("###", new Integer(iPage)));

			// With three pages, pages 1 and 2 get ULTPAG "N" and page 3 gets "S"; a single-page
			// document gets "S" on its only page.
			if (iPage == pagesCount) {
				updateEnvironmentVar("ultpag", "S");
			} else {
				updateEnvironmentVar("ultpag", "N");
			}

			// The whole template is evaluated again for each page. Macro iterators stored in
			// iteratorsByMacros carry their state from one page to the next.
			List<StringBuffer> evaluatedLines = evaluateLines(sourceLines);

			// Positional commands are evaluated after the page body so they can be placed into
			// lines the body already produced.
			for (PositionalCommand posCommand : preparedTextPlain.positionalCommands) {
				Collection<StringBuffer> commandsList = new ArrayList<StringBuffer>();
				commandsList.add(new StringBuffer(posCommand.command));
				List<StringBuffer> evalCommandList = evaluateLines(commandsList);
				for (StringBuffer evalCommand : evalCommandList) {
					if (posCommand.evalCommand != null) {
						String s = posCommand.evalCommand;
						posCommand.evalCommand = s + "\r\n"
								+ evalCommand.toString();
					} else {
						posCommand.evalCommand = evalCommand.toString();
					}
				}
				positionCommand(posCommand, evaluatedLines);
			}

			StringBuffer strResult = new StringBuffer();
			// Junta as linhas avaliadas da página
			for (StringBuffer evaluatedLine : evaluatedLines) {
				// The terminal-font flag converts accented characters in place, on the evaluated
				// copy and not on the template.
				if (preparedTextPlain.fonteTerminal) {
					StringUtils.replaceAccentuatedChars(evaluatedLine);
				}
				// Every evaluated line ends with CRLF and the pages are appended one after another
				// into document.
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
		// Null falls back to the form feed character "\f".
		this.pageBreakCommand = pageBreakCommand == null ? "\f"
				: pageBreakCommand;
	}

	public void updateEnviromentVar(String typeName, ResultSet rset)
			throws Exception {
		// Reads the row the ResultSet cursor is on now, so the caller must position it first. The
		// script type is registered only the first time typeName is not yet an environment
		// variable; later calls just build a new instance.
		ResultSetMetaData rsmd = rset.getMetaData();
		if (!environment.containsVariable(typeName)) {
			ProcessorUtils.registryType(typeName, rsmd, bsh, true);
		}
		Map<String, Object> variables = ProcessorUtils
				.buildVariablesToInstantiateType(typeName, rsmd, rset);
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			this.bsh.set(entry.getKey(), entry.getValue());
		}
		// Evaluating createCLASS_<typeName>() builds the object from the per-column values set
		// just above, and the result is then stored in the environment under typeName exactly as
		// given, not upper-cased.
		bsh.eval(typeName + " = createCLASS_" + typeName + "();");
		environment.putVariable(typeName,
				bsh.eval("return " + typeName + ";"));
	}

	public void updateEnvironmentVar(String varName, Object value)
			throws Exception {
		// Writes the same upper-cased name to both the environment and the interpreter, so
		// containsVariable checks in varsProcessor and BeanShell evaluation agree. environment is
		// assigned only by configureEnvironment, so this fails before run.
		this.environment.putVariable(varName.toUpperCase(), value);
		this.bsh.set(varName.toUpperCase(), value);
	}

	public void updateEnvironmentVars(Map<String, Object> variables)
			throws Exception {
		// Map items from macro iterations come through here, so every key of the current item
		// becomes an upper-cased variable for the lines that follow.
		for (Map.Entry<String, Object> variable : variables.entrySet()) {
			updateEnvironmentVar(variable.getKey(), variable.getValue());
		}
	}

	private void configureEnvironment(EnvironmentProcessor environment)
			throws Exception {

		// A fresh interpreter and fresh id maps for every run, so functions and macros numbered in
		// an earlier run cannot leak into this one.
		this.bsh = new Interpreter();
		this.bsh.set("__snkUseFormulaCompatibility", true);
		iteratorsByMacros = new HashMap<String, MacroIterator>();
		processedMacros = new HashMap<String, MacroStructure>();
		processedFunctions = new HashMap<String, StringBuffer>();
		placeholders = new HashMap<String, String>();

		this.environment = environment;

		// Atribuo todas variaveis do environment
		for (Map.Entry<String, Object> entry : environment.getVariables()
				.entrySet()) {
			// Environment variables are copied into the interpreter under their stored names; only
			// later updates through updateEnvironmentVar upper-case them.
			this.bsh.set(entry.getKey(), entry.getValue());
		}

		// Registro metodos estaticos
		for (Class delegateClass : environment.getStaticFunctions()) {
			ProcessorUtils.registryStaticFunctions(delegateClass, bsh);
		}

		// Registro metodos de instancia
		for (Object delegateObj : environment.getInstanceFunctions()) {
			ProcessorUtils.registryInstanceFunctions(delegateObj, bsh);
		}

		for (Map.Entry<String, String> entry : environment
				.getRsetObjVariables().entrySet()) {
			String typeName = (String) entry.getKey();
			String scriptClassToInstType = (String) entry.getValue();
			// Each ResultSet-backed variable comes with a script defining its type; running it and
			// then createCLASS_<name>() puts an instance in the interpreter, which is copied back
			// into the environment.
			bsh.eval(scriptClassToInstType);
			bsh.eval(typeName + " = createCLASS_" + typeName + "();");

			environment.putVariable(typeName,
					bsh.eval("return " + typeName + ";"));
		}

		for (Map.Entry<String, EnvironmentProcessor.JapeEntity> entry : environment
				.getJapeEntityVariables().entrySet()) {
			String typeName = (String) entry.getKey();
			EnvironmentProcessor.JapeEntity japeEntity = (EnvironmentProcessor.JapeEntity) entry
					.getValue();
			// Entity variables get a BeanShell type built from their dao and an instance built
			// from their vo, stored under the entity name.
			ProcessorUtils.registryType(typeName, japeEntity.dao, this.bsh);
			Object objInstance = ProcessorUtils.instantiateType(typeName,
					japeEntity.dao, japeEntity.vo, this.bsh);

			environment.putVariable(typeName, objInstance);
		}

		// Shares this run's interpreter with the environment object.
		environment.setBsh(bsh);
	}

	// Executa a primeira função processada encontrada no lineToEvaluate
	private void executeProcessedFunc(StringBuffer lineToEvaluate)
			throws Exception {
		// The one-argument form always executes, so the id is replaced by the evaluated result.
		executeProcessedFunc(lineToEvaluate, true);
	}

	// Substitui a primeira função processada encontrada no lineToEvaluate
	// de acordo com o valor da variável exec,
	// ou seja se ela for true a função é executada e substituida pelo retorno,
	// senão é substituida pelo seu corpo
	private void executeProcessedFunc(StringBuffer lineToEvaluate, boolean exec)
			throws Exception {
		RegexMatcher mProcessedFunc = regexProcessedFunction
				.matcher(lineToEvaluate);
		// Only the first id in the buffer is handled per call; callers loop and reset until none
		// remain.
		if (mProcessedFunc.find()) {
			String funcID = mProcessedFunc.group();
			StringBuffer funcBody = processedFunctions.get(funcID);
			if (funcBody != null) {
				// Before running, the body's first nested id is inlined as text, recursively, so
				// BeanShell sees plain calls. This edits the stored body in place.
				executeProcessedFunc(funcBody, false);
				if (exec) {
					Object evalResult = bsh.eval(funcBody.toString());
					String asString = String.valueOf(evalResult);
					// A Double holding a whole value prints without decimals, so 5.0 becomes "5"
					// while 5.5 stays "5.5"; other result types use String.valueOf.
					if ((evalResult instanceof Double)
							&& (((Number) evalResult)
									.intValue() == (((Number) evalResult)
									.doubleValue()))) {
						asString = String
								.valueOf(((Number) evalResult).intValue());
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

	private void filterMacroProcessor(MacroProcessor macroProcessorWithDel,
			StringBuffer lineToEvaluate, Iterator<StringBuffer> sourceLinesIte)
			throws Exception {
		// The FILTRO block's body lines are joined with no separator and trimmed, so "A = 1"
		// followed by " AND B = 2" gives "A = 1 AND B = 2"; each line must bring its own spacing.
		MacroStructure filterMacro = macroProcessorWithDel.run(MACRO_FILTRO,
				lineToEvaluate, sourceLinesIte);
		if (filterMacro != null) {
			StringBuffer filter = new StringBuffer();
			for (StringBuffer bodyLine : filterMacro.getBodyLines()) {
				filter.append(bodyLine);
			}
			preparedTextPlain.filtro = filter.toString().trim();
		}
	}

	// Processa todas as funcoes existentes no lineToEvaluate
	private void funcsProcessor(StringBuffer lineToEvaluate, boolean execEval)
			throws Exception {

		// foundAnyFunction gates the execution pass, so lines without calls skip the second scan
		// entirely.
		boolean foundAnyFunction = false;
		RegexMatcher m = regexFunction.matcher(lineToEvaluate);
		while (m.find()) {

			int funcBlockOpen = m.end() - 1;
			int funcBlockClose = StringUtils.getDelimiterClosingPosition(
					lineToEvaluate, '(', ')', funcBlockOpen);
			// A closing position at or before the opening parenthesis means no match was found,
			// which is reported as unbalanced text.
			if (funcBlockClose <= funcBlockOpen) {
				throw new Exception(lineToEvaluate
						+ "\n Texto com parenteses desbalanceados.");
			}

			String functionName = m.group(1);

			// Conditionals belong to ifsProcessor and are skipped. The matcher is not reset here,
			// so the search moves past them.
			if ("if".equalsIgnoreCase(functionName)) {
				continue;
			}

			foundAnyFunction = true;

			StringBuffer functionBody = new StringBuffer(
					lineToEvaluate.substring(m.start(), funcBlockClose + 1));

			// Descarta o & do inicio
			{
				// The "&" is overwritten with a space rather than deleted, so the body keeps the
				// length of the source span.
				char firstChar = functionBody.charAt(0);
				if (firstChar == '&') {
					functionBody.setCharAt(0, ' ');
				}
			}

			// Realiza replace com placeholders
			String placeholder = "_phold_" + placeholders.size() + "#";
			placeholders.put(placeholder, functionName);
			StringUtils.replaceString(functionName, placeholder, functionBody,
					false);
			ifsProcessor(functionBody);
			funcsProcessor(functionBody, false);
			StringUtils.replaceString(placeholder,
					(String) placeholders.get(placeholder), functionBody, false);
			// Variables inside the call are turned into upper-case names, not values, so BeanShell
			// resolves them when the call is run. For example "&soma(&a, 2)" is stored roughly as
			// " SOMA(A, 2)" under an id such as "$func_0_".
			varsProcessor(functionBody, false);

			// Converte o nome da função para maiúsculas
			StringUtils.replaceString(functionName, functionName.toUpperCase(),
					functionBody, false);

			// Substitui a funcao pelo seu id
			String funcID = "$func_" + processedFunctions.size() + "_";
			processedFunctions.put(funcID, functionBody);
			lineToEvaluate.replace(m.start(), funcBlockClose + 1, funcID);
			// The buffer changed length, so the scan restarts from the start and picks up the next
			// call, including calls that were to the right of this one.
			m.reset();
		}
		if ((foundAnyFunction) && (execEval)) {

			RegexMatcher mProcessedFunc = regexProcessedFunction
					.matcher(lineToEvaluate);
			// Ids are executed and replaced left to right, one per pass, until no id remains in
			// the line.
			while (mProcessedFunc.find()) {
				executeProcessedFunc(lineToEvaluate);
				mProcessedFunc.reset();
			}
		}
	}

	private void ifsProcessor(StringBuffer lineToEvaluate) throws Exception {

		RegexMatcher m = regexIF.matcher(lineToEvaluate);
		while (m.find()) {

			// The block runs from "if(" to its matching ")". Nested calls are first turned into
			// ids without running them, so IFProcessor works on simpler text.
			int ifBlockOpen = m.end() - 1;
			int ifBlockClose = StringUtils.getDelimiterClosingPosition(
					lineToEvaluate, '(', ')', ifBlockOpen);
			if (ifBlockClose <= ifBlockOpen) {
				throw new Exception(lineToEvaluate
						+ "\n Texto com parenteses desbalanceados.");
			}

			StringBuffer ifBody = new StringBuffer(lineToEvaluate.substring(
					m.start(), ifBlockClose + 1));
			funcsProcessor(ifBody, false);
			StringBuffer processedIf = new StringBuffer(
					new IFProcessor().run(ifBody.toString()));
			varsProcessor(processedIf, false);
			// Operators are translated before the ids are inlined back, so text inside function
			// calls is never touched by the operator rewrite.
			replaceOperators(processedIf);

			RegexMatcher mProcessedFunc = regexProcessedFunction
					.matcher(processedIf);
			while (mProcessedFunc.find()) {
				String funcID = mProcessedFunc.group();
				StringBuffer funcBody = processedFunctions.get(funcID);
				if (funcBody != null) {
					StringUtils.replaceString(funcID, funcBody.toString(),
							processedIf, true);
				}
				mProcessedFunc.reset();
			}

			// "[attrib]" becomes "=" only after replaceOperators has run, so this single "=" is
			// not turned into "==" by the equality pattern.
			StringUtils.replaceString("[attrib]", "=", processedIf, true);

			// The whole if( ) span is replaced by the printed result; a null result appears as the
			// text "null".
			lineToEvaluate.replace(m.start(), ifBlockClose + 1,
					String.valueOf(bsh.eval(processedIf.toString())));
			
			m.reset();
		}
	}

	/**
	 * Lê todas as linhas do texto plano e armazena em originalSourceLines.
	 * 
	 * @return Cópia da lista de linhas lidas.
	 */
	private List<StringBuffer> inputProcessor(Reader input) throws Exception {
		// readLine drops line terminators, and each line gets its own buffer. The returned list is
		// a new ArrayList holding those same buffers.
		originalSourceLines = new ArrayList<StringBuffer>();
		BufferedReader bufferedReader = new BufferedReader(input);
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			StringBuffer buf = new StringBuffer();
			buf.append(line);
			originalSourceLines.add(buf);
		}
		List<StringBuffer> sourceLines = new ArrayList<StringBuffer>();
		sourceLines.addAll(originalSourceLines);
		return sourceLines;
	}

	/**
	 * Analisa as linhas de macros e as avalia usando BSH.
	 * 
	 * @return Coleção de linhas já avaliadas.
	 */
	private List<StringBuffer> evaluateLines(Collection<StringBuffer> sourceLines)
			throws Exception {

		// Each source line is evaluated on a copy, so the template buffers stay unchanged for
		// later pages.
		List<StringBuffer> resultedLines = new ArrayList<StringBuffer>();

		boolean desprezarLinhaEmBranco = false;

		Iterator<StringBuffer> sourceLinesIte = sourceLines.iterator();

		while (sourceLinesIte.hasNext()) {
			StringBuffer originalLine = sourceLinesIte.next();
			StringBuffer lineToEvaluate = new StringBuffer(originalLine);

			try {
				if (!StringUtils.isDelimitersBalanced(
						lineToEvaluate.toString(), '(', ')')) {
					throw new Exception(lineToEvaluate
							+ "\n Texto com parenteses desbalanceados.");
				}

				// Stage order matters: conditionals first, then function calls, then variables,
				// and macro ids last. Each stage relies on the text the previous one left behind.
				ProcessorUtils.toBalanceSimpleQuotes(lineToEvaluate);
				ProcessorUtils.removeLeftZeros(lineToEvaluate);
				ifsProcessor(lineToEvaluate);
				funcsProcessor(lineToEvaluate, true);
				varsProcessor(lineToEvaluate, true);

				MacroResult macroResult = evaluateMacros(lineToEvaluate);
				if (macroResult != null) {
					resultedLines.addAll(macroResult.lines);
					// Output is padded with blank lines up to the macro's finish line. For
					// example, with finishLine 20 and 12 lines already produced, 8 empty lines are
					// added.
					while (resultedLines.size() < macroResult.macroStructure
							.getFinishLine()) {
						resultedLines.add(new StringBuffer(""));
					}
				} else {
					// Recomputed for every line, so the token only affects the line that carries
					// it.
					desprezarLinhaEmBranco = lineToEvaluate.toString().indexOf(
							DESPREZAR_LINHA_BRANCO) > -1;
					if (desprezarLinhaEmBranco) {
						StringUtils.replaceString(DESPREZAR_LINHA_BRANCO, "",
								lineToEvaluate, true);
					}
					if (!(desprezarLinhaEmBranco && isWhiteLine(lineToEvaluate))) {
						resultedLines.add(lineToEvaluate);
					}
				}
			} catch (Exception eError) {
				eError.printStackTrace();
				// A BeanShell error anywhere in the cause chain keeps the untouched source line in
				// the output. Any other failure stops evaluation with the line text and message.
				if (ExceptionIterator.isCausedBy(eError, EvalError.class)) {
					// Adiciona a linha original, não o conteúdo de
					// lineToEvaluate
					resultedLines.add(originalLine);
				} else {
					throw new Exception("Erro ao avaliar o seguinte texto: \n"
							+ lineToEvaluate.toString().trim()
							+ "\n\nMensagem original:" + eError.getMessage());
				}
			}
		}
		return resultedLines;
	}

	private MacroResult evaluateMacros(StringBuffer lineToEvaluate)
			throws Exception {

		MacroResult result = null;
		RegexMatcher mProcessedMacro = regexProcessedMacro
				.matcher(lineToEvaluate);
		// Only the first macro id on a line is expanded, and the rest of that line is not copied
		// to the output.
		if (mProcessedMacro.find()) {

			result = new MacroResult();

			String macroID = mProcessedMacro.group();

			MacroStructure macroStructure = (MacroStructure) processedMacros
					.get(macroID);
			MacroIterator macroIte = (MacroIterator) iteratorsByMacros
					.get(macroID);

			result.macroStructure = macroStructure;

			if (macroIte == null) {

				// The collection is read from the interpreter under the macro's name, so it must
				// have been set there by configureEnvironment or an earlier update.
				Collection itensList = (Collection) bsh.get(macroStructure
						.getName());
				macroIte = new MacroIterator(macroStructure, itensList
						.iterator());
				iteratorsByMacros.put(macroID, macroIte);
			}

			Object item;

			while (macroIte.hasNext()) {

				item = macroIte.next();

				// Listeners are told about every item, Map or not. Only Map items go on to produce
				// lines and update variables.
				for (MacroIterateEventListener eventListener : macroIterateEventListeners) {
					MacroIterateEvent event = new MacroIterateEvent();
					event.lineIndex = macroIte.getLinesCount();
					event.macroName = macroStructure.getName();
					event.processor = this;
					if (item instanceof Map) {
						event.item = (Map) item;
					}
					eventListener.execute(event);
				}

				if (item instanceof Map) {

					updateEnvironmentVars((Map) item);

					// Each listener that answers true adds its own copy of the CAB GRUPO lines, so
					// two agreeing listeners emit the header twice. Nothing is emitted when no
					// listener is registered.
					for (SubMacroIterateEventListener subMacroIte : subMacroIterateEventListeners) {
						SubMacroIterateEvent event = new SubMacroIterateEvent();
						event.macroName = macroStructure.getName();
						event.processor = this;
						event.item = (Map) item;
						if (this.subMacroCabGrupo != null) {
							event.subMacroName = this.subMacroCabGrupo
									.getName();
							if (subMacroIte.executeBefore(event)) {
								result.lines.addAll(evaluateLines(subMacroCabGrupo
										.getBodyLines()));
							}
						}
					}

					// The body is evaluated after the item's keys are in the environment, so its
					// &variables resolve to this item's values.
					result.lines.addAll(evaluateLines(macroStructure
							.getBodyLines()));

					for (SubMacroIterateEventListener subMacroIte : subMacroIterateEventListeners) {
						SubMacroIterateEvent event = new SubMacroIterateEvent();
						event.macroName = macroStructure.getName();
						event.processor = this;
						event.item = (Map) item;
						if (this.subMacroTotGrupo != null) {
							event.subMacroName = this.subMacroTotGrupo
									.getName();
							if (subMacroIte.executeAfter(event)) {
								result.lines.addAll(evaluateLines(subMacroTotGrupo
										.getBodyLines()));
							}
						}
					}

				}
			}
			// Called after the loop ends so the iterator is ready for its next use.
			macroIte.reset();
			// Blank-line stripping runs after all items, so it also removes blank lines produced
			// by group header and total blocks.
			if (macroStructure.isWithoutWhiteLine()) {
				Iterator ite = result.lines.iterator();
				while (ite.hasNext()) {
					if (isWhiteLine((StringBuffer) ite.next())) {
						ite.remove();
					}
				}
			}
		}
		return result;
	}

	// Informa se a linha tem apenas espaços em branco
	private boolean isWhiteLine(StringBuffer buf) {
		// An empty buffer also counts as blank, and so does "  \t".
		int len = buf.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (!Character.isWhitespace(buf.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Devolve o número de páginas de acordo com as macros existentes no
	 * Collection sourceLines.
	 * 
	 * @param sourceLines
	 *            Linhas do texto plano com as macros já pré-processadas.
	 * @return Um inteiro que equivale ao número de páginas do resultado final.
	 */
	private int pagesCountProcessor(Collection<StringBuffer> sourceLines)
			throws Exception {

		// Only top-level lines of sourceLines are scanned, so macros nested inside another macro's
		// body do not affect the page count.
		Iterator<StringBuffer> sourceLinesIte = sourceLines.iterator();

		Collection<Integer> usedPagesByMacro = new ArrayList<Integer>();

		while (sourceLinesIte.hasNext()) {
			StringBuffer lineToEvaluate = sourceLinesIte.next();

			RegexMatcher mProcessedMacro = regexProcessedMacro
					.matcher(lineToEvaluate);
			if (mProcessedMacro.find()) {

				String macroID = mProcessedMacro.group();
				MacroStructure macroStructure = (MacroStructure) processedMacros
						.get(macroID);
				// A macro whose name is missing from the environment is ignored here;
				// preProcessMacros has already rejected such names for regular macros.
				if ((macroStructure != null)
						&& (environment.containsVariable(macroStructure
								.getName()))) {

					Object list = environment.getVariableValue(macroStructure
							.getName());
					if (list instanceof Collection) {

						int maxCount = macroStructure.getMaxItens();
						int pageCountByMacro = 1;

						// The rounded quotient is bumped when it falls short, giving the ceiling
						// whichever way rounding goes. For example 25 items at 10 per page give
						// 2.5, and if that rounds to 2, then 20 < 25 makes it 3. With no items the
						// result is 0.
						if (maxCount > 0) {
							pageCountByMacro = (int) BigDecimalUtil
									.getRoundedDouble(
											((Collection) list).size()
													/ (double) maxCount, 0);
							if (pageCountByMacro * maxCount < ((Collection) list)
									.size()) {
								pageCountByMacro++;
							}
						}

						// Atualiza a variável itepag antes de processar as
						// páginas, deixando-a disponível no modelo durante
						// toda a execução do documento
						if ("ITENS".equalsIgnoreCase(macroStructure.getName())) {
							// ITEPAG holds the empty item slots on the last page, for example 3
							// pages times 10 minus 25 items gives 5. With no per-page limit it
							// holds the page count, which is 1.
							if (maxCount == 0) {
								updateEnvironmentVar("itepag", new Integer(
										pageCountByMacro));
							} else {
								updateEnvironmentVar("itepag", new Integer(
										pageCountByMacro * maxCount
												- ((Collection) list).size()));
							}
						}

						usedPagesByMacro.add(new Integer(pageCountByMacro));
					} else {
						throw new UnsupportedOperationException(
								"Não é possível executar a macro \""
										+ macroStructure.getName()
										+ "\", pois ela não é uma coleção.");
					}
				}

			}
		}
		// The document needs as many pages as its longest macro, and never fewer than one, even
		// when every macro list is empty.
		int pagesCount = 1;
		for (Integer usedPages : usedPagesByMacro) {
			pagesCount = Math.max(pagesCount, usedPages.intValue());
		}
		return pagesCount;
	}

	private void positionCommand(PositionalCommand posCommand,
			List<StringBuffer> evaluatedLines) throws Exception {

		// Blank lines are added until the list has at least line entries; the check below then
		// requires that index to exist.
		while (evaluatedLines.size() < posCommand.line) {
			evaluatedLines.add(new StringBuffer(""));
		}

		if (posCommand.line >= evaluatedLines.size()) {
			throw new IllegalStateException("Não é possível imprimir na linha \""
					+ posCommand.line
					+ "\" pois ela não existe no modelo. "
					+ "Verifique o comando POSICIONAL \""
					+ posCommand.source
					+ "\".");
		}

		StringBuffer line = evaluatedLines.get(posCommand.line);
		// A column past the line's end is reached by padding with spaces. For "ABC" and column 5,
		// three spaces bring the length to 6, and the text is inserted at index 5, before the last
		// padding space.
		if (posCommand.column >= line.length()) {
			line.append(StringUtils.replicate(" ", posCommand.column
					- line.length() + 1));
		}
		line.insert(posCommand.column, posCommand.evalCommand);
	}

	private void positionMacroProcessor(
			MacroProcessor macroProcessorWithDel, StringBuffer lineToEvaluate,
			Iterator<StringBuffer> sourceLinesIte) throws Exception {

		MacroStructure positionMacro = macroProcessorWithDel.run(
				MACRO_POSICIONAL, lineToEvaluate, sourceLinesIte);
		if (positionMacro != null) {
			for (StringBuffer bodyLine : positionMacro.getBodyLines()) {
				RegexMatcher mXYPosition = regexXYPosition.matcher(bodyLine);
				if (mXYPosition.find()) {
					PositionalCommand posCommand = new PositionalCommand();
					posCommand.line = Integer.parseInt(mXYPosition.group(1)) - 1;
					posCommand.column = Integer.parseInt(mXYPosition.group(2)) - 1;
					posCommand.command = bodyLine.substring(mXYPosition.end())
							.trim();
					posCommand.source = bodyLine.toString();
					preparedTextPlain.positionalCommands.add(posCommand);
				}
			}
		}
	}

	// Le recursivamente todas as macros e sub-macros e substitui o nome delas
	// por um indice documentado no Map processedMacros
	private void preProcessMacros(List<StringBuffer> sourceLines)
			throws Exception {
		// A ListIterator is used so the macro id line can be inserted right after the current
		// position while walking the list.
		ListIterator<StringBuffer> sourceLinesIte = sourceLines.listIterator();
		MacroProcessor macroProcessor = MacroProcessor.newInstance(
				originalSourceLines, true);
		while (sourceLinesIte.hasNext()) {
			StringBuffer lineToEvaluate = sourceLinesIte.next();

			MacroStructure macroStructure = macroProcessor.run(lineToEvaluate,
					sourceLinesIte);

			if (macroStructure != null) {
				String macroName = macroStructure.getName();

				// Group header and total blocks are stored rather than replaced by an id, so they
				// are emitted only through sub-macro listeners. A later block of the same kind
				// replaces an earlier one.
				if ("TOT GRUPO".equals(macroName)) {

					this.subMacroTotGrupo = macroStructure;

				} else if ("CAB GRUPO".equals(macroName)) {

					this.subMacroCabGrupo = macroStructure;

				} else if (!environment.containsVariable(macroName)) {
					throw new Exception(lineToEvaluate
							+ "\n Texto contém a macro \""
							+ macroName
							+ "\" mas ela não foi declarada no ambiente.");
				} else if (!(environment.getVariableValue(macroName) instanceof Collection)) {
					throw new Exception(lineToEvaluate
							+ "\n Texto contém a macro \"" + macroName
							+ "\" mas ela não é uma Collection.");
				} else {
					String placeholder = "$macro_"
							+ macroStructure.getIndexOfOriginalSourceLines()
							+ "_";
					processedMacros.put(placeholder, macroStructure);
					// ListIterator.add inserts the id after the current element, and next()
					// continues past it.
					sourceLinesIte.add(new StringBuffer(placeholder));
				}
				// Recursing into the body gives nested macros their own ids, and their names are
				// validated the same way.
				preProcessMacros(macroStructure.getBodyLines());
			}
		}
	}

	private void replaceOperators(StringBuffer lineToEvaluate) throws Exception {
		// Equality runs last. By then "<>" has become "!=", and the "=" pattern skips an "="
		// preceded by "!", so "!=" does not turn into "!==".
		TextPlainProcessor.replaceWithRegex(lineToEvaluate,
				regexOPDiferente.matcher(lineToEvaluate), "!=");
		TextPlainProcessor.replaceWithRegex(lineToEvaluate,
				regexOPAnd.matcher(lineToEvaluate), "&&");
		TextPlainProcessor.replaceWithRegex(lineToEvaluate,
				regexOPOr.matcher(lineToEvaluate), "||");
		TextPlainProcessor.replaceWithRegex(lineToEvaluate,
				regexOPNot.matcher(lineToEvaluate), "!");
		TextPlainProcessor.replaceWithRegex(lineToEvaluate,
				regexOPIgual.matcher(lineToEvaluate), "==", 1);
	}

	// Substitui todas as ocorrências, reiniciando a busca após cada troca
	private static void replaceWithRegex(StringBuffer buf, RegexMatcher m,
			String replaceWith) {
		// The replacement text must never match the pattern itself, or the reset makes this loop
		// endless; the operator replacements above satisfy this.
		while (m.find()) {
			buf.replace(m.start(), m.end(), replaceWith);
			m.reset();
		}
	}
	
	// Substitui apenas o grupo informado de cada ocorrência
	private static void replaceWithRegex(StringBuffer buf, RegexMatcher m,
			String replaceWith, int group) {
		while (m.find()) {
			// Only the captured group is swapped, so the neighbour characters the pattern needed,
			// such as the "a" and "b" of "a=b", stay in place.
			buf.replace(m.start(group), m.end(group), replaceWith);
			m.reset();
		}
	}

	private void specialOrderMacroProcessor(
			MacroProcessor macroProcessorWithDel, StringBuffer lineToEvaluate,
			Iterator<StringBuffer> sourceLinesIte) throws Exception {

		// Each ORDEM body line, trimmed, is added in order as a special-order field name; blank
		// lines are added as empty strings.
		MacroStructure specialOrdersMacro = macroProcessorWithDel.run(
				MACRO_ORDEM, lineToEvaluate, sourceLinesIte);
		if (specialOrdersMacro != null) {
			for (StringBuffer bodyLine : specialOrdersMacro.getBodyLines()) {
				preparedTextPlain.camposOrdemEspecial.add(bodyLine.toString().trim());
			}
		}
	}

	private void varsProcessor(StringBuffer lineToEvaluate, boolean execEval)
			throws Exception {
		// The quoted-literal form is handled first. A known variable is replaced inside the
		// quotes, so "\"Total &VALOR\"" with VALOR 10 becomes "\"Total 10\"". An unknown
		// non-numeric name throws, and a null value prints as empty.
		RegexMatcher mStringWithVar = regexStringWithVariable
				.matcher(lineToEvaluate);
		while (mStringWithVar.find()) {
			String strVar = mStringWithVar.group();
			String exprVar = mStringWithVar.group(1).replaceAll("'|&", "")
					.trim().toUpperCase();

			int dotIndex = exprVar.indexOf(".");
			String varName = exprVar;
			if (dotIndex > -1) {
				varName = exprVar.substring(0, dotIndex);
			}

			if (environment.containsVariable(varName)) {
				Object evalBsh = bsh.eval(exprVar);
				strVar = strVar.replace(mStringWithVar.group(1),
						String.valueOf(evalBsh == null ? "" : evalBsh));
				lineToEvaluate.replace(mStringWithVar.start(),
						mStringWithVar.end(), strVar);
				mStringWithVar.reset();
			} else if (regexIsANumber.matcher(varName).find()) {
				lineToEvaluate.replace(mStringWithVar.start(),
						mStringWithVar.end(),
						new BigDecimal(varName).toString()); // Normaliza
																// o formato
																// numerico
				mStringWithVar.reset();
			} else {
				throw new IllegalStateException("A variável \"" + varName
						+ "\" não está disponível.");
			}
		}

		// Bare variables are evaluated when execEval is true, or otherwise only upper-cased with
		// the "&" removed. Unknown names are left as written instead of throwing, and the scan
		// simply moves past them.
		RegexMatcher mVar = regexVariable.matcher(lineToEvaluate);
		while (mVar.find()) {
			String exprVar = mVar.group().replaceAll("'|&", "").trim()
					.toUpperCase();
			String varName = exprVar;
			int dotIndex = exprVar.indexOf(".");
			if (dotIndex > -1) {
				varName = exprVar.substring(0, dotIndex);
			}

			if (environment.containsVariable(varName)) {
				if (execEval) {
					Object evalBsh = bsh.eval(exprVar);
					lineToEvaluate.replace(mVar.start(), mVar.end(),
							String.valueOf(evalBsh == null ? "" : evalBsh));
				} else {
					lineToEvaluate.replace(mVar.start(), mVar.end(),
							exprVar.toUpperCase());
				}
				mVar.reset();
			} else if (regexIsANumber.matcher(varName).find()) {
				lineToEvaluate.replace(mVar.start(), mVar.end(),
						new BigDecimal(varName).toString());
				mVar.reset();
			}
		}
	}
}
