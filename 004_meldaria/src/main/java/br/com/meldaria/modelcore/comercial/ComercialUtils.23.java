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
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class ComercialUtils {
	public static void renicializaVlrUnit(DynamicVO cabVO) throws Exception {
		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		impostosHelper.carregarNota(cabVO);
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		FinderWrapper finderItensNota = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		// Items are recalculated in USOPROD order, and each changed value object is written back
		// to its entity.
		finderItensNota.setOrderBy("this.USOPROD");

		Collection<PersistentLocalEntity> itensNota = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinder(finderItensNota);
		CentralItemNota centralItemNota = new CentralItemNota();
		try {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(true);
			for (PersistentLocalEntity itemNotaEntity : itensNota) {
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
				centralItemNota.recalcularValores("CODTIPVENDA", null, itemNotaVO, nuNota);
				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
			}
		} finally {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(false);
		}
		// ICMS is recalculated unless CALCICMS is "G" on an unconfirmed note; a confirmed note
		// ("L") always gets it.
		if (!("G".equals(cabVO.asString("TipoOperacao.CALCICMS"))) || ("L".equals(cabVO.asString("STATUSNOTA")))) {
			impostosHelper.calculaICMS(true);
		}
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
		public BigDecimal percRedBaseIcmsEfet;
		public BigDecimal aliqIcmsIntEfd;
	}

	/**
	 * Caches per JapeSession whether a table has an additional field; a null lookup means not yet
	 * cached.
	 */
	private static class CacheTabelaCampoAD {
		private static final String KEY = "ComercialUtils.tabela.possui.campo.adicional";

		private static Boolean getFromCache(String nomeTab, String nomeCampo) {
			return (Boolean) JapeSession.getProperty(buildCacheKey(nomeTab, nomeCampo));
		}

		private static String buildCacheKey(String nomeTab, String nomeCampo) {
			return KEY + ":" + nomeTab + ":" + nomeCampo;
		}

		private static void putOnCache(String nomeTab, String nomeCampo, Boolean value) {
			JapeSession.putProperty(buildCacheKey(nomeTab, nomeCampo), value);
		}
	}

	public static class ValidacaoLigacaoHelper {

		private DynamicVO cabVO;

		private String paramTopsUsaTroca;

		private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		/**
		 * The header is read once here; later checks use this snapshot. A null or empty parameter
		 * becomes "", which disables the exchange checks.
		 */
		public ValidacaoLigacaoHelper(BigDecimal nuNota) throws Exception {
			if (nuNota == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02725",
						new IllegalArgumentException("Erro interno: Cabecalho n\u00c3\u00a3o pode ser nulo."));
			}
			this.cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			this.paramTopsUsaTroca = StringUtils
					.trim(StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("tops.usa.troca")));
		}

		public void validarRemessa(BigDecimal nuNotaOrig, BigDecimal qtdAtendida) throws Exception {
			BigDecimal numRem = BigDecimalUtil.getValueOrZero(this.cabVO.asBigDecimal("NUREM"));

			boolean paramVinNfeQtdZero = MGECoreParameter.getParameterAsBoolean("mge.vincular.nfe.qtd.atend.zero");

			// A note that itself carries a remittance number cannot have its links changed.
			if (numRem.intValue() != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02726", new Exception(
						I18nServerSideBundle.getString("ligNotaRemNaoAltera", ComercialUtils.class)));
			}
			DynamicVO cabOrigemnVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNotaOrig });
			if (MGECoreParameter.getParameterAsBoolean("mgecom.considera.doc.confirmado")) {
				if (!"L".equals(cabOrigemnVO.asString("STATUSNOTA"))) {
					// Only enforced when the confirmed-document parameter is on; the origin must
					// be confirmed ("L").
					throw (IllegalArgumentException) SKError.registry(TSLevel.WARNING, "",
							new IllegalArgumentException(
									"Com o parâmetro 'CONSDOCCONFIRM' ligado, não é permitido relacionar documentos que não estejam confirmados."));
				}
			}
			BigDecimal numRemOrig = cabOrigemnVO.asBigDecimalOrZero("NUREM");
			// An origin note already tied to a remittance may only be linked to that same
			// remittance, and then with zero quantity served.
			if (numRemOrig.intValue() != 0) {
				if (numRemOrig.intValue() != this.cabVO.asInt("NUNOTA")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02729", new Exception(
							String.format(I18nServerSideBundle.getString("notaOrigJaAssocRem", ComercialUtils.class),
									nuNotaOrig, numRemOrig)));
				}
				if (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() != 0.0D) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02728",
							new Exception("Quantidade atendida deve ser zero"));
				}
			} else if ((!paramVinNfeQtdZero) && (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() <= 0.0D)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02727",
						new Exception("Quantidade atendida deve ser maior do que 0 (Zero)"));
			}
		}

		public void validarModificacaoTroca() throws Exception {
			if ((!"".equals(this.paramTopsUsaTroca)) && ("L".equals(this.cabVO.asString("STATUSNOTA")))
					&& (temLigacaoDeTrocaBonificacao())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02730",
						new Exception(I18nServerSideBundle.getString("altProibida", ComercialUtils.class)));
			}
		}

		public void validarLigacaoNota() throws Exception {
			String statusNota = StringUtils.getNullAsEmpty(this.cabVO.asString("STATUSNOTA"));
			String tipMov = StringUtils.getNullAsEmpty(this.cabVO.asString("TIPMOV"));
			boolean ehDevolucao = "D-E".indexOf(tipMov) > -1;
			boolean ehNFEAprovada = ComercialUtils.ehNFEAprovada(this.cabVO);
			boolean ehNFSEAprovada = ComercialUtils.ehNFSEAprovada(this.cabVO);
			boolean ehNaoNFEConfirmada = (!ComercialUtils.ehNFE(this.cabVO)) && (!ComercialUtils.ehNFSE(this.cabVO))
					&& ("L".equals(statusNota));
			if ((ehDevolucao) && ((ehNFEAprovada) || (ehNFSEAprovada) || (ehNaoNFEConfirmada))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02731",
						new Exception(I18nServerSideBundle.getString("impossivelAltLigNotaDevConf", ComercialUtils.class)));
			}
		}

		public boolean temLigacaoDeTrocaBonificacao() throws Exception {
			boolean temLigacao = false;
			BigDecimal nuNota = this.cabVO.asBigDecimal("NUNOTA");
			String statusNota = this.cabVO.asString("STATUSNOTA");
			// Only the first matching link record is examined.
			if ((!"".equals(this.paramTopsUsaTroca)) && ("L".equals(statusNota))) {
				StringBuffer where = new StringBuffer();
				where.append(" (this.NUNOTA = ? OR this.NUNOTAORIG = ?)");
				where.append(" AND this.NUNOTA <> this.NUNOTAORIG");
				where.append(" AND this.SEQUENCIA = 0");
				where.append(" AND this.SEQUENCIAORIG = 0");
				FinderWrapper find = new FinderWrapper("CompraVendavariosPedido", null, where.toString(),
						new Object[] { nuNota, nuNota });
				Collection<DynamicVO> pedidos = this.dwfFacade.findByDynamicFinderAsVO(find);
				if (!pedidos.isEmpty()) {
					DynamicVO pedido = (DynamicVO) pedidos.iterator().next();
					if (ehTopDeTrocaBonificacao(pedido.asBigDecimal("NUNOTA"))
							&& ((pedido.asBigDecimal("NUNOTA").compareTo(nuNota) == 0) || (pedido.asBigDecimal("NUNOTAORIG")
									.compareTo(nuNota) == 0))) {
						temLigacao = true;
					}
				}
			}
			return temLigacao;
		}

		public boolean ehTopDeTrocaBonificacao(BigDecimal nuNota) throws Exception {
			boolean ehTopTroca = false;
			// A null or zero note number returns false without a lookup.
			if ((!"".equals(this.paramTopsUsaTroca)) && (nuNota != null) && (nuNota.intValue() != 0)) {
				DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				if ((cabVO != null) && (getTopsUsaTroca().contains(cabVO.asBigDecimal("CODTIPOPER")))) {
					ehTopTroca = true;
				}
			}
			return ehTopTroca;
		}

		public List<BigDecimal> getTopsUsaTroca() throws Exception {
			List<BigDecimal> tops = new ArrayList();
			Scanner scan = new Scanner(this.paramTopsUsaTroca.trim());
			scan.useDelimiter(",");
			while (scan.hasNext()) {
				try {
					tops.add(scan.nextBigDecimal());
				} catch (InputMismatchException localInputMismatchException) {
				}
			}
			if (!tops.isEmpty()) {
				StringBuffer where = new StringBuffer();
				where.append(" $IN{this.CODTIPOPER}IN$ inCollection[0]");
				where.append(
						" AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)");
				FinderWrapper find = new FinderWrapper("TipoOperacao", null, where.toString(),
						new Object[] { tops });
				Collection<DynamicVO> topsVO = this.dwfFacade.findByDynamicFinderAsVO(find);
				// Keeps only the operation types whose movement is order, sale or purchase
				for (DynamicVO vo : topsVO) {
					String tipMov = StringUtils.getNullAsEmpty(vo.asString("TIPMOV"));
					if ("P-V-E".indexOf(tipMov) == -1) {
						tops.remove(vo.asBigDecimal("CODTIPOPER"));
					}
				}
			}
			return tops;
		}
	}

	/**
	 * The header flag applies to both models; the company flag is NFe for model 55 and NFCe for
	 * model 65. Other models always give false.
	 */
	public static boolean temValorLiquidoItemNfe(int codModDoc, String vlrLiqItemNfeEmp, String vlrLiqItemNfceEmp,
			String vlrLiqItemNfeCab) {
		boolean valorLiquidoItemNfe = (codModDoc == 55)
				&& (("S".equals(vlrLiqItemNfeCab)) || ("S".equals(vlrLiqItemNfeEmp)));
		boolean valorLiquidoItemNfce = (codModDoc == 65)
				&& (("S".equals(vlrLiqItemNfeCab)) || ("S".equals(vlrLiqItemNfceEmp)));
		return (valorLiquidoItemNfe) || (valorLiquidoItemNfce);
	}

	/**
	 * A non-empty header value decides alone: "S" is true, anything else false. Models other than
	 * 55 and 65 yield false.
	 */
	public static boolean temValorLiquidoItemNfe(ValorLiqItemNotaFiscal vlrLiqItemNF) {
		boolean vlrLiqItem = "S".equals(vlrLiqItemNF.getVlrLiqItemCab());
		String vlrLiq = null;
		if (StringUtils.isEmpty(vlrLiqItemNF.getVlrLiqItemCab())) {
			// Falls back from partner to operation type to company setting when unset or "E"
			if ((!StringUtils.isEmpty(Integer.valueOf(vlrLiqItemNF.getCodModDoc())))
					&& (vlrLiqItemNF.getCodModDoc() == 55)) {
				vlrLiq = vlrLiqItemNF.getVlrLiqItemNFeParceiro();
				if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
					vlrLiq = vlrLiqItemNF.getVlrLiqItemTop();
					if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
						vlrLiq = vlrLiqItemNF.getVlrLiqItemNFeEmpresa();
					}
				}
			} else if ((!StringUtils.isEmpty(Integer.valueOf(vlrLiqItemNF.getCodModDoc())))
					&& (vlrLiqItemNF.getCodModDoc() == 65)) {
				vlrLiq = vlrLiqItemNF.getVlrLiqItemNFCeParceiro();
				if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
					vlrLiq = vlrLiqItemNF.getVlrLiqItemTop();
					if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
						vlrLiq = vlrLiqItemNF.getVlrLiqItemNFCeEmpresa();
					}
				}
			}
			vlrLiqItem = "S".equals(vlrLiq);
		}
		return vlrLiqItem;
	}

	public static int getVersaoNFeEmpresa(int codModDoc, int versao) throws Exception {
		// Only these setting codes are accepted; any other throws.
		List versoesSistema = Arrays.asList(new Integer[] { Integer.valueOf(401), Integer.valueOf(502), Integer.valueOf(503), 
				Integer.valueOf(598), Integer.valueOf(599), Integer.valueOf(600) });
		if (!versoesSistema.contains(Integer.valueOf(versao))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02732", new Exception(
					I18nServerSideBundle.getString("versaoNfe", ComercialUtils.class) + "'" + versao + "' "
							+ I18nServerSideBundle.getString("naoSupEversoesSuportadas", ComercialUtils.class)));
		}
		// Setting 401 cannot be used for model 65.
		if ((versao == 401) && (codModDoc == 65)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02733", new Exception(
					I18nServerSideBundle.getString("versaoNfe", ComercialUtils.class) + "'" + versao + "' "
							+ I18nServerSideBundle.getString("naoSuporta65ConfigNfe", ComercialUtils.class)));
		}
		// Setting 502 resolves to 401 on model 55 but stays 502 on model 65, so getVersaoNFe
		// yields "2.00" and "3.10" respectively.
		if ((versao == 502) && (codModDoc == 55)) {
			return 401;
		}
		// Mixed settings resolve to 600 or 503 depending on the document model
		if (Arrays.asList(new Integer[] { Integer.valueOf(599), Integer.valueOf(598) }).contains(Integer.valueOf(versao))) {
			if (((versao == 599) && (codModDoc == 55)) || ((versao == 598) && (codModDoc == 65))) {
				versao = 600;
			} else {
				versao = 503;
			}
		}
		return versao;
	}

	public static String getVersaoNFe(int codModDoc, int versao) throws Exception {
		int versaoNFe = getVersaoNFeEmpresa(codModDoc, versao);
		String result = "2.00";
		// Thresholds apply to the resolved version: 600 and above is "4.00", 502 to 599 is "3.10",
		// and 401 is "2.00".
		if (versaoNFe >= 600) {
			result = "4.00";
		} else if (versaoNFe >= 502) {
			result = "3.10";
		}
		return result;
	}

	public static String getVersaoCTe(int codModDoc) throws Exception {
		return "2.00";
	}

	public static String getVersaoNFCom() throws Exception {
		return "1.00";
	}

	/**
	 * Models 57 and 67 both map to "cte"; any unlisted model throws.
	 */
	public static String getTipoDocumento(int codModDoc) throws Exception {
		if (codModDoc == 62) {
			return "nfcom";
		}

		if (codModDoc == 65) {
			return "nfce";
		}

		if (codModDoc == 55) {
			return "nfe";
		}

		if ((codModDoc == 57) || (codModDoc == 67)) {
			return "cte";
		}
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02734", new Exception("Tipo de Documento '"
				+ codModDoc + "' " + I18nServerSideBundle.getString("naoSuportado", ComercialUtils.class)));
	}

	public static BigDecimal getSaldoProduto(Map<String, Object> config, JdbcWrapper jdbc) throws Exception {
		// Empty or absent VALEST skips the query and returns zero. VALIDAESTCONTROLE must be
		// present whenever VALEST is set, and VALIDAESTLOCAL when VALEST is "L", since both are
		// unboxed.
		String valest = StringUtils.getEmptyAsNull((String) config.get("VALEST"));
		if (valest != null) {
			NativeSql nativeSql = null;
			ResultSet rs = null;
			try {
				String controle = (String) config.get("CONTROLE");
				if (controle == null) {
					controle = "";
				}
				Boolean validaEstLocal = (Boolean) config.get("VALIDAESTLOCAL");
				Boolean validaEstControle = (Boolean) config.get("VALIDAESTCONTROLE");
				StringBuffer sql = new StringBuffer();
				Collection<Object> params = new ArrayList();
				// Substring match, so "A" and "E" both select the per-company balance.
				if ("A|E".indexOf(valest) > -1) {

					sql.append(" SELECT");
					sql.append("    SUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD  = ? ");
					if (validaEstControle.booleanValue()) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
				} else if ("S".equals(valest)) {

					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append("\tTGFEST EST,");
					sql.append("\tTGFEMP EMP,");
					sql.append("\tTGFEMP EMP2");
					sql.append(" WHERE");
					sql.append("\tEMP.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ? AND");
					if (validaEstControle.booleanValue()) {
						sql.append("\tEST.CONTROLE = ? AND");
					}
					sql.append("\tEMP.EMPSOMA = EMP2.EMPSOMA AND");
					sql.append("\tEST.CODEMP = EMP2.CODEMP");
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
				} else if ("L".equals(valest)) {

					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ?  ");
					if (validaEstControle.booleanValue()) {
						sql.append(" \tAND EST.CONTROLE = ?");
					}
					if (validaEstLocal.booleanValue()) {
						sql.append(" \tAND EST.CODLOCAL = ?");
					}
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
					if (validaEstLocal.booleanValue()) {
						params.add(config.get("CODLOCAL"));
					}
				} else {

					sql.append(" SELECT ");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM ");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE ");
					sql.append(" \tEST.CODPROD = ? ");
					if (validaEstControle.booleanValue()) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
				}
				// Parameters are bound in list order, so each params.add must follow the
				// placeholder order built above.
				nativeSql = new NativeSql(jdbc);
				nativeSql.cleanParameters();
				nativeSql.addParameter(params);
				rs = nativeSql.executeQuery(sql.toString());
				if (rs.next()) {
					// Balance is stock minus reserved; rows of 10-3 and 5-0 give 12. SUM over no
					// rows is null, which falls through to zero.
					BigDecimal saldo = rs.getBigDecimal(1);
					if (saldo != null) {
						return saldo;
					}
				}
			} finally {
				NativeSql.releaseResources(nativeSql);
				if (rs != null) {
					rs.close();
				}
			}
		}
		return BigDecimal.ZERO;
	}

	public static String getSqlNfeCompleto() throws Exception {
		String ambiente;
		// With this parameter both production and homologation rows qualify; otherwise
		// homologation rows count only when GEMP.NFE is '2'.
		if (MGECoreParameter.getParameterAsBoolean("liv.certificacao.paf")) {
			ambiente = getSqlNfeAmbienteProducaoHomologacao();
		} else {
			ambiente = getSqlNfeAmbienteEmpresa();
		}
		
		// The fragment starts with AND and uses the aliases CAB and GEMP, so it must be appended
		// to a query whose WHERE already exists and which joins both. Rows that are not NFe exits
		// always pass; NFe exits pass only inside the environment filter and when approved, or
		// when not denied and in contingency or DPEC.
		return String.format("AND (NOT %s OR (%s AND (%s OR (NOT %s AND (%s OR %s)))))", new Object[] { getSqlEhNFESaida(), 
				ambiente, getSqlNfeAprovada(), getSqlNfeDenegada(), getSqlNfeDanfeSegurancaContingFSDAContingNFCE(),
				getSqlNfeEnviadaDPEC() });
	}

	public static String getSqlNfeAmbienteEmpresa() throws Exception {
		return "(CAB.TPAMBNFE IS NULL OR CAB.TPAMBNFE = 1 OR (GEMP.NFE = '2' AND CAB.TPAMBNFE = 2))";
	}

	public static String getSqlNfeAmbienteProducaoHomologacao() throws Exception {
		return String.format("(%s OR %s)", new Object[] { getSqlNfeAmbienteProducao(), getSql_Nfe_AmbienteHomologacao() });
	}

	public static String getSqlNfeAmbienteProducao() throws Exception {
		return "(CAB.TPAMBNFE IS NULL OR CAB.TPAMBNFE = 1)";
	}

	public static String getSql_Nfe_AmbienteHomologacao() throws Exception {
		return "(CAB.TPAMBNFE IS NOT NULL AND CAB.TPAMBNFE = 2)";
	}

}
