package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

/**
 * Builds the additional-information text for one grouped item of a CF-e. The item fields
 * (iteAgrupada, produtoVO, empresaVO, tipoOperacaoVO, rsetTGFCAB on the current note row) must be
 * set before each item is processed.
 */
public class GeradorXmlCFe {

	private boolean paramTemBeneficiamento;
	private boolean paramENVOBSPADNFE;
	private boolean paramUSARUNIDPADNFE;
	
	//queries
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queSafra;
	private NativeSql queResultAnalise;
	
	private ResultSet rsetTGFCAB;

	private DynamicVO tipoOperacaoVO;
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	private Map<String, BigDecimal> cachePedido;
	
	//Constantes
	private final static DateFormat ddMMyyFormat = new SimpleDateFormat("dd/MM/yy");

	private final static DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);
	private final static DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", GeradorXmlCFe.DS_COMMA);

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	private Boolean empUsaDescrComplemento;

	private Collection<Element> camposComplementoXml;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

	private TotaisItem totaisItem;

	private boolean incluirElemVlrTotalTributos;
	private boolean incluirInfAdVlrTotalTributosComplementoItem;
	private boolean isIncluirElemvTotTribCalculado = false;
	private int versaoNFe;
	
	private void validaData(Timestamp data, String nomeData) throws Exception {
    	if (data==null) {
    		// A missing date always fails. From version 600 the message refers to the tracking
    		// group; below it, to the medicines lot setup.
    		if (versaoNFe>=600) {
    			throw SKError.registry( TSLevel.ERROR, "CORE_E01580", new Exception("Produto " +produtoVO.asBigDecimal("CODPROD")+" "
    					+ "foi informado sem a " +nomeData+". Este dado será gerado no grupo de rastreamento do XML da NF-e conforme legislação."));
    		}
    		throw SKError.registry( TSLevel.ERROR, "CORE_E01579", new Exception("Produto " +produtoVO.asBigDecimal("CODPROD")+", "
					+ "foi informado com Gênero 30 - Medicamentos, e não foi configurado o controle adicional de estoque por lote "
					+ "e informações necessárias: Lote, Data de fabricação e validade, e valor de tabela PMC. "
					+ "Estes dados serão gerados no XML da NF-e conforme legislação."));
    	}
    	
    	int ano = TimeUtils.getValueFieldTimestamp(data, Calendar.YEAR);
		// Accepts years 2000 through 2099 inclusive. For example, 1999 or 2100 raises CORE_E01578.
		if (ano>=2000 && ano <=2099) {
			return;
		}
		
		throw SKError.registry( TSLevel.ERROR, "CORE_E01578", new Exception("O ano da " + nomeData + " deve estar entre 2000 e 2099."));
		
	}
	
	/**
	 * Verifica se a nota é uma devolução (TIPMOV 'D' ou 'E').
	 * */
	private boolean ehDevolucao() throws Exception {
		// Reads the current row of rsetTGFCAB, so the cursor must already be positioned on the
		// note.
		boolean ehDevolucao = "D".equals(rsetTGFCAB.getString("TIPMOV")) || "E".equals(rsetTGFCAB.getString("TIPMOV")); 
		
		return ehDevolucao;
	}

	/** Retorna a data de fabricação do lote do produto ou, se não houver lote, a do estoque do item. */
	private Timestamp getDataFabricacao() throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;
		try {
			queTGFLOT.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			queTGFLOT.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			// The origin location is only used with beneficiamento. Otherwise the lot is looked up
			// under location zero.
			queTGFLOT.setNamedParameter("CODLOCAL", paramTemBeneficiamento ? iteAgrupada.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO);
			queTGFLOT.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFLOT = queTGFLOT.executeQuery();
			// Only the first lot row is used. With no lot row, the manufacture date falls back to
			// the item's stock record.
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
	/** Retorna a data de validade do produto. */
	private Timestamp getDataValidade() throws Exception {
		return getDataEstoque("DTVAL");
	}
	
	/** Retorna a data(DTFABRICACAO/DTVAL) do estoque do item. */
	private Timestamp getDataEstoque(String campoData) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataValidade = null;
		try {
			// Null keys are bound as zero, so a missing origin location matches stock at location
			// zero.
			queTGFEST.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODPROD")));
			queTGFEST.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODEMP")));
			queTGFEST.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODLOCALORIG")));
			queTGFEST.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFEST = queTGFEST.executeQuery();
			// With no stock row the result is null, which callers treat as "no date to print".
			if (rsTGFEST.next()) {
				dataValidade = rsTGFEST.getTimestamp(campoData);
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
		}
		return dataValidade;
	}
	
	/**
	 * Appends one entry per configured field, in the order of camposComplementoXml. When the
	 * operation type has IGNORACOMPLITEM = 'S', nothing is built and the VLR_TOT_TRIB flag is left
	 * untouched.
	 */
	private String prepararComplementoDoItem() throws Exception {

		boolean ignoraComplItem = "S".equals(tipoOperacaoVO.asString("IGNORACOMPLITEM"));
		if (ignoraComplItem) {
			return StringUtils.EMPTY;
		}

		StringBuilder complemento = new StringBuilder(500);

		empUsaDescrComplemento = StringUtils.toBoolean(empresaVO.asString("EmpresaFinanceiro.USANOMECOMPLITEM"));

		for (Element field : camposComplementoXml) {
			
			String nomeTabela = XMLUtils.getAttributeAsString(field, "tableName");
			String nomeComplemento = XMLUtils.getAttributeAsString(field, "fieldName");
			String descrComplemento = XMLUtils.getAttributeAsString(field, "fieldDescription");
			Object valorComplemento = null;
			EntityPropertyDescriptor epd = null;
			boolean isInteiro = false;
			// variáveis especiais calculadas pelo próprio gerador
			if ("VARS".equals(nomeTabela)) {
				if ("SAFRA".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoSafra());
				} else if (ehPedido(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoNumeroPedido());
				} else if ("SERIE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoSerie());
				} else if ("TOP_LAYOUTNF".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoLayoutNotaFiscal());
				} else if ("COMPOSICAO_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoComposicaoTextil());
				} else if ("SIMBOLOGIA_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoSimbologiaTextil());
				} else if ("DESCR_VOL_ALTERNATIVO_DANFE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDescricaoUnidadeAlternativa());
				} else if (Arrays.asList("vBCUFDest", "pICMSInter", "pICMSUFDest", "pICMSInterPart", "vICMSUFDest", "vICMSUFRemet",
							 			 "vBCFCPUFDest", "pFCPUFDest", "vFCPUFDest", "vBCFCP", "pFCP", "vBCFCPST", "pFCPST",
							 			 "vFCPST", "vFCP").contains(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDifalFCP(nomeComplemento));
				} else if (isIncluirElemvTotTribCalculado || "VLR_TOT_TRIB".equalsIgnoreCase(nomeComplemento) && incluirElemVlrTotalTributos) {
					// Side effect: records that the item total tributes went into the complement,
					// so callers can read this flag after the call.
					incluirInfAdVlrTotalTributosComplementoItem = true;
					appendInfoAdicional(complemento, complementoValorTotalTributosItem());
					
				}
			} else if ("TGFITE".equals(nomeTabela)) {
				valorComplemento = iteAgrupada.getObject(nomeComplemento);
				epd = dwfFacade.getDAOInstance("ItemNota").getEntityPropertyDescriptorByPath(nomeComplemento);
			} else if ("TGFPRO".equals(nomeTabela)) {
				if (!produtoVO.containsProperty(nomeComplemento)) {
					StringBuilder msg = new StringBuilder();
					msg.append("O campo ").append(nomeComplemento).append(" não foi encontrado.\n");
					msg.append("Caso seja um campo adicional, verifique se foi importado corretamente\n");
					msg.append("para o MeldariaW\n");
					throw SKError.registry( TSLevel.ERROR, "CORE_E01581", new IllegalStateException(msg.toString()));
				}
				valorComplemento = produtoVO.getProperty(nomeComplemento);
				epd = dwfFacade.getDAOInstance("Produto").getEntityPropertyDescriptorByPath(nomeComplemento);
				// The product VO can hold text as char[]. Turning it into a String sends it
				// through formataComplemento's line-break stripping instead of the array's
				// toString.
				if ((valorComplemento != null) && (valorComplemento instanceof char[])) {
					valorComplemento = new String((char[]) valorComplemento);
				}
			}
			
			// Only fields of type 2 are checked. User type "I" marks integers, which are printed
			// without the four-decimal format.
			if ((epd != null) && (epd.getField().getType() == 2)) {
				// o tipo de usuário do campo indica se é inteiro
				isInteiro = "I".equals(epd.getField().getUserType());
			}
			
			String tipoApresentacao = null;
			if ((epd != null) && (epd.getField() != null)) {
				Map userObject = (Map) epd.getField().getUserObject();
				if ((userObject != null) && (userObject.get("tipoApresentacao") != null)) {
					tipoApresentacao = userObject.get("tipoApresentacao").toString();
				}
			}
			
			// Option-type fields print the option's description instead of the stored value. The
			// cast requires that value to be a String. When no option matches, the raw value is
			// kept.
			if ("O".equals(tipoApresentacao) && (valorComplemento != null)) {
				FieldOption opcaoCampo = DataDictionaryUtils.getFieldOptionPorValor(nomeTabela, nomeComplemento, (String) valorComplemento);
				if (opcaoCampo != null) {
					valorComplemento = opcaoCampo.getDescription();
				}
			}
			
			if (valorComplemento != null) {
				
				if ("CODLOCALORIG".equals(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, getDescricaoLocalOrigem((BigDecimal) valorComplemento));
				} else if ("CONTROLE".equals(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoControleItem());
				} else if (("CODOBSPADRAO".equals(nomeComplemento)) && ("TGFITE".equals(nomeTabela))) {
					// With ENVOBSPADNFE on, the standard observation is left out of the item
					// complement. A code that is not numeric becomes zero and is skipped. Each
					// line of the observation is appended as a separate entry under the same
					// description.
					if (!paramENVOBSPADNFE) {
						BigDecimal codObsPadrao;
						if (valorComplemento instanceof BigDecimal) {
							codObsPadrao = (BigDecimal) valorComplemento;
						} else {
							try {
								codObsPadrao = new BigDecimal(valorComplemento.toString());
							} catch (NumberFormatException e) {
								codObsPadrao = BigDecimal.ZERO;
							}
						}
						if (codObsPadrao.compareTo(BigDecimal.ZERO) > 0) {
							DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
									new Object[] { codObsPadrao });
							Iterator<String> ite = (StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO"))).iterator();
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
	
	private String getDescricaoLocalOrigem(BigDecimal codigoLocal) throws Exception {
		// A null or zero location yields an empty description without a lookup.
		if (codigoLocal == null || codigoLocal.intValue() == 0) {
			return "";
		}
		DynamicVO localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codigoLocal);
		
		return localVO.asString("DESCRLOCAL");
	}
	
	/**
	 * Para produtos controlados por lote, monta o texto do lote com as datas de fabricação e validade
	 * conforme configuração da empresa; nos demais casos retorna o próprio controle.
	 * */
	private String complementoControleItem() throws Exception {
		String controle = iteAgrupada.getString("CONTROLE");
		String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")); 
		// Items not controlled by lot ('L') return the control as is, which may be null or empty.
		if (StringUtils.isEmpty(controle) || (!"L".equals(tipoControleEstoque))) {
			return controle;
		}
		
		StringBuilder controleItem = new StringBuilder(64);
		controleItem.append("Lote: ").append(controle);
		
		Timestamp dataFabricacao = getDataFabricacao();
		Boolean mostrarDtFabricacao = empresaVO.asBoolean("EmpresaFinanceiro.USADTFABLOTNFE");
		Boolean mostrarDtValidade = empresaVO.asBoolean("EmpresaFinanceiro.USADTVALLOTNFE");
		// Each date appears only when it exists and the company flag for it is set. ddMMyyFormat
		// prints a two-digit year.
		if ((dataFabricacao != null) && mostrarDtFabricacao) {
			controleItem.append(" D.Fab: ").append(ddMMyyFormat.format(dataFabricacao));
		}
		
		Timestamp dataValidade = getDataValidade();
		if (dataValidade != null && mostrarDtValidade) {
			controleItem.append(" D.Val: ").append(ddMMyyFormat.format(dataValidade));
		}
		
		return controleItem.toString();
	}
	
	private String formataComplemento(Object valorCampo, boolean isInteiro) {
		if (valorCampo instanceof Number) {
			if (isInteiro) {
				return valorCampo.toString();
			} else {
				// Non-integer numbers always get four decimals, e.g. 12.5 prints as "12" +
				// DS_COMMA's separator + "5000".
				return dfValor4_pt.format(valorCampo);
			}
		} else if (valorCampo instanceof String) {
			// retira as quebras de linha do texto do complemento
			return ((String) valorCampo).replaceAll("[\\r|\\n]", "");
		} else {
			return valorCampo.toString();
		}
	}
	
	private String complementoSafra() throws Exception {
		String safra = "";
		
		ResultSet rsetSafra = null;

		queSafra.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		try {
			rsetSafra = queSafra.executeQuery();
			
			if (rsetSafra.next()) {
				safra = "Safra: " + rsetSafra.getString("DESCRICAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetSafra);
		}
		
		return safra;
	}
	
	private String complementoNumeroPedido() throws SQLException {
		
		// The key is the digits of NUNOTA followed by the digits of SEQUENCIA with no separator,
		// e.g. NUNOTA 1500 and SEQUENCIA 2 give "15002". cachePedido must be filled with keys
		// built the same way.
		String chave = String.valueOf(rsetTGFCAB.getInt("NUNOTA")) + String.valueOf(iteAgrupada.getInt("SEQUENCIA"));
		BigDecimal numeroPedido = cachePedido.get(chave);
		
		// A missing or zero order number yields no text. intValue drops any fraction before the
		// zero test.
		if (numeroPedido == null || numeroPedido.intValue() == 0) {
			
			return "";
			
		} else {
			
			return "Ped: " + numeroPedido;
			
		}
		
	}
	
	private String complementoSerie() throws Exception {
		// Products with WMS serial separation take their series from the WMS query and skip the
		// SerieProduto lookup.
		if (produtoVO.asBoolean("USASERIESEPWMS")) {
			return buscaSeriesWMS();
		}

		// Without grouped sequences no series can be looked up.
		if (iteAgrupada.getSequenciasAgrupamento() == null) {
			return "";
		}

		FinderWrapper finder = new FinderWrapper("SerieProduto",
				"$IN{this.SEQUENCIA}IN$ inCollection[0] AND this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { iteAgrupada.getSequenciasAgrupamento(), rsetTGFCAB.getBigDecimal("NUNOTA") });

		Collection<DynamicVO> series = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder);
		if ((series == null) || series.isEmpty()) {
			return "";
		}

		StringBuilder seriesStr = new StringBuilder(25 * series.size());
		seriesStr.append("Série(s): ");

		boolean usaNroSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
		String tipoSerieNfe = produtoVO.asString("TIPSERNFE");
		boolean produtoUsaSerieFab = produtoVO.asBoolean("USASERIEFAB");

		for (DynamicVO serieVO : series) {
			// The factory serial is printed only when the global parameter, the product flag and
			// TIPSERNFE = 'F' all hold. Otherwise the internal serial is used.
			if (usaNroSerieFabricante && produtoUsaSerieFab && "F".equals(tipoSerieNfe)) {
				seriesStr.append(serieVO.asString("SERIEFAB")).append(",");
			} else {
				seriesStr.append(serieVO.asString("SERIE")).append(",");
			}
		}

		// retira a ultima vírgula
		seriesStr.setLength(seriesStr.length() - 1);

		return seriesStr.toString();
	}

	private String buscaSeriesWMS() throws Exception {
		NativeSql queSeriesWMS = new NativeSql(jdbc);
		queSeriesWMS.loadSql(getClass(), "sql/GeradorXmlCFe_queSeriesWMS.sql");
		queSeriesWMS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queSeriesWMS.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		queSeriesWMS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

		ResultSet rset = null;
		StringBuffer series = new StringBuffer();
		try {
			rset = queSeriesWMS.executeQuery();
			boolean temSerieWMS = false;
			// The prefix is written only before the first series. With no rows the result is an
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
		// When the standard unit is used in the NF-e, no alternate volume description is added.
		if (paramUSARUNIDPADNFE) {
			return StringUtils.EMPTY;
		}
		
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"),
				iteAgrupada.getString("CODVOL"), ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")), false);
		if (volAltVO != null) {
			return StringUtils.getNullAsEmpty(volAltVO.asString("DESCRDANFE"));
		}
		return StringUtils.EMPTY;
	}

	private String complementoValorTotalTributosItem() throws Exception {
		// In calculated mode the text comes from montaTextoCargaMediaItem. Otherwise only a
		// positive total is printed, with two decimals and DS_POINT symbols.
		if (isIncluirElemvTotTribCalculado) {			
			return montaTextoCargaMediaItem(); 			
		} else {
			if (totaisItem.valorTotalTributos > 0) {
				return "Val. aprox. tributos: R$" + dfValor2_en.format(totaisItem.valorTotalTributos);
			}
		}
		return StringUtils.EMPTY;
		
	}	
	
	private String complementoLayoutNotaFiscal() throws Exception {
		// AD_LAYOUTNF is an additional field. Operation types without it produce no layout text.
		if (!tipoOperacaoVO.containsProperty("AD_LAYOUTNF")) {
			return StringUtils.EMPTY;
		}
		String layout = tipoOperacaoVO.asString("AD_LAYOUTNF");
		
		StringBuilder complemento = new StringBuilder(64);
		
		// COMPRA and TRADICAO_FUTURA layouts produce an empty complement.
		if ("COMPRA".equals(layout) || "TRADICAO_FUTURA".equals(layout)) {
		}
		else {
			String controle = iteAgrupada.getString("CONTROLE");
			
			if (!StringUtils.isEmpty(controle)) {
				complemento.append("Lote ").append(StringUtils.padr(controle.substring(7, 5), 5, " "));
			}
			
			// Análise dos itens
			ResultSet rsetAnalise = null;
			class Analise { BigDecimal resultado; String idAmostra;} 
			Map<Integer, Analise> mapAnalise = new HashMap<Integer, Analise>();
			
			try {
				queResultAnalise.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				queResultAnalise.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));
				rsetAnalise = queResultAnalise.executeQuery();
				
				if (rsetAnalise.next()) {
					Analise analise = new Analise();
					analise.resultado = rsetAnalise.getBigDecimal("RESULTADO");
					analise.idAmostra   = rsetAnalise.getString("IDAMOSTRA");
					
					mapAnalise.put(rsetAnalise.getInt("CODCLC"), analise);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetAnalise);
			}
			
			Analise germinacao = mapAnalise.get(108);
			Analise pureza = mapAnalise.get(104);
			
			// CREDITO_ICMS leaves out the percentages but can still add the conformity term below.
			if (!"CREDITO_ICMS".equals(layout)) {
				if (germinacao.resultado != null) {
					complemento.append("%Germ. ").append(StringUtils.padr(germinacao.resultado, 4, " ")).append(" ");
				}
				if (pureza.resultado != null) {
					complemento.append("%Pur. ").append(StringUtils.padr(pureza.resultado, 4, " ")).append(" ");
				}
			}
			
			// Na TOP 44 inclui o termo de conformidade da amostra
			if (tipoOperacaoVO.asInt("CODTIPOPER") == 44 && germinacao.idAmostra != null ) {
					complemento.append("Termo Conf. ").append(StringUtils.padl(germinacao.idAmostra, 9, ' ')).append(" ");
			}
		}
		
		return complemento.toString();
	}

}
