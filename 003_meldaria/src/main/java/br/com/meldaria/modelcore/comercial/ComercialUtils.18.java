package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import org.jdom.Element;

public class ComercialUtils {
	private static DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

	// Status Nota Fiscal de Serviço Eletrônica NFS-e
	public static final Map<String, String> mapStatusNFSe;
	


	@SuppressWarnings("unused")
	public static double getTGFDINValor(BigDecimal numeroUnicoNota, BigDecimal sequencia, int tipoImposto) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		NativeSql queTGFDIN = null;
		ResultSet rsetTGFDIN = null;
		int paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
		double valor = 0.0;
		String usoProd = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { numeroUnicoNota });
			// The TOP's TIPOIMPKIT and the note series decide the print mode. The mode sets which
			// items the totals include: 0 leaves out items with USOPROD 'D', 1 leaves out items
			// that are the origin of a TGFVAR link within the same note, and 2 adds no filter.
			int tipoImpKit = getTipoImpressaoItensNota(cabVO.asDymamicVO("TipoOperacao").asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));

			if (tipoImpKit == 0) {
				usoProd = " AND ITE.USOPROD <> 'D' ";
			} else if (tipoImpKit == 1) {
				usoProd = " AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = ITE.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA) ";
			}

			queTGFDIN = new NativeSql(jdbcWrapper, ComercialUtils.class, "queTGFDINTotais.sql");
			queTGFDIN.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);

			// The REL_ITE block is uncommented only when a USOPROD filter or a nonzero garantido
			// parameter needs it. With mode 2 and a parameter of 0, the query runs without it.
			if (usoProd != null || paramCodObsGarantido != 0) {
				queTGFDIN.removeSQLComment("REL_ITE");

				if (usoProd != null) {
					StringUtils.replaceString("/*USOPROD*/", usoProd, queTGFDIN.getSqlBuf());
				}

				if (paramCodObsGarantido != 0) {
					queTGFDIN.removeSQLComment("COD_OBS_GARANTIDO");
					queTGFDIN.setNamedParameter("CODOBSGARANTIDO", paramCodObsGarantido);
				}
			}

			rsetTGFDIN = queTGFDIN.executeQuery();

			// If no row comes back, or tipoImposto has no case here (5, for example), the result
			// stays 0.0.
			if (rsetTGFDIN.next()) {
				switch (tipoImposto) {
				case 1:
					valor = rsetTGFDIN.getDouble("VALORICMSDIN");
					break;
				case 3:
					valor = rsetTGFDIN.getDouble("VALORIPIDIN");
					break;
				case 2:
					valor = rsetTGFDIN.getDouble("VALORSTDIN");
					break;
				case 4:
					valor = rsetTGFDIN.getDouble("VALORISSDIN");
					break;
				case 6:
					valor = rsetTGFDIN.getDouble("VALORPISDIN");
					break;
				case 7:
					valor = rsetTGFDIN.getDouble("VALORCOFINSDIN");
					break;
				case 8:
					valor = rsetTGFDIN.getDouble("VALORIRFDIN");
					break;
				}
			}

			return valor;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static int getTipoImpressaoItensNota(String tipoImpKitTOP, String serieNota) throws Exception {
		int tipoImpItensNota = ((BigDecimal) MGECoreParameter.getParameter("imprimir.itens.nota.nfe")).intValue();

		// A parameter value outside 0..2 falls back to 0, kit only.
		if (tipoImpItensNota < 0 || tipoImpItensNota > 2) {
			tipoImpItensNota = 0;
		}

		// A non-empty TOP value other than "P" overrides the parameter: "K" gives 0, "C" gives 1,
		// and anything else gives 2.
		if (StringUtils.isNotEmpty(tipoImpKitTOP) && !"P".equals(tipoImpKitTOP)) {
			// The check runs before the mapping, so a "CF" series with "T" always throws instead
			// of returning 2.
			if ("CF".equals(serieNota) && "T".equals(tipoImpKitTOP)) {
				throw new Exception("TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.");
			}

			if ("K".equals(tipoImpKitTOP)) {
				tipoImpItensNota = 0;
			} else if ("C".equals(tipoImpKitTOP)) {
				tipoImpItensNota = 1;
			} else {
				tipoImpItensNota = 2;
			}
		}

		return tipoImpItensNota;
	}
	
	public static boolean ehImpressaoApenasKit(String tipoImpKitTOP, String serieNota) throws Exception {
		// Only mode 0 counts as kit only. This can throw for the same reasons as
		// getTipoImpressaoItensNota.
		int tipoImpressao = getTipoImpressaoItensNota(tipoImpKitTOP, serieNota);
		if (tipoImpressao == 0) {
			return true;
		}
		
		return false;
	}

	public static boolean agruparProdutosNfe(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		// If either VO is null, the result is false.
		if (cabVO == null || topVO == null) {
			return false;
		}
		return agruparProdutosNfe(topVO, cabVO.asString("SERIENOTA"));
	}

	public static boolean agruparProdutosNfe(DynamicVO topVO, String serie) throws Exception {
		if (topVO != null) {
			return agruparProdutosNfe(serie, topVO.asString("TIPOIMPKIT"), topVO.asString("AGRUPAPRODNFE"), topVO.asString("DIGINFIMPORTA"), topVO.asString("TIPMOV"));
		}
		return false;
	}

	public static boolean agruparProdutosNfe(String serie, String tipoImpKit, String agrupaProdNFe, String digInfImporta, String tipMov) throws Exception {
		int tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoImpKit, serie);
		boolean agrupaProdNfe = "S".equals(agrupaProdNFe);
		// This is true when digInfImporta is "N" or tipMov is not a substring of "C-O". "V" gives
		// true, while "C" or "O" gives false unless digInfImporta is "N".
		boolean isDigInfImporta = "N".equals(digInfImporta) || "C-O".indexOf(tipMov) < 0;
		
		// Grouping needs AGRUPAPRODNFE = "S" and a print mode other than 2, which prints kit and
		// components.
		if (agrupaProdNfe && isDigInfImporta && tipoImpItensNota != 2) { 
			return true;
		} 
		return false;
		
	}
	
	/**
	 * A null codProd returns false without a lookup.
	 */
	public static boolean isMedicamento(BigDecimal codProd) throws Exception {
		if (codProd != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			return isMedicamento(produtoVO);
		}

		return false;
	}

	public static boolean isMedicamento(DynamicVO produtoVO) throws Exception {
		if (produtoVO != null) { 
			return isMedicamento(produtoVO.asInt("CODGENERO"));
		}

		return false;
	}

	/**
	 * Only a nonzero "tabela.preco.pmc" parameter enables the check. With it at 0, no genre counts
	 * as medicine.
	 */
	public static boolean isMedicamento(int codGenero) throws Exception {
		int paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		if (paramCODTABPMC != 0) {
			return codGenero == 30;
		}

		return false;
	}

	/**
	 * Busca acompanhamento de notas
	 *
	 * @param lisNotas lista de notas
	 * @return Elemento com as datas e descrições da ocorrência
	 */
	public static Element buscaAcompanhamentosNotas(Collection<BigDecimal> lisNotas) throws Exception {
		JdbcWrapper jdbc = null;
		Element acompanhamentosNotas = new Element("acompanhamentosNotas");

		try {
			// An empty list returns the bare root element without running the query.
			if (lisNotas.isEmpty()) {
				return acompanhamentosNotas;
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			String listaNotasString = StringUtils.getCollectionCommaSeparated(lisNotas);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql(" \tCAB.NUNOTA,");
			sql.appendSql(" \tCAB.NUMNOTA,");
			sql.appendSql(" \tCAB.STATUSNFE,");
			sql.appendSql(" \tCAB.STATUSNFSE,");
			sql.appendSql(" \tLNFSE.NULOTE AS NULOTENFSE,");
			sql.appendSql(" \tLNFSE.OBSERVACAO AS OBSERVACAONFSE,");
			sql.appendSql(" \tLNFE.NULOTE AS NULOTENFE,");
			sql.appendSql(" \tLNFE.OBSERVACAO AS OBSERVACAONFE,");
			sql.appendSql(" \tACT.DHOCOR,");
			sql.appendSql(" \tACT.HRACT,");
			sql.appendSql(" \tACT.OCORRENCIAS,");
			sql.appendSql(" \tUSU.NOMEUSU");
			sql.appendSql(" FROM TGFCAB CAB");
			sql.appendSql(" LEFT JOIN TGFLNF LNFSE ON (CAB.NULOTENFSE = LNFSE.NULOTE)");
			sql.appendSql(" LEFT JOIN TGFLNF LNFE ON (CAB.NULOTENFE = LNFE.NULOTE)");
			sql.appendSql(" LEFT JOIN TGFACT ACT ON (CAB.NUNOTA = ACT.NUNOTA)");
			sql.appendSql(" LEFT JOIN TSIUSU USU ON (ACT.CODUSU = USU.CODUSU)");
			sql.appendSql(" WHERE CAB.NUNOTA IN (");
			sql.appendSql(listaNotasString);
			// Within a note, follow-ups are added newest first.
			sql.appendSql(" ) ORDER BY CAB.NUNOTA, ACT.DHOCOR DESC, ACT.HRACT DESC");
			ResultSet rset = sql.executeQuery();

			BigDecimal numeroNotaAnterior = null;
			Element notaElement = null;
			StringFormat horaDecimal = new StringFormat();
			horaDecimal.setPattern("##:##:##");
			// Rows arrive sorted by NUNOTA, so a new "nota" element starts whenever the number
			// changes. Its attributes come from the first row of that note.
			while (rset.next()) {
				BigDecimal numeroUnico = rset.getBigDecimal("NUNOTA");
				if (numeroNotaAnterior == null || numeroNotaAnterior.intValue() != numeroUnico.intValue()) {
					// tag que especifica uma nota
					notaElement = new Element("nota");
					BigDecimal numeroNota = rset.getBigDecimal("NUMNOTA");
					String statusNFSe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFSE"));

					if (statusNFSe == null) {
						statusNFSe = "Não é NFS-e";
					} else {
						statusNFSe = mapStatusNFSe.get(statusNFSe);
					}
					
					String statusNFe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFE"));
					if (statusNFe == null) {
						statusNFe = "Não é NF-e";
					} else {
						statusNFe = mapStatusNFSe.get(statusNFe);
					}
					
					String observacaoNfse = rset.getString("OBSERVACAONFSE");
					BigDecimal numeroLoteNfse = rset.getBigDecimal("NULOTENFSE");
					
					String observacaoNfe = rset.getString("OBSERVACAONFE");
					BigDecimal numeroLoteNfe = rset.getBigDecimal("NULOTENFE");

					XMLUtils.setAttibuteValue(notaElement, "numeroUnico", numeroUnico);
					XMLUtils.setAttibuteValue(notaElement, "numeroNota", numeroNota);
					XMLUtils.setAttibuteValue(notaElement, "statusnfse", statusNFSe);
					XMLUtils.setAttibuteValue(notaElement, "statusnfe", statusNFe);
					XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfse", numeroLoteNfse);
					XMLUtils.setAttibuteValue(notaElement, "observacaoNfse", observacaoNfse);
					XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfe", numeroLoteNfe);
					XMLUtils.setAttibuteValue(notaElement, "observacaoNfe", observacaoNfe);

					acompanhamentosNotas.addContent(notaElement);
					numeroNotaAnterior = numeroUnico;
				}

				// The LEFT JOIN on TGFACT returns one row with a null DHOCOR for a note with no
				// follow-ups. That note gets its element but no "acompanhamento" child.
				if (rset.getTimestamp("DHOCOR") != null) {
					Element acompanhamentoElement = new Element("acompanhamento");
					String dataOcorrencia = ddMMyyyy.format(rset.getTimestamp("DHOCOR"));
					String horaOcorrencia = String.valueOf(rset.getInt("HRACT"));
					// HRACT is stored as an integer HHMMSS. For example, 93015 is padded to
					// "093015" and then formatted as "09:30:15".
					horaOcorrencia = StringUtils.padl(horaOcorrencia, 6, '0');
					horaOcorrencia = horaDecimal.format(horaOcorrencia);
					String ocorrencias = rset.getString("OCORRENCIAS");
					String nomeUsuario = StringUtils.getNullAsEmpty(rset.getString("NOMEUSU"));

					XMLUtils.setAttibuteValue(acompanhamentoElement, "dhocorrencia", dataOcorrencia);
					XMLUtils.setAttibuteValue(acompanhamentoElement, "horaocorrencia", horaOcorrencia);
					XMLUtils.setAttibuteValue(acompanhamentoElement, "ocorrencias", ocorrencias);
					XMLUtils.setAttibuteValue(acompanhamentoElement, "usuario", nomeUsuario);

					if (notaElement != null) {
						notaElement.addContent(acompanhamentoElement);
					}
				}
			}

			return acompanhamentosNotas;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Força a reinicialização do VLRUNIT recalculando os valores dos itens da nota
	 * 
	 * @param cabVO - cabeçalho da nota
	 * @throws Exception em caso de erros de validação
	 */
	public static void renicializaVlrUnit(DynamicVO cabVO) throws Exception {
        ImpostosHelpper impostosHelper = new ImpostosHelpper();
        impostosHelper.carregarNota(cabVO);

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		FinderWrapper finderItensNota = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		// Items are processed in USOPROD order.
		finderItensNota.setOrderBy("this.USOPROD");
		Collection<PersistentLocalEntity> itensNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderItensNota);

		CentralItemNota centralItemNota = new CentralItemNota();
		// The unit-discount flag is switched off in finally, so it is reset even when a Notex
		// validation or a recalculation throws.
		try {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(true);

			for (PersistentLocalEntity itemNotaEntity : itensNota) {
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

				// Notex validation runs per item, before that item's values are recalculated.
				if (NotexUtils.temNotex(cabVO)) {
					NotexUtils.validarNotex(cabVO, null, itemNotaVO, false);
				}

				centralItemNota.recalcularValores("CODTIPVENDA", null, itemNotaVO, nuNota);

				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
			}
		} finally {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(false);
		}
		
		// ICMS is calculated once, after every item has been recalculated and written back.
		impostosHelper.calculaICMS(true);
	}

	public static class InfoProdutoEmpresa {
		public String tipSubst;
		public String temIcms;
		public BigDecimal grupoIcms;
		public BigDecimal grupoIcms2;
		public String usoProd;
		public BigDecimal codIcmsFast;
		public BigDecimal mvaPadrao;
		public BigDecimal aliquotaGeral;
		public BigDecimal codEspecSt;
		public String temIpiCompra;
		public String temIpiVenda;
		public BigDecimal cstIpiEnt;
		public BigDecimal cstIpiSai;
		public BigDecimal codEnqIpiEnt;
		public BigDecimal codEnqIpiSai;
	}
	

	/**
	 * Cache do resultado da verificação se uma determinada tabela tem um campo
	 * adicional a partir do nome do campo.
	 * 
	 */
	private static class CacheTabelaCampoAD {

		/**
		 * Prefixo das chaves usadas no cache da sessão.
		 * 
		 */
		private static final String KEY = "ComercialUtils.tabela.possui.campo.adicional";

		/**
		 * Verifica se há um campo adicional na tabela
		 * 
		 * @param nomeTab
		 * @param nomeCampo
		 * @return <code>null</code>, nunca verificado, ou
		 *         <code>TRUE/FALSE</code>, já verificado.
		 */
		private static Boolean getFromCache(String nomeTab, String nomeCampo) {
			// A null result means the pair has not been checked yet in this session, and is
			// distinct from FALSE.
			return (Boolean) JapeSession.getProperty(buildCacheKey(nomeTab, nomeCampo));
		}

		/**
		 * Keys take the form "<KEY>:<nomeTab>:<nomeCampo>", so each table and field pair is cached
		 * separately in the current JapeSession.
		 */
		private static String buildCacheKey(String nomeTab, String nomeCampo) {
			return new StringBuilder(CacheTabelaCampoAD.KEY).append(":").append(nomeTab).append(":").append(nomeCampo).toString();
		}

		/**
		 * Guarda no cache se a tabela possui o campo adicional.
		 * 
		 * @param nomeTab
		 * @param nomeCampo
		 * @param value
		 */
		private static void putOnCache(String nomeTab, String nomeCampo, Boolean value) {
			JapeSession.putProperty(buildCacheKey(nomeTab, nomeCampo), value);
		}
	}
}
