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

/**
 * Builds NF-e and DPEC XML for one note at a time. Each instance keeps per-note state in fields
 * and uses SimpleDateFormat and DecimalFormat, which are not thread safe, so one instance should
 * not be shared between threads.
 */
public class GeradorXmlNFe {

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
	 * Running totals and flags for the items of one note. reset() must run before each note so
	 * sums do not carry over.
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
		
		void reset(){
			pesoLiq = 0;
			pesoBruto = 0;
			VLRTOTJUROS  = 0;
			VLRTOTDESC = 0;
			VLRTOTSERV = 0;
			VLRTOTPROD = 0;
			temTGFIDI = false;
			temTGFIII= false;
		}
	}
	private static final Pattern numeros = Pattern.compile("\\d*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern caracterInscricao = Pattern.compile("([P|p|R|r]|\\d*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
    private DateFormat 	yyMMFormat = new SimpleDateFormat("yyMM");
    private DateFormat 	yymmddBarraFormat = new SimpleDateFormat("dd/MM/yy");
    private DateFormat 	yyyymmddTracoFormat = new SimpleDateFormat("yyyy-MM-dd");
    
	/** Locales */
	private final Locale BRAZIL = new Locale("pt","BR");
	private final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private final Locale ENGLISH = new Locale("en", "US");
	private final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
    
	/** Formatos de valores */
    private DecimalFormat dfValor0_en = new DecimalFormat("#0.####", DS_POINT);
    /**
     * The _en formats use '.' and the _pt formats use ',', with no grouping. For example, 1234.5
     * becomes "1234.50" or "1234,50".
     */
    private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
    private DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
    private DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
    private DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
    private DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);
    
    private  EntityFacade dwfEntityFacade;
    
	/* Campo com informações temporárias */
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	
	private JdbcWrapper jdbc;
    
	/* Parâmetros */
	private String paramSEPINFORMDANFE;
	private String paramTOPNFEINTEGR;
	private String paramUNIPACITEDANTE;
	private Map<Integer, String[]> paramComplementosItem;
	private boolean paramTemBeneficiamento;
	private boolean paramENVOBSNFE;
	private boolean paramENVOBSPADNFE;
	private boolean paramHAUNI;
	private boolean paramUSARUNIDPADNFE;
	private int paramCODPAISBRASIL;
	private int paramCODTABPMC;
	private int paramIMPITENSNFE; 
	private int paramORDITENS; 
	private int paramRAZDESTINADANFE;
	private int paramCodObsGarantido;
	
	private double baseStANTPrimeiroItem;
	
	private Set<Integer> obsPadraoItensNota;

	private String lisCPLITENSDANFE[];
	
	/**
	 * BigDecimal keys compare by scale as well as value, so 1 and 1.0 are different entries.
	 */
	private Map<BigDecimal, DynamicVO> cacheLocalEstoque = new HashMap<BigDecimal, DynamicVO>();
	private Map<BigDecimal, DynamicVO> cacheUnidAlternTrib;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private DynamicVO parceiroVO;
	private TGFDINNota tgfdinNota;
	private Map cacheTGFVAR;
	private TotaisItens totalItens = new TotaisItens(); 
	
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
    
	private String paramVersaoSistema;
	
	
   	public GeradorXmlNFe() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		paramComplementosItem = new HashMap<Integer, String[]>();
    	// Parameters must be loaded before the queries are prepared, because the item query is
    	// shaped by paramIMPITENSNFE and paramORDITENS.
    	inicializaParametros();
		inicializaQueries();
	}
    
	private void inicializaQueries() throws Exception 
    {
    	jdbc = dwfEntityFacade.getJdbcWrapper();
    	// This session stays open for the life of the instance and is closed only by
    	// releaseResources.
    	jdbc.openSession();
		
    	queTGFCAB = new NativeSql(jdbc);
    	queTGFCAB.loadSql(getClass(), "queTGFCAB.sql");
    	queTGFCAB.setReuseStatements(true);
    	
    	queTGFITE = new NativeSql(jdbc);
    	queTGFITE.loadSql(getClass(), "queTGFITE.sql");
    	queTGFITE.setReuseStatements(true);
    	
        // Only 0 and 1 uncomment a marked block of the item SQL. Any other value leaves both
        // blocks commented out.
        if(paramIMPITENSNFE==0)
        	queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
        else if(paramIMPITENSNFE==1)
        	queTGFITE.removeSQLComment("IMPITENSNFE_UM");

        // Picks the ORDER BY block of the item SQL. Orders 1, 2 and 4 also need the
        // LIGACAO_PRODUTO block, and unknown values fall back to order 0.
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
    	
    	// Variations whose origin is a different note with STATUSNOTA 'L'. Rows where a note
    	// points to itself are excluded.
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
    	
    	// This uses the same SQL as queTGFCAB, but as a separate instance so that origin-header
    	// lookups keep their own parameters and reused statement.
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
	 * Closes the session opened in the constructor. The prepared queries cannot be used after this
	 * call.
	 */
	public void releaseResources() throws Exception {
		JdbcWrapper.closeSession(jdbc);
	}
   	
   	public Element gerarEmitenteDPEC(Element infDPECEl, int codEmp) throws Exception
	{
    	// Fresh temporary data for each call, so values from a previous note are not reused.
    	infTmpXmlNFe = new InformacoesTmpXmlNFe();
    	Element ideDecEl = new Element("ideDec");
    	DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{BigDecimalUtil.valueOf(codEmp)});
    	
    	
    	// With an empty CGC the Id is just "DPEC". Otherwise the CGC is appended, as in "DPEC" +
    	// CGC.
    	infDPECEl.setAttribute("Id", StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null ? "DPEC": "DPEC" + empVO.asString("CGC"));
    	
    	
    	XMLUtils.addContentElement(ideDecEl, "cUF", empVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
    	// Empty values are written as "" rather than being omitted.
    	XMLUtils.addContentElement(ideDecEl, "tpAmb", StringUtils.getEmptyAsNull(empVO.asString("EmpresaFinanceiro.NFE")) == null ? "" : empVO.asString("EmpresaFinanceiro.NFE"));
    	XMLUtils.addContentElement(ideDecEl, "verProc", paramVersaoSistema);
    	XMLUtils.addContentElement(ideDecEl, "CNPJ", StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null ? "" : empVO.asString("CGC"));
    	XMLUtils.addContentElement(ideDecEl, "IE", nroPuroIE(StringUtils.getEmptyAsNull(empVO.asString("INSCESTAD")) == null ? "" : empVO.asString("INSCESTAD"), "EMIT"));
    	return ideDecEl;
	}
   	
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
		// DPEC output is produced only when TPEMISNFE is 4 and NUMREGDPEC is still empty.
		isDPEC = (cabVO.asInt("TPEMISNFE") == 4 && StringUtils.getEmptyAsNull(cabVO.asString("NUMREGDPEC")) == null);

		chaveNFE = (StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null ? "" : cabVO.asString("CHAVENFE"));
		codEmp = cabVO.asInt("CODEMP");
		Element elemXmlGerado = null;
		if (isDPEC) {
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
			// A regular note is wrapped in enviNFe with idLote fixed at "0".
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
			// For DPEC the empty xmlns is dropped, so infDPEC inherits the envDPEC namespace. For
			// NFe it is replaced with the portal namespace.
			arquivoXml = ComercialNFEUtils.preencheNameSpace(xml, "<infDPEC xmlns=\"\"", "<infDPEC").getBytes();
		} else {
			arquivoXml = ComercialNFEUtils.preencheNameSpace(xml, "<NFe xmlns=\"\">", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">").getBytes();
		}

		return arquivoXml;

	}
}
