package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Gera o XML do CT-e e do evento EPEC a partir dos dados da nota.
 */
public class GeradorXmlCTe {

	/**
	 * Always two fraction digits with no grouping, for example 1234.5 becomes "1234.50". The
	 * decimal separator comes from DS_POINT.
	 */
	protected static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

	private int paramCODTABPMC;
	private int paramORDITENS;
	private int paramTIPTITGNREST;
	private int paramTIPTITGNRECTE;
	private Timestamp paramDtInicioUltimaNT;

	protected boolean utilizaUltimaVersaoNT = false;
	private boolean utilizaNtCTe2024001v100 = false;
	private boolean utilizaNtCTe2024002v104 = false;

	protected NativeSql queTGFCAB;
	protected NativeSql queTGFDIN;
	protected NativeSql queTGFITE;
	protected NativeSql queTotIcmsTGFITE;
	protected NativeSql queTGFIDI;
	protected NativeSql queTGFIAD;
	protected NativeSql queTGFIII;
	protected NativeSql queTGASAF;
	private NativeSql queTitulosDaNota;
	private NativeSql queTGFTAB;
	protected NativeSql queSafra;
	private NativeSql queTGFIMN;
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	protected ResultSet rsetTGFCAB;
	protected ResultSet rsetTGFITE;

	protected DynamicVO tipoOperacaoVO;

	protected DynamicVO parceiroVO;
	protected DynamicVO empresaVO;

	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
	private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos;

	protected EntityFacade dwfFacade;

	private JdbcWrapper jdbc;

	protected boolean homologacao;

	private boolean agruparProdutosNfe;
	private int tipoImpItensNota;
	protected int versao;

	private boolean ehCTeOS;

	/**
	 * Order matters: carregaNota positions rsetTGFCAB and loads empresaVO, versao, ehCTeOS and
	 * paramDtInicioUltimaNT, which defineTagPaiInicial and the technical-note choice below depend
	 * on. The note's row must stay current until addInfCTe returns.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveCTe) throws Exception {
		Element cte = null;
		try {
			// Inicia o cache de unidades alternativas de tributação
			iniciaUnidadesAlternativasTributacao();

			carregaNota(numeroUnicoNota);

			buildTotTributacao();

			cte = this.defineTagPaiInicial();

			// A última versão da nota técnica só é usada quando a data de início já passou (ou não foi definida)
			// e a versão configurada na empresa é 9999 ou 0
			Collection<DynamicVO> nts = empresaVO.asDymamicVO("EmpresaFinanceiro").asCollection("NotaTecnicaCTe");

			// Any technical-note entry sends the decision to utilizaNovaConfigNtCTe, even if none
			// of them is active. The date and VERSAONT fallback is used only when the collection
			// is empty.
			if (!nts.isEmpty()) {
				utilizaNovaConfigNtCTe(nts);
			} else if ((paramDtInicioUltimaNT == null || paramDtInicioUltimaNT.getTime() < System.currentTimeMillis()) 
					&& empresaVO.asBigDecimal("EmpresaFinanceiro.VERSAONT") != null && (empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 9999 
							|| empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 0)) {
				utilizaUltimaVersaoNT = true;
			} else {
				utilizaUltimaVersaoNT = false;
			}
			// These queries are reused across calls, so NUNOTA is rebound for each note.
			queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

			queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

			prepararQueryTitulosDaNota(numeroUnicoNota);
			carregarTGFTAB();

			addInfCTe(cte, chaveCTe);
		}finally {
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		// The namespace is applied after the whole tree is built, so every descendant gets it. On
		// an exception this step is never reached.
		XMLUtils.setNamespaceRecursively(cte, Constants.NAMESPACE_CTE);

		return cte;
	}

	protected Element defineTagPaiInicial() {
		Element cte;
		if (!ehCTeOS) {
			cte = new Element("CTe");
		} else {
			cte = new Element("CTeOS");
			cte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
		}
		return cte;
	}

	/**
	 * Returns true if at least one entry is active. Version "1" and version "2" set separate
	 * flags, so both can end up true. Entries that are inactive change nothing.
	 */
	protected boolean utilizaNovaConfigNtCTe(Collection<DynamicVO> nts) {
		//caso a nota tecnica esteja ativa, utilizar a nova configuração para gerar o XML do CTe
		boolean retorno = false;

		for (DynamicVO nt : nts) {
			if (nt.asBoolean("ATIVONT")) {
				utilizaUltimaVersaoNT = false;
				if ("1".contentEquals(nt.asString("VERSAONT"))) {
					utilizaNtCTe2024001v100 = true;
				} else if ("2".contentEquals(nt.asString("VERSAONT"))) {
					utilizaNtCTe2024002v104 = true;
				}
				retorno = true;
			}
		}
		return retorno;
	}

