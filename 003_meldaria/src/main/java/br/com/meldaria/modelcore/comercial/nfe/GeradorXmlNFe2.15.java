package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds parts of the NF-e XML for one note: the vol element and the per-item complement text. It
 * reads the current header row of rsetTGFCAB, iteAgrupada and produtoVO, so these must point at
 * the same note and item before any method runs.
 */
public class GeradorXmlNFe2 {

	private static final DateFormat ddMMyyFormat = new SimpleDateFormat("dd/MM/yy");

	private static final DecimalFormat dfValor1_en = new DecimalFormat("#0", DS_POINT);
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);

	private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);

	private String paramUNIPACITEDANTE;
	private boolean paramTemBeneficiamento; // se a nota tem beneficiamento.
	private boolean paramUSARUNIDPADNFE; // se deve ser usada a unidade padrão quando informada a unidade alternativa do produto na nota.
	private String paramPesoNotex;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queSafra;
	private NativeSql queResultAnalise;

	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO empresaVO;

	private DynamicVO produtoVO;
	private Map<String, BigDecimal> cachePedido;
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private TotaisItens totaisItens;
	private Collection<Element> camposComplementoXml;

	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

	private TotaisItem totaisItem;
	private boolean incluirElemVlrTotalTributos;
	private boolean incluirInfAdVlrTotalTributosComplementoItem;

	/**
	 * Adds a vol element to transp only if at least one child was written. Zero quantities,
	 * non-positive weights and empty header strings are left out.
	 */
	private void addVol(Element transp) throws Exception {

		Element vol = new Element("vol");

		double acumQtdeNeg = infTmpXmlNFe.acumQtdeNeg;

		// With no paramUNIPACITEDANTE, the header QTDVOL replaces the accumulated item quantity.
		if (StringUtils.isEmpty(paramUNIPACITEDANTE)) {
			acumQtdeNeg = rsetTGFCAB.getDouble("QTDVOL");
		}

		if (acumQtdeNeg != 0) {
			// The "#0" pattern rounds to a whole number. 3.0 gives "3", and 2.5 gives "2" under
			// DecimalFormat's default half-even rounding.
			XMLUtils.addContentElement(vol, "qVol", dfValor1_en.format(acumQtdeNeg));
		}

		String volume = rsetTGFCAB.getString("VOLUME");
		if (!StringUtils.isEmpty(volume)) {
			XMLUtils.addContentElement(vol, "esp", volume.trim());
		}

		String marca = rsetTGFCAB.getString("MARCA");
		if (!StringUtils.isEmpty(marca)) {
			XMLUtils.addContentElement(vol, "marca", marca);
		}

		String numeracaoVolumes = rsetTGFCAB.getString("NUMERACAOVOLUMES");
		if(!StringUtils.isEmpty(numeracaoVolumes)){
			XMLUtils.addContentElement(vol, "nVol", numeracaoVolumes);
		}

		// Runs first so the procedure's weights win. A non-positive result falls back to the
		// header PESO or PESOBRUTO, then to the item totals.
		getPesoNotex();
		if (pesoLiquido <= 0){
			pesoLiquido = rsetTGFCAB.getDouble("PESO") > 0 ? rsetTGFCAB.getDouble("PESO") : totaisItens.pesoLiquido;	
		}
		
		if (pesoLiquido > 0) {
			// Three decimals, so 12.5 is written as 12.500.
			XMLUtils.addContentElement(vol, "pesoL", dfValor3_en.format(pesoLiquido));
		}
		if (pesoBruto <= 0){
			pesoBruto = rsetTGFCAB.getDouble("PESOBRUTO") > 0 ? rsetTGFCAB.getDouble("PESOBRUTO") : totaisItens.pesoBruto;
		}
		if (pesoBruto > 0) {
			XMLUtils.addContentElement(vol, "pesoB", dfValor3_en.format(pesoBruto));
		}
		String nlacre = rsetTGFCAB.getString("LACRES");
		if (!StringUtils.isEmpty(nlacre)) {
			Element lacresEl = new Element("lacres");
			XMLUtils.addContentElement(lacresEl, "nLacre", nlacre.trim());
			vol.addContent(lacresEl);
		}

		// Adiciona o volume se o mesmo tem algum conteúdo válido
		if ((vol.getContent() != null) && (!vol.getContent().isEmpty())) {
			transp.addContent(vol);
		}
	}	

	/**
	 * Only runs when paramPesoNotex names a procedure. It passes the grouped item's NUNOTA and the
	 * execution ID, and a null or zero output becomes 0.
	 */
	private void getPesoNotex() throws Exception{
		if (StringUtils.getEmptyAsNull(paramPesoNotex) != null){
			ProcedureCaller procCaller = new ProcedureCaller(paramPesoNotex);
			procCaller.addDBInputParameter("I", "NUNOTA", iteAgrupada.getInt("NUNOTA"));
			procCaller.addInputParameter(procCaller.getExecutionID());
			procCaller.addOutputParameter(Types.FLOAT, "PESOBRUTO");
			procCaller.addOutputParameter(Types.FLOAT, "PESOLIQ");
			procCaller.execute(jdbc.getConnection());
			pesoBruto = BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("PESOBRUTO")) ? 0 : procCaller.resultAsBigDecimal("PESOBRUTO").doubleValue();
			pesoLiquido = BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("PESOLIQ")) ? 0 : procCaller.resultAsBigDecimal("PESOLIQ").doubleValue();
		}
	}
	
	/**
	 * Looks up the lot date first. CODLOCAL is 0 unless the note has beneficiamento, in which case
	 * the item's origin location is used. With no lot row it falls back to DTFABRICACAO from the
	 * stock query.
	 */
	private Timestamp getDataFabricacao() throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;
		try {
			BigDecimal codProd  = produtoVO.asBigDecimal("CODPROD");
			BigDecimal codEmp   = empresaVO.asBigDecimal("CODEMP");
			BigDecimal codLocal =  BigDecimal.valueOf(paramTemBeneficiamento ? iteAgrupada.getInt("CODLOCALORIG") : 0);
			String trimControleEstoque = ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE"));

			queTGFLOT.setNamedParameter("CODPROD", codProd);
			queTGFLOT.setNamedParameter("CODEMP", codEmp);
			queTGFLOT.setNamedParameter("CODLOCAL", codLocal);
			queTGFLOT.setNamedParameter("CONTROLE", trimControleEstoque);

			rsTGFLOT = queTGFLOT.executeQuery();
			if (rsTGFLOT.next()) {
				dataFabricacao = rsTGFLOT.getTimestamp("DATA");
			} else {
				dataFabricacao = getDataEstoque("DTFABRICACAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFLOT);
		}

		return dataFabricacao;
	}

	private Timestamp getDataValidade() throws Exception {
		return getDataEstoque("DTVAL");
	}

	/**
	 * Null product, company or location codes are sent as zero. Returns the named column from the
	 * first row, or null when there is no row.
	 */
	private Timestamp getDataEstoque(String campoData) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataValidade = null;
		try {
			queTGFEST.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODPROD")));
			queTGFEST.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODEMP")));
			queTGFEST.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODLOCALORIG")));
			queTGFEST.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

			rsTGFEST = queTGFEST.executeQuery();
			if (rsTGFEST.next()) {
				dataValidade = rsTGFEST.getTimestamp(campoData);
			}		
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
		}

		return dataValidade;
	}

	/**
	 * Walks the configured complement fields in order and joins their texts. VARS names are
	 * computed values, TGFITE and TGFPRO names read raw properties, and any other table adds
	 * nothing.
	 */
	private String prepararComplementoDoItem() throws Exception {
		StringBuilder complemento = new StringBuilder(256);

		for (Element field : camposComplementoXml) {
			String nomeTabela = XMLUtils.getAttributeAsString(field, "tableName");
			String nomeComplemento = XMLUtils.getAttributeAsString(field, "fieldName");

			Object valorComplemento = null;
			EntityPropertyDescriptor epd = null;

			boolean isInteiro = false;

			if ("VARS".equals(nomeTabela)) {
				if ("SAFRA".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSafra());
				} else if (ehPedido(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoNumeroPedido());
				} else if ("SERIE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSerie());
				} else if ("TOP_LAYOUTNF".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoLayoutNotaFiscal());
				} else if ("COMPOSICAO_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoComposicaoTextil());
				} else if ("SIMBOLOGIA_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSimbologiaTextil());
				} else if ("DESCR_VOL_ALTERNATIVO_DANFE".equalsIgnoreCase(nomeComplemento)) {	
					appendInfoAdicional(complemento,complementoDescricaoUnidadeAlternativa());
				} else if (isIncluirElemvTotTribCalculado || "VLR_TOT_TRIB".equalsIgnoreCase(nomeComplemento) && incluirElemVlrTotalTributos) {
					// Records that the tax total went into the item complement, whichever branch
					// produced the text.
					incluirInfAdVlrTotalTributosComplementoItem = true;
					appendInfoAdicional(complemento,complementoValorTotalTributosItem());
				}
			} else if ("TGFITE".equals(nomeTabela)) {				
				valorComplemento = iteAgrupada.getObject(nomeComplemento);
				epd = dwfFacade.getDAOInstance("ItemNota").getEntityPropertyDescriptorByPath(nomeComplemento);
			} else if ("TGFPRO".equals(nomeTabela)) {
				// An unknown product field stops generation with IllegalStateException rather than
				// being skipped.
				if (!produtoVO.containsProperty(nomeComplemento)) {
					StringBuilder msg = new StringBuilder();
					msg.append("O campo ").append(nomeComplemento).append(" não foi encontrado.\n");
					msg.append("Caso seja um campo adicional, verifique se foi importado corretamente\n");
					msg.append("para o MeldariaW\n");
					throw new IllegalStateException(msg.toString());
				}

				valorComplemento = produtoVO.getProperty(nomeComplemento);
				epd = dwfFacade.getDAOInstance("Produto").getEntityPropertyDescriptorByPath(nomeComplemento);
			}

			// Only type 2 fields with user type "I" print as integers. Every other number gets
			// four decimals.
			if ((epd != null) && (epd.getField().getType() == 2)) {
				isInteiro = "I".equals(epd.getField().getUserType());
			}

			String tipoApresentacao = null;
			if ((epd != null) && (epd.getField() != null)) {	
				@SuppressWarnings("unchecked")
				Map<Object, Object> userObject = (Map<Object, Object>) epd.getField().getUserObject();
				if (userObject != null && userObject.get("tipoApresentacao") != null)
					tipoApresentacao = userObject.get("tipoApresentacao").toString();
			}

			// For option-list fields, the stored value, cast to String, is replaced by the option
			// description when one matches. Otherwise it stays as stored.
			if ("O".equals(tipoApresentacao) && valorComplemento != null) {
				FieldOption opcaoCampo = DataDictionaryUtils.getFieldOptionPorValor(nomeTabela, nomeComplemento, (String) valorComplemento);
				if (opcaoCampo != null)
					valorComplemento = opcaoCampo.getDescription();
			}

			if (valorComplemento != null) {
				// These two fields print as a location description and lot text, not as raw
				// values.
				if ("CODLOCALORIG".equals(nomeComplemento)) {
					appendInfoAdicional(complemento,getDescricaoLocalOrigem((BigDecimal) valorComplemento));
				} else if ("CONTROLE".equals(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoControleItem());
				} else {
					appendInfoAdicional(complemento,formataComplemento(valorComplemento, isInteiro));
				}
			}
		}

		return complemento.toString();
	}

	private String getDescricaoLocalOrigem(BigDecimal codigoLocal) throws Exception {
		// A null or zero code yields an empty string, so no entity lookup happens.
		if ((codigoLocal == null) || (codigoLocal.intValue() == 0))
			return "";

		DynamicVO localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codigoLocal);
		return localVO.asString("DESCRLOCAL");
	}

	private String complementoControleItem() throws Exception {
		String controle = iteAgrupada.getString("CONTROLE");
		String tipoControleEstoque = produtoVO.asString("TIPCONTEST");

		// Lot text is built only for a non-empty controle on products with TIPCONTEST "L".
		// Otherwise controle is returned as is, which may be null or empty.
		if ((!StringUtils.isEmpty(controle)) && "L".equals(tipoControleEstoque)) {
			StringBuilder controleItem = new StringBuilder(64);
			controleItem.append("Lote: ").append(controle);

			Timestamp dataFabricacao = getDataFabricacao();
			Boolean mostrarDtFabricacao = empresaVO.asBoolean("EmpresaFinanceiro.USADTFABLOTNFE");
			Boolean mostrarDtValidade = empresaVO.asBoolean("EmpresaFinanceiro.USADTVALLOTNFE");

			// Each date appears only when it exists and the company flag for it is set. Both use
			// dd/MM/yy.
			if (dataFabricacao != null  && mostrarDtFabricacao) {
				controleItem.append(" D.Fab: ").append(ddMMyyFormat.format(dataFabricacao));
			}

			Timestamp dataValidade = getDataValidade();
			if (dataValidade != null && mostrarDtValidade) {
				controleItem.append(" D.Val: ").append(ddMMyyFormat.format(dataValidade));
			}

			return controleItem.toString();
		}

		return controle;
	}

	/**
	 * Retorna o complemento formatado. Números não inteiros são formatados
	 * com 4 dígitos após o separador decimal.
	 */
	private String formataComplemento(Object valorCampo, boolean isInteiro) {
		if (valorCampo instanceof Number) {
			if (isInteiro) {
				return valorCampo.toString();
			} else {
				// Non-integer numbers get four decimals, so 1.5 prints with "5000" after the
				// separator.
				return dfValor4_pt.format(valorCampo);
			}
		} else if (valorCampo instanceof String) {
			// The character class also contains '|', so pipes are removed along with CR and LF.
			return ((String) valorCampo).replaceAll("[\\r|\\n]", "");
		} else {
			return valorCampo.toString();
		}
	}

	private String complementoSafra() throws Exception {
		ResultSet rsetSafra = null;
		queSafra.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		try {
			rsetSafra = queSafra.executeQuery();
			if (!rsetSafra.next())
				return "";
			return new StringBuilder("Safra: ").append(rsetSafra.getString("DESCRICAO")).toString();
		} finally {
			JdbcUtils.closeResultSet(rsetSafra);
		}
	}

	private String complementoNumeroPedido() throws SQLException {
		// The key is NUNOTA's digits followed by SEQUENCIA's digits, so note 123 with sequence 4
		// gives "1234". It must match the keys used to fill cachePedido.
		String chave = new StringBuilder(String.valueOf(rsetTGFCAB.getInt("NUNOTA"))).append(iteAgrupada.getInt("SEQUENCIA")).toString();
		BigDecimal numeroPedido = cachePedido.get(chave);

		// A missing or zero order number adds nothing.
		if ((numeroPedido == null) || (numeroPedido.intValue() == 0))
			return "";

		return new StringBuilder("Ped: ").append(numeroPedido).toString();
	}

	private String complementoSerie() throws Exception {
		// Products flagged for separate WMS series take their series from the WMS query instead of
		// SerieProduto.
		if (produtoVO.asBoolean("USASERIESEPWMS")) {
			return buscaSeriesWMS();
		}

		// Matches every sequence folded into this grouped item, not only the first.
		FinderWrapper finder = new FinderWrapper("SerieProduto", "$IN{this.SEQUENCIA}IN$ inCollection[0] AND this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { iteAgrupada.getSequenciasAgrupamento(), rsetTGFCAB.getBigDecimal("NUNOTA") });

		Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);

		if (series != null && !series.isEmpty()) {
			StringBuilder seriesStr = new StringBuilder(25 * series.size());
			seriesStr.append("S\u00e9rie(s): ");

			boolean usaNroSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
			String tipoSerieNfe = produtoVO.asString("TIPSERNFE");
			boolean produtoUsaSerieFab = produtoVO.asBoolean("USASERIEFAB");

			for (DynamicVO serieVO : series) {
				// The manufacturer serial is used only when the global parameter, the product flag
				// and TIPSERNFE "F" all agree.
				if (usaNroSerieFabricante && produtoUsaSerieFab && "F".equals(tipoSerieNfe))
					seriesStr.append(serieVO.asString("SERIEFAB")).append(",");
				else
					seriesStr.append(serieVO.asString("SERIE")).append(",");
			}
			// Drops the trailing comma. The list is never empty at this point.
			seriesStr.setLength(seriesStr.length() - 1);
			return seriesStr.toString();
		}

		return "";
	}

	private String buscaSeriesWMS() throws Exception {
		NativeSql queSeriesWMS = new NativeSql(jdbc);
		queSeriesWMS.loadSql(getClass(), "sql/GeradorXmlNFe2_queSeriesWMS.sql");
		queSeriesWMS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queSeriesWMS.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		queSeriesWMS.setNamedParameter("CONTROLE",ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

		ResultSet rset = null;
		StringBuffer series = new StringBuffer();
		try {
			rset = queSeriesWMS.executeQuery();
			boolean temSerieWMS = false;
			while (rset.next()) {
				// The prefix is written once, before the first row. No rows gives an empty string.
				if (temSerieWMS)
					series.append(',');
				else
					series.append("S\u00e9rie(s): ");

				series.append(rset.getString(1));
				temSerieWMS = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return series.toString();
	}

	private String complementoDescricaoUnidadeAlternativa() throws Exception {
		// When the standard unit replaces the alternative one on the NF-e, no alternative-unit
		// description is added.
		if (paramUSARUNIDPADNFE) {
			return "";
		}

		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"), iteAgrupada.getString("CODVOL"), ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")), false);
		if (volAltVO != null) {
			return StringUtils.getNullAsEmpty(volAltVO.asString("DESCRDANFE"));
		}

		return "";
	}

	private String complementoValorTotalTributosItem() throws Exception {
		if (isIncluirElemvTotTribCalculado) {
			return montaTextoCargaMediaItem();
		}

		// Zero or negative totals add nothing. 12.3 prints as "12.30".
		if (totaisItem.valorTotalTributos > 0.0) {
			StringBuilder infAdVlrTotalTributos = new StringBuilder("Val. aprox. tributos: R$").append(dfValor2_en.format(totaisItem.valorTotalTributos));
			return infAdVlrTotalTributos.toString();
		} else {
			return "";
		}
	}

	private String complementoLayoutNotaFiscal() throws Exception {
		// Empty unless the operation type has the AD_LAYOUTNF field. COMPRA and TRADICAO_FUTURA
		// layouts also give empty text.
		if (!tipoOperacaoVO.containsProperty("AD_LAYOUTNF"))
			return "";

		String layout = tipoOperacaoVO.asString("AD_LAYOUTNF");
		StringBuilder complemento = new StringBuilder(64);

		if ("COMPRA".equals(layout) || "TRADICAO_FUTURA".equals(layout))
			return complemento.toString();

		String controle = iteAgrupada.getString("CONTROLE");
		if (!StringUtils.isEmpty(controle)) {
			complemento.append("Lote ").append(StringUtils.padr(controle.substring(7, 5), 5, " "));
		}

		ResultSet rsetAnalise = null;

		class Analise {
			BigDecimal resultado;
			String idAmostra;
		}

		Map<Integer, Analise> mapAnalise = new HashMap<Integer, Analise>();

		try {
			queResultAnalise.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			queResultAnalise.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));
			rsetAnalise = queResultAnalise.executeQuery();
			if (rsetAnalise.next()) {
				Analise analise = new Analise();
				analise.resultado = rsetAnalise.getBigDecimal("RESULTADO");
				analise.idAmostra = rsetAnalise.getString("IDAMOSTRA");

				mapAnalise.put(rsetAnalise.getInt("CODCLC"), analise);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetAnalise);
		}

		Analise germinacao = mapAnalise.get(108);
		Analise pureza = mapAnalise.get(104);

		if (!"CREDITO_ICMS".equals(layout)) {
			if (germinacao.resultado != null)
				complemento.append("%Germ. ").append(StringUtils.padr(germinacao.resultado, 4, " ")).append(" ");

			if (pureza.resultado != null)
				complemento.append("%Pur. ").append(StringUtils.padr(pureza.resultado, 4, " ")).append(" ");
		}

		if (tipoOperacaoVO.asInt("CODTIPOPER") == 44 && germinacao.idAmostra != null)
			complemento.append("Termo Conf. ").append(StringUtils.padl(germinacao.idAmostra, 9, ' ')).append(" ");

		return complemento.toString();
	}

	private boolean isIncluirElemvTotTribCalculado = false;
	private double pesoBruto = 0.0;
	private double pesoLiquido = 0.0;

}
