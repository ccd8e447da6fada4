package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class GeradorXmlNFe2 {
	//Nota
	private int paramCODTABPMC;
	private int paramTIPTITGNREST;
	private boolean paramSomaImpRetVlrNota;
	private boolean paramDestacaImpNaoRetNfeMista;
	private NativeSql queTGFCAB;
	private NativeSql queTGFDIN;
    private NativeSql queTGFITE;
	private NativeSql queTGFITE_PA;
	private NativeSql queryNOTAORIG;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queTGFCABOrigem;
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	private NativeSql queTGFIII;
	private NativeSql queTGFIIIItens;
	private NativeSql queTGASAF;
	private NativeSql queTitulosDaNota;
	private NativeSql queTemTGFIDI;
	private NativeSql queTemTGFIII;
	private NativeSql queTGFTAB;
	private NativeSql queContingenciaNota;
	private NativeSql quePedidoItem;
	private NativeSql queSafra;
	private NativeSql queTGFPCO;
	private NativeSql queTGFPIM;
	private NativeSql queGrandesCargas;
	private NativeSql queTGFDGC;
	private NativeSql queTGFSEM;
	private NativeSql queTotTGFIII;
	private NativeSql queTotTGFIDI;
	private NativeSql queIPIDEVOL;
	private NativeSql queINSSRetido;
	private NativeSql queTGFIMN;
	private NativeSql queTGFIMN_NAO_RETIDO;
	private NativeSql queTGFICM;
	private NativeSql queTotIte;
	private NativeSql queTGFUNP;
    private StringBuffer sqlQueTGFITE;
    private StringBuffer sqlQueTGFDIN;
    private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;
	private DynamicVO empresaVO;
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
	private Map<String, String> cacheVolumesPorParceiro;
    private boolean geracaoApenasXmlConferencia;
    private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private double baseStANTPrimeiroItem;
	private Set<Integer> obsPadraoItensNota;
	private TotaisItens totaisItens;
	private boolean tgfiteTemVlrJuros = false;
	private boolean notaTemCFOP6109;
	private boolean homologacao;
	private boolean incluirElemVlrTotalTributos;
	private String incluirElemVlrTotalTributosFonte;
	private boolean incluirInfAdVlrTotalTributosComplementoItem;
	/**
	 * Evaluated once when the class loads.
	 */
	private static final long DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO = TimeUtils.buildTimestamp("01/06/2013").getTime();
	private boolean isIncluirElemVlrTotalTributosFonte;
	private Timestamp dhEmiss;
	private String fusoEmissEpec;
	//PESO BRUTO/PESO LÍQUIDO
	private double pesoBruto = 0;
	private double pesoLiquido = 0;
	// Variaveis de instancia (inicio).
	private class InformacoesTmpXmlNFe {
		String codigoVolume = "";
		String origProd;
		double acumQtdVolAlt;// Unidade de Tributação (uTrib);
		double acumQtdeNeg;
		double qtdNeg;
		double totalImpImportacao;
		double valorUnitario;
		double vlrRepRed;
		boolean ehServicoComISS;
		boolean temSuframaNoItem;
	}


	private void inicializaQueries() throws Exception {
        
        
	    // The session opened here is closed only by releaseResources.
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();
	    queTGFCAB = new NativeSql(jdbc);
		queTGFCAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCAB.setReuseStatements(true);

		queTGFITE = new NativeSql(jdbc);
		queTGFITE.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql");
		queTGFITE.setReuseStatements(true);
		sqlQueTGFITE = new StringBuffer();
        // Keeps its own copy of the loaded SQL text, so later edits to the query buffer do not
        // change it.
        sqlQueTGFITE.append(queTGFITE.getSqlBuf());
        
                
        queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql");
		queTGFDIN.setReuseStatements(true);
        sqlQueTGFDIN = new StringBuffer();
        sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());
        
       

		queTGFITE_PA = new NativeSql(jdbc);
		queTGFITE_PA.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
		queTGFITE_PA.setReuseStatements(true);

        queryNOTAORIG=new NativeSql(jdbc);
        queryNOTAORIG.appendSql(" SELECT distinct CABO.CODEMP, CABO.CODTIPOPER, CABO.DHTIPOPER");
        queryNOTAORIG.appendSql(" , CABO.CODMODDOCNOTA, CABO.CODPARC ");
        queryNOTAORIG.appendSql(" , CABO.CHAVENFE, CABO.DTNEG, CABO.SERIENOTA ");
        queryNOTAORIG.appendSql(" , CABO.NUMNOTA ");
        queryNOTAORIG.appendSql(" , CABO.NROREDZ, CABO.CODMAQ, CABO.NROCAIXA ");
        queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
        queryNOTAORIG.appendSql(" , TGFCAB CABO ");
        queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA");
        // Skips rows that point to the note itself and rows with sequence 0, and keeps only origin
        // notes with status 'L'. Distinct with ORDER BY gives each origin note once, in
        // note-number order.
        queryNOTAORIG.appendSql(" AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
        queryNOTAORIG.appendSql(" AND CABO.NUNOTA = VAR.NUNOTAORIG ");
        queryNOTAORIG.appendSql(" AND CABO.STATUSNOTA = 'L' ");
        queryNOTAORIG.appendSql(" AND VAR.SEQUENCIA <> 0 ");
        queryNOTAORIG.appendSql(" AND VAR.SEQUENCIAORIG <> 0 ");
        queryNOTAORIG.appendSql(" ORDER BY CABO.NUMNOTA ");
        queryNOTAORIG.setReuseStatements(true);
		
		
		queTGFLOT = new NativeSql(jdbc);
		queTGFLOT.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql");
		queTGFLOT.setReuseStatements(true);

		queTGFEST = new NativeSql(jdbc);
		queTGFEST.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql");
		queTGFEST.setReuseStatements(true);
		
		queTGFCABOrigem = new NativeSql(jdbc);
		// Loads the same SQL as queTGFCAB through its own instance, so it can run while the header
		// result set stays open.
		queTGFCABOrigem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCABOrigem.setReuseStatements(true);

		queTGFIDI = new NativeSql(jdbc);
		queTGFIDI.setReuseStatements(true);
		queTGFIDI.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");

		queTGFIAD = new NativeSql(jdbc);
		queTGFIAD.setReuseStatements(true);
		queTGFIAD.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");

		queTGFIII = new NativeSql(jdbc);
		queTGFIII.setReuseStatements(true);
		queTGFIII.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");

		queTGFIIIItens = new NativeSql(jdbc);
		queTGFIIIItens.setReuseStatements(true);
		queTGFIIIItens.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIIIItens.sql");

		queTGASAF = new NativeSql(jdbc);
		queTGASAF.setReuseStatements(true);
		queTGASAF.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");
		
		queTemTGFIDI = new NativeSql(jdbc);
		queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
		queTemTGFIDI.setReuseStatements(true);
		
		queTemTGFIII = new NativeSql(jdbc);
		queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
		queTemTGFIII.setReuseStatements(true);

		queTotTGFIII = new NativeSql(jdbc);
		queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
		queTotTGFIII.appendSql(" FROM TGFIII");
		queTotTGFIII.appendSql(" WHERE NUNOTA = :NUNOTA");
		// Passing SEQUENCIA = 0 sums the whole note; any other value sums that single item.
		queTotTGFIII.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
		queTotTGFIII.setReuseStatements(true);

		queTotTGFIDI = new NativeSql(jdbc);
		queTotTGFIDI.appendSql("SELECT SUM(VLRPISIMP) AS VLRPISIMP");
		queTotTGFIDI.appendSql(", SUM(VLRCOFINSIMP) AS VLRCOFINSIMP");
		queTotTGFIDI.appendSql(" FROM TGFIDI");
		queTotTGFIDI.appendSql(" WHERE NUNOTA = :NUNOTA");
		queTotTGFIDI.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
		queTotTGFIDI.setReuseStatements(true);

		queContingenciaNota = new NativeSql(jdbc);
		queContingenciaNota.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queContingenciaNota.sql");
		queContingenciaNota.setReuseStatements(true);

		quePedidoItem = new NativeSql(jdbc);
		quePedidoItem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql");
		quePedidoItem.setReuseStatements(true);

		queTGFTAB = new NativeSql(jdbc);
		queTGFTAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql");
		queTGFTAB.setReuseStatements(true);
		// CODTAB is bound once at initialization, so paramCODTABPMC must already be set before
		// this method runs.
		queTGFTAB.setNamedParameter("CODTAB", paramCODTABPMC);

		queSafra = new NativeSql(jdbc);
		queSafra.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queSafra.sql");
		queSafra.setReuseStatements(true);

		queTGFPCO = new NativeSql(jdbc);
		queTGFPCO.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFPCO.sql");
		queTGFPCO.setReuseStatements(true);

		queTGFPIM = new NativeSql(jdbc);
		queTGFPIM.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFPIM.sql");
		queTGFPIM.setReuseStatements(true);

		queGrandesCargas = new NativeSql(jdbc);
		queGrandesCargas.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queGrandeCarga.sql");
		queGrandesCargas.setReuseStatements(true);

		queTGFDGC = new NativeSql(jdbc);
		queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
		queTGFDGC.setReuseStatements(true);

		queTGFSEM = new NativeSql(jdbc);
		queTGFSEM.appendSql("SELECT * FROM TGFSEM WHERE CODPROD = :CODPROD AND CODEMP = :CODEMP");
		queTGFSEM.setReuseStatements(true);

		queIPIDEVOL = new NativeSql(jdbc);
		queIPIDEVOL.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queIPIDEVOL.sql");
		queIPIDEVOL.setReuseStatements(true);
		// The column check runs once per initialization, not once per note.
		tgfiteTemVlrJuros = dwfFacade.getDAOInstance("ItemNota").columnExistsAtDatabase("VLRJUROS");

		queINSSRetido = new NativeSql(jdbc);
		queINSSRetido.appendSql("SELECT SUM(VALOR) AS VALOR FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA" +
				" AND CODIMP = 5 AND TIPO = -1");
		queINSSRetido.setReuseStatements(true);

		// These statements exist only when their parameter is on. Otherwise the field stays null,
		// so any use must check the same flag.
		if (paramSomaImpRetVlrNota) {
			queTGFIMN = new NativeSql(jdbc);
			queTGFIMN.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIMN.sql");
			queTGFIMN.setReuseStatements(true);
		}

		if (paramDestacaImpNaoRetNfeMista) {
			queTGFIMN_NAO_RETIDO = new NativeSql(jdbc);
			queTGFIMN_NAO_RETIDO.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIMN_NAO_RETIDO.sql");
			queTGFIMN_NAO_RETIDO.setReuseStatements(true);
		}

		queTotIte = new NativeSql(jdbc);
		// Only rows with SEQUENCIA above zero enter the item totals.
		queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
		queTotIte.setReuseStatements(true);

		queTGFICM = new NativeSql(jdbc);
		queTGFICM.appendSql("SELECT OUTORGA FROM TGFICM WHERE IDALIQ = :IDALIQ");
		queTGFICM.setReuseStatements(true);

		queTGFUNP = new NativeSql(jdbc);
		queTGFUNP.appendSql("SELECT CODVOLPARC FROM TGFUNP WHERE CODPARC = :CODPARC AND CODVOL = :CODVOL ");
		queTGFUNP.setReuseStatements(true);


	}
    /**
     * Closes the session opened in inicializaQueries; call it once the instance is no longer used.
     */
    public void releaseResources() throws Exception {
        JdbcWrapper.closeSession(jdbc);
    }

	public BigDecimal getCodigoEmpresaNotaGerada() {
		return empresaVO.asBigDecimal("CODEMP");
	}
	/**
	 * Same as the full overload with no emission time and no EPEC time zone.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe) throws Exception {
		return gerarXmlNota(numeroUnicoNota, chaveNFe, null);
	}
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss) throws Exception {
		return gerarXmlNota(numeroUnicoNota, chaveNFe, dhEmiss, null);
	}
	/**
	 * @return o node NFe.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss, String fusoEmissEpec) throws Exception {
		Element nfe = new Element("NFe");

        // A missing session property means false; any value set there must be a Boolean or the
        // cast fails.
        this.geracaoApenasXmlConferencia =    JapeSession.getProperty("geracaoApenasXmlConferencia") != null ?
                (Boolean)JapeSession.getProperty("geracaoApenasXmlConferencia") : false;

		try {
			this.dhEmiss = dhEmiss;
			this.fusoEmissEpec = fusoEmissEpec;

			// The instance keeps per-note state in fields, so everything a previous note left
			// behind is reset here before loading the next one. Two overlapping calls on one
			// instance would overwrite each other's state.
			totaisItens.reset();

			pesoLiquido = 0;
			pesoBruto = 0;
			notaTemCFOP6109 = false;
			baseStANTPrimeiroItem = 0;
			obsPadraoItensNota = new HashSet<Integer>();
			infTmpXmlNFe = new InformacoesTmpXmlNFe();
			// The per-partner volume cache lives only for one note, while the alternative-unit
			// cache below is kept for the life of the instance.
			if (cacheVolumesPorParceiro == null) {
				cacheVolumesPorParceiro = new HashMap<String, String>();
			} else {
				cacheVolumesPorParceiro.clear();
			}

			iniciaUnidadesAlternativasTributacao();

			//Start - Carga de dados.
			carregaNota(numeroUnicoNota);

			incluirInfAdVlrTotalTributosComplementoItem = false;
			// The total-taxes element is included only when the parameter is on and the movement
			// type is 'V'. Production also requires today to be on or after the start constant;
			// homologation skips that check.
			incluirElemVlrTotalTributos = MGECoreParameter.getParameterAsBoolean("com.nfe.gerar.total.tributacao") &&
					"V".equals(rsetTGFCAB.getString("TIPMOV")) &&
					(homologacao || TimeUtils.getToday() >= DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO);
			incluirElemVlrTotalTributosFonte = (String)MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");
			isIncluirElemVlrTotalTributosFonte = "".equals(incluirElemVlrTotalTributosFonte);

			// NUNOTA is bound here once per note. Every later use of these reused statements
			// depends on this binding.
			queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

			carregaImpostosNota2(numeroUnicoNota);
			carregarIteProdutosAcabados(numeroUnicoNota);
			prepararCurtoCircuitos(numeroUnicoNota);
			carregarTGFTAB();
			carregaComplementosItens();

			//End - Carga de dados.

			//Start - Preenchimento da geração do XML.
			addInfNfe(nfe, chaveNFe);
			//End - Preenchimento da geração do XML.
		} finally {
			// The result sets are closed even when loading or building fails, but the prepared
			// statements and the session stay open until releaseResources.
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		// The namespace is applied only after the whole tree is built, so elements added at any
		// depth get it. It is skipped when an exception is thrown.
		XMLUtils.setNamespaceRecursively(nfe, Constants.NAMESPACE);
		return nfe;
	}



	/**
	 * A new query is built on every call because its SQL text depends on ehNFCe and on the nature
	 * filter.
	 */
	private void abreQueryTitulosDaNota(BigDecimal numeroUnicoNota, boolean ehNFCe) throws Exception {
		queTitulosDaNota = new NativeSql(jdbc);
		if (ehNFCe) {
			queTitulosDaNota.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTitulosDaNotaNFCe.sql");
		} else {
			queTitulosDaNota.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTitulosDaNota.sql");
		}

		List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();
		// The filter is injected only for a non-empty list, replacing the placeholder comment in
		// the SQL. With no natures configured, the placeholder stays and the query is unfiltered.
		if (!listNaturezaIgnoradas.isEmpty()) {
			StringUtils.replaceString("/*FILTRO_NATUREZA*/",
					new StringBuilder(" AND ").
							append(SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas)).
							toString(),
					queTitulosDaNota.getSqlBuf(),
					false);
		}

		queTitulosDaNota.setReuseStatements(true);
		queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
		queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
	}
	
	/**
	 * Built once per instance and then reused. It is keyed by CODPROD, so when a product has more
	 * than one tributation unit, the last one found wins.
	 */
	private void iniciaUnidadesAlternativasTributacao() throws Exception {
		if (cacheUnidadesAlternativasTributacao != null) {
			return;
		}

		cacheUnidadesAlternativasTributacao = new HashMap<BigDecimal, DynamicVO>();
		FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S'");
		Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO volumeAlternativoVO : volumesAlternativos) {
			cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
		}
	}
}
