package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.jdom.Element;

public class GeradorXmlCFe {

	private boolean utilizaUltimaVersaoNT = false;

	private boolean utilizaNtNfe2021004v110 = false;

	private boolean utilizaNtNfe2021004v130 = false;

	private boolean utilizaNtNfe2020005v121 = false;

	private boolean utilizaNovaConfigNTV110V130 = false;

	private boolean utilizaNovaConfigNTV121 = false;

	private Timestamp paramDtInicioUltimaNT;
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
	private NativeSql queTGFICM;
	private NativeSql queTotIte;
	private NativeSql queTGFUNP;
	private NativeSql queTGFPAF;
	private NativeSql queTGFIN;

	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;
	private ResultSet rsetTGFPAF;

	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private Map<String, String> cacheVolumesPorParceiro;

	private boolean geracaoApenasXmlConferencia;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private double baseStANTPrimeiroItem;

	private Set<Integer> obsPadraoItensNota;
	private TotaisItens totaisItens;
	private boolean tgfiteTemVlrJuros = false;
	private boolean notaTemCFOPRetornoIndustrializacao;
	private boolean homologacao;
	private boolean incluirElemVlrTotalTributos;
	private String incluirElemVlrTotalTributosFonte;
	private boolean incluirInfAdVlrTotalTributosComplementoItem;

	private static final long DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO = TimeUtils
			.buildTimestamp("01/06/2013").getTime();
	private boolean isIncluirElemVlrTotalTributosFonte;
	private Timestamp dhEmiss;
	private String fusoEmissEpec;
	private BigDecimal menorCFODaNota = null;


	private DynamicVO aparelhoVO;

	/**
	 * Scratch values for one note; a fresh instance is created for every generated note.
	 */
	private class InformacoesTmpXmlNFe {
		String codigoVolume = "";

		String origProd;
		double acumQtdVolAlt;
		double acumQtdeNeg;
		double qtdNeg;
		double totalImpImportacao;
		double valorUnitario;
		double vlrRepRed;
		boolean ehServicoComISS;
		boolean temSuframaNoItem;
	}



