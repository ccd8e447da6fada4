package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.regras.ValidacoesFinanceiro;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ComercialUtils {

	public static boolean ehFornecedor(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("FORNECEDOR"));
	}

	public static boolean ehTopEntrada(DynamicVO topVO) {
		// Substring match: any single letter C, O or E matches. A null TIPMOV throws, because
		// String.indexOf rejects null.
		return "C-O-E".indexOf(topVO.asString("TIPMOV")) > -1;
	}

	public static boolean ehCliente(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("CLIENTE"));
	}

	public static boolean ehTopSaida(DynamicVO topVO) {
		// Same substring rule as ehTopEntrada, for V, P, D and T.
		return "V-P-D-T".indexOf(topVO.asString("TIPMOV")) > -1;
	}

	public static boolean ehTopComplemento(DynamicVO topVO) {
		return "S".equals(topVO.asString("COMPLEMENTO"));
	}

	/**
	 * True when at least one item's product is listed in TGFEPI for the note's company and the
	 * note's CODFUNC is an employee of that company.
	 */
	public static boolean ehNotaEPI(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(" SELECT 1 FROM ");
			nativeSql.appendSql("   TGFCAB CAB, ");
			nativeSql.appendSql("   TGFITE ITE, ");
			nativeSql.appendSql("   TGFEPI EPI, ");
			nativeSql.appendSql("   TFPFUN FUN ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql("   CAB.NUNOTA = :NUNOTA AND ");
			nativeSql.appendSql("   CAB.NUNOTA = ITE.NUNOTA AND ");
			nativeSql.appendSql("   CAB.CODEMP = FUN.CODEMP AND ");
			nativeSql.appendSql("   CAB.CODFUNC = FUN.CODFUNC AND ");
			nativeSql.appendSql("   EPI.CODEMP = CAB.CODEMP AND ");
			nativeSql.appendSql("   EPI.CODPROD = ITE.CODPROD ");

			nativeSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rs = nativeSql.executeQuery();

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public static boolean ehCupomFiscal(DynamicVO notaVO, DynamicVO topVO) {
		return "CF".equals(notaVO.asString("SERIENOTA")) || "S".equals(topVO.asString("CUPOMFISCAL"));
	}

	public static boolean ehCupomFiscal(BigDecimal nuNota) throws Exception {
		boolean ehCF = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		// Unlike the two-argument overload, series "CF" counts here only on a sale (TIPMOV "V").
		// Otherwise the TOP flag decides.
		ehCF = "CF".equals(cabVO.getProperty("SERIENOTA")) && "V".equals(cabVO.getProperty("TIPMOV"));
		if (!ehCF) {
			ehCF = "S".equals(cabVO.asDymamicVO("TipoOperacao").getProperty("CUPOMFISCAL"));
		}

		return ehCF;
	}

	public static boolean ehCupomFiscalPreVendaDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		boolean ehCupomFiscal = false;
		if (cabVO != null) {
			// The key holds only the TOP code and its version time, so any later call in the same
			// session for a note with that TOP version returns the stored result without
			// rechecking the note's series. A null cabVO skips caching and returns false.
			String chaveCache = "ehCupomFiscalPreVendaDAV-TOP-" + cabVO.asBigDecimal("CODTIPOPER").intValue() + "-" + cabVO.asTimestamp("DHTIPOPER").getTime();
			Object cache = JapeSession.getProperty(chaveCache, null);
			if (cache != null) {
				return (Boolean) cache;
			}

			if (topVO == null)
				topVO = cabVO.asDymamicVO("TipoOperacao");

			// Each check runs only while the previous ones gave false, so the cheaper field tests
			// come before the query below.
			if (!ehCupomFiscal) {
				ehCupomFiscal = (topVO != null && (topVO.asBoolean("CUPOMFISCAL") || "A".equals(topVO.asString("BASENUMERACAO"))));
			}

			if (!ehCupomFiscal) {
				ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA"));
			}

			if (!ehCupomFiscal) { // Cupom Fiscal, mas, de pré-venda
				int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
				ehCupomFiscal = topVO != null && codTopPreVenda == topVO.asInt("CODTIPOPER") && "PV".equals(cabVO.asString("SERIENOTA"));
			}

			if (!ehCupomFiscal) { // Cupom Fiscal, mas, de uma TOP que possui uma NF desdobrada (TGFREP) para uma TOP de CF.
				ResultSet rs = null;
				NativeSql queTOPDest = null;
	
				try {
					queTOPDest = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
					// Counts the active destination TOPs (latest version not later than now) that
					// this TOP unfolds into through TGFREP with TIPREST 'D'. The result is true
					// only if at least one destination is CF and none is non-CF. With no
					// destinations, QTDCF is 0 and the result is false.
					queTOPDest.appendSql(" SELECT COUNT(1) QTD ");
					queTOPDest.appendSql(" , COUNT(CASE WHEN T1.BASENUMERACAO = 'A' OR T1.CUPOMFISCAL = 'S' THEN 1 END) QTDCF ");
					queTOPDest.appendSql(" , COUNT(CASE WHEN T1.BASENUMERACAO <> 'A' AND T1.CUPOMFISCAL <> 'S' THEN 1 END) QTDNCF ");
					queTOPDest.appendSql(" FROM TGFTOP T1 ");
					queTOPDest.appendSql(" WHERE CODTIPOPER <> 0 ");
					queTOPDest.appendSql(" AND T1.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 ");
					queTOPDest.appendSql("                   WHERE T1.CODTIPOPER = T2.CODTIPOPER ");
					queTOPDest.appendSql("                   AND T2.DHALTER <= dbDate()) ");
					queTOPDest.appendSql(" AND ATIVO = 'S' ");
					queTOPDest.appendSql(" AND (CODTIPOPER IN (SELECT CODCOLREST FROM TGFREP WHERE CODTIPOPER = :TOPORIG AND TIPREST = 'D')) ");
					queTOPDest.appendSql(" ORDER BY 1 ");
					queTOPDest.setNamedParameter("TOPORIG", cabVO.asBigDecimal("CODTIPOPER"));
	
					rs = queTOPDest.executeQuery();
					ehCupomFiscal = rs.next() && (rs.getInt("QTDCF") > 0) && rs.getInt("QTDNCF") == 0;
	
				} finally {
					JdbcUtils.closeResultSet(rs);
					NativeSql.releaseResources(queTOPDest);
				}
			}
			
			JapeSession.putProperty(chaveCache, ehCupomFiscal);
		}
		
		return ehCupomFiscal;
	}

	public static boolean ehDavPreVenda(DynamicVO topVO) throws Exception {
		return (topVO != null) && (("A".equals(topVO.asString("BASENUMERACAO")) || ehPreVenda(topVO)));
	}

	public static boolean ehPreVenda(DynamicVO topVO) throws Exception {
		int codTipOperPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		// A null TOP, or CODTIPOPER 0, is never pre-sale, even when the parameter is also 0.
		int codTipOper = topVO != null ? topVO.asInt("CODTIPOPER") : 0;
		return ((codTipOper != 0) && (codTipOper == codTipOperPreVenda));
	}

	public static boolean ehCFSAT(DynamicVO topVO) throws Exception {
		return ((topVO != null) && (topVO.asInt("CODMODDOC") == 59));
	}

	public static void validarCasasDecimaisPreVendaDAV(DynamicVO itemVO) throws Exception {
		if (itemVO != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
			// Products with more than 3 decimals of value or quantity are rejected. The product
			// code is appended to the message.
			if (prodVO.asInt("DECVLR") > 3 || prodVO.asInt("DECQTD") > 3) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02715", new Exception(I18nServerSideBundle.getString("impFiscalTresCasas",
						ComercialUtils.class) + prodVO.asBigDecimal("CODPROD")));
			}
		}
	}

	public static void addAcompanhamentoNota(BigDecimal numeroNota, String ocorrencia) throws Exception {
		long now = System.currentTimeMillis();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO acompNotaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");

		// Sequences are per note, starting at 1 when the note has no entries.
		BigDecimal sequencia = findProximaSequenciaAcompanhamento(numeroNota);

		acompNotaVO.setProperty("SEQUENCIA", sequencia);
		acompNotaVO.setProperty("NUNOTA", numeroNota);
		// DHOCOR keeps only the date and HRACT only the time, both taken from the same instant.
		acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
		acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
		acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);
		dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
	}

	private static BigDecimal findProximaSequenciaAcompanhamento(BigDecimal numeroNota) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal proximaSequencia = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TGFACT WHERE NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", numeroNota);

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				proximaSequencia = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return proximaSequencia.add(BigDecimal.ONE);
	}

	public static void podeModificarNota(DynamicVO cabVO, String entityName, boolean editando, boolean validarAcesso) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if ("L".equals(cabVO.asString("STATUSNOTA"))) {

			// On a confirmed note, any settled financial entry blocks changes when the note has a
			// NUREM. Otherwise that entry must pass the financial validations.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator<?> ite = financeiros.iterator();

			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ite.next();

				if (ValidacoesFinanceiro.isFinanceiroBaixado(finVO)) {
					if (cabVO.asInt("NUREM") > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02716",
								new Exception(I18nServerSideBundle.getString("notaAssocRemNaoAltera", ComercialUtils.class)));
					}

					ValidacoesFinanceiro.validacoes(finVO);
				}
			}
		}

		// Only the header with validarAcesso set is checked. A null authorization is treated as no
		// restriction.
		if (validarAcesso && ("CabecalhoNota".equals(entityName)) && "L".equals(cabVO.asString("STATUSNOTA"))) {
			String tipMov = cabVO.asString("TIPMOV");
			TipoMovimentoAccess tipMovAcess = getTipoMovimentoWithAccess(tipMov, AuthenticationInfo.getCurrent().getUserID());
			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
			if (autho != null && !autho.hasAuthorization("A")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02717",
						new Exception(I18nServerSideBundle.getString("controleAcessoNaoPermAlt", ComercialUtils.class) + tipMovAcess.getTipoMovimento().getDescricao()));
			}
		}

		// Detail entities are always checked here, but the header only when editando is true.
		// Notes with STATUSNFE "R" skip the whole block.
		if ((!"CabecalhoNota".equals(entityName) || editando) && "L".equals(cabVO.asString("STATUSNOTA")) && !"R"
				.equals(cabVO.asString("STATUSNFE"))) {
			if (ehNFE(cabVO)) {

				if (cabVO.asInt("TPEMISNFE") == 2) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02719",
							new Exception(I18nServerSideBundle.getString("nfeConfNaoAltera", ComercialUtils.class)));
				}
				if (cabVO.asInt("TPEMISNFE") == 9) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02720",
							new Exception(I18nServerSideBundle.getString("nfceConfNaoAltera", ComercialUtils.class)));
				}
			} else if (ehNFSE(cabVO) && cabVO.asInt("TPEMISNFSE") == 2) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02718",
						new Exception(I18nServerSideBundle.getString("nfseConfNaoAltera", ComercialUtils.class)));
			}

			validarStatusAlteracaoNFeNFSe(cabVO);

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
			// 65 is the char 'A' and 48 is the char '0'. Either letter anywhere in CONTACESSO
			// grants the permission, and a null CONTACESSO grants neither.
			boolean usuarioPodeAlterarNotaConfirmada = (usuVO.asString("CONTACESSO") == null) ? false : (usuVO.asString("CONTACESSO").indexOf(65) > -1);
			boolean usuarioPodeAlterarNotaConfirmadaNurem = (usuVO.asString("CONTACESSO") == null) ? false : (usuVO.asString("CONTACESSO").indexOf(48) > -1);
			boolean alteraNotaNurem = (MGECoreParameter.getParameterAsBoolean("mge.com.altera.notas.com.nurem") && usuarioPodeAlterarNotaConfirmadaNurem);

			if (cabVO.asBigDecimalOrZero("NUREM").doubleValue() != 0.0) {
				// A confirmed note tied to a NUREM is editable only when all three hold: the user
				// has 'A', the parameter is on and the user has '0', and the TOP's ALTNFCONF is
				// "S".
				if (!usuarioPodeAlterarNotaConfirmada || !alteraNotaNurem || !"S".equals(topVO.asString("ALTNFCONF"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02721",
							new Exception(I18nServerSideBundle.getString("notaAssocRemNaoAltera", ComercialUtils.class)));
				}
			}

			// ALTNFCONF "N" still lets a user with 'A' in CONTACESSO change the note.
			if ("N".equals(topVO.asString("ALTNFCONF")) && !usuarioPodeAlterarNotaConfirmada) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02722",
						new Exception(I18nServerSideBundle.getString("altProibTOPUsuNaoPossuiAut", ComercialUtils.class)));
			}

			if ("CabecalhoNota".equals(entityName) && cabVO.asInt("NUMCONTRATO") > 0) {
				JdbcWrapper jdbcWrapper = null;
				try {
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					NativeSql queTCSCON = new NativeSql(jdbcWrapper);

					// A contract row with CODSAF 0 that points at this note blocks header edits.
					queTCSCON.appendSql("SELECT COUNT(*) ");
					queTCSCON.appendSql("FROM TCSCON ");
					queTCSCON.appendSql("WHERE NUMCONTRATO = :NUMCONTRATO ");
					queTCSCON.appendSql("AND CODSAF = 0 ");
					queTCSCON.appendSql("AND NUNOTA = :NUNOTA ");

					queTCSCON.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
					queTCSCON.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

					ResultSet rset = queTCSCON.executeQuery();

					if (rset.next() && rset.getInt(1) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02723",
								new Exception(I18nServerSideBundle.getString("pedNotaGerContNaoAltera", ComercialUtils.class)));
					}
				} finally {
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}
		// Runs for every confirmed note, whatever the entity or editando flag.
		if ("L".equals(cabVO.asString("STATUSNOTA")) && Metas.isValidarMetas(cabVO)) {
			Metas.validarStatusAprovacao(cabVO);
		}
	}

	public static class TipoMovimentoAccess {
		public static final String SIGLA_IMPRIMIR = "Imprimir";
		private MGEAuthorizationManager.MGEResourceAuthorization authorization;
		private ComercialUtils.TipoMovimento tipMov;

		public TipoMovimentoAccess(ComercialUtils.TipoMovimento tipMov, BigDecimal codUsu) throws Exception {
			this.tipMov = tipMov;

			// Authorization stays null without a resource id or a user code.
			if ((tipMov.getResourceID() != null) && (codUsu != null)) {
				authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(), codUsu);
			}
		}

		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() {
			return authorization;
		}

		public ComercialUtils.TipoMovimento getTipoMovimento() {
			return tipMov;
		}
	}

	private static class ArvoreVendedores {
		private static final StringBuffer defaultQuery;

		private BigDecimal codcencus;
		private BigDecimal vendedorBase;
		private Map vendedoresProcessados;
		private PreparedStatement pstm;

		static {
			defaultQuery = new StringBuffer();

			defaultQuery.append(" SELECT VEN.CODVEND, VEN.APELIDO, VEN.CODCENCUSPAD, CUS.DESCRCENCUS");
			defaultQuery.append(" FROM TGFVEN VEN, TSICUS CUS");
			defaultQuery.append(" WHERE VEN.CODCENCUSPAD = CUS.CODCENCUS AND");
			defaultQuery.append(" VEN.CODGER = ? ");
			defaultQuery.append(" ORDER BY VEN.CODVEND");
		}

		/**
		 * A custom sql must take exactly one parameter (the manager code) and return code,
		 * nickname, cost center and cost-center description in that column order. The statement is
		 * reused for every level of the tree.
		 */
		private ArvoreVendedores(BigDecimal vendedorBase, BigDecimal codcencus, JdbcWrapper jdbc, String sql) throws Exception {
			if (sql == null) {
				sql = defaultQuery.toString();
			}

			pstm = jdbc.getPreparedStatementForSearch(sql);

			this.vendedorBase = vendedorBase;
			this.codcencus = codcencus;
			vendedoresProcessados = new HashMap();
		}

		private DefaultTreeNode montaArvore() throws Exception {
			// The root uses vendedorBase as both tree id and node id, with cost center 0, so only
			// its descendants can match a cost-center filter.
			VendedorNode rootNode = new VendedorNode(vendedorBase, vendedorBase, null);

			rootNode.setNodeInfo("Todos");
			rootNode.setCodigoCentroCusto(0L);
			processaVendedor(rootNode);
			return rootNode;
		}

		private void processaVendedor(DefaultTreeNode parent) throws Exception {

			// Marks a salesperson once its children have been read and before recursing. A
			// salesperson reached again through another manager chain is not expanded a second
			// time, which also stops loops in CODGER.
			if (vendedoresProcessados.containsKey(parent.getNodeId())) {
				return;
			}

			pstm.setBigDecimal(1, parent.getNodeId());
			ResultSet rset = pstm.executeQuery();

			Collection v = new ArrayList();

			VendedorNode node;

			while (rset.next()) {
				BigDecimal codVend = rset.getBigDecimal(1);
				String apelido = rset.getString(2);
				long codCenCus = rset.getLong(3);
				String descrCenCus = rset.getString(4);

				node = new VendedorNode(vendedorBase, codVend, parent.getNodeId());
				node.setNodeInfo(apelido + " [" + descrCenCus + "]");
				node.setCodigoCentroCusto(codCenCus);
				v.add(node);
			}

			rset.close();

			// A null or zero codcencus means no cost-center filter.
			int filtroCentroCusto = BigDecimalUtil.getValueOrZero(codcencus).intValue();

			vendedoresProcessados.put(parent.getNodeId(), null);

			Iterator ite = v.iterator();

			while (ite.hasNext()) {
				node = (ComercialUtils.VendedorNode) ite.next();
				// Recursion runs before the filter so the node's own children are known. With a
				// filter, a node is kept if its cost center matches or if it kept at least one
				// child. For example, a node on cost center 5 under filter 7 stays only when a
				// descendant on 7 survived.
				processaVendedor(node);

				if (filtroCentroCusto > 0) {
					if ((node.getCodigoCentroCusto() != filtroCentroCusto) && (node.getChildren().isEmpty())) {
						continue;
					}

					parent.addChild(node);
					continue;
				}

				parent.addChild(node);
			}
		}
	}

	private static class VariaveisPrecoParceiroEmpresa {
		public String REPICMS;
		public String REPREDBASE;
		public String REPREDIMPOSTO;
		public double ALIQ;
		public double REDBASE;
	}

	private static class VendedorNode extends DefaultTreeNode {
		private long codigoCentroCusto;

		public VendedorNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId) {
			super(treeId, nodeId, parentNodeId);
		}

		public long getCodigoCentroCusto() {
			return codigoCentroCusto;
		}

		public void setCodigoCentroCusto(long codigoCentroCusto) {
			this.codigoCentroCusto = codigoCentroCusto;
		}
	}
}
