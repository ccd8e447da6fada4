/*
 * Builds the XML for an NF-e, and for its DPEC summary, from one note identified by NUNOTA. It
 * reads the TGFCAB row, its TGFITE rows and related entities through EntityFacade, and returns
 * JDOM elements or, from gerarXMLDaNotaEmArquivo, UTF-8 text bytes wrapped in an enviNFe or
 * envDPEC envelope. The constructor reads system parameters and then loads the NativeSql queries
 * on one JDBC session, editing the item query by those parameters; releaseResources closes that
 * session, so it belongs after the last generation call. gerarXMLdaNota resets the per-note state,
 * loads tax rows into tgfdinNota and the TGFVAR sequences, and walks the items, updating
 * totalItens and infTmpXmlNFe before building each det element. The total, transport, billing and
 * additional-information groups come after the loop because they read what the items accumulated,
 * while the stock-location, tax-unit and per-company complement caches live as long as the
 * instance.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.TreeMap;
import java.sql.Timestamp;
import java.util.Iterator;
import br.com.meldaria.jape.util.FinderWrapper;
import java.util.Collection;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import java.sql.ResultSetMetaData;
import java.util.regex.Matcher;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import java.math.MathContext;
import java.math.RoundingMode;

public class GeradorXmlNFe {

	/**
	 * Scratch area for the item being written plus note-wide accumulators. prepararItemDaNota sets
	 * qdteNeg, vlrUnit and codVol for the current item, and gerarDadosDoProduto and
	 * gerarIpiDoProduto read them. acumQtdeNeg, acumQtdVolAlt and totalImpImportacao grow across
	 * items and are read later by gerarVol, gerarInformacoesAdicionais and gerarICMSTotal.
	 * gerarXMLdaNota replaces the instance for each note, so every accumulator starts at zero.
	 */
	private class InformacoesTmpXmlNFe
	{
		String codVol = "";
		double acumQtdVolAlt = 0;
		double acumQtdeNeg = 0;
		double qdteNeg = 0;
		double totalImpImportacao = 0;
		double vlrUnit = 0;
	}
	
	/**
	 * Note-wide sums over the items, filled by atualizaTotaisItens, plus two flags set by
	 * prepararCurtoCircuitos that let the per-item import queries be skipped. The single instance
	 * is held in a field and reused for every note, so reset() must run before the item loop or
	 * one note's totals would leak into the next.
	 */
	private static class TotaisItens {
		double VLRTOTPROD; 
		double VLRTOTSERV; 
		double VLRTOTDESC; 
		double VLRTOTJUROS;
		double pesoBruto;
		double pesoLiq;
		boolean temTGFIDI;
		boolean temTGFIII;
		
		/**
		 * Sets every accumulator and both flags back to their starting values; gerarXMLdaNota
		 * calls this first, before any item is read.
		 */
		void reset() {
			pesoLiq = 0;
			pesoBruto = 0;
			VLRTOTJUROS = 0;
			VLRTOTDESC = 0;
			VLRTOTSERV = 0;
			VLRTOTPROD = 0;
			temTGFIDI = false;
			temTGFIII = false;
		}
	}
	/**
	 * Expressão regular para encontrar apenas número de uma string
	 */
	private static final Pattern numeros = Pattern.compile("\\d*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Expressão regular para encontrar números ou letras usadas como caracter
	 * especial na inscrição estadual
	 */
	private static final Pattern caracterInscricao = Pattern.compile("([P|p|R|r]|\\d*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
    /**
     * yyMM feeds the AAMM tag of a referenced paper note, dd/MM/yy is used only in the
     * human-readable lot dates of item complements, and yyyy-MM-dd is the form written into XML
     * date tags.
     */
    private DateFormat 	yyMMFormat = new SimpleDateFormat("yyMM");
	private DateFormat yymmddBarraFormat = new SimpleDateFormat("dd/MM/yy");
	private DateFormat yyyymmddTracoFormat = new SimpleDateFormat("yyyy-MM-dd");
    
	/** Locales */
	private final Locale BRAZIL = new Locale("pt","BR");
	/**
	 * DS_COMMA gives a comma decimal separator and DS_POINT a point; the _en formats below produce
	 * XML values and the _pt ones produce text shown to people.
	 */
	private final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private final Locale ENGLISH = new Locale("en", "US");
	private final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
    
	/**
	 * The patterns have no grouping. dfValor0_en drops trailing zeros (3.0 gives "3", 2.5 gives
	 * "2.5"); dfValor2_en gives 1234.5 as "1234.50"; dfValor2_pt gives 12.5 as "12,50"; the 3 and
	 * 4 digit variants pad to that many decimals.
	 */
	private DecimalFormat dfValor0_en = new DecimalFormat("#0.####", DS_POINT);
    private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
    private DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
    private DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
    private DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
    private DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);
    
	/********************Variaveis de parametros************************************************/
	private EntityFacade dwfEntityFacade;
    
	/* Campo com informações temporárias */
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	
	/**
	 * One session is opened in inicializaQueries and shared by every NativeSql below and by the
	 * DanfeUtils helpers; releaseResources closes it.
	 */
	private JdbcWrapper jdbc;
    
	/* Parâmetros */
	private String paramSEPINFORMDANFE;
	/**
	 * After inicializaParametros this holds the operation-type codes in the form ",a,b," (or is
	 * empty), so gerarDest can test membership with indexOf of ",code," without matching a partial
	 * number.
	 */
	private String paramTOPNFEINTEGR;
	private String paramUNIPACITEDANTE;
	/**
	 * Item complement settings per company code, filled lazily by prepararVariaveis and kept for
	 * the life of the instance, including empty arrays for companies with no setting.
	 */
	private Map<Integer, String[]> paramComplementosItem;
	private boolean paramTemBeneficiamento;
	private boolean paramENVOBSNFE;
	private boolean paramENVOBSPADNFE;
	private boolean paramHAUNI;
	private boolean paramUSARUNIDPADNFE;
	private int paramCODPAISBRASIL;
	private int paramCODTABPMC;
	/**
	 * Clamped to 0..2. It chooses which tagged fragment of the item SQL is edited and, in
	 * atualizaTotaisItens, which items count toward the totals.
	 */
	private int paramIMPITENSNFE; 
	/**
	 * Clamped to 0..7; selects the ordering fragment of the item SQL in inicializaQueries.
	 */
	private int paramORDITENS; 
	private int paramRAZDESTINADANFE;
	private int paramCodObsGarantido;
	
	/**
	 * BASESTANT of the first item only; gerarInformacoesAdicionais writes it as an obsCont when
	 * positive.
	 */
	private double baseStANTPrimeiroItem;
	
	/**
	 * Distinct CODOBSPADRAO values of the note's items, zero included; getObservacaoPadrao skips
	 * the zero and adds the text of each remaining code.
	 */
	private Set<Integer> obsPadraoItensNota;

	/**
	 * Column names of the item query whose values are appended to each item's complement text.
	 */
	private String lisCPLITENSDANFE[];
	
	/**
	 * Keyed by CODLOCAL; not cleared between notes, so a location is looked up at most once per
	 * instance.
	 */
	private Map<BigDecimal, DynamicVO> cacheLocalEstoque = new HashMap<BigDecimal, DynamicVO>();
	/**
	 * Tax-unit volume rows keyed by CODPROD, loaded once by iniciaUnidAlternTrib; when several
	 * rows share a product, the last one read stays.
	 */
	private Map<BigDecimal,DynamicVO> cacheUnidAlternTrib;
	/**
	 * topVO, tpvVO and parceiroVO are set near the start of gerarXMLdaNota, and the generation
	 * methods read them from these fields, so none of those methods may run before that point for
	 * the same note.
	 */
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private DynamicVO parceiroVO;
	private TGFDINNota tgfdinNota;
	/**
	 * Used as a set of item sequences: only keys matter and every value is null.
	 */
	private Map cacheTGFVAR;
	private TotaisItens totalItens = new TotaisItens(); 
	
	/**
	 * Each query is prepared once in inicializaQueries and reused for every note; parameters are
	 * rebound before each execution.
	 */
	private NativeSql queTGFCAB;
	private NativeSql queTGFITE;
	private NativeSql queTGFDIN;
	private NativeSql queTGFVAR_NFE;
	private NativeSql queryNOTAORIG;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queTGFCABOrigem;
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	private NativeSql queTGFIII;
	private NativeSql queTGASAF;
    private NativeSql queTitulosDaNota;
    private NativeSql queTemTGFIDI;
    private NativeSql queTemTGFIII;
    
	/** Versão do sistema, bem como está gravada no parâmetro versão. */
	private String paramVersaoSistema;
	
	
   	/**
   	 * Parameters must be read before the queries are loaded, because inicializaQueries edits the
   	 * item SQL according to paramIMPITENSNFE and paramORDITENS.
   	 */
   	public GeradorXmlNFe() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		paramComplementosItem = new HashMap<Integer, String[]>();
    	inicializaParametros();
		inicializaQueries();
	}
    
	/**
	 * Opens the shared session and loads every query once. Most SQL comes from resources beside
	 * this class; the short ones are built inline. setReuseStatements lets repeated executions on
	 * later notes reuse the prepared statement.
	 */
	private void inicializaQueries() throws Exception 
    {
    	jdbc = dwfEntityFacade.getJdbcWrapper();
    	jdbc.openSession();
		
    	queTGFCAB = new NativeSql(jdbc);
    	queTGFCAB.loadSql(getClass(), "queTGFCAB.sql");
    	queTGFCAB.setReuseStatements(true);
    	
    	queTGFITE = new NativeSql(jdbc);
    	queTGFITE.loadSql(getClass(), "queTGFITE.sql");
    	queTGFITE.setReuseStatements(true);
    	
        // Edits the loaded item SQL by calling removeSQLComment with the name chosen by the
        // printing mode; with mode 2 no call is made and the text stays as loaded.
        if(paramIMPITENSNFE==0)
        	queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
        else if(paramIMPITENSNFE==1)
        	queTGFITE.removeSQLComment("IMPITENSNFE_UM");

        // Orderings 1, 2 and 4 also remove the LIGACAO_PRODUTO tag along with their own. Because
        // inicializaParametros clamps the value to 0..7, the default branch, which repeats case 0,
        // only guards against values that bypass that clamp.
        switch (paramORDITENS)
        {
        case 0:
        	queTGFITE.removeSQLComment("ORDITENS_ZERO");
			break;
        case 1:
			queTGFITE.removeSQLComment("ORDITENS_UM");
			queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
			break;
        case 2:
			queTGFITE.removeSQLComment("ORDITENS_DOIS");
			queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
			break;
        case 3:
			queTGFITE.removeSQLComment("ORDITENS_TRES");
			break;
        case 4:
			queTGFITE.removeSQLComment("ORDITENS_QUATRO");
			queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
			break;
        case 5:
			queTGFITE.removeSQLComment("ORDITENS_CINCO");
			break;
        case 6:
			queTGFITE.removeSQLComment("ORDITENS_SEIS");
			break;
        case 7:
			queTGFITE.removeSQLComment("ORDITENS_SETE");
			break;
        default:
        	queTGFITE.removeSQLComment("ORDITENS_ZERO");
			break;
		}
    	
    	queTGFDIN = new NativeSql(jdbc);
    	queTGFDIN.loadSql(getClass(), "queTGFDIN.sql");
    	queTGFDIN.setReuseStatements(true);
    	
    	queTGFVAR_NFE = new NativeSql(jdbc);
    	queTGFVAR_NFE.loadSql(getClass(), "queTGFVAR_NFE.sql");
    	queTGFVAR_NFE.setReuseStatements(true);	
    	
    	// Finds TGFVAR rows that link this note to a different note whose STATUSNOTA is 'L';
    	// pesqNotaOrig takes NUNOTAORIG from the first row.
    	queryNOTAORIG = new NativeSql(jdbc);
    	queryNOTAORIG.appendSql("SELECT VAR.* ");
    	queryNOTAORIG.appendSql("FROM TGFVAR VAR ");
    	queryNOTAORIG.appendSql(", TGFCAB CABO ");
    	queryNOTAORIG.appendSql("WHERE VAR.NUNOTA = :NUNOTA ");
    	queryNOTAORIG.appendSql("AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
    	queryNOTAORIG.appendSql("AND CABO.NUNOTA = VAR.NUNOTAORIG ");
    	queryNOTAORIG.appendSql("AND CABO.STATUSNOTA = 'L' ");
    	queryNOTAORIG.setReuseStatements(true);
    	
    	queTGFLOT = new NativeSql(jdbc);
    	queTGFLOT.loadSql(getClass(), "queTGFLOT.sql");
    	queTGFLOT.setReuseStatements(true);
    	
    	queTGFEST = new NativeSql(jdbc);
    	queTGFEST.loadSql(getClass(), "queTGFEST.sql");
    	queTGFEST.setReuseStatements(true);
    	
    	// Same SQL as queTGFCAB but a separate object: nfeDeOrigem runs it while the main note's
    	// rsTGFCAB is still being read, and re-executing one JDBC statement closes its open result
    	// set.
    	queTGFCABOrigem = new NativeSql(jdbc);
    	queTGFCABOrigem.loadSql(getClass(), "queTGFCAB.sql");
    	queTGFCABOrigem.setReuseStatements(true);
    	
    	queTGFIDI = new NativeSql(jdbc);
    	queTGFIDI.setReuseStatements(true);
    	queTGFIDI.loadSql(getClass(), "queTGFIDI.sql");
    	
    	queTGFIAD = new NativeSql(jdbc);
    	queTGFIAD.setReuseStatements(true);
    	queTGFIAD.loadSql(getClass(), "queTGFIAD.sql");
    	
    	queTGFIII = new NativeSql(jdbc);
    	queTGFIII.setReuseStatements(true);
    	queTGFIII.loadSql(getClass(), "queTGFIII.sql");

    	queTGASAF = new NativeSql(jdbc);
    	queTGASAF.setReuseStatements(true);
    	queTGASAF.loadSql(getClass(), "queTGASAF.sql");
    	
    	// These two existence checks let prepararCurtoCircuitos skip the per-item TGFIDI and
    	// TGFIII queries when the note has no such rows.
    	queTemTGFIDI = new NativeSql(jdbc);
    	queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
    	queTemTGFIDI.setReuseStatements(true);
    	
    	queTemTGFIII = new NativeSql(jdbc);
    	queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
    	queTemTGFIII.setReuseStatements(true);
    	
    	queTitulosDaNota = new NativeSql(jdbc);
    	queTitulosDaNota.setReuseStatements(true);
    	queTitulosDaNota.loadSql(getClass(), "queTitulosDaNota.sql");
    }
    
	/**
	 * Closes the session shared by all queries; after this call the instance cannot generate
	 * again.
	 */
	public void releaseResources() throws Exception {
		JdbcWrapper.closeSession(jdbc);
	}
   	
   	/**
   	 * Fills the ideDec block of a DPEC request for company codEmp and, as a side effect, sets the
   	 * Id attribute of the passed infDPEC element to "DPEC" followed by the CGC, or to "DPEC" alone
   	 * when the CGC is empty. The IE goes through nroPuroIE as "EMIT", so an IE with no digits or
   	 * P/R letters is written as "0".
   	 */
   	public Element gerarEmitenteDPEC(Element infDPECEl, int codEmp) throws Exception
	{
    	infTmpXmlNFe = new InformacoesTmpXmlNFe();
    	Element ideDecEl = new Element("ideDec");
    	DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{BigDecimalUtil.valueOf(codEmp)});
    	
    	
    	infDPECEl.setAttribute("Id", StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null ? "DPEC": "DPEC" + empVO.asString("CGC"));
    	
    	
    	XMLUtils.addContentElement(ideDecEl, "cUF", empVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
    	XMLUtils.addContentElement(ideDecEl, "tpAmb", StringUtils.getEmptyAsNull(empVO.asString("EmpresaFinanceiro.NFE")) == null ? "" : empVO.asString("EmpresaFinanceiro.NFE"));
    	XMLUtils.addContentElement(ideDecEl, "verProc", paramVersaoSistema);
    	XMLUtils.addContentElement(ideDecEl, "CNPJ", StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null ? "" : empVO.asString("CGC"));
    	XMLUtils.addContentElement(ideDecEl, "IE", nroPuroIE(StringUtils.getEmptyAsNull(empVO.asString("INSCESTAD")) == null ? "" : empVO.asString("INSCESTAD"), "EMIT"));
    	return ideDecEl;
	}
   	
   	/**
   	 * Produces the file form of a note: DPEC envelope when the note was issued in contingency
   	 * without a DPEC registration number, otherwise an enviNFe envelope with lot id "0". The
   	 * element tree is serialized as UTF-8 text, and one namespace declaration is patched by string
   	 * replacement before conversion to bytes.
   	 */
   	public byte[] gerarXMLDaNotaEmArquivo(int nuNota) throws Exception {
   		if (!ComercialNFEUtils.validarNotaNFe(nuNota)) {
   			throw new Exception("Gerar XML da Nota NFe em Arquivo não pode ser usado por essa nota.");
   		}
		DynamicVO cabVO = null;
		boolean isDPEC = false;
		String chaveNFE = "";
		int codEmp = -1;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e) {
		}
		// DPEC is chosen only when TPEMISNFE is 4 and NUMREGDPEC is empty; a note with the same
		// emission type but a registration number already set takes the normal enviNFe path.
		isDPEC = (cabVO.asInt("TPEMISNFE") == 4 && StringUtils.getEmptyAsNull(cabVO.asString("NUMREGDPEC")) == null);

		chaveNFE = (StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null ? "" : cabVO.asString("CHAVENFE"));
		codEmp = cabVO.asInt("CODEMP");
		Element elemXmlGerado = null;
		if (isDPEC) {
			// Both DPEC parts are built before being attached: gerarEmitenteDPEC needs infDPECEl
			// to set its Id, and the emitter block is added ahead of the note summary.
			Element xmlNotaDPEC = gerarXmlNotaDpec(false, nuNota, chaveNFE);
			Element envDPECEl = new Element("envDPEC", Constants.NAMESPACE);
			Element infDPECEl = new Element("infDPEC");
			Element xmlEmitenteDPEC = gerarEmitenteDPEC(infDPECEl, codEmp);
			envDPECEl.setAttribute("versao", ComercialNFEUtils.getVersaoLayout(codEmp, "envDPEC"));
			infDPECEl.addContent(xmlEmitenteDPEC);
			infDPECEl.addContent(xmlNotaDPEC);
			envDPECEl.addContent(infDPECEl);
			elemXmlGerado = envDPECEl;
		} else {
			// Passing an empty key and zeros makes gerarXMLdaNota and gerarIDE fall back to
			// CHAVENFE, NUMNOTA, NUMALEATORIO and TPEMISNFE stored on the note; false skips the
			// check for a missing key.
			Element xmlNota = gerarXMLdaNota(false, "", 0, BigDecimalUtil.ZERO_VALUE, 0, nuNota);
			Element enviNFEEl = new Element("enviNFe", Constants.NAMESPACE);
			enviNFEEl.setAttribute("versao", ComercialNFEUtils.getVersaoLayout(codEmp, "enviNFe"));
			Element idLoteEl = new Element("idLote", Constants.NAMESPACE);
			idLoteEl.addContent("0");
			enviNFEEl.addContent(idLoteEl);

			enviNFEEl.addContent(xmlNota);
			elemXmlGerado = enviNFEEl;
		}
		String xml = XMLUtils.elementToString(elemXmlGerado, "UTF-8");
		byte[] arquivoXml = null;
	//tratamento para remover xmlns vazio trazido pelo jdom
		if (isDPEC) {
			// The infDPEC element has no namespace under a namespaced envDPEC, so JDOM writes an
			// empty xmlns on it; removing that text makes infDPEC inherit the envelope namespace
			// when the file is read back.
			arquivoXml = ComercialNFEUtils.preencheNameSpace(xml, "<infDPEC xmlns=\"\"", "<infDPEC").getBytes();
		} else {
			// Same issue for NFe under enviNFe: the empty declaration is replaced by an explicit
			// declaration of the namespace written in the replacement, so the NFe element keeps
			// the namespace in the serialized text.
			arquivoXml = ComercialNFEUtils.preencheNameSpace(xml, "<NFe xmlns=\"\">", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">").getBytes();
		}

		return arquivoXml;

	}

	/**
	 * Builds the full NFe element for note nuNota. A zero numNota, zero numAleatorio, zero
	 * tpEmisNfe or empty chaveNFE each mean "use the value stored on the note". When
	 * validarChaveNFE is true and no key is found anywhere, it throws before any XML is built.
	 * Both result sets are closed in the finally block, whether generation succeeds or fails.
	 */
	public Element gerarXMLdaNota(boolean validarChaveNFE, String chaveNFE, int numNota, BigDecimal numAleatorio, int tpEmisNfe, int nuNota)
			throws Exception
	{
		Element nfeEl = new Element("NFe");

		ResultSet rsTGFCAB = null;
		ResultSet rsTGFITE = null;
		boolean hasTGFITE;

		try
		{
			// Per-note state is reset here because the same instance serves many notes; without
			// this, weights, totals and package counts would add onto the previous note's values.
			totalItens.reset();
			this.baseStANTPrimeiroItem = 0;
			this.obsPadraoItensNota = new HashSet<>();
			this.infTmpXmlNFe = new InformacoesTmpXmlNFe();

			// Loaded on the first note only; later calls return at once.
			this.iniciaUnidAlternTrib();

			this.queTGFCAB.setNamedParameter("NUNOTA", nuNota);
			rsTGFCAB = this.queTGFCAB.executeQuery();
			rsTGFCAB.next();

			this.queTGFITE.setNamedParameter("NUNOTA", nuNota);
			rsTGFITE = this.queTGFITE.executeQuery();
			// The first row is read here so the loop below can test hasTGFITE; a note without
			// items still gets its header, totals and transport groups.
			hasTGFITE = rsTGFITE.next();

			DynamicVO empVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] {rsTGFCAB.getBigDecimal("CODEMP")});

			this.topVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
					new Object[] {rsTGFCAB.getBigDecimal("CODTIPOPER"), rsTGFCAB.getTimestamp("DHTIPOPER")});
			this.tpvVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao",
					new Object[] {rsTGFCAB.getBigDecimal("CODTIPVENDA"), rsTGFCAB.getTimestamp("DHTIPVENDA")});

			this.parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] {rsTGFCAB.getBigDecimal("CODPARC")});

			// Order matters: tgfdinNota must exist before the item loop reads tax rows,
			// cacheTGFVAR before atualizaTotaisItens, and the presence flags before the import
			// groups are generated.
			this.carregaTGFDIN(rsTGFCAB.getBigDecimal("NUNOTA"));
			this.carregarTGFVAR(rsTGFCAB.getBigDecimal("NUNOTA"));
			this.prepararCurtoCircuitos(rsTGFCAB.getBigDecimal("NUNOTA"));

			// NUNOTA is bound once per note on the per-item queries; the item methods then bind
			// only SEQUENCIA (and SEQDI), and gerarDadosDaCobranca runs queTitulosDaNota with this
			// binding.
			this.queTGFIDI.setNamedParameter("NUNOTA", rsTGFCAB.getInt("NUNOTA"));
			this.queTGFIAD.setNamedParameter("NUNOTA", rsTGFCAB.getInt("NUNOTA"));
			this.queTGFIII.setNamedParameter("NUNOTA", rsTGFCAB.getString("NUNOTA"));
			this.queTGASAF.setNamedParameter("NUNOTA", rsTGFCAB.getString("NUNOTA"));
			this.queTitulosDaNota.setNamedParameter("NUNOTA", rsTGFCAB.getString("NUNOTA"));

			String strChaveNFE;

			// An explicit key wins; otherwise the stored CHAVENFE is used after trimming, and a
			// null column becomes an empty key.
			if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
				strChaveNFE = (rsTGFCAB.getString("CHAVENFE") == null) ? "" : rsTGFCAB.getString("CHAVENFE").trim();
			} else {
				strChaveNFE = chaveNFE;
			}

			if (validarChaveNFE && "".equals(strChaveNFE)) {
				throw new Exception("'Nota não possui a Chave da NFE. Número único: " + rsTGFCAB.getString("NUNOTA"));
			}

			// Loads the per-company complement configuration before the items need it in
			// prepararComplementoDoItem.
			this.prepararVariaveis(rsTGFCAB.getInt("CODEMP"));

			Element infNFeEl = new Element("infNFe");
			infNFeEl.setAttribute("versao", ComercialNFEUtils.getVersaoLayout(rsTGFCAB.getInt("CODEMP"), "NFe"));
			// With an empty key the Id becomes just "NFe".
			infNFeEl.setAttribute("Id", "NFe" + strChaveNFE);

			// gerarIDE writes natOp empty; it is filled in after the item loop once the CFOPs are
			// known.
			infNFeEl.addContent(gerarIDE(strChaveNFE, numNota, numAleatorio, tpEmisNfe, rsTGFCAB, empVO));
			infNFeEl.addContent(gerarEmit(rsTGFCAB, empVO));
			infNFeEl.addContent(gerarDest(rsTGFCAB, empVO));

			Element gerarEntregaEl = gerarEntrega();
			if (gerarEntregaEl != null) {
				infNFeEl.addContent(gerarEntregaEl);
			}

			int nItem = 0;
			// Acumula a Qtd Negociada de todos os itens
			this.infTmpXmlNFe.acumQtdeNeg = 0;
			// A TreeMap keeps the CFOP codes sorted, so the first key is the smallest: items with
			// 6102 and 5102 make natOp take the description of 5102.
			Map cfops = new TreeMap();

			while (hasTGFITE) {
				if (nItem == 0) {
					// Only the first item's BASESTANT is kept, whatever the items' order.
					this.baseStANTPrimeiroItem = rsTGFITE.getDouble("BASESTANT");
				}

				// Items with a zero CFOP do not take part in choosing natOp.
				if (rsTGFITE.getInt("CODCFO") > 0) {
					cfops.put(rsTGFITE.getBigDecimal("CODCFO"), rsTGFITE.getBigDecimal("CODCFO"));
				}

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] {rsTGFITE.getBigDecimal("CODPROD")});

				// Copies the item's USOPROD onto all its tax rows, so gerarISSQNtot can later sum
				// PIS and COFINS of service items only; this must happen inside the loop, before
				// the totals are built.
				this.tgfdinNota.setUsoProd(rsTGFITE.getBigDecimal("SEQUENCIA"), rsTGFITE.getString("USOPROD"));
				atualizaTotaisItens(rsTGFITE, produtoVO);

				this.obsPadraoItensNota.add(rsTGFITE.getInt("CODOBSPADRAO"));
				// Must run before gerarDadosDoProduto and gerarImposto, which read the converted
				// quantity, unit price and unit it leaves in infTmpXmlNFe, and before the quantity
				// is accumulated below.
				prepararItemDaNota(rsTGFCAB.getBigDecimal("CODEMP"), rsTGFITE, produtoVO);

				Element detEl = new Element("det");
				// nItem is incremented before use, so items are numbered from 1 in query order.
				detEl.setAttribute("nItem", String.valueOf(++nItem));
				detEl.addContent(gerarDadosDoProduto(rsTGFCAB, rsTGFITE, produtoVO, empVO));
				detEl.addContent(gerarImposto(rsTGFCAB, empVO, rsTGFITE, produtoVO));

				Element infAdicDoProdutoEl = gerarInfAdicDoProduto(rsTGFITE, produtoVO, rsTGFCAB);
				if (infAdicDoProdutoEl != null) {
					detEl.addContent(infAdicDoProdutoEl);
				}

				infNFeEl.addContent(detEl);

				// Adds the item's quantity after prepararItemDaNota's unit conversion; gerarVol
				// uses this sum as the volume count when a package unit parameter is set.
				this.infTmpXmlNFe.acumQtdeNeg = (this.infTmpXmlNFe.acumQtdeNeg + this.infTmpXmlNFe.qdteNeg);

				hasTGFITE = rsTGFITE.next();
			}

			// Replaces the empty natOp with the description of the smallest CFOP found; with no
			// nonzero CFOP the tag stays empty.
			if (!cfops.isEmpty()) {
				DynamicVO cfoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao",
						new Object[] {cfops.keySet().iterator().next()});

				Element natOpElem = XMLUtils.SimpleXPath.selectSingleNode(infNFeEl, ".//ide/natOp");
				natOpElem.setText(ComercialNFEUtils.trocaCaracterPorEspaco(cfoVO.asString("DESCRCFO")));
			}

			// The total and transport groups are generated after the loop because they read
			// totalItens and infTmpXmlNFe, which only the loop fills.
			infNFeEl.addContent(gerarTotal(rsTGFCAB));
			infNFeEl.addContent(gerarTransp(rsTGFCAB));

			Element cobrEl = gerarDadosDaCobranca(rsTGFCAB);
			if (cobrEl != null) {
				infNFeEl.addContent(cobrEl);
			}

			Element infAdicEl = gerarInformacoesAdicionais(rsTGFCAB);
			if (infAdicEl != null) {
				infNFeEl.addContent(infAdicEl);
			}

			Element gerarInformacoesExportacaoEl = gerarInformacoesExportacao(rsTGFCAB);
			if (gerarInformacoesExportacaoEl != null) {
				infNFeEl.addContent(gerarInformacoesExportacaoEl);
			}

			nfeEl.addContent(infNFeEl);

			return nfeEl;
		} finally {
			// Closing here instead of inside the try lets an exception from any generation step
			// still release both result sets.
			closeResultSet(rsTGFCAB);
			closeResultSet(rsTGFITE);
		}
	}

	/**
	 * Records whether the note has any TGFIDI and any TGFIII rows, so gerarInformacoesImportacao
	 * and gerarImpostodeImportacao can return at once for notes without imports instead of running
	 * one query per item.
	 */
	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception
	{
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;
		try {
			this.queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = this.queTemTGFIDI.executeQuery();
			totalItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			closeResultSet(rsTGFIDI);
		}

		try {
			this.queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = this.queTemTGFIII.executeQuery();
			totalItens.temTGFIII = rsTGFIII.next();
		} finally {
			closeResultSet(rsTGFIII);
		}
	}

	/**
	 * Exceptions from close are swallowed, so a failing close inside a finally block cannot
	 * replace the exception that is already propagating.
	 */
	private void closeResultSet(ResultSet rset) throws Exception
	{
		if (rset != null) {
			try {
				rset.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Adds one item to the note totals. With mode 0, items whose USOPROD is 'D' stay out of value,
	 * discount and weight sums; with mode 1, items whose sequence is in cacheTGFVAR stay out.
	 * Example: an item with VLRTOT 100, VLRDESC 10, QTDNEG 2 and product PESOBRUTO 1.5 adds 100,
	 * 10 and 3.0 to those sums.
	 */
	private void atualizaTotaisItens(ResultSet rset, DynamicVO produtoVO) throws Exception
	{
		String usoProd = rset.getString("USOPROD");
		BigDecimal seq = rset.getBigDecimal("SEQUENCIA");

		// Itens presentes em TGFVAR ficam fora dos totais quando paramIMPITENSNFE == 1
		if (paramIMPITENSNFE != 0 || !"D".equals(usoProd)) {
			if (paramIMPITENSNFE != 1 || !this.cacheTGFVAR.containsKey(seq)) {
				totalItens.VLRTOTPROD += rset.getDouble("VLRTOT");
				totalItens.VLRTOTDESC += rset.getDouble("VLRDESC");
				totalItens.pesoBruto += rset.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
				totalItens.pesoLiq += rset.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
			}
		}

		// Service items feed VLRTOTSERV with their net value (100 - 10 = 90 in the example above);
		// the 'D' exclusion does not apply here, only the TGFVAR one under mode 1.
		if ("S".equals(usoProd)) {
			if (paramIMPITENSNFE != 1 || !this.cacheTGFVAR.containsKey(seq)) {
				totalItens.VLRTOTSERV += rset.getDouble("VLRTOT") - rset.getDouble("VLRDESC");
			}
		}
	}

	/**
	 * Rebuilds the TGFVAR sequence set for each note. In modes other than 1 it stays empty, which
	 * matches atualizaTotaisItens consulting it only in mode 1.
	 */
	private void carregarTGFVAR(BigDecimal nuNota) throws Exception
	{
		this.cacheTGFVAR = new HashMap<>();

		if (paramIMPITENSNFE == 1) {
			ResultSet rset = null;
			try {
				this.queTGFVAR_NFE.setNamedParameter("NUNOTA", nuNota);
				rset = this.queTGFVAR_NFE.executeQuery();
				while (rset.next()) {
					cacheTGFVAR.put(rset.getBigDecimal(1), null);
				}
			} finally {
				closeResultSet(rset);
			}
		}
	}

	/**
	 * Builds the resNFe summary used in a DPEC request: key, recipient document and UF, and the
	 * note value, ICMS and ST amounts formatted with a point and two decimals. Key handling
	 * matches gerarXMLdaNota, including the exception when validarChaveNFE is set and no key
	 * exists.
	 */
	public Element gerarXmlNotaDpec(boolean validarChaveNFE, int nuNota, String chaveNFE) throws Exception
	{
		Element resNFeEl = new Element("resNFe");

		ResultSet rsTGFCAB = null;
		try {
			
			queTGFCAB.setNamedParameter("NUNOTA", nuNota);
			rsTGFCAB = queTGFCAB.executeQuery();
			rsTGFCAB.next();

			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] {rsTGFCAB.getBigDecimal("CODPARC")});

			String strChaveNFE;
			
			if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
				strChaveNFE = (rsTGFCAB.getString("CHAVENFE") == null) ? "" : rsTGFCAB.getString("CHAVENFE").trim();
			} else {
				strChaveNFE = chaveNFE;
			}
			
			if (validarChaveNFE && "".equals(strChaveNFE)) {
				throw new Exception("'Nota não possui a Chave da NFE. Número único: " + rsTGFCAB.getString("NUNOTA"));
			}

			XMLUtils.addContentElement(resNFeEl, "chNFe", strChaveNFE);

			// A transfer movement without a partner but with a negotiating company takes the
			// recipient data from that company instead of the partner.
			if (rsTGFCAB.getString("TIPMOV").equals("T") && rsTGFCAB.getInt("CODPARC") == 0 && rsTGFCAB.getInt("CODEMPNEGOC") != 0) {

				DynamicVO empVONegoc = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
						new Object[] {rsTGFCAB.getBigDecimal("CODEMPNEGOC")});

				XMLUtils.addContentElement(resNFeEl, "CNPJ", (StringUtils.getEmptyAsNull(empVONegoc.asString("CGC")) == null) ? "" : empVONegoc.asString("CGC"));
				XMLUtils.addContentElement(resNFeEl, "UF", (StringUtils.getEmptyAsNull(empVONegoc.asString("Cidade.UnidadeFederativa.UF")) == null) ? "" : empVONegoc.asString("UF"));
			} else {
				String strCNPJ = "";

				// Persons with TIPPESSOA 'F' get a CPF tag, all others a CNPJ tag; when
				// paramCODPAISBRASIL is set and the partner's country differs, the document is
				// written empty.
				if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
					if ((this.paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != this.paramCODPAISBRASIL)) {
						strCNPJ = "";
					} else {
						strCNPJ = parceiroVO.asString("CGC_CPF");
					}
					XMLUtils.addContentElement(resNFeEl, "CPF", strCNPJ);
				} else {
					if ((this.paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != this.paramCODPAISBRASIL)) {
						strCNPJ = "";
					} else {
						strCNPJ = parceiroVO.asString("CGC_CPF");
					}
					XMLUtils.addContentElement(resNFeEl, "CNPJ", strCNPJ);
				}

				XMLUtils.addContentElement(resNFeEl, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			}

			XMLUtils.addContentElement(resNFeEl, "vNF", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));
			XMLUtils.addContentElement(resNFeEl, "vICMS", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRICMS")));
			XMLUtils.addContentElement(resNFeEl, "vST", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRSUBST")));
		} finally {
			closeResultSet(rsTGFCAB);
		}

		return resNFeEl;
	}

	public static void main(String[] args)
	{
		final Locale BRAZIL = new Locale("pt", "BR");
		final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
		final Locale ENGLISH = new Locale("en", "US");
		final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
		final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
		final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
		final DecimalFormat dfValor3_en = new DecimalFormat("###,###,##0.000", DS_POINT);
		final DecimalFormat dfValor4_en = new DecimalFormat("###,###,##0.0000", DS_POINT);
		final DecimalFormat dfValor4_dec_en = new DecimalFormat("###,###,##0.####", DS_POINT);
		final DecimalFormat dfValor4_pt = new DecimalFormat("###,###,##0.0000", DS_COMMA);

		System.out.println(dfValor2_en.format(2.55));
		System.out.println(dfValor2_pt.format(8.55));
	}

	/**
	 * Maps the operation type's NFE flag to the finNFe code: "N" to "1", "C" to "2", "A" to "3";
	 * any other value, empty included, gives an empty tag.
	 */
	private String finalidadeEmissaoNFe(String tipo)
	{
		String result = "";

		if ("N".equals(tipo)) {
			result = "1";
		} else if ("C".equals(tipo)) {
			result = "2";
		} else if ("A".equals(tipo)) {
			result = "3";
		}
		return result;
	}

	/**
	 * COFINS rows are tax code 7 in tgfdinNota; gerarImpFed builds the group.
	 */
	private Element gerarCOFINS(ResultSet rsTGFITE) throws Exception
	{
		return gerarImpFed("COFINS", rsTGFITE);
	}

	/**
	 * Returns null when the note has no titles. Otherwise writes one fat block with the note value
	 * and one dup per title row. queTitulosDaNota is not rebound here; it relies on the NUNOTA
	 * bound in gerarXMLdaNota.
	 */
	private Element gerarDadosDaCobranca(ResultSet rsTGFCAB) throws Exception
	{
		Element cobrEl = null;
		ResultSet rsTitulosDaNota = null;
		try {
			rsTitulosDaNota = this.queTitulosDaNota.executeQuery();
			boolean hasRegister = rsTitulosDaNota.next();
			if (hasRegister) {
				cobrEl = new Element("cobr");

				Element fatEl = new Element("fat");
				XMLUtils.addContentElement(fatEl, "nFat", rsTGFCAB.getString("NUMNOTA"));
				XMLUtils.addContentElement(fatEl, "vOrig", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));
				double vDesc = 0.0;

				if (vDesc > 0) {
					XMLUtils.addContentElement(fatEl, "vDesc", this.dfValor2_en.format(vDesc));
				}

				XMLUtils.addContentElement(fatEl, "vLiq", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));

				cobrEl.addContent(fatEl);

				int parcela = 0;
				while (hasRegister) {
					Element dupEl = new Element("dup");
					parcela++;
					// The installment number is NUMNOTA zero-padded to 9 digits, a dash, and the
					// counter padded to 2: the third title of note 1234 gives "000001234-03".
					XMLUtils.addContentElement(dupEl, "nDup",
							StringUtils.stringZero(Integer.valueOf(rsTGFCAB.getInt("NUMNOTA")), 9) + "-"
									+ StringUtils.stringZero(Integer.valueOf(parcela), 2));
					XMLUtils.addContentElement(dupEl, "dVenc", this.yyyymmddTracoFormat.format(rsTitulosDaNota.getTimestamp("DTVENC")));
					XMLUtils.addContentElement(dupEl, "vDup", this.dfValor2_en.format(rsTitulosDaNota.getDouble("VLRDESDOB")));
					cobrEl.addContent(dupEl);
					hasRegister = rsTitulosDaNota.next();
				}
			}
		} finally {
			closeResultSet(rsTitulosDaNota);
		}
		return cobrEl;
	}

	/**
	 * Writes the prod group. Commercial values come from infTmpXmlNFe as set by
	 * prepararItemDaNota; the taxable unit, quantity and price are recomputed here from the
	 * product's tax-unit row when one exists. After the value tags come the optional DI, veicProd,
	 * med and comb subgroups, in that order.
	 */
	private Element gerarDadosDoProduto(ResultSet rsTGFCAB, ResultSet rsTGFITE,
			DynamicVO produtoVO, DynamicVO empVO) throws Exception {
		
		double qtdeNeg = 0;
		double vlrUnit = 0;
		
		String extIpi   = "";
		
		Element prodEl = new Element("prod");
		boolean isServico = "S".equals(produtoVO.asString("USOPROD"));
		DynamicVO ipiVO = null;
		if (produtoVO.asBigDecimal("CODIPI") != null)
			ipiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{produtoVO.asBigDecimal("CODIPI")});
		
		
		DynamicVO unidAlttribVO = cacheUnidAlternTrib.get(rsTGFITE.getBigDecimal("CODPROD"));
		//Verificar unidade alternativa de tributacao
		String codVol;
		String ceanTrib;
		// Without a tax-unit row the taxable quantity, price and unit equal the commercial ones;
		// cEANTrib comes from the item's GTINTRIBNFE or, outside the hauni mode and with
		// TIPGTINNFE 2, from REFERENCIA.
		if (unidAlttribVO == null) {
			qtdeNeg = infTmpXmlNFe.qdteNeg;
			vlrUnit = infTmpXmlNFe.vlrUnit;
			codVol = infTmpXmlNFe.codVol;
			if (StringUtils.getNullAsEmpty(rsTGFITE.getString("GTINTRIBNFE")).equals(""))			
				ceanTrib = !paramHAUNI && (produtoVO.asInt("TIPGTINNFE") == 2) ? produtoVO.asString("REFERENCIA") : "";
			else
				ceanTrib = rsTGFITE.getString("GTINTRIBNFE");
			
		} else {
			// Conversion uses the raw QTDNEG and VLRUNIT of the item, rounded to 4 places, and
			// only when the tax unit differs from the commercial unit and its factor is not 1.
			// Example: QTDNEG 10, VLRUNIT 5, factor 12 with 'D' gives qTrib 0.8333 and vUnTrib
			// 60.0000; otherwise 120.0000 and 0.4167.
			if (!unidAlttribVO.asString("CODVOL").equals(infTmpXmlNFe.codVol) && (unidAlttribVO.asDouble("QUANTIDADE")!=1)) {
				if ("D".equals(unidAlttribVO.asString("DIVIDEMULTIPLICA"))) {
					qtdeNeg = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("QTDNEG") / unidAlttribVO.asDouble("QUANTIDADE") , 4);
					vlrUnit = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("VLRUNIT") * unidAlttribVO.asDouble("QUANTIDADE") , 4);
				} else {
					qtdeNeg = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("QTDNEG") * unidAlttribVO.asDouble("QUANTIDADE") , 4);
					vlrUnit = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("VLRUNIT") / unidAlttribVO.asDouble("QUANTIDADE") , 4);
				}
			} else {
				qtdeNeg = infTmpXmlNFe.qdteNeg;
				vlrUnit = infTmpXmlNFe.vlrUnit;
			}
			codVol = StringUtils.getEmptyAsNull(unidAlttribVO.asString("CODVOL")) == null ? "" : unidAlttribVO.asString("CODVOL"); 
			if (StringUtils.getNullAsEmpty(rsTGFITE.getString("GTINTRIBNFE")).equals(""))	
				ceanTrib = (unidAlttribVO.asInt("TIPGTINNFE") == 3 ) ? unidAlttribVO.asString("CODBARRA") : "";
			else
				ceanTrib = rsTGFITE.getString("GTINTRIBNFE");
		}

		String ncm;
		// NCM is padded by StringUtils.padl to at least 8 characters, cut to its first 8 and
		// trimmed; when empty and the product has an IPI rate, CODFISIPI of that rate is used
		// instead.
		ncm = produtoVO.asString("NCM") != null ? StringUtils.padl(produtoVO.asString("NCM"), 8).substring(0, 8).trim() : "";
		if ((ipiVO != null)	&& (ncm.equals(""))) {
			ncm = ipiVO.asString("CODFISIPI") != null ? StringUtils.padl(ipiVO.asString("CODFISIPI"), 8).substring(0, 8) : "";
		}
		String codGenero = produtoVO.asBigDecimal("CODGENERO") == null ? "" : produtoVO.asBigDecimal("CODGENERO").toString();
		
		String cEAN = "";
		String cProd = "";
		// PRODUTONFE on the item overrides everything; otherwise the hauni mode prefers REFERENCIA
		// when filled, and every other case writes CODPROD.
		if (StringUtils.getNullAsEmpty(rsTGFITE.getString("PRODUTONFE")).equals("")) {
    		if (paramHAUNI) {
    			if (StringUtils.getNullAsEmpty(produtoVO.asString("REFERENCIA")).equals("")) {
    				cProd = produtoVO.asBigDecimalOrZero("CODPROD").toString();
    			} else {
    				cProd = produtoVO.asString("REFERENCIA");
    			}
    		} else {
    			cProd = produtoVO.asBigDecimalOrZero("CODPROD").toString();
    		}
		} else {
			cProd = rsTGFITE.getString("PRODUTONFE");
		}
		
		XMLUtils.addContentElement(prodEl, "cProd", cProd);		

		if (StringUtils.getNullAsEmpty(rsTGFITE.getString("GTINNFE")).equals("")) {
			cEAN = !paramHAUNI && (produtoVO.asInt("TIPGTINNFE") == 2) ? produtoVO.asString("REFERENCIA") : "";
		} else {
			cEAN = rsTGFITE.getString("GTINNFE");
		}
		
		//Quando o parametro da empresa do liquido no item estiver indicado como 'S' enviamos como valor total do item
		//o valor total menos os descontos (VLRDESC e VLRREPRED), caso esse parâmetro
		//esteja como 'N' enviamos os valores totais sem desmenbrar os descontos.
		
		double dbovProd = 0;
		double dbovDesc = 0;
		// Example with VLRTOT 100, VLRDESC 5 and VLRREPRED 3: with 'S' vProd is 92.00 and no vDesc
		// tag; otherwise vProd is 100.00 and vDesc 8.00.
		if(StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE")).equals("S")) {
			dbovProd = rsTGFITE.getDouble("VLRTOT") - rsTGFITE.getDouble("VLRDESC") - rsTGFITE.getDouble("VLRREPRED");
			dbovDesc = 0;
		} else {
			dbovProd = rsTGFITE.getDouble("VLRTOT");
			dbovDesc = rsTGFITE.getDouble("VLRDESC") + rsTGFITE.getDouble("VLRREPRED");
		}

		
		XMLUtils.addContentElement(prodEl, "cEAN", cEAN);
		XMLUtils.addContentElement(prodEl, "xProd", ComercialNFEUtils.trocaCaracterPorEspaco(produtoVO.asString("DESCRPROD")));
		// Service items carry no NCM, EXTIPI or genero tags.
		if (!isServico) {
			if (!"".equals(ncm)) {
				XMLUtils.addContentElement(prodEl, "NCM", ComercialNFEUtils.trocaCaracterPorEspaco(ncm));	
			}
			
			// EXTIPI is written as "00" when there is no IPI rate or its CODEXNCM is 0; otherwise
			// extIpi stays empty and the tag is left out.
			if (ipiVO == null || ipiVO.asInt("CODEXNCM") == 0) {
				extIpi = "00";
			}
			if (!"".equals(extIpi)) {
				XMLUtils.addContentElement(prodEl, "EXTIPI", ComercialNFEUtils.trocaCaracterPorEspaco(extIpi));
			}		
			if (!"".equals(codGenero)) {
				XMLUtils.addContentElement(prodEl, "genero", ComercialNFEUtils.trocaCaracterPorEspaco(codGenero));
			}
			
		}
		// CFOP is zero-padded to 4 digits.
		XMLUtils.addContentElement(prodEl, "CFOP", StringUtils.stringZero(rsTGFITE.getInt("CODCFO"), 4));
		
		// The commercial unit, quantity and price are the values left by prepararItemDaNota,
		// already converted and, when VLRLIQITEMNFE is 'S', net of the per-unit discount.
		XMLUtils.addContentElement(prodEl, "uCom", infTmpXmlNFe.codVol);
		XMLUtils.addContentElement(prodEl, "qCom", dfValor4_en.format(infTmpXmlNFe.qdteNeg));
		XMLUtils.addContentElement(prodEl, "vUnCom", dfValor4_en.format(infTmpXmlNFe.vlrUnit));	
		XMLUtils.addContentElement(prodEl, "vProd", dfValor2_en.format(dbovProd));
		
		XMLUtils.addContentElement(prodEl, "cEANTrib", ceanTrib);
		XMLUtils.addContentElement(prodEl, "uTrib", codVol);
		
		XMLUtils.addContentElement(prodEl, "qTrib", dfValor4_en.format(qtdeNeg));
		XMLUtils.addContentElement(prodEl, "vUnTrib", dfValor4_en.format(vlrUnit));
		
		double vFrete = 0;
		double vSeg = 0;
			
		if (vFrete > 0) {
			XMLUtils.addContentElement(prodEl, "vFrete", dfValor2_en.format(vFrete));
		}
		if (vSeg > 0) {
			XMLUtils.addContentElement(prodEl, "vSeg", dfValor2_en.format(vSeg));
		}
		// vDesc appears only when the discount computed above is positive, which excludes the
		// net-value mode.
		if (dbovDesc > 0) {
			XMLUtils.addContentElement(prodEl, "vDesc", dfValor2_en.format(dbovDesc));
		}
			
		
		
		//informacoes de importacao
		gerarInformacoesImportacao(rsTGFITE, prodEl);
		
		//informacoes de Veiculos Novos
		Element informacoesVeiculosNovosEl = gerarInformacoesVeiculosNovos(rsTGFCAB, produtoVO);
		if (informacoesVeiculosNovosEl != null) {
			prodEl.addContent(informacoesVeiculosNovosEl);
		}
		//informacoes de medicamentos
		Element InformacoesMedicamentoEl = gerarInformacoesMedicamento(rsTGFCAB, rsTGFITE, produtoVO);
		if (InformacoesMedicamentoEl != null) {
			prodEl.addContent(InformacoesMedicamentoEl);
		}
		
		//informacoes de combustivel
		Element informacoesCombustivelEl = gerarInformacoesCombustivel(rsTGFITE, produtoVO);
		if (informacoesCombustivelEl != null) {
			prodEl.addContent(informacoesCombustivelEl);
		}
		
		return prodEl;
	}

	/**
	 * Builds the dest group from one of two sources: the negotiating company for a transfer
	 * without a partner, or the partner otherwise. Names are cut to 60 characters before character
	 * replacement; IE is cleaned by nroPuroIE as "DEST", which throws on one character or more
	 * than 14.
	 */
	private Element gerarDest(ResultSet rsTGFCAB, DynamicVO empVO) throws Exception {
		
		Element destEl = new Element("dest");
		Element enderDestEl = new Element("enderDest");
		
		// Same transfer rule as gerarXmlNotaDpec, so the summary and the full note name the same
		// recipient.
		if ("T".equals(rsTGFCAB.getString("TIPMOV")) && 
			(rsTGFCAB.getInt("CODPARC") == 0) &&
			(rsTGFCAB.getInt("CODEMPNEGOC") != 0) ) {
			
			DynamicVO empVONegoc = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{rsTGFCAB.getBigDecimal("CODEMPNEGOC")});
			
			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Cidade.NOMECID"));
			String nomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Bairro.NOMEBAI"));
			String nomeEnd = empVONegoc.asString("Endereco.TIPO")+" "+ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Endereco.NOMEEND"));
			
			String telefone = StringUtils.getEmptyAsNull(empVONegoc.asString("TELEFONE")) == null ? "" : empVONegoc.asString("TELEFONE");
			telefone = prepararTelefone(telefone);
			
			String nome = prepararRazaoSocial(paramRAZDESTINADANFE, empVONegoc.asString("RAZAOSOCIAL"), empVONegoc.asString("NOMEFANTASIA"));
			// A 75-character name keeps its first 60 characters; shorter names pass unchanged.
			nome = ComercialNFEUtils.trocaCaracterPorEspaco( (nome.length() >= 60 ? nome.substring(0, 60) : nome) );
			String IE = StringUtils.getEmptyAsNull(empVONegoc.asString("INSCESTAD")) == null ? "" : empVONegoc.asString("INSCESTAD");
			IE = nroPuroIE(IE, "DEST"); 
			String cpl = StringUtils.getEmptyAsNull(empVONegoc.asString("COMPLEMENTO")) == null ? "" : empVONegoc.asString("COMPLEMENTO");
			cpl = ComercialNFEUtils.trocaCaracterPorEspaco(cpl);
			
			XMLUtils.addContentElement(destEl, "CNPJ", empVONegoc.asString("CGC"));
			XMLUtils.addContentElement(destEl, "xNome", nome.trim());
			
			XMLUtils.addContentElement(enderDestEl, "xLgr", nomeEnd.trim());
			XMLUtils.addContentElement(enderDestEl, "nro", StringUtils.getEmptyAsNull(empVONegoc.asString("NUMEND")) == null ? "" : empVONegoc.asString("NUMEND"));
			if (!"".equals(cpl))
				XMLUtils.addContentElement(enderDestEl, "xCpl", cpl);
			XMLUtils.addContentElement(enderDestEl, "xBairro", nomeBai);
			XMLUtils.addContentElement(enderDestEl, "cMun", empVONegoc.asInt("Cidade.CODMUNFIS"));
			XMLUtils.addContentElement(enderDestEl, "xMun", nomeCid);
			XMLUtils.addContentElement(enderDestEl, "UF", empVONegoc.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(enderDestEl, "CEP", nroPuro(empVONegoc.asString("CEP")));
			XMLUtils.addContentElement(enderDestEl, "cPais", StringUtils.stringZero(empVONegoc.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4));
			XMLUtils.addContentElement(enderDestEl, "xPais", ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));
			if (!"".equals(telefone))
				XMLUtils.addContentElement(enderDestEl, "fone", telefone);

			destEl.addContent(enderDestEl);
			
			
			XMLUtils.addContentElement(destEl, "IE", IE);
			String isUF = "";
			if (!"".equals(isUF.trim()))
				XMLUtils.addContentElement(destEl, "ISUF", isUF);
			
		} else {
		
			String lblCNPJ;
			String CNPJ;
			// CPF or CNPJ label by TIPPESSOA 'F'; a partner outside the configured Brazil country
			// code gets an empty number.
			if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
				lblCNPJ = "CPF";
				if ((paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != paramCODPAISBRASIL)) {
					CNPJ = "";
				} else {
					CNPJ = parceiroVO.asString("CGC_CPF");
				}
			} else {
				lblCNPJ = "CNPJ";
				if ((paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != paramCODPAISBRASIL)) {
					CNPJ = "";
				} else {
					CNPJ = parceiroVO.asString("CGC_CPF");
				}
			}
			
			
			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(parceiroVO.asString("Cidade.NOMECID"));
			String nomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(parceiroVO.asString("Bairro.NOMEBAI"));
			String nomeEnd = parceiroVO.asString("Endereco.TIPO")+" "+ComercialNFEUtils.trocaCaracterPorEspaco(parceiroVO.asString("Endereco.NOMEEND"));
			
			String telefone = prepararTelefone(parceiroVO.asString("TELEFONE"));
			
			String nome = prepararRazaoSocial(paramRAZDESTINADANFE, parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
			nome = ComercialNFEUtils.trocaCaracterPorEspaco( (nome.length() >= 60 ? nome.substring(0, 60) : nome) );
			// The partner IE is cleaned first and then may be blanked by prepararIdentInscEstad
			// for persons whose ICMS classification falls in its list.
			String IE = parceiroVO.asString("IDENTINSCESTAD");
			IE = nroPuroIE(IE, "DEST"); 
			IE = prepararIdentInscEstad("DEST", IE, rsTGFCAB.getBigDecimal("NUNOTA"), parceiroVO);
			String cpl = parceiroVO.asString("COMPLEMENTO") == null ? "" : parceiroVO.asString("COMPLEMENTO");
			cpl = ComercialNFEUtils.trocaCaracterPorEspaco(cpl);
			String cep = nroPuro(parceiroVO.asString("CEP"));
					
			
			// For operation types listed in paramTOPNFEINTEGR the recipient becomes the issuing
			// company (CNPJ, IE and name) while the address stays the partner's. With ",100,200,"
			// a CODTIPOPER of 200 matches but 20 does not, because ",20," is not in the list.
			if ((paramTOPNFEINTEGR.indexOf(","+rsTGFCAB.getString("CODTIPOPER")+",")>-1)) {
				lblCNPJ = "CNPJ";
				CNPJ = empVO.asString("CGC");
				IE = nroPuroIE(empVO.asString("INSCESTAD"), "DEST"); 
				nome = prepararRazaoSocial(paramRAZDESTINADANFE, empVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
				nome = ComercialNFEUtils.trocaCaracterPorEspaco( (nome.length() >= 60 ? nome.substring(0, 60) : nome) );
			}
			
			
			XMLUtils.addContentElement(destEl, lblCNPJ, CNPJ);		
			XMLUtils.addContentElement(destEl, "xNome", nome.trim());		
			
			XMLUtils.addContentElement(enderDestEl, "xLgr", nomeEnd.trim());
			XMLUtils.addContentElement(enderDestEl, "nro", StringUtils.getEmptyAsNull(parceiroVO.asString("NUMEND")) == null ? "" : parceiroVO.asString("NUMEND"));
			if (!"".equals(cpl))
				XMLUtils.addContentElement(enderDestEl, "xCpl", cpl);
			XMLUtils.addContentElement(enderDestEl, "xBairro", nomeBai);
			XMLUtils.addContentElement(enderDestEl, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
			XMLUtils.addContentElement(enderDestEl, "xMun", nomeCid);	
			XMLUtils.addContentElement(enderDestEl, "UF", StringUtils.getEmptyAsNull(parceiroVO.asString("Cidade.UnidadeFederativa.UF")) == null ? "" : parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			// In this branch CEP and phone are omitted when empty, unlike the transfer branch,
			// which writes CEP unconditionally.
			if (!"".equals(cep))
				XMLUtils.addContentElement(enderDestEl, "CEP", cep);
			XMLUtils.addContentElement(enderDestEl, "cPais",  StringUtils.stringZero(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4));
			XMLUtils.addContentElement(enderDestEl, "xPais", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")) == null ? "" : parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));
			if (!"".equals(telefone))
				XMLUtils.addContentElement(enderDestEl, "fone", telefone);
			
			destEl.addContent(enderDestEl);
			
			XMLUtils.addContentElement(destEl, "IE", IE);
			
			// ISUF is written from the partner complement's SUFRAMA code only when that code is
			// non-blank.
			DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");
			if (cplParcVO!=null) {
				String isUF = cplParcVO.asString("CODSUFRAMA");
				if ((isUF != null) && (!"".equals(isUF.trim()))) {
					XMLUtils.addContentElement(destEl, "ISUF", isUF);
				}
			}
		}
		return destEl;
	}

	/**
	 * Builds the emit group from the company record. IEST is added to emitEl before enderEmit, so
	 * the element order is CNPJ, xNome, xFant, optional IEST, enderEmit, IE. The emitter IE goes
	 * through nroPuroIE as "EMIT", so no digits become "0".
	 */
	private Element gerarEmit(ResultSet rsTGFCAB, DynamicVO empVO) throws Exception {
		Element emitEl = new Element("emit");
		Element enderEmitEl = new Element("enderEmit");

		// inscricaoEstadualST reads the partner's UF, so parceiroVO must already be loaded for
		// this note.
		String strIEST = inscricaoEstadualST(rsTGFCAB, empVO, parceiroVO);
		String strNomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("Cidade.NOMECID"));
		String strNomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("Bairro.NOMEBAI"));
		String strNomeEnd = empVO.asString("Endereco.TIPO") + " " + ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("Endereco.NOMEEND"));
		String strTel     = prepararTelefone(StringUtils.getEmptyAsNull(empVO.asString("TELEFONE")) == null ? "" : empVO.asString("TELEFONE"));

		XMLUtils.addContentElement(emitEl, "CNPJ", empVO.asString("CGC"));
		XMLUtils.addContentElement(emitEl, "xNome",  ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("RAZAOSOCIAL")));
		XMLUtils.addContentElement(emitEl, "xFant",  ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("NOMEFANTASIA")));

		XMLUtils.addContentElement(enderEmitEl, "xLgr", strNomeEnd);
		XMLUtils.addContentElement(enderEmitEl, "nro", StringUtils.getEmptyAsNull(empVO.asString("NUMEND")) == null ? "" : empVO.asString("NUMEND"));

		String xCpl = StringUtils.getEmptyAsNull(empVO.asString("COMPLEMENTO")) == null ? "" : empVO.asString("COMPLEMENTO").trim();
		if (!"".equals(xCpl)) {
			XMLUtils.addContentElement(enderEmitEl, "xCpl", ComercialNFEUtils.trocaCaracterPorEspaco(xCpl));
		}

		XMLUtils.addContentElement(enderEmitEl, "xBairro", strNomeBai);
		XMLUtils.addContentElement(enderEmitEl, "cMun", empVO.asInt("Cidade.CODMUNFIS"));
		XMLUtils.addContentElement(enderEmitEl, "xMun", strNomeCid);
		XMLUtils.addContentElement(enderEmitEl, "UF", empVO.asString("Cidade.UnidadeFederativa.UF"));
		XMLUtils.addContentElement(enderEmitEl, "CEP", nroPuro(empVO.asString("CEP")));
		XMLUtils.addContentElement(enderEmitEl, "cPais", StringUtils.stringZero(Integer.valueOf(empVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4));
		XMLUtils.addContentElement(enderEmitEl, "xPais", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(empVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")) == null ? "" : empVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));

		if (!"".equals(strTel)) {
			XMLUtils.addContentElement(enderEmitEl, "fone", strTel);
		}

		if (!"".equals(strIEST)) {
			XMLUtils.addContentElement(emitEl, "IEST", strIEST);
		}

		emitEl.addContent(enderEmitEl);
		XMLUtils.addContentElement(emitEl, "IE", nroPuroIE(StringUtils.getEmptyAsNull(empVO.asString("INSCESTAD")) == null ? "" : empVO.asString("INSCESTAD"), "EMIT"));
		return emitEl;
	}

	/**
	 * Returns a delivery block only for a non-person partner whose complement names a delivery
	 * address that is nonzero and differs from the main address; otherwise null.
	 */
	private Element gerarEntrega() throws Exception {
		Element entregaEl = null;

		DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");

		if ((cplParcVO != null) && (!"F".equals(parceiroVO.asString("TIPPESSOA"))) && (cplParcVO.asInt("CODENDENTREGA") != 0) && (cplParcVO.asInt("CODENDENTREGA") != parceiroVO.asInt("CODEND"))) {

			entregaEl = new Element("entrega");

			String CNPJ = parceiroVO.asString("CGC_CPF");

			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("Cidade.NOMECID"));
			String nomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("Bairro.NOMEBAI"));
			String nomeEnd = cplParcVO.asString("Endereco.TIPO") + " " + ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("Endereco.NOMEEND"));

			XMLUtils.addContentElement(entregaEl, "CNPJ", CNPJ);
			XMLUtils.addContentElement(entregaEl, "xLgr", nomeEnd);
			XMLUtils.addContentElement(entregaEl, "nro", cplParcVO.asString("NUMENTREGA"));

			String xCpl = ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("COMPLENTREGA"));
			if (!"".equals(xCpl)) {
				XMLUtils.addContentElement(entregaEl, "xCpl", xCpl);
			}

			XMLUtils.addContentElement(entregaEl, "xBairro", nomeBai);
			XMLUtils.addContentElement(entregaEl, "cMun", cplParcVO.asInt("Cidade.CODMUNFIS"));
			XMLUtils.addContentElement(entregaEl, "xMun", nomeCid);
			XMLUtils.addContentElement(entregaEl, "UF", StringUtils.getEmptyAsNull(cplParcVO.asString("Cidade.UnidadeFederativa.UF")) == null ? "" : cplParcVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		return entregaEl;
	}

	/**
	 * Builds ICMSTot. PIS and COFINS are summed over every tax row of codes 6 and 7 in tgfdinNota.
	 * In net-value mode vProd subtracts item discounts, VLRREPREDTOT, VLRDESCSERV and, without
	 * SUFRAMA, PIS and COFINS: 1000 - 50 - 20 - 0 - 92.50 gives 837.50. Otherwise vProd is the
	 * gross 1000 and vDesc gathers the discounts instead.
	 */
	private Element gerarICMSTotal(ResultSet rsTGFCAB) throws Exception {
		Element icmsTotEl = new Element("ICMSTot");
		double curPIS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return row.CODIMP.intValue() == 6 ? row.VALOR : 0.0D;
			}
		});
		double curCOFINS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return row.CODIMP.intValue() == 7 ? row.VALOR : 0.0D;
			}
		});
		double curFRETE = 0.0D;

		// Freight counts unless TIPFRETE is 'N'.
		if (!"N".equals(rsTGFCAB.getString("TIPFRETE"))) {
			curFRETE = rsTGFCAB.getDouble("VLRFRETE");
		}

		double curVlrProd = 0.0;
		double curVlrDesc = 0.0;
		double curBASEICMS = 0.0;
		double curVLRICMS = 0.0;

		DynamicVO empVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { rsTGFCAB.getBigDecimal("CODEMP") });

		// A partner with a SUFRAMA code changes both the discount sums and the ICMS base below.
		boolean suframaVazio = StringUtils.isEmpty(this.parceiroVO.asString("ComplementoParc.CODSUFRAMA"));

		if (StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE")).equals("S")) {
			curVlrProd = this.totalItens.VLRTOTPROD - this.totalItens.VLRTOTDESC - rsTGFCAB.getDouble("VLRREPREDTOT") - rsTGFCAB.getDouble("VLRDESCSERV") - (suframaVazio ? curPIS + curCOFINS : 0.0D);

			curVlrDesc = rsTGFCAB.getDouble("VLRDESCTOT");
		} else {
			curVlrProd = this.totalItens.VLRTOTPROD;

			curVlrDesc = rsTGFCAB.getDouble("VLRDESCTOT") + (suframaVazio ? rsTGFCAB.getDouble("VLRREPREDTOT") : 0.0D) + rsTGFCAB.getDouble("VLRDESCSERV") + this.totalItens.VLRTOTDESC;
		}

		// ICMS base and value are reported only for companies outside SIMPLES and partners without
		// SUFRAMA; every other case writes zeros.
		if (!"S".equals(empVO.asString("SIMPLES"))) {
			if (suframaVazio) {
				curBASEICMS = rsTGFCAB.getDouble("BASEICMS");
				curVLRICMS = rsTGFCAB.getDouble("VLRICMS");
			} else {
				curBASEICMS = 0.0D;
				curVLRICMS = 0.0D;
			}
		} else {
			curBASEICMS = 0.0D;
			curVLRICMS = 0.0D;
		}

		XMLUtils.addContentElement(icmsTotEl, "vBC", this.dfValor2_en.format(curBASEICMS));
		XMLUtils.addContentElement(icmsTotEl, "vICMS", this.dfValor2_en.format(curVLRICMS));
		XMLUtils.addContentElement(icmsTotEl, "vBCST", this.dfValor2_en.format(rsTGFCAB.getDouble("BASESUBSTIT")));
		XMLUtils.addContentElement(icmsTotEl, "vST", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRSUBST")));
		XMLUtils.addContentElement(icmsTotEl, "vProd", this.dfValor2_en.format(curVlrProd));
		XMLUtils.addContentElement(icmsTotEl, "vFrete", this.dfValor2_en.format(curFRETE));
		XMLUtils.addContentElement(icmsTotEl, "vSeg", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRSEG")));
		XMLUtils.addContentElement(icmsTotEl, "vDesc", this.dfValor2_en.format(curVlrDesc));
		// Import tax total accumulated by gerarImpostodeImportacao during the item loop, which is
		// why totals must follow the loop.
		XMLUtils.addContentElement(icmsTotEl, "vII", this.dfValor2_en.format(this.infTmpXmlNFe.totalImpImportacao));
		XMLUtils.addContentElement(icmsTotEl, "vIPI",  this.dfValor2_en.format(rsTGFCAB.getDouble("VLRIPI")));
		XMLUtils.addContentElement(icmsTotEl, "vPIS", this.dfValor2_en.format(curPIS));
		XMLUtils.addContentElement(icmsTotEl, "vCOFINS", this.dfValor2_en.format(curCOFINS));
		// vOutro is the sum of VLRDESTAQUE, VLRJURO and VLREMB.
		XMLUtils.addContentElement(icmsTotEl, "vOutro", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRDESTAQUE") + rsTGFCAB.getDouble("VLRJURO") + rsTGFCAB.getDouble("VLREMB")));
		XMLUtils.addContentElement(icmsTotEl, "vNF", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));
		return icmsTotEl;
	}

	/**
	 * Returns the description of a stock location, reading each location once per instance through
	 * cacheLocalEstoque; when BigDecimalUtil.isEmpty reports the code empty it returns null, which
	 * the caller turns into an empty string.
	 */
	private String getDescricaoLocal(BigDecimal codLocal) throws Exception {
		if (!BigDecimalUtil.isEmpty(codLocal)) {
			DynamicVO localVO = this.cacheLocalEstoque.get(codLocal);
			if (localVO == null) {
				localVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { codLocal });
				this.cacheLocalEstoque.put(codLocal, localVO);
			}
			return localVO.asString("DESCRLOCAL");
		}
		return null;
	}

	/**
	 * Builds the ide group. Arguments of zero or an empty key fall back to the values on the note,
	 * emission type 3 is written as 2, and the check digit is the last character of the key. natOp
	 * is left empty here and filled after the item loop.
	 */
	private Element gerarIDE(String chaveNFE, int numNota, BigDecimal numAleatorio, int tpEmisNfe, ResultSet rsTGFCAB, DynamicVO empVO) throws Exception {
		Element ideEl = new Element("ide");
		Element refNFEl;
		Element nfRefEl;
		String strDTENTSAI = "";

		int intSerieNota = ComercialNFEUtils.getSerieValidada(rsTGFCAB.getString("SERIENOTA"), "");

		// dSaiEnt is written only when the operation type has NFESEMDTENTSAI set to 'N'.
		if ((StringUtils.getEmptyAsNull(this.topVO.asString("NFESEMDTENTSAI")) != null && (this.topVO.asString("NFESEMDTENTSAI").equals("N")))) {
			strDTENTSAI = yyyymmddTracoFormat.format(rsTGFCAB.getTimestamp("DTENTSAI"));
		}

		String strDV;
		int intNumNota;
		BigDecimal intNumAleatorio;
		int intTpEmisNfe;
		if ("".equals(chaveNFE)) {
			chaveNFE = rsTGFCAB.getString("CHAVENFE") == null ? "" : rsTGFCAB.getString("CHAVENFE").trim();
		}

		if (numNota == 0) {
			intNumNota = rsTGFCAB.getInt("NUMNOTA");
		} else {
			intNumNota = numNota;
		}

		if (numAleatorio.intValue() == 0) {
			intNumAleatorio = rsTGFCAB.getBigDecimal("NUMALEATORIO");
		} else {
			intNumAleatorio = numAleatorio;
		}

		if (tpEmisNfe == 0) {
			intTpEmisNfe = rsTGFCAB.getInt("TPEMISNFE");
		} else {
			intTpEmisNfe = tpEmisNfe;
		}

		if (intTpEmisNfe == 3) {
			intTpEmisNfe = 2;
		}

		// For a key ending in 7 cDV is "7"; with no key the tag is empty.
		strDV = "".equals(chaveNFE) ? "" : chaveNFE.substring(chaveNFE.length() - 1);

		XMLUtils.addContentElement(ideEl, "cUF", empVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideEl, "cNF", StringUtils.stringZero(intNumAleatorio, 9));
		XMLUtils.addContentElement(ideEl, "natOp", "");

		// Payment indicator from the negotiation type's SUBTIPOVENDA, mapped by
		// indicaFormaPagamento.
		XMLUtils.addContentElement(ideEl, "indPag", indicaFormaPagamento(tpvVO.asString("SUBTIPOVENDA")));

		XMLUtils.addContentElement(ideEl, "mod", ComercialNFEUtils.getCodModDocGov(this.topVO.asInt("CODMODDOC")));

		XMLUtils.addContentElement(ideEl, "serie", intSerieNota);
		XMLUtils.addContentElement(ideEl, "nNF", intNumNota);

		XMLUtils.addContentElement(ideEl, "dEmi", yyyymmddTracoFormat.format(rsTGFCAB.getTimestamp("DTNEG")));

		if (!strDTENTSAI.equals("")) {
			XMLUtils.addContentElement(ideEl, "dSaiEnt", strDTENTSAI);
		}

		// tpNF is 0 when the operation type's ATUALLIVFIS is 'E' and 1 otherwise.
		XMLUtils.addContentElement(ideEl, "tpNF", "E".equals(topVO.asString("ATUALLIVFIS")) ? "0" : "1");

		XMLUtils.addContentElement(ideEl, "cMunFG", empVO.asInt("Cidade.CODMUNFIS"));

		// Adds NFref only when nfeDeOrigem finds a released origin note for an operation type
		// marked to reference one.
		refNFEl = nfeDeOrigem(rsTGFCAB);
		if (refNFEl != null) {
			nfRefEl = new Element("NFref");
			nfRefEl.addContent(refNFEl);
			ideEl.addContent(nfRefEl);
		}

		// tpImp is 2 when the company's TIPODANFE is 'P', otherwise 1.
		XMLUtils.addContentElement(ideEl, "tpImp", "P".equals(empVO.asString("EmpresaFinanceiro.TIPODANFE")) ? "2" : "1");

		XMLUtils.addContentElement(ideEl, "tpEmis", intTpEmisNfe);

		XMLUtils.addContentElement(ideEl, "cDV", strDV);

		XMLUtils.addContentElement(ideEl, "tpAmb", StringUtils.getEmptyAsNull(empVO.asString("EmpresaFinanceiro.NFE")) == null ? "" : empVO.asString("EmpresaFinanceiro.NFE"));

		XMLUtils.addContentElement(ideEl, "finNFe", finalidadeEmissaoNFe(StringUtils.getNullAsEmpty(this.topVO.asString("NFE"))));

		XMLUtils.addContentElement(ideEl, "procEmi", "0");

		XMLUtils.addContentElement(ideEl, "verProc", this.paramVersaoSistema);

		XMLUtils.printFromDebug(ideEl);
		return ideEl;
	}

	/**
	 * Returns null unless the note has both a service total and a nonzero VLRISS. PIS and COFINS
	 * here count only rows whose usoProd is 'S', which setUsoProd filled during the item loop.
	 */
	private Element gerarISSQNtot(ResultSet rsTGFCAB) throws Exception {
		Element issqnTotEl = null;
		double curPIS = 0.0D;
		double curCOFINS = 0.0D;

		if ((this.totalItens.VLRTOTSERV == 0.0D) || (rsTGFCAB.getDouble("VLRISS") == 0.0D)) {
			return issqnTotEl;
		}

		curPIS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return (row.CODIMP.intValue() == 6) && ("S".equals(row.usoProd)) ? row.VALOR : 0.0D;
			}

		});
		curCOFINS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return (row.CODIMP.intValue() == 7) && ("S".equals(row.usoProd)) ? row.VALOR : 0.0D;
			}

		});

		issqnTotEl = new Element("ISSQNtot");

		XMLUtils.addContentElement(issqnTotEl, "vServ", this.dfValor2_en.format(this.totalItens.VLRTOTSERV));
		XMLUtils.addContentElement(issqnTotEl, "vBC", this.dfValor2_en.format(rsTGFCAB.getDouble("BASEISS")));
		XMLUtils.addContentElement(issqnTotEl, "vISS", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRISS")));
		XMLUtils.addContentElement(issqnTotEl, "vPIS", this.dfValor2_en.format(curPIS));
		XMLUtils.addContentElement(issqnTotEl, "vCOFINS", this.dfValor2_en.format(curCOFINS));
		return issqnTotEl;
	}

	/**
	 * One row of tgfdinNota for an item sequence and a tax code. usoProd is not read from the
	 * query; setUsoProd fills it during the item loop.
	 */
	private static class TgfDinRow {

		double ALIQUOTA;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double BASE;
		double BASERED;
		double VLRREPRED;
		double PAUTA;
		double VALOR;
		BigDecimal SEQUENCIA;
		BigDecimal CODIMP;
		String usoProd;
	}

	/**
	 * Chooses the ICMS subgroup by the item's CODTRIB, reading the code 1 row for own ICMS and the
	 * code 2 row for substitution. A missing row yields zeros. CODTRIB values outside the handled
	 * ones return an ICMS element with no child.
	 */
	private Element gerarIcmsDoProduto(ResultSet rsTGFITE, DynamicVO produtoVO)
			throws Exception {
		Element icmsEl = new Element("ICMS");
		double percAux = 0;
		double baseAux = 0;
		double aliq = 0;
		double valor = 0;
		double vicmsst = 0;
        double vbcst = 0;
		String pMVAST = "";
		String modBC = "";
		String modBCST = "";
		String origemProduto = StringUtils
				.getEmptyAsNull(produtoVO.asString("ORIGPROD")) == null ? ""
				: produtoVO.asString("ORIGPROD");
		// Missing base modes default to "3" for ICMS and "4" for ICMS ST.
		if (rsTGFITE.getString("BASICMMOD") == null) {
			modBC = "3";
		} else {
			modBC = rsTGFITE.getString("BASICMMOD");
		}
		if (rsTGFITE.getString("BASICMSTMOD") == null) {
			modBCST = "4";
		} else {
			modBCST = rsTGFITE.getString("BASICMSTMOD");
		}
		int codTributacao = rsTGFITE.getInt("CODTRIB");
		// The literal 00 is the integer 0, so this branch handles CODTRIB 0.
		if (codTributacao == 00) {
			Element icms00El = new Element("ICMS00");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			XMLUtils.addContentElement(icms00El, "orig", origemProduto);
			XMLUtils.addContentElement(icms00El, "CST",
					StringUtils.stringZero(00, 2));
			XMLUtils.addContentElement(icms00El, "modBC", modBC);
			if (tgfdin != null) {
				XMLUtils.addContentElement(icms00El, "vBC",
						dfValor2_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(icms00El, "pICMS",
						dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(icms00El, "vICMS",
						dfValor2_en.format(tgfdin.VALOR));
			} else {
				XMLUtils.addContentElement(icms00El, "vBC",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms00El, "pICMS",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms00El, "vICMS",
						dfValor2_en.format(0));
			}
			icmsEl.addContent(icms00El);
		} else if (codTributacao == 10) {
			Element icms10El = new Element("ICMS10");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			XMLUtils.addContentElement(icms10El, "orig", origemProduto);
			XMLUtils.addContentElement(icms10El, "CST", 10);
			XMLUtils.addContentElement(icms10El, "modBC", modBC);
			if (tgfdin != null) {
				XMLUtils.addContentElement(icms10El, "vBC",
						dfValor2_en.format(tgfdin.BASERED));
				XMLUtils.addContentElement(icms10El, "pICMS",
						dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(icms10El, "vICMS",
						dfValor2_en.format(tgfdin.VALOR));
			} else {
				XMLUtils.addContentElement(icms10El, "vBC",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms10El, "pICMS",
						dfValor2_en.format(0));
				XMLUtils.addContentElement(icms10El, "vICMS",
						dfValor2_en.format(0));
			}
			// tax code 2 holds the ICMS substitution (ST) values
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			percAux = 0.0;
			baseAux = 0.0;
			pMVAST = "";
			aliq = 0.0;
			valor = 0.0;
			if (tgfdin != null) {
				// reduction percentage derived from the reduced base
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				} 
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms10El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms10El, "pMVAST", pMVAST);
			// pRedBCST appears only when the ST base was actually reduced.
			if (percAux > 0.0) 
				XMLUtils.addContentElement(icms10El, "pRedBCST", dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms10El, "vBCST",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms10El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms10El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms10El);
		} else if (codTributacao == 20) {
			Element icms20El = new Element("ICMS20");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0;
			baseAux = 0;
			valor = 0;
			aliq = 0;
			if (tgfdin != null) {
				// Reduction percentage: BASE 200 and BASERED 150 give 150 / 200 * 100 = 75.00, so
				// pRedBC is 25.00; with no reduction, or BASE 0, it stays 0.
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				valor = tgfdin.VALOR;
				aliq = tgfdin.ALIQUOTA;
			}
			XMLUtils.addContentElement(icms20El, "orig", origemProduto);
			XMLUtils.addContentElement(icms20El, "CST", 20);
			XMLUtils.addContentElement(icms20El, "modBC", modBC);
			XMLUtils.addContentElement(icms20El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms20El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms20El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms20El, "vICMS",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms20El);
		} else if (codTributacao == 30) {
			// ICMS30 carries only substitution values, taken from the code 2 row's full BASE
			// rather than BASERED.
			Element icms30El = new Element("ICMS30");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			pMVAST = "";
			double base = 0;
			aliq = 0;
			valor = 0;
			if (tgfdin != null) {
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				} 
				base = tgfdin.BASE;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms30El, "orig", origemProduto);
			XMLUtils.addContentElement(icms30El, "CST", 30);
			XMLUtils.addContentElement(icms30El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms30El, "pMVAST", pMVAST);
			XMLUtils.addContentElement(icms30El, "vBCST",
					dfValor2_en.format(base));
			XMLUtils.addContentElement(icms30El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms30El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms30El);
		} else if (codTributacao == 40 || codTributacao == 41
				|| codTributacao == 50) {
			// CODTRIB 40, 41 and 50 share the ICMS40 group, which carries only the origin and the
			// actual CST.
			Element icms40El = new Element("ICMS40");
			XMLUtils.addContentElement(icms40El, "orig", origemProduto);
			XMLUtils.addContentElement(icms40El, "CST",
					StringUtils.stringZero(rsTGFITE.getInt("CODTRIB"), 2));
			icmsEl.addContent(icms40El);
		} else if (codTributacao == 51) {
			Element icms51El = new Element("ICMS51");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0;
			baseAux = 0;
			valor = 0;
			aliq = 0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				valor = tgfdin.VALOR;
				aliq = tgfdin.ALIQUOTA;
			}
			XMLUtils.addContentElement(icms51El, "orig", origemProduto);
			XMLUtils.addContentElement(icms51El, "CST", 51);
			XMLUtils.addContentElement(icms51El, "modBC", modBC);
			XMLUtils.addContentElement(icms51El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms51El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms51El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms51El, "vICMS",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms51El);
		} else if (codTributacao == 60) {
			// ICMS60 is written with zero ST base and value.
			Element icms60El = new Element("ICMS60");
			vicmsst = 0;
	        vbcst = 0;
			XMLUtils.addContentElement(icms60El, "orig", origemProduto);
			XMLUtils.addContentElement(icms60El, "CST", 60);
            XMLUtils.addContentElement(icms60El, "vBCST", dfValor2_en.format(vbcst));
            XMLUtils.addContentElement(icms60El, "vICMSST", dfValor2_en.format(vicmsst));
			icmsEl.addContent(icms60El);
		} else if (codTributacao == 70) {
			// ICMS70 writes own ICMS from the code 1 row and then ST from the code 2 row, each
			// with its own reduction percentage; the variables are reset in between so a missing
			// ST row gives zeros rather than the ICMS figures.
			Element icms70El = new Element("ICMS70");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0;
			baseAux = 0;
			valor = 0;
			aliq = 0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms70El, "orig", origemProduto);
			XMLUtils.addContentElement(icms70El, "CST", 70);
			XMLUtils.addContentElement(icms70El, "modBC", modBC);		
			XMLUtils.addContentElement(icms70El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms70El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms70El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms70El, "vICMS",
					dfValor2_en.format(valor));
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			percAux = 0;
			baseAux = 0;
			aliq = 0;
			valor = 0;
			pMVAST = "";
			if (tgfdin != null) {
				if (tgfdin.BASE > 0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				valor = tgfdin.VALOR;
				aliq = tgfdin.ALIQUOTA;
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				} 
			}
			XMLUtils.addContentElement(icms70El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms70El, "pMVAST", pMVAST);
			if(percAux>0.0)
				XMLUtils.addContentElement(icms70El, "pRedBCST", dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms70El, "vBCST",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms70El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms70El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms70El);
		} else if (codTributacao == 90) {
			// Same two-part layout as ICMS70, with vBC written before pRedBC.
			Element icms90El = new Element("ICMS90");
			TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(1));
			percAux = 0.0;
			baseAux = 0.0;
			aliq = 0.0;
			valor = 0.0;
			if (tgfdin != null) {
				if (tgfdin.BASE > 0.0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
			}
			XMLUtils.addContentElement(icms90El, "orig", origemProduto);
			XMLUtils.addContentElement(icms90El, "CST", 90);
			XMLUtils.addContentElement(icms90El, "modBC", modBC);
			XMLUtils.addContentElement(icms90El, "vBC",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms90El, "pRedBC",
					dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms90El, "pICMS",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms90El, "vICMS",
					dfValor2_en.format(valor));
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
					BigDecimal.valueOf(2));
			percAux = 0.0;
			baseAux = 0.0;
			aliq = 0.0;
			valor = 0.0;
			pMVAST = "";
			if (tgfdin != null) {
				if (tgfdin.BASE > 0.0 && tgfdin.BASERED < tgfdin.BASE) {
					percAux = 100
							- BigDecimalUtil.getRoundedDouble((tgfdin.BASERED / tgfdin.BASE) * 100, 2);
				}
				baseAux = tgfdin.BASERED;
				aliq = tgfdin.ALIQUOTA;
				valor = tgfdin.VALOR;
				if (tgfdin.IVA != 0.0) {
					pMVAST = dfValor2_en.format(tgfdin.IVA);
				}
			}
			XMLUtils.addContentElement(icms90El, "modBCST", modBCST);
			if (!"".equals(pMVAST)) 
				XMLUtils.addContentElement(icms90El, "pMVAST", pMVAST);
	        if(percAux>0.0)
		        XMLUtils.addContentElement(icms90El, "pRedBCST", dfValor2_en.format(percAux));
			XMLUtils.addContentElement(icms90El, "vBCST",
					dfValor2_en.format(baseAux));
			XMLUtils.addContentElement(icms90El, "pICMSST",
					dfValor2_en.format(aliq));
			XMLUtils.addContentElement(icms90El, "vICMSST",
					dfValor2_en.format(valor));
			icmsEl.addContent(icms90El);
		}
		return icmsEl;
	}

	/**
	 * Builds the PIS, COFINS or CSSL group of an item from its tax row (codes 6, 7 and 9). Any
	 * other name returns null. A missing row, or a CST outside the listed values (for example 5),
	 * leaves the group without a child, which gerarImposto turns into an exception for PIS and
	 * COFINS.
	 */
	private Element gerarImpFed(String nomeImp, ResultSet rsTGFITE)
			throws Exception {
		Element nomeImpEl = new Element(nomeImp);
		// maps the tax name to its dynamic tax code
		int codImp = 0;
		if ("PIS".equals(nomeImp)){
			codImp=6;
		} else if ("COFINS".equals(nomeImp)) {
			codImp=7;
		} else if ("CSSL".equals(nomeImp)) {
			codImp=9;
		} else {
			return null;
		}
		TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"),
				BigDecimal.valueOf(codImp));
		if (tgfdin != null) {
			int cst = tgfdin.CST;
			// CST 1 and 2 use base and rate; CST 3 uses quantity and per-unit value with 4
			// decimals; CST 4 and 6 to 9 only declare the CST; CST 99 picks quantity or percentage
			// form from PERCVLR.
			if (cst == 1 || cst == 2) {
				Element nomeImpAliqEl = new Element(nomeImp + "Aliq");
				XMLUtils.addContentElement(nomeImpAliqEl, "CST",
						StringUtils.stringZero(cst, 2));
				XMLUtils.addContentElement(nomeImpAliqEl, "vBC",
						dfValor2_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(nomeImpAliqEl, "p" + nomeImp,
						dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(nomeImpAliqEl, "v" + nomeImp,
						dfValor2_en.format(tgfdin.VALOR));
				nomeImpEl.addContent(nomeImpAliqEl);
			} else if (cst == 3) {
				Element nomeImpQtdeEl = new Element(nomeImp + "Qtde");
				XMLUtils.addContentElement(nomeImpQtdeEl, "CST",
						StringUtils.stringZero(cst, 2));
				XMLUtils.addContentElement(nomeImpQtdeEl, "qBCProd",
						dfValor4_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(nomeImpQtdeEl, "vAliqProd",
						dfValor4_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(nomeImpQtdeEl, "v" + nomeImp,
						dfValor2_en.format(tgfdin.VALOR));
				nomeImpEl.addContent(nomeImpQtdeEl);
			} else if (cst == 4 || cst == 6 || cst == 7 || cst == 8 || cst == 9) {
				Element nomeImpNTEl = new Element(nomeImp + "NT");
				XMLUtils.addContentElement(nomeImpNTEl, "CST",
						StringUtils.stringZero(cst, 2));
				nomeImpEl.addContent(nomeImpNTEl);
			} else if (cst == 99) {
				Element nomeImpOutrEl = new Element(nomeImp + "Outr");
				XMLUtils.addContentElement(nomeImpOutrEl, "CST",
						StringUtils.stringZero(cst, 2));
				// PERCVLR 'V' means the base and rate are a quantity and a per-unit value, written
				// with 4 decimals.
				if ("V".equals(tgfdin.PERCVLR)) {
					XMLUtils.addContentElement(nomeImpOutrEl, "qBCProd",
							dfValor4_en.format(tgfdin.BASE));
					XMLUtils.addContentElement(nomeImpOutrEl, "vAliqProd",
							dfValor4_en.format(tgfdin.ALIQUOTA));
				} else {
					XMLUtils.addContentElement(nomeImpOutrEl, "vBC",
							dfValor2_en.format(tgfdin.BASE));
					XMLUtils.addContentElement(nomeImpOutrEl,
							"p" + nomeImp,
							dfValor2_en.format(tgfdin.ALIQUOTA));
				}
				XMLUtils.addContentElement(nomeImpOutrEl, "v" + nomeImp,
						dfValor2_en.format(tgfdin.VALOR));
				nomeImpEl.addContent(nomeImpOutrEl);
			}

		}
		return nomeImpEl;
	}

	/**
	 * Assembles an item's imposto block in the order ICMS, IPI, import tax, PIS, COFINS, ISSQN.
	 * PIS and COFINS are mandatory: an empty group aborts generation of the whole note with an
	 * exception naming its NUNOTA.
	 */
	private Element gerarImposto(ResultSet rsTGFCAB, DynamicVO empVO, ResultSet rsTGFITE, DynamicVO produtoVO)
			throws Exception {

		Element impostoEl = new Element("imposto");

		Element icmsDoProdutoEl = gerarIcmsDoProduto(rsTGFITE, produtoVO);
		if (icmsDoProdutoEl != null) {
			impostoEl.addContent(icmsDoProdutoEl);
		}
		Element ipiDoProdutoEl = gerarIpiDoProduto(rsTGFITE, produtoVO);
		if (ipiDoProdutoEl != null) {
			impostoEl.addContent(ipiDoProdutoEl);
		}

		gerarImpostodeImportacao(rsTGFITE, impostoEl);

		Element pisEl = gerarPIS(rsTGFITE);
		if (!(pisEl.getChildren().isEmpty())) {
			impostoEl.addContent(pisEl);
		}
		else {
			throw new Exception("Nota não possui informações sobre PIS, e esta informação é obrigatória para NFe. (Nro único =" + rsTGFCAB.getInt("NUNOTA") + ")");
		}

		Element cofinsEl = gerarCOFINS(rsTGFITE);
		if (!(cofinsEl.getChildren().isEmpty())) {
			impostoEl.addContent(cofinsEl);
		}
		else {
			throw new Exception("Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFe. (Nro único =" + rsTGFCAB.getInt("NUNOTA") + ")");
		}

		Element issqnDoProdutoEl = gerarIssqnDoProduto(rsTGFCAB, empVO, rsTGFITE, produtoVO);
		if (issqnDoProdutoEl != null) {
			impostoEl.addContent(issqnDoProdutoEl);
		}

		return impostoEl;
	}

	// -- Imposto de Importacao
	private void gerarImpostodeImportacao(ResultSet rsTGFITE, Element parentElem) throws Exception {
		// Adds one II group per TGFIII row of the item and adds each VLRIMPOSTO to the note's
		// import-tax total read by gerarICMSTotal. NUNOTA was bound in gerarXMLdaNota, so only
		// SEQUENCIA is bound here.
		ResultSet rsTGFIII = null;

		// Notes flagged by prepararCurtoCircuitos as having no TGFIII rows skip the per-item
		// query.
		if (!totalItens.temTGFIII) return;

		try {
			queTGFIII.setNamedParameter("SEQUENCIA", rsTGFITE.getString("SEQUENCIA"));
			rsTGFIII = queTGFIII.executeQuery();

			while (rsTGFIII.next()) {
				Element impImportacaoEl = new Element("II"); // grupo "II"
				XMLUtils.addContentElement(impImportacaoEl, "vBC", dfValor2_en.format(rsTGFIII.getDouble("BASEIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vDespAdu", dfValor2_en.format(rsTGFIII.getDouble("VLRDESPADUA")));
				XMLUtils.addContentElement(impImportacaoEl, "vII", dfValor2_en.format(rsTGFIII.getDouble("VLRIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vIOF", dfValor2_en.format(rsTGFIII.getDouble("VLRIOF")));

				infTmpXmlNFe.totalImpImportacao += rsTGFIII.getDouble("VLRIMPOSTO");

				parentElem.addContent(impImportacaoEl);
			}
		} finally {
			this.closeResultSet(rsTGFIII);
		}
	}

	/**
	 * Combines the item complement with the package text without a separator, so "Lote: A1" and a
	 * package text become "Lote: A1(...Pct)"; returns null when both are empty.
	 */
	private Element gerarInfAdicDoProduto(ResultSet rsTGFITE, DynamicVO produtoVO, ResultSet rsTGFCAB) throws Exception {
		String unidadesPct = prepararUnidadesDePacotes(rsTGFITE);
		String complementoItem = prepararComplementoDoItem(rsTGFITE, produtoVO, rsTGFCAB);
		Element infoAdProdEl = null;

		if (!"".equals(unidadesPct)) {
			complementoItem += unidadesPct;
		}

		if (!"".equals(complementoItem)) {
			infoAdProdEl = new Element("infAdProd");
			infoAdProdEl.addContent(ComercialNFEUtils.trocaCaracterPorEspaco(complementoItem));
		}

		return infoAdProdEl;
	}

	private Element gerarInformacoesAdicionais(ResultSet rsTGFCAB) throws Exception {
		Element infAdicEl = new Element("infAdic");

		{ /* obter observacao do area fiscal */
			// infAdFisco gathers the standard observations of the note header and of all its items
			// through getObservacaoPadrao.
			String obsPadrao = getObservacaoPadrao(rsTGFCAB.getInt("CODOBSPADRAO"));
			if (StringUtils.getEmptyAsNull(obsPadrao) != null) {
				obsPadrao = ComercialNFEUtils.trocaCaracterPorEspaco(obsPadrao);
				Element infAdFisco = new Element("infAdFisco");
				infAdFisco.setText(obsPadrao);
				infAdicEl.addContent(infAdFisco);
			}
		}
		StringBuffer infAdicional = new StringBuffer();
		// The note's own observation is used only when paramENVOBSNFE is set, and the DanfeUtils
		// additional data is appended after it with the configured separator.
		infAdicional.append(paramENVOBSNFE && rsTGFCAB.getString("OBSERVACAO") != null ? rsTGFCAB.getString("OBSERVACAO").trim() : "");

		appendInfoAdicional(infAdicional, StringUtils.getEmptyAsNull(prepararModeloDadosAdicionais(rsTGFCAB)));

		if (infAdicional.length() > 0) {
			Element infCplEl = new Element("infCpl");
			infCplEl.setText(ComercialNFEUtils
					.trocaCaracterPorEspaco(infAdicional.toString()));
			infAdicEl.addContent(infCplEl);
		}

		// -- adiciomar qualquer campo adicional
		if (infTmpXmlNFe.acumQtdVolAlt > 0) {
			// The package total uses the Brazilian format: 12.5 pacotes becomes "(Totalizando
			// 12,50 Pacotes)".
			String qtdVolAlt = dfValor2_pt.format(infTmpXmlNFe.acumQtdVolAlt);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "TOTALPAC");
			XMLUtils.addContentElement(obsContEl, "xTexto", new StringBuilder("(Totalizando ").append(qtdVolAlt).append(" Pacotes)").toString());
			infAdicEl.addContent(obsContEl);
		}

		// BASESTANT of the first item is written as an obsCont in point format when positive.
		if (baseStANTPrimeiroItem > 0) {
			String baseStAnt = dfValor2_en.format(baseStANTPrimeiroItem);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "BASESTANT");
			XMLUtils.addContentElement(obsContEl, "xTexto", baseStAnt);
			infAdicEl.addContent(obsContEl);
		}

		// With no child at all, infAdic is left out of the note.
		return infAdicEl.getChildren().isEmpty() ? null : infAdicEl;
	}

	/**
	 * retorna observacao do cabecalho e itens da nota do produto
	 */
	public String getObservacaoPadrao(int codObsPadrao) throws Exception {
		// Joins with the DANFE separator the lines of the header's standard observation and then
		// of each nonzero item observation, visited in HashSet order. A code used by both the
		// header and an item is added twice; with paramENVOBSPADNFE off the result is empty.
		DynamicVO observacaoNFVO;
		StringBuffer result = new StringBuffer();
		Iterator<?> ite;
		BigDecimal codObs;

		if (paramENVOBSPADNFE) {
			if (codObsPadrao != 0) {
				observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
				ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				while (ite.hasNext()) {
					appendInfoAdicional(result, (String) ite.next());
				}
			}

			Iterator<Integer> iterator = obsPadraoItensNota.iterator();
			while (iterator.hasNext()) {
				codObs = new BigDecimal(iterator.next());
				if (codObs.intValue() != 0) {
					observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObs });
					ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
					while (ite.hasNext()) {
						appendInfoAdicional(result, (String) ite.next());
					}
				}
			}
		}

		return result.toString();
	}

	/**
	 * Builds the comb group only for products with a nonzero CODANP. ICMS values come from the
	 * code 1 row; the ST base is BASERED only when it is positive and below BASE, otherwise BASE.
	 */
	private Element gerarInformacoesCombustivel(ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
		double baseICMS = 0;
		double vlrICMS = 0;
		double baseICMSST = 0;
		TgfDinRow tgfdin;
		double vlrICMSST = 0;
		Element combEl = null;

		if (produtoVO.asInt("CODANP") != 0) {
			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(1));
			if (tgfdin != null) {
				baseICMS = tgfdin.BASE;
				vlrICMS = tgfdin.VALOR;
			}

			tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2));
			if (tgfdin != null) {
				if ((tgfdin.BASE > 0) && (tgfdin.BASERED > 0) && (tgfdin.BASERED < tgfdin.BASE)) {
					baseICMSST = tgfdin.BASERED;
				}
				else {
					baseICMSST = tgfdin.BASE;
				}
				vlrICMSST = tgfdin.VALOR;
			}

			combEl = new Element("comb"); // grupo "comb"
			Element ICMSCombEl = new Element("ICMSComb"); // grupo "ICMSComb"
			Element ICMSInterEl = new Element("ICMSInter");
			XMLUtils.addContentElement(combEl, "cProdANP", produtoVO.asInt("CODANP"));
			if (StringUtils.getEmptyAsNull(produtoVO.asString("CODAUTCODIF")) != null) {
				XMLUtils.addContentElement(combEl, "CODIF", produtoVO.asString("CODAUTCODIF"));
			}
			if (rsTGFITE.getInt("QTDFAT") != 0) {
				XMLUtils.addContentElement(combEl, "qTemp", dfValor4_en.format(produtoVO.asDouble("QTDFAT")));
			}

			XMLUtils.addContentElement(ICMSCombEl, "vBCICMS", dfValor2_en.format(baseICMS));
			XMLUtils.addContentElement(ICMSCombEl, "vICMS", dfValor2_en.format(vlrICMS));

			XMLUtils.addContentElement(ICMSCombEl, "vBCICMSST", dfValor2_en.format(baseICMSST));
			XMLUtils.addContentElement(ICMSCombEl, "vICMSST", dfValor2_en.format(vlrICMSST));

			XMLUtils.addContentElement(ICMSInterEl, "vBCICMSSTDest", dfValor2_en.format(rsTGFITE.getDouble("BASESTUFDEST"))); // Valor BC ICMS ST da UF destino
			XMLUtils.addContentElement(ICMSInterEl, "vICMSSTDest", dfValor2_en.format(rsTGFITE.getDouble("BASESTUFDEST"))); // Valor ICMS ST da UF destino

			combEl.addContent(ICMSCombEl);
			combEl.addContent(ICMSInterEl);
		}

		return combEl;
	}

	/**
	 * Builds the exporta group for partners outside the configured Brazil country, from optional
	 * TGFCAB columns for the boarding UF and place; returns null for domestic partners or when
	 * both are empty.
	 */
	private Element gerarInformacoesExportacao(ResultSet rsTGFCAB) throws Exception {
		Element exportaEl = null;

		if ((paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != paramCODPAISBRASIL)) {
			exportaEl = new Element("exporta");
			String adUfEmb;
			String adLoEmb;

			if ((rsTGFCAB.findColumn("AD_UFEMBARQ") > 0) && (rsTGFCAB.getObject("AD_UFEMBARQ") != null)) {
				adUfEmb = rsTGFCAB.getString("AD_UFEMBARQ");
				if ((!("".equals(adUfEmb)))) {
					XMLUtils.addContentElement(exportaEl, "UFEmbarq", ComercialNFEUtils.trocaCaracterPorEspaco(adUfEmb));
				}
			}

			if ((rsTGFCAB.findColumn("AD_LOEMBARQ") > 0) && (rsTGFCAB.getObject("AD_LOEMBARQ") != null)) {
				adLoEmb = rsTGFCAB.getString("AD_LOEMBARQ");
				if ((!("".equals(adLoEmb)))) {
					XMLUtils.addContentElement(exportaEl, "xLocEmbarq", ComercialNFEUtils.trocaCaracterPorEspaco(adLoEmb));
				}
			}

			if (exportaEl.getChildren().isEmpty()) {
				return null;
			}
		}

		return exportaEl;
	}

	/**
	 * Adds one DI group per TGFIDI row of the item, each holding adi groups from TGFIAD. The early
	 * return inside the try still runs the finally block, where closing a null result set does
	 * nothing.
	 */
	private void gerarInformacoesImportacao(ResultSet rsTGFITE, Element prodElem) throws Exception {
		Element adiEl, diEl = null;
		ResultSet rsTGFIAD, rsTGFIDI = null;

		try {
			if (!totalItens.temTGFIDI) return;

			queTGFIDI.setNamedParameter("SEQUENCIA", rsTGFITE.getInt("SEQUENCIA"));
			rsTGFIDI = queTGFIDI.executeQuery();

			while (rsTGFIDI.next()) {
				diEl = new Element("DI"); // grupo "DI"
				XMLUtils.addContentElement(diEl, "nDI", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsTGFIDI.getString("NRODOCUMENTO"))));
				XMLUtils.addContentElement(diEl, "dDi", yyyymmddTracoFormat.format(rsTGFIDI.getTimestamp("DTREGISTRO")));
				XMLUtils.addContentElement(diEl, "xLocDesemb", rsTGFIDI.getString("LOCDESEMBARACO"));
				XMLUtils.addContentElement(diEl, "UFDesemb", rsTGFIDI.getString("UF"));
				XMLUtils.addContentElement(diEl, "dDesemb", yyyymmddTracoFormat.format(rsTGFIDI.getTimestamp("DTDESEMBARACO")));
				XMLUtils.addContentElement(diEl, "cExportador", rsTGFIDI.getString("CODEXPORTADOR"));

				// -- adicionados
				queTGFIAD.setNamedParameter("SEQUENCIA", rsTGFITE.getInt("SEQUENCIA"));
				// The inner result set is closed in its own finally block on each DI row, before
				// the next DI row reuses the statement.
				queTGFIAD.setNamedParameter("SEQDI", rsTGFITE.getInt("SEQDI"));
				rsTGFIAD = null;
				try {
					rsTGFIAD = queTGFIAD.executeQuery();
					while (rsTGFIAD.next()) {
						adiEl = new Element("adi"); // grupo "DI.adi"
						XMLUtils.addContentElement(adiEl, "nAdicao", rsTGFIAD.getInt("NROADICAO"));
						XMLUtils.addContentElement(adiEl, "nSeqAdic", rsTGFIAD.getInt("SEQAD"));
						XMLUtils.addContentElement(adiEl, "cFabricante", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsTGFIAD.getString("CODFABRICANTE")).equals("") ? "" : rsTGFIAD.getString("CODFABRICANTE")));
						if (rsTGFIAD.getDouble("VLRDESC") != 0) {
							XMLUtils.addContentElement(adiEl, "vDescDI", rsTGFIAD.getDouble("VLRDESC"));
						}

						diEl.addContent(adiEl);
					}
				} finally {
					this.closeResultSet(rsTGFIAD);
				}

				prodElem.addContent(diEl);
			}

		} finally {
			this.closeResultSet(rsTGFIDI);
		}
	}

	/**
	 * Builds the med group only when paramCODTABPMC is nonzero and the product's CODGENERO equals
	 * 30. Lot dates come from getDataFabricacao and getDataValidade, and vPMC is the sale value
	 * ComercialUtils.obtemPreco returns for the product, location, date and lot.
	 */
	private Element gerarInformacoesMedicamento(ResultSet rsTGFCAB, ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
		Timestamp datFab = null;
		Timestamp datVal = null;
		double curPreco = 0.0;
		double dobQtde = 0.0;
		Element medEl = null;

		// A TAG produto MED segue o grupo K.
		if ((paramCODTABPMC != 0) && (produtoVO.asInt("CODGENERO") == 30)) {
			datFab = getDataFabricacao(rsTGFITE.getBigDecimal("CODPROD"), rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"), rsTGFITE.getString("CONTROLE"));
			datVal = getDataValidade(rsTGFITE.getBigDecimal("CODPROD"), rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"), rsTGFITE.getString("CONTROLE"));

			ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
					BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, rsTGFITE.getBigDecimal("CODPROD"),
					rsTGFITE.getBigDecimal("CODLOCALORIG"), rsTGFCAB.getTimestamp("DTNEG"), rsTGFITE.getString("CONTROLE"), "", "");
			curPreco = precoTabela.getValorVenda().doubleValue();

			medEl = new Element("med"); // grupo "K"
			XMLUtils.addContentElement(medEl, "nLote", ComercialNFEUtils.trocaCaracterPorEspaco(rsTGFITE.getString("CONTROLE")));
			XMLUtils.addContentElement(medEl, "qLote", dfValor2_en.format(dobQtde));
			XMLUtils.addContentElement(medEl, "dFab", yyyymmddTracoFormat.format((datFab == null) ? (Object) Integer.valueOf(0) : (Object) datFab));
			XMLUtils.addContentElement(medEl, "dVal", yyyymmddTracoFormat.format((datVal == null) ? (Object) Integer.valueOf(0) : (Object) datVal));
			XMLUtils.addContentElement(medEl, "vPMC", dfValor2_en.format(curPreco));
		}

		return medEl;
	}

	/**
	 * Builds the IPI group from the item's tax code 3 row. CST 0, 49, 50 and 99 produce IPITrib:
	 * with PAUTA 0 it gives base and rate, otherwise quantity and per-unit value. VALOR 12 over a
	 * quantity of 4 gives vUnid 3.0000. Other CSTs produce IPINT with only the CST.
	 */
	private Element gerarIpiDoProduto(ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
		boolean isCigarroBebidas = false;
		int cstIpi;
		double valorAux = 0;
		Element ipiEl = new Element("IPI");
		TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(3));
		// Calcula IPI
		Element ipiTribEl = new Element("IPITrib");
		Element ipiIntEl = new Element("IPINT");

		if (isCigarroBebidas) {
			String clEnq = produtoVO.asString("AD_CLASSEENQIPI");
			String CNPJProd = "";
			String cSelo = "";
			String qSelo = "";
			if (!"".equals(clEnq)) {
				XMLUtils.addContentElement(ipiEl, "clEnq", clEnq);
			}
			if (!"".equals(CNPJProd)) {
				XMLUtils.addContentElement(ipiEl, "CNPJProd", CNPJProd);
			}
			if (!"".equals(cSelo)) {
				XMLUtils.addContentElement(ipiEl, "cSelo", cSelo);
			}
			if (!"".equals(qSelo)) {
				XMLUtils.addContentElement(ipiEl, "qSelo", qSelo);
			}
		}

		cstIpi = rsTGFITE.getInt("CSTIPI");
		XMLUtils.addContentElement(ipiEl, "cEnq", "999");
		if ((cstIpi == 0) || (cstIpi == 49) || (cstIpi == 50) || (cstIpi == 99)) {
			XMLUtils.addContentElement(ipiTribEl, "CST", StringUtils.stringZero(Integer.valueOf(cstIpi), 2));
			if ((tgfdin != null) && (tgfdin.PAUTA == 0)) {
				XMLUtils.addContentElement(ipiTribEl, "vBC", dfValor2_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(ipiTribEl, "pIPI", dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(ipiTribEl, "vIPI", dfValor2_en.format(tgfdin.VALOR));
			} else if (tgfdin != null) {
				valorAux = BigDecimalUtil.getRoundedDouble(tgfdin.VALOR / infTmpXmlNFe.qdteNeg, 4);
				XMLUtils.addContentElement(ipiTribEl, "qUnid", dfValor4_en.format(infTmpXmlNFe.qdteNeg));
				XMLUtils.addContentElement(ipiTribEl, "vUnid", dfValor4_en.format(valorAux));
				XMLUtils.addContentElement(ipiTribEl, "vIPI", dfValor2_en.format(tgfdin.VALOR));
			} else {
				XMLUtils.addContentElement(ipiTribEl, "vBC", dfValor2_en.format(0));
				XMLUtils.addContentElement(ipiTribEl, "pIPI", dfValor2_en.format(0));
				XMLUtils.addContentElement(ipiTribEl, "vIPI", dfValor2_en.format(0));
			}
			ipiEl.addContent(ipiTribEl);
		} else {
			XMLUtils.addContentElement(ipiIntEl, "CST", StringUtils.stringZero(Integer.valueOf(cstIpi), 2));
			ipiEl.addContent(ipiIntEl);
		}

		return ipiEl;
	}

	/**
	 * Builds ISSQN only when the item's code 4 row has a positive VALOR. cMunFG is the fiscal code
	 * of the city chosen by getCidadeServico, or 0 when the operation type's ATUALLIVISS is 'N' or
	 * no city results.
	 */
	private Element gerarIssqnDoProduto(ResultSet rsTGFCAB, DynamicVO empVO, ResultSet rsTGFITE, DynamicVO servicoVO)
			throws Exception {
		Element issqnEl = null;
		TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(4));

		if ((tgfdin != null) && (tgfdin.VALOR > 0)) {
			issqnEl = new Element("ISSQN");
			XMLUtils.addContentElement(issqnEl, "vBC", dfValor2_en.format(tgfdin.BASERED));
			XMLUtils.addContentElement(issqnEl, "vAliq", dfValor2_en.format(tgfdin.ALIQUOTA));
			XMLUtils.addContentElement(issqnEl, "vISSQN", dfValor2_en.format(tgfdin.VALOR));

			BigDecimal codMunFis = BigDecimal.ZERO;
			if (!"N".equals(topVO.asString("ATUALLIVISS"))) {
				// The note's ATUALLIVISS is passed as the entry/exit argument, so 'E' selects the
				// entry rules in getCidadeServico.
				int codCid = getCidadeServico(rsTGFCAB.getInt("CODCID"), empVO.asInt("CODCID"),
						parceiroVO.asInt("CODCID"), rsTGFCAB.getString("ATUALLIVISS"), rsTGFCAB.getString("ISSRETIDO"));
				if (codCid > 0) {
					DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Cidade",
							new Object[] { Integer.valueOf(codCid) });
					codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
				}
			}
			XMLUtils.addContentElement(issqnEl, "cMunFG", codMunFis);
			XMLUtils.addContentElement(issqnEl, "cListServ", servicoVO.asBigDecimal("CODLST"));
		}
		return issqnEl;
	}

	private Element gerarPIS(ResultSet rsTGFITE) throws Exception {
		return gerarImpFed("PIS", rsTGFITE);
	}

	private Element gerarReboque() throws Exception {
		Element reboqueEl = null;
		return reboqueEl;
	}

	private Element gerarRetTransp(ResultSet rsTGFCAB) throws Exception {
		Element retTranspEl = null;
		if ((rsTGFCAB.getDouble("VLRFRETE") != 0) && ("S".equals(rsTGFCAB.getString("TIPFRETE")))) {
			return retTranspEl;
		} else {
			return retTranspEl;
		}
	}

	private Element gerarRetTrib() throws Exception {
		Element retTribEl = null;
		return retTribEl;
	}

	/**
	 * ICMSTot is always present; ISSQNtot is added only when gerarISSQNtot returns an element.
	 */
	private Element gerarTotal(ResultSet rsTGFCAB) throws Exception {
		Element totalEl = new Element("total");
		totalEl.addContent(gerarICMSTotal(rsTGFCAB));

		Element gerarISSQNtotEl = gerarISSQNtot(rsTGFCAB);
		if (gerarISSQNtotEl != null) {
			totalEl.addContent(gerarISSQNtotEl);
		}
		Element gerarRetTribEl = gerarRetTrib();
		if (gerarRetTribEl != null) {
			totalEl.addContent(gerarRetTribEl);
		}
		return totalEl;
	}

	/**
	 * modFrete is 0 when CIF_FOB is 'C' and 1 for any other value, null included. The optional
	 * carrier, vehicle, retention and trailer groups are added only when they return an element,
	 * and vol is added last.
	 */
	private Element gerarTransp(ResultSet rsTGFCAB) throws Exception {
		Element transpEl = new Element("transp");
		int modFrete;
		if ("C".equals(rsTGFCAB.getString("CIF_FOB"))) {
			modFrete = 0;
		} else {
			modFrete = 1;
		}
		XMLUtils.addContentElement(transpEl, "modFrete", modFrete);
		Element transportaEl = gerarTransporta(rsTGFCAB);
		if (transportaEl != null) {
			transpEl.addContent(transportaEl);
		}
		Element veicTranspEl = gerarVeicTransp(rsTGFCAB);
		if (veicTranspEl != null) {
			transpEl.addContent(veicTranspEl);
		}
		Element retTranspEl = gerarRetTransp(rsTGFCAB);
		if (retTranspEl != null) {
			transpEl.addContent(retTranspEl);
		}

		Element reboqueEl = gerarReboque();
		if (reboqueEl != null) {
			transpEl.addContent(reboqueEl);
		}
		transpEl.addContent(gerarVol(rsTGFCAB));
		return transpEl;
	}

	/**
	 * Returns null when the note has no carrier; otherwise writes CPF or CNPJ by TIPPESSOA, name,
	 * IE and address from the carrier's partner record.
	 */
	private Element gerarTransporta(ResultSet rsTGFCAB) throws Exception {
		Element transportaEl = null;
		if (rsTGFCAB.getInt("CODPARCTRANSP") == 0) {
			return transportaEl;
		}

		transportaEl = new Element("transporta");
		DynamicVO transportadoraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
				new Object[] { rsTGFCAB.getBigDecimal("CODPARCTRANSP") });
		if (transportadoraVO != null) {
			String lblCNPJ;
			String CNPJ;
			if ("F".equals(transportadoraVO.asString("TIPPESSOA"))) {
				lblCNPJ = "CPF";
				CNPJ = transportadoraVO.asString("CGC_CPF");
			} else {
				lblCNPJ = "CNPJ";
				CNPJ = transportadoraVO.asString("CGC_CPF");
			}
			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(transportadoraVO.asString("Cidade.NOMECID"));
			String numEnd = StringUtils.getEmptyAsNull(transportadoraVO.asString("NUMEND")) == null ? ""
					: transportadoraVO.asString("NUMEND");
			// The street line joins type, name, " N. " and number, and the complement is appended
			// after a space: "Rua Central N. 45 Sala 2".
			String nomeEnd = transportadoraVO.asString("Endereco.TIPO") + " "
					+ ComercialNFEUtils
							.trocaCaracterPorEspaco(transportadoraVO.asString("Endereco.NOMEEND") + " N. " + numEnd);

			// "TRANSP" falls into nroPuroIE's non-destination rule, which returns "0" when nothing
			// usable remains; that "0" is turned back into an empty IE.
			String ie = nroPuroIE(transportadoraVO.asString("IDENTINSCESTAD"), "TRANSP");

			if ("0".equals(ie)) {
				ie = "";
			}

			XMLUtils.addContentElement(transportaEl, lblCNPJ, CNPJ);
			XMLUtils.addContentElement(transportaEl, "xNome",
					ComercialNFEUtils.trocaCaracterPorEspaco(transportadoraVO.asString("RAZAOSOCIAL")));
			XMLUtils.addContentElement(transportaEl, "IE", ie);
			XMLUtils.addContentElement(transportaEl, "xEnder", (nomeEnd + " "
					+ ComercialNFEUtils.trocaCaracterPorEspaco(transportadoraVO.asString("COMPLEMENTO") == null ? ""
							: transportadoraVO.asString("COMPLEMENTO"))).trim());
			XMLUtils.addContentElement(transportaEl, "xMun", nomeCid);
			XMLUtils.addContentElement(transportaEl, "UF", transportadoraVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		return transportaEl;
	}

	/**
	 * Returns null when veiculoTransportador finds no plate; RNTC is written only when filled.
	 */
	private Element gerarVeicTransp(ResultSet rsTGFCAB) throws Exception {
		Element veicTranspEl = null;

		VeiculoTransportador veicTransportador = veiculoTransportador(rsTGFCAB);

		if ("".equals(veicTransportador.strPlaca)) {
			return veicTranspEl;
		}
		veicTranspEl = new Element("veicTransp");
		XMLUtils.addContentElement(veicTranspEl, "placa", veicTransportador.strPlaca);
		XMLUtils.addContentElement(veicTranspEl, "UF", veicTransportador.strUF);
		if (StringUtils.getEmptyAsNull(veicTransportador.strANTT) != null) {
			XMLUtils.addContentElement(veicTranspEl, "RNTC", veicTransportador.strANTT);
		}

		return veicTranspEl;
	}

	/**
	 * Weights from the note are used when positive, otherwise the item sums from
	 * atualizaTotaisItens. With paramUNIPACITEDANTE set the volume count is the summed item
	 * quantity, else QTDVOL. A volume of 0 omits qVol, and 3.0 is written as "3".
	 */
	private Element gerarVol(ResultSet rsTGFCAB) throws Exception {
		double volume;
		double pesoBruto = rsTGFCAB.getDouble("PESOBRUTO") > 0 ? rsTGFCAB.getDouble("PESOBRUTO")
				: totalItens.pesoBruto;
		double pesoLiq = rsTGFCAB.getDouble("PESO") > 0 ? rsTGFCAB.getDouble("PESO") : totalItens.pesoLiq;

		Element volEl = new Element("vol");
		Element lacresEl = new Element("lacres");
		if (!paramUNIPACITEDANTE.equals("")) {
			volume = infTmpXmlNFe.acumQtdeNeg;
		} else {
			volume = rsTGFCAB.getDouble("QTDVOL");
		}

		String qVol = volume == 0 ? "" : dfValor0_en.format(volume);
		String esp = rsTGFCAB.getString("VOLUME") != null ? rsTGFCAB.getString("VOLUME").trim() : "";
		String marca = rsTGFCAB.getString("MARCA") != null ? rsTGFCAB.getString("MARCA").trim() : "";
		String nVol = rsTGFCAB.getString("NUMERACAOVOLUMES") != null ? rsTGFCAB.getString("NUMERACAOVOLUMES").trim()
				: "";

		if (!"".equals(qVol)) {
			XMLUtils.addContentElement(volEl, "qVol", qVol);
		}
		if (!"".equals(esp)) {
			XMLUtils.addContentElement(volEl, "esp", rsTGFCAB.getString("VOLUME"));
		}
		if (!"".equals(marca)) {
			XMLUtils.addContentElement(volEl, "marca", marca);
		}
		if (!"".equals(nVol)) {
			XMLUtils.addContentElement(volEl, "nVol", rsTGFCAB.getString("NUMERACAOVOLUMES"));
		}
		if (pesoLiq > 0) {
			XMLUtils.addContentElement(volEl, "pesoL", dfValor3_en.format(pesoLiq));
		}
		if (pesoBruto > 0) {
			XMLUtils.addContentElement(volEl, "pesoB", dfValor3_en.format(pesoBruto));
		}
		String nlacre = rsTGFCAB.getString("LACRES") != null ? rsTGFCAB.getString("LACRES").trim() : "";

		if (!"".equals(nlacre)) {
			XMLUtils.addContentElement(lacresEl, "nLacre", nlacre);
		}

		if (!lacresEl.getChildren().isEmpty()) {
			volEl.addContent(lacresEl);
		}

		return volEl;
	}

	/**
	 * Retorna o código da cidade a ser utilizado nas tags de serviço.<br>
	 * Usa a cidade do local de prestação, se informada. Caso contrário:<br>
	 * Entradas: cidade da empresa se o ISS for retido, senão cidade do parceiro.<br>
	 * Saídas: cidade do parceiro se o ISS for retido, senão cidade da empresa.
	 */
	private int getCidadeServico(int cidadeServ, int cidadeEmp, int cidadeParc, String entSai, String issRetido) {
		// Example: no service city, an exit note (entSai other than "E") and ISS retained ("S")
		// returns the partner's city.
		int result = 0;
		if (cidadeServ != 0) {
			result = cidadeServ;
		} else if ("E".equals(entSai)) {
			if ("S".equals(issRetido)) {
				result = cidadeEmp;
			} else {
				result = cidadeParc;
			}
		} else {
			if ("S".equals(issRetido)) {
				result = cidadeParc;
			} else {
				result = cidadeEmp;
			}
		}
		return result;
	}

	/**
	 * Holds the vehicle's plate, ANTT and UF; veiculoTransportador resolves the numeric intUF into
	 * the strUF abbreviation.
	 */
	private class VeiculoTransportador {
		String strANTT, strPlaca, strUF;
		int intUF;
	}

	/**
	 * Looks up Veiculo rows for the item's product and, when the operation type's GERARTAGJNFE is
	 * 'S', builds veicProd from the first one found; null otherwise. Weights come from the product
	 * record, not the vehicle.
	 */
	private Element gerarInformacoesVeiculosNovos(ResultSet rsTGFCAB, DynamicVO produtoVO) throws Exception {
		Element veiculosNovosEl = null;
		Collection veiculos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Veiculo", "this.CODPROD = ?",
				new Object[] { produtoVO.asBigDecimal("CODPROD") }));
		if (!veiculos.isEmpty()) {
			DynamicVO veiculoVO = (DynamicVO) veiculos.iterator().next();
			if (StringUtils.getNullAsEmpty(topVO.asString("GERARTAGJNFE")).equals("S")) {
				veiculosNovosEl = new Element("veicProd");

				String tpOp = StringUtils.getNullAsEmpty(rsTGFCAB.getString("TIPOPTAGJNFE"));
				XMLUtils.addContentElement(veiculosNovosEl, "tpOp", tpOp);
				XMLUtils.addContentElement(veiculosNovosEl, "chassi",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS")));
				XMLUtils.addContentElement(veiculosNovosEl, "cCor",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CORFAB")));
				XMLUtils.addContentElement(veiculosNovosEl, "xCor",
						StringUtils.getNullAsEmpty(veiculoVO.asString("COR")));
				XMLUtils.addContentElement(veiculosNovosEl, "pot",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CAPPOTCIL")));
				XMLUtils.addContentElement(veiculosNovosEl, "CM3",
						StringUtils.getNullAsEmpty(veiculoVO.asString("POTENCIA")));
				XMLUtils.addContentElement(veiculosNovosEl, "pesoL", dfValor3_en.format(produtoVO.asDouble("PESOLIQ")));
				XMLUtils.addContentElement(veiculosNovosEl, "pesoB",
						dfValor3_en.format(produtoVO.asDouble("PESOBRUTO")));
				XMLUtils.addContentElement(veiculosNovosEl, "nSerie",
						StringUtils.getNullAsEmpty(veiculoVO.asString("SERIAL")));
				XMLUtils.addContentElement(veiculosNovosEl, "tpComb",
						StringUtils.getNullAsEmpty(veiculoVO.asString("COMBUSTIVEL")));
				XMLUtils.addContentElement(veiculosNovosEl, "nMotor",
						StringUtils.getNullAsEmpty(veiculoVO.asString("NUMMOTOR")));
				XMLUtils.addContentElement(veiculosNovosEl, "CMKG",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CMKG")));
				XMLUtils.addContentElement(veiculosNovosEl, "dist",
						StringUtils.getNullAsEmpty(veiculoVO.asString("DISTEIXOS")));
				if (!StringUtils.getNullAsEmpty(veiculoVO.asString("RENAVAM")).equals("")) {
					XMLUtils.addContentElement(veiculosNovosEl, "RENAVAM",
							ComercialNFEUtils.trocaCaracterPorEspaco(veiculoVO.asString("RENAVAM")));
				}
				XMLUtils.addContentElement(veiculosNovosEl, "anoMod", veiculoVO.asBigDecimal("ANOMOD"));
				XMLUtils.addContentElement(veiculosNovosEl, "anoFab", veiculoVO.asBigDecimal("ANOFABRIC"));
				XMLUtils.addContentElement(veiculosNovosEl, "tpPint",
						StringUtils.getNullAsEmpty(veiculoVO.asString("TIPINT")));
				XMLUtils.addContentElement(veiculosNovosEl, "tpVeic", veiculoVO.asBigDecimal("TIPVEI"));
				XMLUtils.addContentElement(veiculosNovosEl, "espVeic", veiculoVO.asBigDecimal("ESPVEI"));
				XMLUtils.addContentElement(veiculosNovosEl, "VIN",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CONDVIN")));
				XMLUtils.addContentElement(veiculosNovosEl, "condVeic", veiculoVO.asBigDecimal("CONDVEI"));
				XMLUtils.addContentElement(veiculosNovosEl, "cMod", veiculoVO.asBigDecimal("CODMARCAMOD"));
			}
		}
		return veiculosNovosEl;
	}

	/**
	 * Returns DATA from the first TGFLOT row for product, company, location and lot, or null when
	 * none. The location is bound as zero unless paramTemBeneficiamento is set.
	 */
	private Timestamp getDataFabricacao(BigDecimal codProduto, BigDecimal codEmpresa, BigDecimal codLocalOrig,
			String controle) throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;

		try {
			queTGFLOT.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(codProduto));
			queTGFLOT.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(codEmpresa));
			queTGFLOT.setNamedParameter("CODLOCAL",
					paramTemBeneficiamento ? BigDecimalUtil.getValueOrZero(codLocalOrig) : BigDecimal.ZERO);
			queTGFLOT.setNamedParameter("CONTROLE", controle);
			rsTGFLOT = queTGFLOT.executeQuery();
			if (rsTGFLOT.next()) {
				dataFabricacao = rsTGFLOT.getTimestamp("DATA");
			}
		} finally {
			closeResultSet(rsTGFLOT);
		}
		return dataFabricacao;
	}

	/**
	 * Same lookup as getDataFabricacao but on TGFEST; the value returned is the one printed as the
	 * expiry date.
	 */
	private Timestamp getDataValidade(BigDecimal codProduto, BigDecimal codEmpresa, BigDecimal codLocalOrig,
			String controle) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataFabricacao = null;

		try {
			queTGFEST.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(codProduto));
			queTGFEST.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(codEmpresa));
			queTGFEST.setNamedParameter("CODLOCAL",
					paramTemBeneficiamento ? BigDecimalUtil.getValueOrZero(codLocalOrig) : BigDecimal.ZERO);
			queTGFEST.setNamedParameter("CONTROLE", controle);
			rsTGFEST = queTGFEST.executeQuery();
			if (rsTGFEST.next()) {
				dataFabricacao = rsTGFEST.getTimestamp("DATA");
			}
		} finally {
			closeResultSet(rsTGFEST);
		}
		return dataFabricacao;
	}

	/**
	 * Retorna indicador que será informado ao governo sobre a forma de
	 * pagamento da nota fiscal.
	 * @param subTip subtipo do pagamento
	 * @return à vista (0), à prazo (1), outros (2).
	 */
	private String indicaFormaPagamento(String subTip) {
		// Any value other than "1" or "2", null included, yields "2".
		String result = "";
		if ("1".equals(subTip))
			result = "0";
		else if ("2".equals(subTip))
			result = "1";
		else
			result = "2";		
		return result;
	}

	/**
	 * Pega o valor dos parâmetros do sistemas e inicia as variáveis desta
	 * classe.
	 */
	private void inicializaParametros() throws Exception{
		// GETS Parametros do Meldaria
		paramVersaoSistema = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("sankhyaw.core.version"));
		// A missing or empty version parameter falls back to "1.0" before
		// ComercialNFEUtils.modificaStrVersao reshapes it for verProc.
		if (paramVersaoSistema==null){
			paramVersaoSistema = "1.0";
		}
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		
		// Empty or missing separator defaults to " | ", used by appendInfoAdicional between joined
		// texts.
		paramSEPINFORMDANFE  = (String)MGECoreParameter.getParameter("separador.informacoes.danfe");
		if (StringUtils.getEmptyAsNull(paramSEPINFORMDANFE) == null)
			paramSEPINFORMDANFE = " | ";

		// Adds a leading and trailing comma when missing, so "100,200" becomes ",100,200,".
		this.paramTOPNFEINTEGR = (String)MGECoreParameter.getParameter("top.notas.nfe.integrado");
		if (StringUtils.getEmptyAsNull(this.paramTOPNFEINTEGR) != null){
			StringBuffer bufTOP = new StringBuffer(this.paramTOPNFEINTEGR);
			StringUtils.replaceString(" ","",bufTOP,true);
			// Coloca uma vírgula no início
			if (!this.paramTOPNFEINTEGR.substring(0, 1).equals(","))
				this.paramTOPNFEINTEGR = "," + this.paramTOPNFEINTEGR;
			// Coloca uma vírgula no final
			if (!this.paramTOPNFEINTEGR.substring(
					this.paramTOPNFEINTEGR.length() - 1).equals(","))
				this.paramTOPNFEINTEGR += ",";
		} else {
			this.paramTOPNFEINTEGR = "";
		}
		
		paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		paramCODTABPMC= ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
				
		paramRAZDESTINADANFE = ((BigDecimal)MGECoreParameter.getParameter("razaosocial.destinatario.impressao.danfe")).intValue();
		// Values outside 0..2 fall back to 0, the razão social alone.
		if(paramRAZDESTINADANFE < 0 || paramRAZDESTINADANFE > 2)
			paramRAZDESTINADANFE = 0;
		
		paramIMPITENSNFE = ((BigDecimal)MGECoreParameter.getParameter("imprimir.itens.nota.nfe")).intValue();
		// Values outside 0..2 fall back to 0.
		if(paramIMPITENSNFE < 0 || paramIMPITENSNFE > 2)
			paramIMPITENSNFE = 0;
		
		// These Boolean parameters are unboxed into primitive fields.
		paramENVOBSNFE = (Boolean)MGECoreParameter.getParameter("envia.observacao.nfe");
		
		paramENVOBSPADNFE = (Boolean)MGECoreParameter.getParameter("envia.observacao.padrao.nfe");
		
		paramUSARUNIDPADNFE = (Boolean)MGECoreParameter.getParameter("usar.unidade.padrao.nfe");
				
		paramUNIPACITEDANTE = (String)MGECoreParameter.getParameter("unidade.calculo.pacote.danfe");
		// A null package-unit parameter becomes empty, which disables package counting in gerarVol
		// and prepararUnidadesDePacotes.
		paramUNIPACITEDANTE = paramUNIPACITEDANTE == null ? "" : paramUNIPACITEDANTE;
		
		paramHAUNI = (Boolean)MGECoreParameter.getParameter("com.especifico.hauni");
		
		paramORDITENS = ((BigDecimal)MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// Valores válidos vão de 0 a 7; fora disso está definido de forma errada
		if(paramORDITENS < 0 || paramORDITENS > 7)
			paramORDITENS = 0; //seta como padrão
		
		//Recupera os campos onde o usuário indicou quais informações do produto
		// deveriam aparecer no item do Danfe 
		String paramCPLITENSDANFE  = (String)MGECoreParameter.getParameter("complemento.itens.danfe");
		if (StringUtils.getEmptyAsNull(paramCPLITENSDANFE) == null)
			paramCPLITENSDANFE = ""; //se for nulo seta como string vazia
		StringBuffer bufStr = new StringBuffer(paramCPLITENSDANFE);
		// Spaces are removed before splitting on commas: "CONTROLE, QTDNEG" gives two names, and
		// an empty parameter gives one empty name that prepararComplementoDoItem skips.
		StringUtils.replaceString(" ","",bufStr,true); // limpa os espaços
		// coloca todos os campos indicados um item de um vetor
		lisCPLITENSDANFE = bufStr.toString().split("\\,");

		paramTemBeneficiamento = ((BigDecimal)MGECoreParameter.getParameter("top.beneficiamento")).intValue() != 0;
		// false se o parâmetro for 0 e true se o parâmetro for um valor de TOP
		
		paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
	}

	/**
	 * Retorna a ie de substituição tributária (ST) se existir.
	 * @param rsTGFCAB
	 * @return String
	 * @throws Exception
	 */
	private String inscricaoEstadualST(ResultSet rsTGFCAB, DynamicVO empVO, DynamicVO parceiroVO) throws Exception{
		// Looks for the company's IE registered for the partner's UF only when the note has ST
		// value and both the operation type and the company generate GNRE. A missing registration
		// is swallowed and yields an empty IEST; a found one is checked by nroPuroIE as "ST".
		String result = "";
		
		// Se a TOP e a empresa geram GNRE e o valor da ST é maior que 0 tem que colocar a IE de substituição
		if (rsTGFCAB.getDouble("VLRSUBST") > 0 && "S".equals(topVO.asString("GERAGNRE")) && "S".equals(empVO.asString("EmpresaFinanceiro.GERAGNRE"))){
			try{
				DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("InscricaoUnidadeFederativa",
					new Object[]{rsTGFCAB.getBigDecimal("CODEMP"),parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.CODUF")});
				result = nroPuroIE(vo.asString("INSCRICAO"),"ST");
			}catch(FinderException e) {}

		}
		
		return result;
	}

	/****
	 * Lê o valor do TSICONF
	 * @param codUsu
	 * @param chave
	 * @return
	 * @throws Exception
	 */
	private String[] leTSICONF(int codUsu, String chave) throws Exception{
		// Reads the configuration record for the uppercased key and user, returning its CONF text
		// as one array entry per line; no record or an empty CONF gives an empty array.
		String[] strForm = new String[0];//inicializa uma string vazia
		DynamicVO confVO;
		try {
			confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoUsuario", new Object[] {chave.toUpperCase(),new BigDecimal(codUsu)});
			String conf = StringUtils.getEmptyAsNull(confVO.asString("CONF"));
			if(conf != null){
				Collection<String> lines = StringUtils.getLines(conf);
				//Transforma o conteúdo do TSICONF em um array de Strings(lista separada por \n)
				strForm =  lines.toArray(new String[0]);
			}
		}catch (FinderException e) {}
		return strForm;
	}

	/**
	 * Retorna os dados de Nota Fiscal de origem.
	 * 
	 * @param rsTGFCAB
	 * @return Element
	 * @throws Exception
	 */
	private Element nfeDeOrigem(ResultSet rsTGFCAB)throws Exception{
		// Builds refNFe with the origin's key when the origin's operation type uses NF-e,
		// otherwise refNF with the origin company's IBGE UF, yyMM date, CNPJ, model, series and
		// number. Null when the operation type's REFNFE is not 'S' or no released origin exists.
		Element refNFEl = null;

		// Verifica se o TOP da nota foi marcada como "refere NF".
		if("S".equals(topVO.asString("REFNFE"))){
			int nuNotaOrig = pesqNotaOrig(rsTGFCAB.getInt("NUNOTA"));
			if (nuNotaOrig > 0) {
				ResultSet rsTGFCABOrigem = null;
				try{
					queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
					rsTGFCABOrigem = queTGFCABOrigem.executeQuery();
	
					if(rsTGFCABOrigem.next()){
						DynamicVO topOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao",new Object[]{rsTGFCABOrigem.getBigDecimal("CODTIPOPER"),rsTGFCABOrigem.getTimestamp("DHTIPOPER")});
						// Se o top de origem usa NFE (preenchido e diferente de 'M')
						// utiliza a refNFe com a chave de acesso, senão a refNF
						boolean booTemNFE;
						// An empty NFE flag or 'M' on the origin's operation type means it did not
						// use NF-e, so the paper-note reference is used.
						if ( (StringUtils.getEmptyAsNull(topOrigVO.asString("NFE")) == null) ||  "M".equals(topOrigVO.asString("NFE")))
							booTemNFE = false;
						else
							booTemNFE = true; 
						if (booTemNFE){
							refNFEl = new Element("refNFe");
							refNFEl.addContent(rsTGFCABOrigem.getString("CHAVENFE"));
						}else{
							DynamicVO empVOOrigem = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",new Object[]{rsTGFCABOrigem.getBigDecimal("CODEMP")});
							refNFEl = new Element("refNF");
							XMLUtils.addContentElement(refNFEl, "cUF",empVOOrigem.asInt("Cidade.UnidadeFederativa.CODIBGE"));
							XMLUtils.addContentElement(refNFEl,"AAMM",yyMMFormat.format(rsTGFCABOrigem.getTimestamp("DTNEG")));
							XMLUtils.addContentElement(refNFEl,"CNPJ",StringUtils.getEmptyAsNull(empVOOrigem.asString("CGC")) == null ? "" : empVOOrigem.asString("CGC"));
							XMLUtils.addContentElement(refNFEl,"mod",ComercialNFEUtils.getCodModDocGov(topOrigVO.asInt("CODMODDOC")));
							// Trata série não numérica
							String serie = rsTGFCABOrigem.getString("SERIENOTA");
							// A series that Integer.valueOf rejects, such as "A1", is written as
							// "0"; a numeric one such as "002" is kept as stored.
							try {
								Integer.valueOf(serie);
							} catch (Exception e) {
								serie = "0";
							}
							XMLUtils.addContentElement(refNFEl,"serie",serie);
							XMLUtils.addContentElement(refNFEl,"nNF",rsTGFCABOrigem.getString("NUMNOTA"));
						}
					} 
				} finally {
					closeResultSet(rsTGFCABOrigem);				
				}
			}
		}
		return refNFEl;
	}

	/**
	 * Concatenates every run of digits in the text: "(11) 3456-7890" gives "1134567890". The digit
	 * pattern can match empty text, but empty matches add nothing. Null or empty input returns "".
	 */
	private static String nroPuro(String str)throws Exception{
		try{
			if ( !StringUtils.isEmpty(str) ) {				
				Matcher regexMatcher = numeros.matcher(str);
				StringBuffer apenasNumeros = new StringBuffer();
				while (regexMatcher.find()) {
					apenasNumeros.append(regexMatcher.group());
				}
				return apenasNumeros.toString();
			}	
			else
				return "";
		}catch(NoSuchMethodError e){
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Este método tira qualquer lixo que possa ser encontrado em inscrições
	 * estaduais, tais como: pontos, traços, barras, etc. No caso de ser o
	 * valor ISENTO mantém o valor como foi informado.
	 * @param valor
	 * @param tipo
	 * @return
	 * @throws Exception
	 */
	private String nroPuroIE(String valor, String tipo) throws Exception {
		// Keeps only digits and the letters P and R (either case), plus '|', which the pattern's
		// character class also matches: "12.345-P" gives "12345P". Text containing ISENTO in any
		// case is returned unchanged. For types other than DEST and ST an empty result becomes
		// "0". DEST and ST throw on length 1 or above 14, EMIT only above 14.
		String result = "";
		// Se possui algum caracter, mostra o resultado (string)
		if ( !StringUtils.isEmpty(valor) ) {
			
			// Verifica se o valor não é ISENTO
			if (valor.toUpperCase().indexOf("ISENTO") == -1) {
				
				// Expressão regular para achar os caracteres "PR"
				Matcher regexMatcher = caracterInscricao.matcher(valor);
				StringBuffer caracteresIE = new StringBuffer();
				// procura cada expressão regular no campo que contem o valor PR ou os dígitos inteiros
				while (regexMatcher.find()) {
					caracteresIE.append(regexMatcher.group());
				}
				
				if("DEST".equals(tipo) || "ST".equals(tipo)){
					result = caracteresIE.toString();	
				}else{
					// Evitar que venha valor vazio, usa o valor ZERO
					result = "".equals(caracteresIE.toString()) ? "0" : caracteresIE.toString();
				}
	
			// O valor do campo é ISENTO, pega o valor todo para aparecer no campo.
			} else {
				result = valor;
			}
		}
		
		if("ST".equals(tipo)){
			if(result.length() == 1 || result.length() > 14){ 
				throw new Exception("Inscrição Estadual da substituição tributária está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			}	
		}else if("EMIT".equals(tipo)){
			if(result.length() > 14) 
				throw new Exception("Inscrição Estadual do Emitente está inválida, deve ser vazia ou possuir de 1 a 14 caracteres.");			
		}else if("DEST".equals(tipo)){ 
			if(result.length() == 1 || result.length() > 14){
				throw new Exception("Inscrição Estadual do Destinatário está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			}
		}else if("TRANS".equals(tipo)){
			if(result.length() == 1 || result.length() > 14){
				throw new Exception("Inscrição Estadual da Transportadora está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			}
		}
		
		return result;
	}

	/**
	 * Retorna o numero da nota original.
	 * 
	 * @param nuNota
	 * @return
	 * @throws Exception
	 */
	private int pesqNotaOrig(int nuNota) throws Exception {

		// Returns the NUNOTAORIG of the first matching TGFVAR row, or 0 when the note references
		// no released origin.
		ResultSet rsNotaOrig = null;
		try {
			queryNOTAORIG.setNamedParameter("NUNOTA", Integer.valueOf(nuNota));
			rsNotaOrig = queryNOTAORIG.executeQuery();

			if (!rsNotaOrig.next()) {
				return 0;
			}
			return rsNotaOrig.getInt("NUNOTAORIG");

		} finally {
			closeResultSet(rsNotaOrig);
		}
	}

	/**
	 * Builds an item's complement text from three sources in order: the company's configured
	 * complement names, the item columns listed in the complement parameter, and the product
	 * complement from DanfeUtils. Texts are joined with the DANFE separator. Line breaks are
	 * turned into spaces after the first source only, and the result is cut to 500 characters.
	 */
	private String prepararComplementoDoItem(ResultSet rsTGFITE,DynamicVO produtoVO, ResultSet rsTGFCAB) throws Exception {
		StringBuffer result = new StringBuffer();
		boolean temArmGerais = true;
		String[] paramsCompl = paramComplementosItem.get(rsTGFCAB.getInt("CODEMP"));
		if(paramsCompl != null && paramsCompl.length>0){// converte o complemento em String					
					for(int j=0; j<paramsCompl.length; j++){
						String complItemf = "";
					
					if("Caracteristicas".equalsIgnoreCase(paramsCompl[j]))
						complItemf = produtoVO.asString("CARACTERISTICAS") == null ? "" : produtoVO.asString("CARACTERISTICAS");//pega campo caracteristicas da tgfpro
					else if("Complemento".equalsIgnoreCase(paramsCompl[j]))
						complItemf = produtoVO.asString("COMPLDESC") == null ? "" : produtoVO.asString("COMPLDESC");//pega campo complemento da tgfpro
					else if("Marca".equalsIgnoreCase(paramsCompl[j]))
						complItemf = produtoVO.asString("MARCA") == null ? "" : produtoVO.asString("MARCA");//pega campo marca da tgfpro 
					else if( "Local".equalsIgnoreCase( paramsCompl[j] ) ) {
						// Location description from the cached lookup; a missing location becomes
						// an empty string and is then skipped.
						complItemf = StringUtils.getNullAsEmpty( getDescricaoLocal(rsTGFITE.getBigDecimal("CODLOCALORIG")) );
					} else if("Controle".equalsIgnoreCase(paramsCompl[j])){
						// Lots of products whose TIPCONTEST is 'L' get manufacture and expiry
						// dates in dd/MM/yy: "Lote: A1 D.Fab: 01/02/24"; other products show the
						// CONTROLE text as is.
						if ( StringUtils.getEmptyAsNull(rsTGFITE.getString("CONTROLE")) != null && "L".equals(produtoVO.asString("TIPCONTEST"))){
							complItemf = "Lote: " + rsTGFITE.getString("CONTROLE");
							Timestamp datFab = getDataFabricacao(rsTGFITE.getBigDecimal("CODPROD"),rsTGFITE.getBigDecimal("CODEMP"),rsTGFITE.getBigDecimal("CODLOCALORIG"),rsTGFITE.getString("CONTROLE"));
							if (datFab != null){
								complItemf += " D.Fab: " + yymmddBarraFormat.format(datFab);
							}
							Timestamp datVal = getDataValidade(rsTGFITE.getBigDecimal("CODPROD"),rsTGFITE.getBigDecimal("CODEMP"),rsTGFITE.getBigDecimal("CODLOCALORIG"),rsTGFITE.getString("CONTROLE"));
							if (datVal != null){
								complItemf += " D.Val: " + yymmddBarraFormat.format(datVal);
							}
						}else{
							complItemf = rsTGFITE.getString("CONTROLE") == null ? "" : rsTGFITE.getString("CONTROLE");}
					} else if("Safra".equalsIgnoreCase(paramsCompl[j])){
							// The harvest is looked up by product only for notes without a
							// contract number, and the first row's description is used.
							if (temArmGerais && rsTGFCAB.getInt("NUMCONTRATO")==0) {
								queTGASAF.setNamedParameter("CODPROD",BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")));
								ResultSet rsTGASAF = null;
								try{
									rsTGASAF = queTGASAF.executeQuery();
									if(rsTGASAF.next()) {
										complItemf = "Safra: " + rsTGASAF.getString("DESCRICAO").trim();}
								} finally {
									closeResultSet(rsTGASAF);				
								}
							}
					} else if( ( "N\u00famero do pedido".equalsIgnoreCase(paramsCompl[j]) && "C-V".indexOf(rsTGFCAB.getString("TIPMOV"))>-1 ) || (( "Nro. Pedido Venda".equalsIgnoreCase(paramsCompl[j]) && "V".indexOf(rsTGFCAB.getString("TIPMOV")) > -1) ) || ("Nro. Pedido Compra".equalsIgnoreCase( paramsCompl[j] ) && "C".indexOf(rsTGFCAB.getString("TIPMOV")) > -1) ){
							DanfeUtils danfe = new DanfeUtils(jdbc.getConnection());
							BigDecimal numeroPedido = danfe.getNumeroPedido(rsTGFCAB.getBigDecimal("NUNOTA"),rsTGFITE.getBigDecimal("SEQUENCIA"));
							if (numeroPedido != null){
								complItemf = "Ped: " + numeroPedido;
							}					
					} else if( ("S\u00e9rie").equalsIgnoreCase( paramsCompl[j] ) ){
						DanfeUtils danfe = new DanfeUtils(jdbc.getConnection());
						String series = danfe.getSerieProduto(rsTGFCAB.getBigDecimal("NUNOTA"),rsTGFITE.getBigDecimal("SEQUENCIA"));
						if(!series.equals("")){
							complItemf = "S\u00e9rie(s): " + series;
						}
					}
					
					if(!complItemf.trim().equals("")){
						appendInfoAdicional(result, complItemf);
					}
			}
		}
		StringUtils.replaceString("\r"," ",result,true);
		StringUtils.replaceString("\n"," ",result,true);
		
		/* Adiciona as informações dos campos do item especificados no parâmetro
		 * "complemento.itens.danfe" no complemento informações adicionais
		 */
		for( int i = 0; i < this.lisCPLITENSDANFE.length; i++ ) {
			String nomeCampoCpl = this.lisCPLITENSDANFE[i].toUpperCase().trim();
			if( "".equals( nomeCampoCpl ) ) continue;
			
			// Names that are not columns of the item row or whose value is null add nothing.
			int posColuna = rsTGFITE.findColumn( nomeCampoCpl );
			if(posColuna <=0 ||rsTGFITE.getObject( nomeCampoCpl ) == null ) continue;
			
			ResultSetMetaData metaData = rsTGFITE.getMetaData();
			Class<?> type = Class.forName(metaData.getColumnClassName(rsTGFITE.findColumn( nomeCampoCpl )));
			String valorCampo;
			//Checa se é numérico
			if(Number.class.isAssignableFrom(type)) {
				// Pega a quantidade de casas decimais do valor
				int scale = metaData.getScale(posColuna);
				// A numeric column with decimal scale is written with 4 decimals in Brazilian
				// format (2.5 gives "2,5000"); an integer column is written as its text.
				if( scale != 0 ) {
					// Formata com 4 casas decimais
					valorCampo = dfValor4_pt.format( rsTGFITE.getDouble( nomeCampoCpl ) );
				} else {
					//é um numérico, mas não possui as casas decimais, usa o valor como texto
					valorCampo = rsTGFITE.getString(nomeCampoCpl);
				}
					
				if(StringUtils.getEmptyAsNull(valorCampo)!=null)
					appendInfoAdicional(result, valorCampo);
			} else {
				valorCampo = rsTGFITE.getString( nomeCampoCpl ).trim();
				if(StringUtils.getEmptyAsNull(valorCampo)!=null){
					/*
					 * Controle de lote recebe as datas de fabricação e validade.
					 */
					if( nomeCampoCpl.equals("CONTROLE") &&
							StringUtils.getEmptyAsNull( produtoVO.asString("TIPCONTEST") )!=null && produtoVO.asString("TIPCONTEST").equals("L")) {
						valorCampo = "Lote: " + valorCampo;
						Timestamp datFab = getDataFabricacao( rsTGFITE.getBigDecimal( "CODPROD" ),
								rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"),
								rsTGFITE.getString("CONTROLE"));
						if (datFab != null){
							valorCampo += " D.Fab: " + yymmddBarraFormat.format(datFab);
						}
						
						Timestamp datVal = getDataValidade( rsTGFITE.getBigDecimal( "CODPROD" ),
								rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"),
								rsTGFITE.getString("CONTROLE") );
						if (datVal != null){
							valorCampo += " D.Val: " + yymmddBarraFormat.format(datVal);
						}
					}
					appendInfoAdicional(result, valorCampo);
				}
			}

		}
		DanfeUtils danfe = new DanfeUtils(jdbc.getConnection());
		appendInfoAdicional(result, danfe.getComplementoProduto(produtoVO.asBigDecimal("CODPROD")));
		
		
		// Text beyond 500 characters is dropped.
		if (result.length() > 500)
			result.delete(500, result.length());
		return result.toString();
	}

	/**
	 * Tax rows of one note in a two-level map, sequence then tax code; a second row with the same
	 * pair replaces the first. carregaTGFDIN creates a new one per note.
	 */
	private static class TGFDINNota {
		private Map<BigDecimal, Map<BigDecimal, TgfDinRow>> cache;
		
		public TGFDINNota() {
			cache = new HashMap<>();
		}

		private void add(BigDecimal sequencia, TgfDinRow row) {
			Map<BigDecimal, TgfDinRow> porSeq = cache.get(sequencia);
			if (porSeq == null) {
				porSeq = new HashMap<>();
				cache.put(sequencia, porSeq);
			}
			porSeq.put(row.CODIMP, row);
		}
		
		private TgfDinRow getRow(BigDecimal seq, BigDecimal codimp) {
			Map<BigDecimal, TgfDinRow> row = cache.get(seq);
			return row != null ? row.get(codimp) : null;
		}		
		
		private void setUsoProd(BigDecimal seq, String usoProd) {
			Map<BigDecimal, TgfDinRow> porSeq = cache.get(seq);
			if (porSeq != null) {
				Iterator<TgfDinRow> ite = porSeq.values().iterator();
				while (ite.hasNext()) {
					TgfDinRow row = ite.next();
					row.usoProd = usoProd;
				}
			}
		}
		
		/**
		 * Adds the criterion's value over every row of every sequence; rows the criterion rejects
		 * contribute 0.
		 */
		private double sumByCriteria(Criteria c) {
			Iterator<Map<BigDecimal, TgfDinRow>> ite = cache.values().iterator();
			double val = 0;
			while (ite.hasNext()) {
				Map<BigDecimal, TgfDinRow> m = ite.next();
				Iterator<TgfDinRow> itite = m.values().iterator();
				while (itite.hasNext()) {
					TgfDinRow row = itite.next();
					val += c.sum(row);
				}
			}
			return val;
		}
			
		private static interface Criteria {
			public double sum(TgfDinRow row);
		}
		
	} //classe

        /**
         * Appends only non-empty text, with the separator placed only between parts: joining "A",
         * "" and "B" gives "A | B" with the default separator.
         */
        private void appendInfoAdicional(StringBuffer buf, String s) {
            if (StringUtils.getEmptyAsNull(s) != null) {
                buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
            }
	}

	/**
	 * Blanks the recipient IE only for persons (TIPPESSOA 'F') whose company ICMS classification,
	 * from ImpostosHelpper, is found in "C-I-X"; an empty IE comes back empty and other types keep
	 * their IE.
	 */
	private String prepararIdentInscEstad(String tipo, String strIE, BigDecimal nuNota, DynamicVO parceiroVO) throws Exception {
		String result = "";
		result = strIE;
		
		//Se IE for vazia... sai com IE vazia
		if ("".equals(result)) 
		{
			return "";
		}	
		
		if ("DEST".equals(tipo))
		{	
			if ("F".equals(parceiroVO.asString("TIPPESSOA")))
			{
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				String strCLASSIFICMS = ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), topVO, parceiroVO);
				if ("C-I-X".indexOf(strCLASSIFICMS)!=-1) {
					result = "";
				};			
			}
		};
		return result; 
	}

	/**
	 * Sets the current item's quantity, unit price and unit in infTmpXmlNFe. With
	 * paramUSARUNIDPADNFE only the unit is swapped for the product's default. Otherwise an item
	 * sold in a unit other than the product's is converted by
	 * ComercialUtils.calcularVolumeAlternativo. In net-value mode the per-unit discounts come off
	 * the price: 10 - 2 / 4 - 0 / 4 gives 9.5.
	 */
	private void prepararItemDaNota(BigDecimal codEmp, ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
				
		infTmpXmlNFe.qdteNeg = rsTGFITE.getDouble("QTDNEG");
		infTmpXmlNFe.vlrUnit = rsTGFITE.getDouble("VLRUNIT");
		infTmpXmlNFe.codVol  = rsTGFITE.getString("CODVOL");
		
		if (paramUSARUNIDPADNFE) {
			infTmpXmlNFe.codVol = StringUtils.getEmptyAsNull(produtoVO.asString("CODVOL")) == null ? "" : produtoVO.asString("CODVOL");
		}
		else {		
			if (rsTGFITE.getString("CODVOL").equals(produtoVO.asString("CODVOL")) == false) {
				ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(
					rsTGFITE.getBigDecimal("CODPROD")
					, rsTGFITE.getString("CODVOL")
					, rsTGFITE.getString("CONTROLE")
					, BigDecimal.valueOf(infTmpXmlNFe.qdteNeg)
					, BigDecimal.valueOf(infTmpXmlNFe.vlrUnit)
				);
				infTmpXmlNFe.qdteNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
				infTmpXmlNFe.vlrUnit = montantesVolAlt.getVlrVolAlternativo().doubleValue();
			}
		}
			
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {codEmp});
		if (StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE")).equals("S")) {
			infTmpXmlNFe.vlrUnit = infTmpXmlNFe.vlrUnit - rsTGFITE.getDouble("VLRDESC") / infTmpXmlNFe.qdteNeg - rsTGFITE.getDouble("VLRREPRED") / infTmpXmlNFe.qdteNeg;
		}		
	}

	/**
	 * Additional note data text produced by DanfeUtils for this NUNOTA.
	 */
	private String prepararModeloDadosAdicionais(ResultSet rsTGFCAB) throws Exception {		
		return new DanfeUtils(jdbc.getConnection()).getDadosAdicionaisNfe(rsTGFCAB.getBigDecimal("NUNOTA"));
	}

	/**
	 * Mode 2 joins both names as "razão/nome", mode 1 uses the name, any other value uses the
	 * razão social; nulls become empty strings.
	 */
	private String prepararRazaoSocial(int tipo, String razaoSocial, String nome) {
		String result = "";
		razaoSocial = razaoSocial == null ? "" : razaoSocial;
		nome = nome == null ? "" : nome;
		
		if (tipo == 2) {
			result = new StringBuilder(razaoSocial).append("/").append(nome).toString();
		}
		else if (tipo == 1) {
			result = nome;
		}
		else {
			result = razaoSocial;
		}
		
		return result;
	}

	/**
	 * Keeps the last 10 digits and prefixes a zero to a 9-digit result: "(11) 98765-4321" becomes
	 * "1987654321", "123456789" becomes "0123456789", and "3456-7890" stays "34567890".
	 */
	private String prepararTelefone(String telefone) throws Exception {
		String result = GeradorXmlNFe.nroPuro(telefone);
		
		if (!"".equals(result)) {
			result = rightString(result, 10);
			if (result.length() == 9) {
				result = new StringBuilder("0").append(result).toString();
			}
		}		
		
		return result;
	}

	/**
	 * Writes the item's package count when a package unit is configured and differs from the item
	 * unit, using a volume row with a factor above 0 and not 1. 'D' multiplies the quantity here,
	 * any other value divides it. QTDNEG 30 over factor 12 gives 2.5, written as "(" plus the
	 * padded "2,50" cut to 6 characters plus "Pct)", and adds 2.5 to the note's package total.
	 */
	private String prepararUnidadesDePacotes(ResultSet rsTGFITE) throws Exception {
		String result = "";
		String controle = rsTGFITE.getString("CONTROLE");
		
		// A blank lot is replaced by one space before the volume lookup.
		if ("".equals(controle.trim())) {
			controle = " ";
		}
		
		if (!"".equals(paramUNIPACITEDANTE) && paramUNIPACITEDANTE.equals(infTmpXmlNFe.codVol) == false) {
			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(rsTGFITE.getBigDecimal("CODPROD"),paramUNIPACITEDANTE, controle);
			if (volAltVO != null && volAltVO.asDouble("QUANTIDADE") > 0 && volAltVO.asDouble("QUANTIDADE") != 1) {
				MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
				BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("QTDNEG"));

				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));
				}
				else {
					qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")),mathCtx);
				}
				
				result = new StringBuilder("(").append(rightString(StringUtils.padl(dfValor2_pt.format(qtdNeg.doubleValue()), 6), 6)).append("Pct)").toString();
				infTmpXmlNFe.acumQtdVolAlt += qtdNeg.doubleValue();
			}
		}
		return result;
	}

	/**
	 * Loads the complement setting once per company: first key FINUPREF_CPIT_ plus the code
	 * zero-padded to 3 digits for user 0 (company 5 gives FINUPREF_CPIT_005), then key
	 * FINUPREF_CPIT with the company code passed as the user. Empty results are cached too.
	 */
	private void prepararVariaveis(int codEmp) throws Exception {
		if (paramComplementosItem.containsKey(codEmp) == false) {
			String strChaveErrada  = "FINUPREF_CPIT";
			String strChaveCorreta = new StringBuilder("FINUPREF_CPIT_").append(StringUtils.stringZero(Integer.valueOf(codEmp),3)).toString();
			String[] s = leTSICONF(0, strChaveCorreta);
			if (s.length == 0) {
				s = leTSICONF(codEmp, strChaveErrada);
			}
			paramComplementosItem.put(codEmp, s);
		}
	}

        /**
         * Returns the last tam characters, or the whole string when shorter: ("1234567", 3) gives
         * "567".
         */
        private String rightString(String str, int tam) {
            return str.substring(Math.max(str.length() - tam, 0), str.length());
	}

	/**
	 * Loads every volume row flagged as a tax unit into cacheUnidAlternTrib on the first call;
	 * later calls do nothing, so changes after that are not seen by this instance.
	 */
	private void iniciaUnidAlternTrib() throws Exception {
		if (cacheUnidAlternTrib == null) {
			cacheUnidAlternTrib = new HashMap<>();
			FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S'");
			Iterator<DynamicVO> ite = ((Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(finder)).iterator();
			while (ite.hasNext()) {
				DynamicVO vo = ite.next();
				cacheUnidAlternTrib.put(vo.asBigDecimal("CODPROD"), vo);
			}
		}
	}

	/**
	 * Finds the transport vehicle. A plate on the note is used with the note's UF and ANTT, and a
	 * missing UFVEICULO then aborts with an exception. Without a plate it takes the vehicle of the
	 * load order, or else the note's CODVEICULO, and reads plate, UF and ANTT from it. A nonzero
	 * UF is finally turned into its abbreviation.
	 */
	private VeiculoTransportador veiculoTransportador(ResultSet rsTGFCAB) throws Exception {
		int codVeiculo = 0;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();
		veiculoTransportador.intUF = 0;
		veiculoTransportador.strUF = "";
		veiculoTransportador.strANTT = "";
		veiculoTransportador.strPlaca = rsTGFCAB.getString("PLACA") != null ? rsTGFCAB.getString("PLACA").trim() : "";
		if ("".equals(veiculoTransportador.strPlaca)) {
			//Numero do veiculo: buscar da ordem de carga se houver / senao da TGFCAB
			if (rsTGFCAB.getInt("ORDEMCARGA") != 0) {
				DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {rsTGFCAB.getBigDecimal("CODEMP"), rsTGFCAB.getBigDecimal("ORDEMCARGA")});
				if (ordemCargaVO != null) {
					codVeiculo = ordemCargaVO.asInt("CODVEICULO");
				}
			}
			
			if (codVeiculo == 0) {
				codVeiculo = rsTGFCAB.getInt("CODVEICULO");
			}
		
			if (codVeiculo != 0) {
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {BigDecimalUtil.valueOf(codVeiculo)});
				veiculoTransportador.strPlaca = veiculoVO.asString("PLACA");
				veiculoTransportador.intUF    = veiculoVO.asInt("Cidade.UF");
				veiculoTransportador.strANTT    = veiculoVO.asString("ANTT");
			}
		}
		else {
			//Placa informada na nota: exige o UF do veículo e usa UF e ANTT da nota
			if (rsTGFCAB.getInt("UFVEICULO")== 0) {
				 throw new Exception("Informe UF do veículo para a nota "+ rsTGFCAB.getString("NUNOTA"));
			} else {
				veiculoTransportador.intUF = rsTGFCAB.getInt("UFVEICULO");
				veiculoTransportador.strANTT = rsTGFCAB.getString("ANTT");
			}
		}
		
		if (veiculoTransportador.intUF != 0) {		
			DynamicVO ufVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] {Integer.valueOf(veiculoTransportador.intUF)});
			if (ufVO != null) {
				veiculoTransportador.strUF = ufVO.asString("UF");				
			}			
		}
		
		return veiculoTransportador;
	}

        /**
         * Loads all tax rows of the note into a new TGFDINNota, replacing the previous note's
         * rows. paramCodObsGarantido is passed to the query as CODOBSPADRAO. usoProd stays null
         * until setUsoProd runs in the item loop.
         */
        private void carregaTGFDIN(BigDecimal nuNota) throws Exception {
		ResultSet rset = null;
		try {
			queTGFDIN.setNamedParameter("NUNOTA", nuNota);
			queTGFDIN.setNamedParameter("CODOBSPADRAO", paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();
			tgfdinNota = new TGFDINNota();
			while(rset.next()) {
				BigDecimal seq = rset.getBigDecimal("SEQUENCIA");
				TgfDinRow row = new TgfDinRow();
				row.SEQUENCIA = seq;
				row.ALIQUOTA = rset.getDouble("ALIQUOTA");
				row.BASE     = rset.getDouble("BASE");
				row.BASERED  = rset.getDouble("BASERED");
				row.CODIMP   = rset.getBigDecimal("CODIMP");
				row.COMIVA   = rset.getString("COMIVA");
				row.CST      = rset.getInt("CST");
				row.IVA      = rset.getDouble("IVA");
				row.PAUTA    = rset.getDouble("PAUTA");
				row.PERCVLR  = rset.getString("PERCVLR");
				row.VALOR    = rset.getDouble("VALOR");
				row.VLRREPRED = rset.getDouble("VLRREPRED");
				
				tgfdinNota.add(seq, row);
			}
		}
		finally {
			closeResultSet(rset);
		}
	}
}