	/**
	 * Inicializa todas as queries para evitar re-parses no processo de geração do
	 * xml da nota.
	 */
	private void inicializaQueries() throws Exception {
		jdbc = dwfFacade.getJdbcWrapper();
		// The session opened here stays open for every reused statement until releaseResources
		// closes it.
		jdbc.openSession();

		// --- TGFCAB queries
		queTGFCAB = new NativeSql(jdbc);
		queTGFCAB.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFCAB.sql");
		// Statements are kept prepared and reused for each note instead of being parsed again.
		queTGFCAB.setReuseStatements(true);

		// --- TGFITE queries
		queTGFITE = new NativeSql(jdbc);
		queTGFITE.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFITE.sql");
		queTGFITE.setReuseStatements(true);

		sqlQueTGFITE = new StringBuffer();
		sqlQueTGFITE.append(queTGFITE.getSqlBuf());

		// --- TGFDIN queries
		queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFDIN.sql");
		queTGFDIN.setReuseStatements(true);

		sqlQueTGFDIN = new StringBuffer();
		sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

		queTGFITE_PA = new NativeSql(jdbc);
		queTGFITE_PA.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFITE_PA.sql");
		queTGFITE_PA.setReuseStatements(true);

		queryNOTAORIG = new NativeSql(jdbc);
		// DISTINCT is needed because several items of this note can link to the same origin note,
		// which would otherwise be listed once per item.
		queryNOTAORIG.appendSql(" SELECT distinct CABO.CODEMP, CABO.CODTIPOPER, CABO.DHTIPOPER");
		queryNOTAORIG.appendSql(" , CABO.CODMODDOCNOTA, CABO.CODPARC ");
		queryNOTAORIG.appendSql(" , CABO.CHAVENFE, CABO.DTNEG, CABO.SERIENOTA ");
		queryNOTAORIG.appendSql(" , CABO.NUMNOTA ");
		queryNOTAORIG.appendSql(" , CABO.NROREDZ, CABO.CODMAQ, CABO.NROCAIXA ");
		queryNOTAORIG.appendSql(" FROM TGFVAR VAR " );
		queryNOTAORIG.appendSql(" , TGFCAB CABO ");
		queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA");
		// Rows that point back to the same note are excluded, as are sequence-0 rows on either
		// side, so only real item links to another note count.
		queryNOTAORIG.appendSql(" AND VAR.NUNOTA <> VAR.NUNOTAORIG " );
		queryNOTAORIG.appendSql(" AND CABO.NUNOTA = VAR.NUNOTAORIG " );
		queryNOTAORIG.appendSql(" AND CABO.STATUSNOTA = 'L' " );
		queryNOTAORIG.appendSql(" AND VAR.SEQUENCIA <> 0 ");
		queryNOTAORIG.appendSql(" AND VAR.SEQUENCIAORIG <> 0 ");
		queryNOTAORIG.appendSql(" ORDER BY CABO.NUMNOTA ");
		queryNOTAORIG.setReuseStatements(true);

		queTGFLOT = new NativeSql(jdbc);
		queTGFLOT.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFLOT.sql");
		queTGFLOT.setReuseStatements(true);

		queTGFEST = new NativeSql(jdbc);
		queTGFEST.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFEST.sql");
		queTGFEST.setReuseStatements(true);

		queTGFCABOrigem = new NativeSql(jdbc);
		// This uses the same SQL as queTGFCAB in a separate instance, so looking up origin headers
		// does not rebind or reuse the main header's statement.
		queTGFCABOrigem.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFCAB.sql");
		queTGFCABOrigem.setReuseStatements(true);

		queTGFIDI = new NativeSql(jdbc);
		queTGFIDI.setReuseStatements(true);
		queTGFIDI.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIDI.sql");

		queTGFIAD = new NativeSql(jdbc);
		queTGFIAD.setReuseStatements(true);
		queTGFIAD.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIAD.sql");

		queTGFIII = new NativeSql(jdbc);
		queTGFIII.setReuseStatements(true);
		queTGFIII.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIII.sql");

		queTGFIIIItens = new NativeSql(jdbc);
		queTGFIIIItens.setReuseStatements(true);
		queTGFIIIItens.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIIIItens.sql");

		queTGASAF = new NativeSql(jdbc);
		queTGASAF.setReuseStatements(true);
		queTGASAF.loadSql(getClass(), "sql/GeradorXmlCFe_queTGASAF.sql");

		queTemTGFIDI = new NativeSql(jdbc);
		queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
		queTemTGFIDI.setReuseStatements(true);

		queTemTGFIII = new NativeSql(jdbc);
		queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
		queTemTGFIII.setReuseStatements(true);

		queTotTGFIII = new NativeSql(jdbc);
		queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
		queTotTGFIII.appendSql(", SUM(VLRIMPOSTO) AS VLRIMPOSTO");
		queTotTGFIII.appendSql(" FROM TGFIII");
		queTotTGFIII.appendSql(" WHERE NUNOTA = :NUNOTA");
		// Passing SEQUENCIA = 0 sums every TGFIII row of the note; any other value limits the
		// totals to that single item.
		queTotTGFIII.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
		queTotTGFIII.setReuseStatements(true);

		queTotTGFIDI = new NativeSql(jdbc);
		queTotTGFIDI.appendSql("SELECT SUM(VLRPISIMP) AS VLRPISIMP");
		queTotTGFIDI.appendSql(", SUM(VLRCOFINSIMP) AS VLRCOFINSIMP");
		queTotTGFIDI.appendSql(" FROM TGFIDI");
		queTotTGFIDI.appendSql(" WHERE NUNOTA = :NUNOTA");
		// Same convention as the TGFIII totals: SEQUENCIA = 0 means the whole note, otherwise one
		// item.
		queTotTGFIDI.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
		queTotTGFIDI.setReuseStatements(true);

		queContingenciaNota = new NativeSql(jdbc);
		queContingenciaNota.loadSql(getClass(), "sql/GeradorXmlCFe_queContingenciaNota.sql");
		queContingenciaNota.setReuseStatements(true);

		quePedidoItem = new NativeSql(jdbc);
		quePedidoItem.loadSql(getClass(), "sql/GeradorXmlCFe_quePedidoItem.sql");
		quePedidoItem.setReuseStatements(true);

		queTGFTAB = new NativeSql(jdbc);
		queTGFTAB.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFTAB.sql");
		queTGFTAB.setReuseStatements(true);

		queSafra = new NativeSql(jdbc);
		queSafra.loadSql(getClass(), "sql/GeradorXmlCFe_queSafra.sql");
		queSafra.setReuseStatements(true);

		queTGFPCO = new NativeSql(jdbc);
		queTGFPCO.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFPCO.sql");
		queTGFPCO.setReuseStatements(true);

		queTGFPIM = new NativeSql(jdbc);
		queTGFPIM.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFPIM.sql");
		queTGFPIM.setReuseStatements(true);

		queGrandesCargas = new NativeSql(jdbc);
		queGrandesCargas.loadSql(getClass(), "sql/GeradorXmlCFe_queGrandeCarga.sql");
		queGrandesCargas.setReuseStatements(true);

		queTGFDGC = new NativeSql(jdbc);
		queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
		queTGFDGC.setReuseStatements(true);

		queTGFSEM = new NativeSql(jdbc);
		queTGFSEM.appendSql("SELECT * FROM TGFSEM WHERE CODPROD = :CODPROD AND CODEMP = :CODEMP");
		queTGFSEM.setReuseStatements(true);

		queIPIDEVOL = new NativeSql(jdbc);
		queIPIDEVOL.loadSql(getClass(), "sql/GeradorXmlCFe_queIPIDEVOL.sql");
		queIPIDEVOL.setReuseStatements(true);

		// Checked once per setup, so item handling can follow whether the VLRJUROS column exists
		// in this database.
		tgfiteTemVlrJuros = dwfFacade.getDAOInstance("ItemNota").columnExistsAtDatabase("VLRJUROS");

		queINSSRetido = new NativeSql(jdbc);
		queINSSRetido
				.appendSql("SELECT SUM(VALOR) AS VALOR FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = 5 AND TIPO = -1");
		queINSSRetido.setReuseStatements(true);

		queTotIte = new NativeSql(jdbc);
		queTotIte.appendSql(
				"SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC, SUM(VLRREPRED) AS TOTALREPRED FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
		queTotIte.setReuseStatements(true);

		queTGFPAF = new NativeSql(jdbc);
		queTGFPAF.appendSql("SELECT * FROM TGFPAF");
		queTGFPAF.setReuseStatements(true);

		queTGFICM = new NativeSql(jdbc);
		queTGFICM.appendSql("SELECT OUTORGA, TIPCALCSTESPEC, DESICMSSN FROM TGFICM WHERE IDALIQ = :IDALIQ");
		queTGFICM.setReuseStatements(true);
		// recuperar o volume do parceiro..
		queTGFUNP = new NativeSql(jdbc);
		// ORDER BY CODPARC DESC puts the partner's own unit row ahead of the generic CODPARC = 0
		// row whenever the partner code is positive, so a reader taking the first row gets the
		// partner-specific volume code and falls back to the generic one otherwise.
		queTGFUNP.appendSql("SELECT CODVOLPARC FROM TGFUNP WHERE (CODPARC = :CODPARC OR CODPARC = 0) AND CODVOL = :CODVOL ORDER BY CODPARC DESC ");
		queTGFUNP.setReuseStatements(true);
		
		queTGFIN = new NativeSql(jdbc);
		queTGFIN
				.appendSql("SELECT FIN.VLRDESDOB, TIT.CODTIPTIT, TIT.TPAGNFCE, TIT.CREDENCIADORACFE FROM TGFFIN FIN inner join TGFTIT TIT on FIN .CODTIPTIT = TIT.CODTIPTIT WHERE NUNOTA = :NUNOTA");
		queTGFIN.setReuseStatements(true);

	}

	public void releaseResources() throws Exception {
		JdbcWrapper.closeSession(jdbc);
	}

	public BigDecimal getCodigoEmpresaNotaGerada() {
		return empresaVO.asBigDecimal("CODEMP");
	}

	public Element gerarXmlDeCancelamentoCfe(String chave, BigDecimal nuNota) throws Exception {

		queTGFCAB.setNamedParameter("NUNOTA", nuNota);
		rsetTGFCAB = queTGFCAB.executeQuery();
		rsetTGFPAF = queTGFPAF.executeQuery();

		// An unknown note number aborts with CORE_E01555 before any XML is built.
		if (!rsetTGFCAB.next()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01555", new IllegalArgumentException(
					"Nota número " + nuNota + " não encontrada para a geração de XML!"));
		}

		parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

		Element cfeCanc = new Element("CFeCanc");
		Element infCfe = new Element("infCFe");

		infCfe.setAttribute("chCanc", chave);

		Element ide = new Element("ide");

		// Without a TGFPAF row the ide element is added with no children.
		if (rsetTGFPAF.next()) {

			// The device's homologation CNPJ replaces the one from TGFPAF only when HOMOLOGA is
			// "S" and that CNPJ is not empty.
			if ("S".equals(aparelhoVO.asString("HOMOLOGA"))
					&& StringUtils.isNotEmpty(aparelhoVO.asString("CNPJHOMOLOG"))) {
				XMLUtils.addContentElement(ide, "CNPJ", aparelhoVO.asString("CNPJHOMOLOG"));
			} else {
				XMLUtils.addContentElement(ide, "CNPJ", rsetTGFPAF.getString("CGC_CPF"));
			}

			XMLUtils.addContentElement(ide, "signAC", aparelhoVO.asString("ASSINATURA"));
			// Left-padded to three digits: CODEQUIP 7 becomes "007". Longer codes are not cut, so
			// 1234 stays "1234".
			XMLUtils.addContentElement(ide, "numeroCaixa", org.apache.commons.lang.StringUtils
					.leftPad(aparelhoVO.asBigDecimal("CODEQUIP").toString(), 3, '0'));

		}