	/**
	 * Needs rsetTGFCAB to already be on the note's row. If the query returns no row, no infTribFed
	 * element is added.
	 */
	protected void buildImpostosRetidoNota(Element imp) throws Exception {

		// Tributos federais retidos: apenas para o tipo de serviço 6 nos modais 1 e 2
		if (("2".equals(tipoOperacaoVO.asString("TIPMODALCTE")) || "1".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) 
				&& tipoOperacaoVO.asInt("TIPSERVCTE") == 6) {

			ResultSet rsQueTGFIMN = null;

			try {
				queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));

				rsQueTGFIMN = queTGFIMN.executeQuery();

				Element infTribFed = new Element("infTribFed");
				if (rsQueTGFIMN.next()) {
					XMLUtils.addContentElement(infTribFed, "vPIS", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTPIS")));
					XMLUtils.addContentElement(infTribFed, "vCOFINS", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTCOFINS")));
					XMLUtils.addContentElement(infTribFed, "vIR", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTIRF")));
					XMLUtils.addContentElement(infTribFed, "vINSS", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTINSS")));
					XMLUtils.addContentElement(infTribFed, "vCSLL", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTCSLL")));
					imp.addContent(infTribFed);
				}
			} finally {
				if (rsQueTGFIMN != null)
					rsQueTGFIMN.close();
			}
		}

	}

	/**
	 * The event sequence is always 1. The note is reloaded here, so rsetTGFCAB, versao and the VOs
	 * reflect this note.
	 */
	public Element gerarXmlEPEC(BigDecimal numeroUnicoNota, String justificativa, ChaveNFe chaveCTe, Empresa empresa) throws Exception {
		carregaNota(numeroUnicoNota);

		Element eventoCTeElem = new Element("eventoCTe");
		eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(versao).toString());

		// infEvento
		Element infEventoElem = new Element("infEvento");
		eventoCTeElem.addContent(infEventoElem);

		BigDecimal sequenciaEnvio = BigDecimal.ONE;

		// Id
		StringBuilder idBuf = new StringBuilder();
		// From version 4 the sequence is written with width 3, and with width 2 before that.
		// Everything else in the Id is the same.
		if (CTeUtils.ehCTeVersao4OuSuperior(versao)) {
			idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC).append(rsetTGFCAB.getString("CHAVECTE")).append(StringUtils.stringZero(sequenciaEnvio, 3));
		} else {
			idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC).append(rsetTGFCAB.getString("CHAVECTE")).append(StringUtils.stringZero(sequenciaEnvio, 2));
		}

		infEventoElem.setAttribute("Id", idBuf.toString());

		// cOrgao: código IBGE da UF da empresa
		XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodUFIBGE(empresa.uf));

		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);

		XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);

		XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCTe.getChave());

		Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
		SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		String data = null;
		// From version 3, dhEvento also carries the UF's time-zone suffix. Older versions send
		// only the local time.
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
		} else {
			data = formatDhEventoFormat.format(dhEvento);
		}

		XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

		XMLUtils.addContentElement(infEventoElem, "tpEvento", ServicosCTeHelper.EventosCTe.EPEC);

		XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);

		// detEvento
		Element detEventoElem = new Element("detEvento");
		detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(versao).toString());
		Element evEPECCTe = new Element("evEPECCTe");

		XMLUtils.addContentElement(evEPECCTe, "descEvento", "EPEC");
		XMLUtils.addContentElement(evEPECCTe, "xJust", justificativa);

		detEventoElem.addContent(evEPECCTe);

		queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

		// soma o ICMS dos itens da nota para a tag vICMS
		ResultSet rset = null;
		// A null VLRICMS counts as zero. A note with no items yields "0.00".
		BigDecimal vICMS = BigDecimal.ZERO;
		try {
			rset = queTotIcmsTGFITE.executeQuery();
			while (rset.next()) {
				vICMS = vICMS.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRICMS")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		XMLUtils.addContentElement(evEPECCTe, "vICMS", dfValor2_en.format(vICMS));
		XMLUtils.addContentElement(evEPECCTe, "vTPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));

		XMLUtils.addContentElement(evEPECCTe, "vCarga", dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));

		Element toma04 = null;
		// The tag is named toma4 from version 3 and toma04 before that.
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			toma04 = new Element("toma4");
		} else {
			toma04 = new Element("toma04");
		}

		XMLUtils.addContentElement(toma04, "toma", getVlrToma());
		XMLUtils.addContentElement(toma04, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// Any TIPPESSOA other than "J" is sent as CPF.
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(toma04, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(toma04, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), homologacao
				? NFeUtils.InscricaoEstadual.DESTINATARIO
				: NFeUtils.InscricaoEstadual.TRANSPORTADORA);

		XMLUtils.addContentElement(toma04, "IE", inscricaoEstadual);

		evEPECCTe.addContent(toma04);

		// Always "01", whatever TIPMODALCTE says.
		XMLUtils.addContentElement(evEPECCTe, "modal", "01");

		DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
		XMLUtils.addContentElement(evEPECCTe, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

		DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
		XMLUtils.addContentElement(evEPECCTe, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		// The element is attached now, but evEPECCTe is still built by reference. tpCTe and dhEmi
		// below therefore land after UFFim in the output.
		infEventoElem.addContent(detEventoElem);

		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(evEPECCTe, "tpCTe", CTeUtils.geTipoCTe(tipoOperacaoVO.asString("TIPOCTE")));

			// The suffix uses the UF from empresaVO, while dhEvento uses the empresa parameter.
			String dhEmi = buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV")) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"));

			XMLUtils.addContentElement(evEPECCTe, "dhEmi", dhEmi);

		}

		return eventoCTeElem;
	}

	/**
	 * The query is rebuilt on every call. The natureza filter replaces its placeholder only when
	 * the list is non-empty; otherwise titles are not filtered by natureza.
	 */
	protected void prepararQueryTitulosDaNota(BigDecimal numeroUnicoNota) throws Exception {
		queTitulosDaNota = new NativeSql(jdbc);

		queTitulosDaNota.loadSql(getClass(), "sql/GeradorXmlNFe2_queTitulosDaNota.sql");

		List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();
		if (!listNaturezaIgnoradas.isEmpty()) {
			// exclui dos títulos as naturezas ignoradas
			StringUtils.replaceString("/*FILTRO_NATUREZA*/", " AND "
					+ SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas),
							queTitulosDaNota.getSqlBuf(), false);
		}

		queTitulosDaNota.setReuseStatements(true);
		queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
		queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
		queTitulosDaNota.setNamedParameter("TIPTITGNRECTE", paramTIPTITGNRECTE);
	}

	/**
	 * The cache is built once per instance and kept for later notes. If several rows share a
	 * CODPROD, the last one read wins.
	 */
	protected void iniciaUnidadesAlternativasTributacao() throws Exception {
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

	/**
	 * Leaves rsetTGFCAB open and on the note's first row; the caller closes it. The order matters
	 * because atualizaQueTGFITE reads tipoOperacaoVO and SERIENOTA.
	 */
	protected void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
		// pesquisa a nota

		queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
		rsetTGFCAB = queTGFCAB.executeQuery();
		if (!rsetTGFCAB.next())
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04240",
				new IllegalArgumentException("Nota número "+ numeroUnicoNota + " não encontrada para a geração de XML!"));

		empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
		tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
                new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
		parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

		// An empty CLASSIFICMS is rejected the same way as a missing one.
		if (StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04241",
				new Exception("Parceiro " + parceiroVO.asInt("CODPARC")
					+ " não possui Classificação de ICMS definida no cadastro, verifique."));

		// Only the value "2" sets homologacao. Any other value, including null, leaves it false.
		homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		versao = empresaVO.asInt("EmpresaFinanceiro.VERSAOCTE");
		atualizaQueTGFITE();

		queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

		ehCTeOS = ComercialUtils.ehCTeOS(tipoOperacaoVO.asInt("CODMODDOC"), tipoOperacaoVO.asInt("TIPSERVCTE"), tipoOperacaoVO.asString("TIPMODALCTE"));

		paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresaVO.asString("Cidade.UnidadeFederativa.UF"), CTeUtils.DATA_INI_ULT_NT_CTE);
	}

	/**
	 * Both queries are reset from their stored templates, so fragments enabled for a previous note
	 * never carry over.
	 */
	protected void atualizaQueTGFITE() throws Exception {
		// Prepara a query de itens conforme o tipo de operação e a ordenação configurada
		queTGFITE.resetSqlBuf();
		queTGFITE.appendSql(sqlQueTGFITE.toString());
		queTGFDIN.resetSqlBuf();
		queTGFDIN.appendSql(sqlQueTGFDIN.toString());

		tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));

		// Type 0 affects both queries and type 1 only the items query. Any other type enables
		// neither fragment.
		if (tipoImpItensNota == 0) {
			queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
			queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
		} else if (tipoImpItensNota == 1) {
			queTGFITE.removeSQLComment("IMPITENSNFE_UM");
		}

		// Grouping needs AGRUPAPRODNFE "S", DIGINFIMPORTA "N" and an item print type other than 2.
		agruparProdutosNfe = "S".equals(tipoOperacaoVO.asString("AGRUPAPRODNFE")) && "N".equals(tipoOperacaoVO.asString("DIGINFIMPORTA"))
				&& tipoImpItensNota != 2;
		if (agruparProdutosNfe) {
			if (paramORDITENS == 3) {
				queTGFITE.removeSQLComment("ORDITENS_TRES");
			} else {
				queTGFITE.removeSQLComment("ORDITENS_UM");
				queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
				// The appended text starts with a comma, so it extends the list the template ends
				// with. ITE.CODPROD has to precede the columns appended below.
				queTGFITE.appendSql(", ITE.CODPROD");
			}

			queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
		} else {
			switch (paramORDITENS) {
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
			case 8:
				queTGFITE.removeSQLComment("ORDITENS_OITO");
				queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
				break;
			case 9:
				queTGFITE.removeSQLComment("ORDITENS_NOVE");
				queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
				break;
			// Unknown ORDITENS values behave like 0.
			default:
				queTGFITE.removeSQLComment("ORDITENS_ZERO");
			}
		}


	}

	/**
	 * Does nothing when paramCODTABPMC is 0. The cache is keyed by DTNEG, so notes with the same
	 * negotiation date share one lookup.
	 */
	protected void carregarTGFTAB() throws Exception {
		if (paramCODTABPMC == 0) {
			return;
		}

		Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
		BigDecimal numeroTabela = cacheTabelaMedicamentos.get(dataNegociacao);
		if (numeroTabela != null) {
			return;
		}

		// Se a tabela não for encontrada, nada é guardado no cache
		// e a busca se repete nas chamadas seguintes.

		ResultSet rsetTGFTAB = null;
		try {
			queTGFTAB.setNamedParameter("DTVIGOR", dataNegociacao);
			rsetTGFTAB = queTGFTAB.executeQuery();
			if (rsetTGFTAB.next()) {
				cacheTabelaMedicamentos.put(dataNegociacao, rsetTGFTAB.getBigDecimal("NUTAB"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFTAB);
		}
	}

}
