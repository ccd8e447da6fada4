package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

	private Timestamp getDataValidade() throws Exception {
		return getDataEstoque("DTVAL");
	}

	private Timestamp getDataFabricacao() throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;
		try {
			queTGFLOT.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			queTGFLOT.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			// The location filter is zero unless beneficiation is active, while the stock lookup
			// below always uses the item's origin location.
			queTGFLOT.setNamedParameter("CODLOCAL", (paramTemBeneficiamento ? iteAgrupada.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO));
			queTGFLOT.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFLOT = queTGFLOT.executeQuery();
			// Only the first lot row is used. If no lot row exists, the manufacture date falls
			// back to the stock record.
			if (rsTGFLOT.next())
				dataFabricacao = rsTGFLOT.getTimestamp("DATA");
			else {
				dataFabricacao = getDataEstoque("DTFABRICACAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFLOT);
		}
		return dataFabricacao;
	}

	/**
	 * Returns the named date column of the first stock row, or null when no row matches. Missing
	 * product, company or location values are sent as zero.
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
			if (rsTGFEST.next())
				dataValidade = rsTGFEST.getTimestamp(campoData);
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
		}
		return dataValidade;
	}

	private String prepararComplementoDoItem() throws Exception {
		// When the operation type ignores item complements, no complement fields are evaluated at
		// all.
		boolean ignoraComplItem = "S".equals(tipoOperacaoVO.asString("IGNORACOMPLITEM"));
		if (ignoraComplItem) {
			return "";
		}

		StringBuilder complemento = new StringBuilder(500);
		// This sets a field as a side effect, so it is refreshed on every call, even when no
		// complement field uses it.
		empUsaDescrComplemento = StringUtils.toBoolean(empresaVO.asString("EmpresaFinanceiro.USANOMECOMPLITEM"));

		for (Element field : camposComplementoXml) {

			// busca os dados para montar o complemento
			String nomeTabela = XMLUtils.getAttributeAsString(field, "tableName");
			String nomeComplemento = XMLUtils.getAttributeAsString(field, "fieldName");
			String descrComplemento = XMLUtils.getAttributeAsString(field, "fieldDescription");

			Object valorComplemento = null;
			EntityPropertyDescriptor epd = null;
			boolean isInteiro = false;

			// Values from this branch are appended directly and valorComplemento stays null, so
			// the generic formatting below is skipped for them.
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
					appendInfoAdicional(complemento, descrComplemento, complementoComposicaoTextil());
				} else if ("SIMBOLOGIA_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoSimbologiaTextil());
				} else if ("DESCR_VOL_ALTERNATIVO_DANFE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDescricaoUnidadeAlternativa());
				} else if (Arrays.asList("vBCUFDest", "pICMSInter", "pICMSUFDest"
						, "pICMSInterPart", "vICMSUFDest", "vICMSUFRemet"
						, "vBCFCPUFDest", "pFCPUFDest", "vFCPUFDest", "vBCFCP", "pFCP", "vBCFCPST"
						, "pFCPST", "vFCPST", "vFCP").contains(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDifalFCP(nomeComplemento));
				} else if (isIncluirElemvTotTribCalculado || ("VLR_TOT_TRIB".equalsIgnoreCase(nomeComplemento) && incluirElemVlrTotalTributos)) {
					incluirInfAdVlrTotalTributosComplementoItem = true;
					appendInfoAdicional(complemento, complementoValorTotalTributosItem());
				}
			} else if ("TGFITE".equals(nomeTabela)) {
				valorComplemento = iteAgrupada.getObject(nomeComplemento);
				epd = dwfFacade.getDAOInstance("ItemNota").getEntityPropertyDescriptorByPath(nomeComplemento);
			} else if ("TGFPRO".equals(nomeTabela)) {
				// A product field that is configured but absent from the VO stops generation with
				// an error instead of being skipped.
				if (!produtoVO.containsProperty(nomeComplemento)) {
					StringBuilder msg = new StringBuilder();
					msg.append("O campo ").append(nomeComplemento).append(
							" não foi encontrado.\n");
					msg.append("Caso seja um campo adicional, verifique se foi importado corretamente\n");
					msg.append("para o MeldariaW\n");
					throw new IllegalStateException(msg.toString());
				}

				valorComplemento = produtoVO.getProperty(nomeComplemento);
				epd = dwfFacade.getDAOInstance("Produto").getEntityPropertyDescriptorByPath(nomeComplemento);

				// Character arrays become strings so the option lookup and formataComplemento
				// handle them as text.
				if (valorComplemento != null && valorComplemento instanceof char[]) {
					valorComplemento = new String((char[]) (char[])valorComplemento);
				}

			}
			// Only numeric fields whose user type is "I" print without the four-decimal format.
			if (epd != null && epd.getField().getType() == 2) {
				isInteiro = ("I".equals(epd.getField().getUserType()));
			}

			String tipoApresentacao = null;
			if (epd!=null && epd.getField()!=null){
				@SuppressWarnings("unchecked")
				Map<?, ?> userObject = (Map<?, ?>) epd.getField().getUserObject();
				if (userObject!=null && userObject.get("tipoApresentacao")!=null){
					tipoApresentacao = userObject.get("tipoApresentacao").toString();
				}
			}
			// Seta Caso exista, opcional.
			if ("O".equals(tipoApresentacao) && valorComplemento!=null){
				FieldOption opcaoCampo = DataDictionaryUtils.getFieldOptionPorValor(nomeTabela, nomeComplemento, (String) valorComplemento);
				if (opcaoCampo!=null){
					valorComplemento = opcaoCampo.getDescription();
				}
			}

			if (valorComplemento != null) {
				if ("CODLOCALORIG".equals(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, getDescricaoLocalOrigem((BigDecimal) valorComplemento));
				} else if ("CONTROLE".equals(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoControleItem());
				} else if ("CODOBSPADRAO".equals(nomeComplemento) && "TGFITE".equals(nomeTabela)) {
					//Se for ENVOBSPADNFE não faz nada.
					if (!paramENVOBSPADNFE) {
						BigDecimal codObsPadrao;
						if (valorComplemento instanceof BigDecimal) {
							codObsPadrao = (BigDecimal) valorComplemento;
						} else {
							// Non-numeric text becomes zero and is skipped by the positive-code
							// check below.
							try {
								codObsPadrao = new BigDecimal(valorComplemento.toString());
							} catch (NumberFormatException e) {
								codObsPadrao = BigDecimal.ZERO;
							}
						}
						if (codObsPadrao.compareTo(BigDecimal.ZERO) > 0) {
							DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] {codObsPadrao});
							// Each line of the standard observation becomes a separate entry under
							// the same description.
							Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
							while (ite.hasNext()) {
								appendInfoAdicional(complemento, descrComplemento, ite.next());
							}
						}
					}
				} else {
					appendInfoAdicional(complemento, descrComplemento, formataComplemento(valorComplemento, isInteiro));
				}
			}
		}

		return complemento.toString();
	}

	private String getDescricaoLocalOrigem(BigDecimal codigoLocal) throws Exception{
		// A null or zero location yields an empty description without a lookup.
		if (codigoLocal != null && codigoLocal.intValue() != 0) {
			DynamicVO localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codigoLocal);
			return localVO.asString("DESCRLOCAL");
		} else
			return "";
	}

	private String complementoControleItem() throws Exception {
		String controle = iteAgrupada.getString("CONTROLE");
		String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD"));
		// Only lot-controlled products get the "Lote:" text with dates. Any other product returns
		// the raw control value, which may be null or empty.
		if (!StringUtils.isEmpty(controle) && "L".equals(tipoControleEstoque)) {
			StringBuilder controleItem = new StringBuilder(64);
			controleItem.append("Lote: ").append(controle);
			Timestamp dataFabricacao = getDataFabricacao();
			Boolean mostrarDtFabricacao = empresaVO.asBoolean("EmpresaFinanceiro.USADTFABLOTNFE");
			Boolean mostrarDtValidade = empresaVO.asBoolean("EmpresaFinanceiro.USADTVALLOTNFE");
			if (dataFabricacao != null && mostrarDtFabricacao) {
				controleItem.append(" D.Fab: ").append(ddMMyyFormat.format(dataFabricacao));
			}

			Timestamp dataValidade = getDataValidade();

			if (dataValidade != null && mostrarDtValidade)
				controleItem.append(" D.Val: ").append(ddMMyyFormat.format(dataValidade));
			return controleItem.toString();
		} else {
			return controle;
		}
	}

	/**
	 * Integers print as is and other numbers use the four-decimal format. The regex class also
	 * matches '|', so strings lose carriage returns, line feeds and pipe characters.
	 */
	private String formataComplemento(Object valorCampo, boolean isInteiro) {
		if (valorCampo instanceof Number) {
			if (isInteiro) {
				return valorCampo.toString();
			} else {
				return dfValor4_pt.format(valorCampo);
			}
		} else if (valorCampo instanceof String) {
			return ((String) valorCampo).replaceAll("[\\r|\\n]","");
		} else {
			return valorCampo.toString();
		}
	}

	private String complementoSafra() throws Exception {
		ResultSet rsetSafra = null;
		queSafra.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		try {
			rsetSafra = queSafra.executeQuery();
			if (!rsetSafra.next()) {
				return "";
			} else {
				return "Safra: " + rsetSafra.getString("DESCRICAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetSafra);
		}
	}

	private String complementoNumeroPedido() throws SQLException {
		// The cache key is the note number followed by the sequence as text, for example NUNOTA
		// 123 and SEQUENCIA 4 give "1234".
		String chave = String.valueOf(rsetTGFCAB.getInt("NUNOTA")) + iteAgrupada.getInt("SEQUENCIA");
		BigDecimal numeroPedido = cachePedido.get(chave);
		// A missing or zero order number adds nothing.
		if (numeroPedido != null && numeroPedido.intValue() != 0)
			return "Ped: " + numeroPedido;
		else
			return "";
	}

	private String complementoSerie() throws Exception {
		// verifica se utiliza tag para séries EPWMS
		if (produtoVO.asBoolean("USASERIESEPWMS")) {
			return buscaSeriesWMS();
		}

		// Without grouped sequences there is nothing to filter the series by.
		if (iteAgrupada.getSequenciasAgrupamento() == null)
			return "";

		FinderWrapper finder = new FinderWrapper("SerieProduto", "$IN{this.SEQUENCIA}IN$ inCollection[0] AND this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { iteAgrupada.getSequenciasAgrupamento(), rsetTGFCAB.getBigDecimal("NUNOTA") });
		Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);

		if (series != null && !series.isEmpty()) {
			StringBuilder seriesStr = new StringBuilder(25 * series.size());
			seriesStr.append("Série(s): ");

			boolean usaNroSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
			String tipoSerieNfe = produtoVO.asString("TIPSERNFE");
			boolean produtoUsaSerieFab = produtoVO.asBoolean("USASERIEFAB");

			for (DynamicVO serieVO : series) {
				//Nro serie fabricante
				if (usaNroSerieFabricante && produtoUsaSerieFab && "F".equals(tipoSerieNfe)) {
					seriesStr.append(serieVO.asString("SERIEFAB")).append(",");
				} else {
					seriesStr.append(serieVO.asString("SERIE")).append(",");
				}
			}
			// Remove a última ocorrência da ,
			seriesStr.setLength(seriesStr.length() - 1);
			return seriesStr.toString();
		} else {
			return "";
		}
	}

	private String buscaSeriesWMS() throws Exception {

		NativeSql queSeriesWMS = new NativeSql(jdbc);
		queSeriesWMS.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queSeriesWMS.sql");
		queSeriesWMS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queSeriesWMS.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		queSeriesWMS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

		ResultSet rset = null;
		StringBuffer series = new StringBuffer();
		try {
			rset = queSeriesWMS.executeQuery();
			boolean temSerieWMS = false;

			// The prefix is written before the first series only, so an empty result returns an
			// empty string.
			while (rset.next()) {
				if (temSerieWMS) {
					series.append(',');
				} else {
					series.append("Série(s): ");
				}
				series.append(rset.getString(1));

				temSerieWMS = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return series.toString();
	}

	private String complementoDescricaoUnidadeAlternativa() throws Exception {
		if (paramUSARUNIDPADNFE) {
			return "";
		}
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"), iteAgrupada.getString("CODVOL"), ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")), false);
		if (volAltVO != null){
		    return StringUtils.getNullAsEmpty(volAltVO.asString("DESCRDANFE"));
		}
		return "";
	}

	private String complementoValorTotalTributosItem() throws Exception {
		// The calculated average-load text replaces the item's own tax total.
		if (isIncluirElemvTotTribCalculado) {
			return montaTextoCargaMediaItem();
		}

		// A zero or negative total adds no text.
		if (totaisItem.valorTotalTributos > 0.0){
			return "Val. aprox. tributos: R$" + dfValor2_en.format(totaisItem.valorTotalTributos);
		}

		return "";

	}

	private static final int LINHA_GERMINACAO = 108;
	private static final int LINHA_PUREZA = 104;
	private String complementoLayoutNotaFiscal() throws Exception {
		// Without the additional AD_LAYOUTNF field on the operation type, no layout complement is
		// built.
		if (!tipoOperacaoVO.containsProperty("AD_LAYOUTNF"))
			return "";
		String layout = tipoOperacaoVO.asString("AD_LAYOUTNF");

		StringBuilder complemento = new StringBuilder(64);
		if ("COMPRA".equals(layout) || "TRADICAO_FUTURA".equals(layout))
			return complemento.toString();

		// tratamento do controle do lote
		String controle = iteAgrupada.getString("CONTROLE");

		if (!StringUtils.isEmpty(controle)) {
			// The control must have at least 7 characters. Positions 5 and 6 are taken and padded
			// to 5, for example "ABCDE12X" gives "12   ".
			complemento.append("Lote ").append(StringUtils.padr(controle.substring(5, 7), 5, " "));
		}
		// busca os resultados das análises laboratoriais do item, por código de linha

		ResultSet rsetAnalise = null;
		class Analise{
			BigDecimal resultado;
			String idAmostra;
		}
		Map<Integer, Analise> mapAnalise = new HashMap<Integer, Analise>();
		try {
			queResultAnalise.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			queResultAnalise.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));

			rsetAnalise = queResultAnalise.executeQuery();
			while (rsetAnalise.next()) {
				Analise analise = new Analise();
				analise.resultado = rsetAnalise.getBigDecimal("RESULTADO");
				analise.idAmostra = rsetAnalise.getString("IDAMOSTRA");
				// Rows are keyed by CODCLC, so a repeated code keeps the last row read.
				mapAnalise.put(rsetAnalise.getInt("CODCLC"), analise);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetAnalise);
		}
		Analise germinacao = mapAnalise.get(LINHA_GERMINACAO);
		Analise pureza = mapAnalise.get(LINHA_PUREZA);

		// The CREDITO_ICMS layout omits both percentages but may still get the conformity term
		// below.
		if (!"CREDITO_ICMS".equals(layout)) {
			if (germinacao != null && germinacao.resultado != null)
				complemento.append("%Germ. ").append(StringUtils.padr(germinacao.resultado, 4, " ")).append(" ");
			if (pureza != null && pureza.resultado != null)
				complemento.append("%Pur. ").append(StringUtils.padr(pureza.resultado, 4, " ")).append(" ");
		}
		// Para o tipo de operação 44, inclui o Id da amostra no termo de conformidade

		if ((tipoOperacaoVO.asInt("CODTIPOPER") == 44) && germinacao != null && (germinacao.idAmostra != null)) {
			// The sample id is left-padded to 9 characters.
			complemento.append("Termo Conf. ").append(StringUtils.padl(germinacao.idAmostra, 9, ' ')).append(" ");
		}

		return complemento.toString();
	}

	private String complementoComposicaoTextil() throws Exception {
		ResultSet rsetTGFPCO = null;
		// Percentages are rounded to whole numbers, for example 60.0 with code "CO" gives "60%CO".
		NumberFormat formatPorcentagem = new DecimalFormat("#0");
		StringBuilder composicao = new StringBuilder(64);

		try {
			queTGFPCO.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPCO = queTGFPCO.executeQuery();
			while (rsetTGFPCO.next()) {
				double percentualComposicao = rsetTGFPCO.getDouble("PERCCOMPOSICAO");
				// Zero or negative components are left out.
				if (percentualComposicao > 0.0) {
					composicao.append(formatPorcentagem.format(percentualComposicao)).append("%");
					composicao.append(rsetTGFPCO.getString("SIGLACOMPOSICAO")).append(" ");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPCO);
		}
		// Trimming removes the separator after the last component.
		return composicao.toString().trim();
	}

	private String complementoSimbologiaTextil() throws Exception {
		ResultSet rsetTGFPIM = null;
		StringBuilder simbologia = new StringBuilder(64);

		try {
			queTGFPIM.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPIM = queTGFPIM.executeQuery();
			while (rsetTGFPIM.next()) {
				simbologia.append(rsetTGFPIM.getString("CODGRUPOIMAGEM")).append(rsetTGFPIM.getString("REFERENCIAGRUPO")).append(" ");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPIM);
		}
		// Trimming removes the separator after the last entry and yields an empty string when the
		// product has none.
		return simbologia.toString().trim();
	}


}