		infCfe.addContent(ide);

		// emit, dest and total are added empty so the cancellation XML keeps the element order
		// ide, emit, dest, total.
		Element emi = new Element("emit");

		infCfe.addContent(emi);

		Element dest = new Element("dest");

		infCfe.addContent(dest);

		Element total = new Element("total");

		infCfe.addContent(total);

		cfeCanc.addContent(infCfe);

		return cfeCanc;
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota) throws Exception
	{
		return gerarXmlNota(numeroUnicoNota, null);
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe) throws Exception
	{
		return gerarXmlNota(numeroUnicoNota, chaveNFe, null);
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss) throws Exception
	{
		return gerarXmlNota(numeroUnicoNota, chaveNFe, dhEmiss, null);
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss, String fusoEmissEpec)
			throws Exception
	{
		Element cfe = new Element("CFe");

		// A missing session property means false. If present, the value is cast and unboxed, so
		// anything other than a Boolean fails here.
		geracaoApenasXmlConferencia = JapeSession.getProperty("geracaoApenasXmlConferencia") != null ? (boolean) JapeSession.getProperty("geracaoApenasXmlConferencia") : false;

		try {
			// The instance is reused for several notes, so every per-note field is reset before
			// loading, or values from the previous note would leak into this XML.
			this.dhEmiss = dhEmiss;
			this.fusoEmissEpec = fusoEmissEpec;
			totaisItens.reset();
			notaTemCFOPRetornoIndustrializacao = false;
			baseStANTPrimeiroItem = 0.0;
			obsPadraoItensNota = new HashSet<>();
			infTmpXmlNFe = new InformacoesTmpXmlNFe();
			menorCFODaNota = null;

			// The map is kept across notes but cleared, so volume codes resolved for earlier notes
			// are never reused.
			if (cacheVolumesPorParceiro == null) {
				cacheVolumesPorParceiro = new HashMap<>();
			} else {
				cacheVolumesPorParceiro.clear();
			}

			iniciaUnidadesAlternativasTributacao();

			carregaNota(numeroUnicoNota);

			incluirInfAdVlrTotalTributosComplementoItem = false;

			// The total-taxes element is only emitted for TIPMOV "V" notes with the parameter
			// enabled, and in production only from the fixed start instant onward; homologation
			// ignores that date.
			incluirElemVlrTotalTributos = MGECoreParameter
					.getParameterAsBoolean("com.nfe.gerar.total.tributacao")
					&& "V".equals(rsetTGFCAB.getString("TIPMOV")) && (homologacao
							|| TimeUtils.getToday() >= DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO);

			incluirElemVlrTotalTributosFonte = (String) MGECoreParameter
						.getParameter("nome.fonte.responsavel.calculo.carga.media");

			// True only when the parameter is exactly an empty string; a null parameter yields
			// false.
			isIncluirElemVlrTotalTributosFonte = "".equals(incluirElemVlrTotalTributosFonte);

			//Se não utilização a nova configuração da NT, entra no antigo fluxo de utilização das NT.
			if(!utilizaNovaConfigNtNfe()) {
				// Only used without the per-company NT setup. With no start-date parameter, or
				// once that date has passed, a company VERSAONT of 9999 or 0 selects the latest
				// NT. A null version, or a start date still in the future, keeps the older
				// behaviour.
				if (paramDtInicioUltimaNT == null || paramDtInicioUltimaNT.getTime() < System.currentTimeMillis()) {
					if (empresaVO.asBigDecimal("EmpresaFinanceiro.VERSAONT") != null
							&& (empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 9999
							|| empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 0)) {
						utilizaUltimaVersaoNT = true;
					} else {
						utilizaUltimaVersaoNT = false;
					}
				} else {
					utilizaUltimaVersaoNT = false;
				}
			}

			// Utiliza nova config NT NFE v1.10 / v1.30
			utilizaNovaConfigNTV110V130 = validaNovaConfigNTV110V130();

			//Utiliza nova config NT NFE v1.21
			utilizaNovaConfigNTV121 = validaNovaConfigNTV121();


			// These parameters are bound once here, before the loaders below execute the queries.
			queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

			carregaImpostosNota2(numeroUnicoNota);

			carregarIteProdutosAcabados(numeroUnicoNota);

			prepararCurtoCircuitos(numeroUnicoNota);

			carregaComplementosItens();

			addInfoCfe(cfe);

		} finally {
			// The header and item result sets are closed even when building fails partway.
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		return cfe;
	}

	/**
	 * Returns true when at least one active technical note is configured for the company. Each
	 * active entry also switches the "latest version" flag off and turns on the flag matching its
	 * VERSAONT value "1", "2" or "3", so several flags can end up set together.
	 */
	private boolean utilizaNovaConfigNtNfe() {
		boolean retorno = false;
		Collection<DynamicVO> nts = empresaVO.asDymamicVO("EmpresaFinanceiro").asCollection("NotaTecnicaNFe");
		for (DynamicVO nt : nts) {
			if(nt.asBoolean("ATIVONT")) {
				utilizaUltimaVersaoNT = false;
				if("1".contentEquals(nt.asString("VERSAONT"))){//#NT2021.004v1.10
					utilizaNtNfe2021004v110 = true;
				} else if("2".contentEquals(nt.asString("VERSAONT"))){//#NT2021.004v1.30
					utilizaNtNfe2021004v130 = true;
				} else if("3".contentEquals(nt.asString("VERSAONT"))){
					utilizaNtNfe2020005v121 = true;
				}
				retorno = true;
			}
		}
		return retorno;
	}
}
