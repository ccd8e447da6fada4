package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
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
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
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

	public static class TipoMovimentoAccess {
		public static final String SIGLA_IMPRIMIR = "Imprimir";

		private MGEAuthorizationManager.MGEResourceAuthorization authorization;
		private TipoMovimento tipMov;

		public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception {
			this.tipMov = tipMov;

			if ((tipMov.getResourceID() != null) && (codUsu != null)) {
				this.authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(),
						codUsu);
			}
		}

		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() {
			return this.authorization;
		}

		public TipoMovimento getTipoMovimento() {
			return this.tipMov;
		}
	}

	private static class ArvoreVendedores {
		private static final StringBuffer defaultQuery = new StringBuffer();
		private BigDecimal vendedorBase;
		private BigDecimal codcencus;
		private PreparedStatement pstm;
		private Map vendedoresProcessados;

		static {
			ComercialUtils.ArvoreVendedores.defaultQuery

					.append(" SELECT VEN.CODVEND, VEN.APELIDO, VEN.CODCENCUSPAD, CUS.DESCRCENCUS");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" FROM TGFVEN VEN, TSICUS CUS");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" WHERE VEN.CODCENCUSPAD = CUS.CODCENCUS AND");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" VEN.CODGER = ? ");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" ORDER BY VEN.CODVEND");
		}

		private ArvoreVendedores(BigDecimal vendedorBase, BigDecimal codcencus, JdbcWrapper jdbc, String sql)
				throws Exception {
			if (sql == null) {
				sql = ComercialUtils.ArvoreVendedores.defaultQuery.toString();
			}
			// A custom query must take one parameter and return the code, nickname, integer cost
			// center and its description in the default query's column order.
			this.pstm = jdbc.getPreparedStatementForSearch(sql);

			this.vendedorBase = vendedorBase;
			this.codcencus = codcencus;
			this.vendedoresProcessados = new HashMap();
		}

		private DefaultTreeNode montaArvore() throws Exception {
			ComercialUtils.VendedorNode rootNode = new ComercialUtils.VendedorNode(this.vendedorBase, this.vendedorBase,
					null);
			rootNode.setNodeInfo("Todos");
			rootNode.setCodigoCentroCusto(0);

			processaVendedor(rootNode);

			return rootNode;
		}

		/**
		 * Recursively attaches the sellers whose manager (CODGER) is the node's id. The
		 * statement's single parameter is always bound to the parent id.
		 */
		private void processaVendedor(DefaultTreeNode parent) throws Exception {
			if (this.vendedoresProcessados.containsKey(parent.getNodeId())) {
				return;
			}

			this.pstm.setBigDecimal(1, parent.getNodeId());

			// The result set is read fully and closed before recursing, because each recursive
			// call re-executes the same PreparedStatement and would invalidate a result set still
			// open.
			ResultSet rset = this.pstm.executeQuery();
			Collection<ComercialUtils.VendedorNode> v = new ArrayList();

			while (rset.next()) {
				BigDecimal codVend = rset.getBigDecimal(1);
				String apelido = rset.getString(2);
				int codCenCus = rset.getInt(3);
				String descrCenCus = rset.getString(4);

				ComercialUtils.VendedorNode node = new ComercialUtils.VendedorNode(this.vendedorBase, codVend,
						parent.getNodeId());
				node.setNodeInfo(new StringBuilder(String.valueOf(apelido)).append(" [").append(descrCenCus).append("]")
						.toString());
				node.setCodigoCentroCusto(codCenCus);

				v.add(node);
			}
			rset.close();

			// A null cost center becomes 0, which turns the filter off and keeps every seller.
			int filtroCentroCusto = BigDecimalUtil.getValueOrZero(this.codcencus).intValue();

			// The parent is marked before its children are visited, so a seller reached again
			// through a cycle or a second path is queried only once and gets no children the
			// second time.
			this.vendedoresProcessados.put(parent.getNodeId(), null);

			for (ComercialUtils.VendedorNode node : v) {
				// Children are built before the filter below, so a seller outside the cost center
				// is still kept when some descendant matched and was attached to it.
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
		private int codigoCentroCusto;

		public VendedorNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId) {
			super(treeId, nodeId, parentNodeId);
		}

		public int getCodigoCentroCusto() {
			return this.codigoCentroCusto;
		}

		public void setCodigoCentroCusto(int codigoCentroCusto) {
			this.codigoCentroCusto = codigoCentroCusto;
		}
	}

	public static boolean ehFornecedor(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("FORNECEDOR"));
	}

	public static boolean ehTopEntrada(DynamicVO topVO) {
		// The TIPMOV is looked up as a substring of this text, and a null TIPMOV throws
		// NullPointerException in indexOf.
		if ("C-O-E".indexOf(topVO.asString("TIPMOV")) > -1) {
			return true;
		}

		return false;
	}

	public static boolean ehCliente(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("CLIENTE"));
	}

	public static boolean ehTopSaida(DynamicVO topVO) {
		if ("V-P-D-T".indexOf(topVO.asString("TIPMOV")) > -1) {
			return true;
		}

		return false;
	}

	public static boolean ehTopComplemento(DynamicVO topVO) {
		return "S".equals(topVO.asString("COMPLEMENTO"));
	}

	/**
	 * True when the note has at least one item whose product is registered in TGFEPI for the
	 * note's company and the note's employee exists in TFPFUN.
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

	/**
	 * True when either the series is "CF" or the TOP has CUPOMFISCAL "S".
	 */
	public static boolean ehCupomFiscal(DynamicVO notaVO, DynamicVO topVO) {
		if ((!"CF".equals(notaVO.asString("SERIENOTA")))
				&& (!"S".equals(topVO.asString("CUPOMFISCAL")))) {
			return false;
		}
		return true;
	}

	public static boolean ehCupomFiscal(BigDecimal nuNota) throws Exception {
		boolean ehCF = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota } );
		// A CF series counts only on a sale (TIPMOV "V"); otherwise the TOP's CUPOMFISCAL flag
		// decides.
		ehCF = "CF".equals(cabVO.getProperty("SERIENOTA")) && "V".equals(cabVO.getProperty("TIPMOV")); // Nota de Cupom Fiscal de Venda
		if (!ehCF) {
			ehCF = "S".equals(cabVO.asDymamicVO("TipoOperacao").getProperty("CUPOMFISCAL"));
		}

		return ehCF;
	}

	/**
	 * A null header returns false, and a null TOP is taken from the header's TipoOperacao.
	 */
	public static boolean ehCupomFiscalPreVendaDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		boolean ehCupomFiscal = false;
		if (cabVO != null) {
			if (topVO == null) {
				topVO = cabVO.asDymamicVO("TipoOperacao");
			}

			if (!ehCupomFiscal) {
				ehCupomFiscal = (topVO != null)
						&& ((topVO.asBoolean("CUPOMFISCAL")) || ("A".equals(topVO.asString("BASENUMERACAO"))));
			}

			if (!ehCupomFiscal) {
				ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA"));
			}

			if (!ehCupomFiscal) {
				int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
				// Pre-sale counts only when the TOP code equals the pre-sale parameter and the
				// series is "PV".
				ehCupomFiscal = (topVO != null) && (codTopPreVenda == topVO.asInt("CODTIPOPER"))
						&& ("PV".equals(cabVO.asString("SERIENOTA")));
			}
		}

		return ehCupomFiscal;
	}

	public static boolean ehDavPreVenda(DynamicVO topVO) throws Exception {
		if ((topVO != null) && (("A".equals(topVO.asString("BASENUMERACAO"))) || (ehPreVenda(topVO)))) {
			return true;
		}

		return false;
	}

	public static boolean ehPreVenda(DynamicVO topVO) throws Exception {
		int codTipOperPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		int codTipOper = topVO != null ? topVO.asInt("CODTIPOPER") : 0;

		// A code of 0 never matches, so a missing TOP is not pre-sale even when the parameter is
		// also 0.
		if ((codTipOper != 0) && (codTipOper == codTipOperPreVenda)) {
			return true;
		}

		return false;
	}

	public static boolean ehCFSAT(DynamicVO topVO) throws Exception {
		if ((topVO != null) && (topVO.asInt("CODMODDOC") == 59)) {
			return true;
		}

		return false;
	}

	public static void validarCasasDecimaisPreVendaDAV(DynamicVO itemVO) throws Exception {
		if (itemVO != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") } );
			// Either the value or the quantity precision above 3 decimals rejects the product. A
			// null item is accepted without a lookup.
			if ((prodVO.asInt("DECVLR") > 3) || (prodVO.asInt("DECQTD") > 3)) {
				throw new Exception(new StringBuilder(
						"Impressora fiscal permite no máximo 3 casas decimais na\nquantidade e no valor unitário do produto/serviço.\nProduto/Serviço: ")
								.append(prodVO.asBigDecimal("CODPROD")).toString());
			}
		}
	}

	public static void addAcompanhamentoNota(BigDecimal numeroNota, String ocorrencia) throws Exception {
		// One instant feeds both fields, so the date in DHOCOR (time cleared) and the time in
		// HRACT come from the same moment.
		long now = System.currentTimeMillis();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO acompNotaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");

		BigDecimal sequencia = findProximaSequenciaAcompanhamento(numeroNota);

		acompNotaVO.setProperty("SEQUENCIA", sequencia);
		acompNotaVO.setProperty("NUNOTA", numeroNota);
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

			if (rset.next())
				proximaSequencia = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		// Next sequence is MAX + 1. With no rows the MAX is null and becomes 0, so the first entry
		// gets 1.
		return proximaSequencia.add(BigDecimal.ONE);
	}

	public static void podeModificarNota(DynamicVO cabVO, String entityName, boolean editando, boolean validarAcesso)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Financeiro", "this.NUNOTA = ?",
							new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ite.next();

				// On a confirmed note, each settled financial entry blocks a remessa-linked note
				// outright and runs the financial validations otherwise.
				if (ValidacoesFinanceiro.isFinanceiroBaixado(finVO)) {
					if (cabVO.asInt("NUREM") > 0) {
						throw new Exception("Nota Associada por Remessa, não pode ser alterada.");
					}
					ValidacoesFinanceiro.validacoes(finVO);
				}
			}

		}

		if ((validarAcesso) && ("CabecalhoNota".equals(entityName)) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
			String tipMov = cabVO.asString("TIPMOV");

			ComercialUtils.TipoMovimentoAccess tipMovAcess = getTipoMovimentoWithAccess(tipMov,
					AuthenticationInfo.getCurrent().getUserID());

			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();

			// A null authorization, when the TOP has no resource id or there is no user, skips
			// this check.
			if ((autho != null) && (!autho.hasAuthorization("A"))) {
				throw new Exception(
						new StringBuilder("O controle de acesso não permite alteração em .")
								.append(tipMovAcess.getTipoMovimento().getDescricao()).toString());
			}
		}

		// Other entities are checked here always, and the header only while it is being edited. A
		// note with STATUSNFE "R" skips this whole block, including the remessa and contract
		// rules.
		if ((!"CabecalhoNota".equals(entityName)) || (editando)) {

			if (("L".equals(cabVO.asString("STATUSNOTA"))) && (!"R".equals(cabVO.asString("STATUSNFE")))) {
				if (ehNFE(cabVO)) {
					if (cabVO.asInt("TPEMISNFE") == 2) {
						throw new Exception(
								"Nota NF-e confirmada e marcada como Danfe de Segurança. Não pode ser modificada.");
					}
					if (cabVO.asInt("TPEMISNFE") == 9) {
						throw new Exception(
								"Nota NFC-e confirmada e marcada como Conting.Off-Line NFC-e. Não pode ser modificada.");
					}
				} else if ((ehNFSE(cabVO)) && (cabVO.asInt("TPEMISNFSE") == 2)) {
					throw new Exception(
							"Nota NFS-e confirmada e marcada como RPS. Não pode ser modificada.");
				}
				validarStatusAlteracaoNFeNFSe(cabVO);

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
						AuthenticationInfo.getCurrent().getUserID() });

				// A null CONTACESSO grants neither permission.
				boolean usuarioPodeAlterarNotaConfirmada = usuVO.asString("CONTACESSO") == null ? false
						: usuVO.asString("CONTACESSO").indexOf('A') > -1;
				boolean usuarioPodeAlterarNotaConfirmadaNurem = usuVO.asString("CONTACESSO") == null ? false
						: usuVO.asString("CONTACESSO").indexOf('0') > -1;

				boolean alteraNotaNurem = (MGECoreParameter.getParameterAsBoolean("mge.com.altera.notas.com.nurem"))
						&& (usuarioPodeAlterarNotaConfirmadaNurem);

				// A note tied to a remessa passes only when all hold: 'A' in the user's
				// CONTACESSO, the parameter enabled, '0' in CONTACESSO, and ALTNFCONF "S" on the
				// TOP.
				if ((cabVO.asBigDecimalOrZero("NUREM").doubleValue() != 0.0D)
						&& ((!usuarioPodeAlterarNotaConfirmada) || (!alteraNotaNurem) || (!"S".equals(topVO.asString("ALTNFCONF"))))) {
					throw new Exception("Nota associada por remessa não pode ser alterada.");
				}

				// Only ALTNFCONF "N" blocks here, so any other value lets a user without 'A'
				// through.
				if (("N".equals(topVO.asString("ALTNFCONF"))) && (!usuarioPodeAlterarNotaConfirmada)) {
					throw new Exception(
							"Alteração proibida pelo Tipo de Operação (TOP) ou o usuário não tem autorização para alterar nota fiscal confirmada.");
				}

				if ((("CabecalhoNota".equals(entityName)) && (cabVO.asInt("NUMCONTRATO") > 0))) {
					// Verifica se a nota é a que gerou o contrato informado.
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

						NativeSql queTCSCON = new NativeSql(jdbcWrapper);
						queTCSCON.appendSql("SELECT COUNT(*) ");
						queTCSCON.appendSql("FROM TCSCON ");
						queTCSCON.appendSql("WHERE NUMCONTRATO = :NUMCONTRATO ");
						// Only a contract row with CODSAF 0 pointing at this note counts as the
						// note that generated the contract.
						queTCSCON.appendSql("AND CODSAF = 0 ");
						queTCSCON.appendSql("AND NUNOTA = :NUNOTA ");

						queTCSCON.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
						queTCSCON.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

						ResultSet rset = queTCSCON.executeQuery();
						if ((rset.next()) && (rset.getInt(1) > 0)) {
							throw new Exception("Ped./Nota que gerou Contrato não pode ser alterado(a).");
						}
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			}

		}

		// Goal approval is checked for every confirmed note, whatever the entity or editing flag.
		if (("L".equals(cabVO.asString("STATUSNOTA"))) && (Metas.isValidarMetas(cabVO)))
			Metas.validarStatusAprovacao(cabVO);
	}
}
