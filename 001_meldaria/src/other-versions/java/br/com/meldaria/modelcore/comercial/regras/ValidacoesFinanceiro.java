/*
 * Enforces business rules on the financial installment records of a commercial note, as a rule
 * adapter that runs before insert, update and delete. Each hook loads the current user, the note
 * header and its operation type through the DWF entity facade, and checks permissions before the
 * record is touched. Insert fills missing fields from the header and assigns the next split number
 * and sequence. It then runs the same validation path that update uses, so an inserted row also
 * passes every update check. Delete relies on CentralFinanceiro's read-only field info, on the
 * absence of settled provision rows, and on the public static checks in validacoes.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ValidacoesFinanceiro extends RegraAdapter {

	private static final int AVISTA = 1;
	
	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {ctx.getBarramentoRegra().getAuthInfo().getUserID()});
		
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { finVO.getProperty("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// These session flags are set while the note is being confirmed or approved. In that case
		// the coupon and DAV edit checks are skipped, so the note's own flow can rewrite its
		// installments.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		boolean aprovando   = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);

		if (!confirmando && !aprovando) {
			ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
			ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
		}

		// Runs after the coupon and DAV checks, so a note locked for those reasons fails before
		// the installment-specific rules are reached.
		validarExclusaoFinanceiro(finVO, cabVO, topVO, usuVO);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {ctx.getBarramentoRegra().getAuthInfo().getUserID()});
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { finVO.getProperty("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		Collection<DynamicVO> itensNota = (Collection<DynamicVO>) cabVO.asCollection("ItemNota");
		// An empty item collection stops the insert before any default is written to the record.
		if (itensNota.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03468", new IllegalStateException("Não é possível ativar o Financeiro sem itens!"));
		}

		// Both checks run again inside beforeValidations. Running them here makes the insert fail
		// before the defaults and the split number are computed.
		this.validarInclusaoFinanceiro(topVO);
		this.validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);

		// Nature, cost center and project come from the header only when the caller left them
		// null. A value the caller supplied is kept.
		if (finVO.getProperty("CODNAT") == null) {
			finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
		}
		if (finVO.getProperty("CODCENCUS") == null) {
			finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
		}
		if (finVO.getProperty("CODPROJ") == null) {
			finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
		}
		// The entry/exit date always mirrors the header, including a null header date, whatever
		// the caller sent.
		if (cabVO.getProperty("DTENTSAI") == null) {
			finVO.setProperty("DTENTSAI", null);
		} else {
			finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
		}
		// Title type, contract and load order default to zero rather than null. The title type
		// zero is still looked up in TipoTitulo later, and that lookup must succeed.
		if (finVO.getProperty("CODTIPTIT") == null) {
			finVO.setProperty("CODTIPTIT", BigDecimal.ZERO);
		}
		if (finVO.getProperty("NUMCONTRATO") == null) {
			finVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
		}
		if (finVO.getProperty("ORDEMCARGA") == null) {
			finVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
		}
		// The operation type and its timestamp are copied as a pair, and only when the type is
		// missing, so a caller-supplied type keeps its own timestamp.
		if (finVO.getProperty("CODTIPOPER") == null) {
			finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
			finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
		}
		// A negative seller amount is clamped to zero. A positive or zero amount is left as it is.
		if (finVO.asDouble("VLRVENDOR") < 0.0D) {
			finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		}
		if (finVO.getProperty("DTVENC") == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03469", new Exception("A Data de Vencimento da parcela do financeiro deve ser informada."));

		// For a return note (TIPMOV "D") the configured return nature replaces whatever nature was
		// set above. If the parameter is zero or unset, the earlier nature is kept.
		BigDecimal fNatDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));
		if ("D".equals(cabVO.asString("TIPMOV")) && !fNatDevolucao.equals(BigDecimal.ZERO)) {
			finVO.setProperty("CODNAT", fNatDevolucao);
		}
		String provisao = ComercialUtils.getProvisao(topVO, cabVO);

		finVO.setProperty("PROVISAO", provisao);
		// RECDESP is zero only when the note is not in status "L" and the provision flag is "N".
		// In every other case it takes the operation type's ATUALFIN value, so a confirmed note or
		// a provisioned row carries the type's receivable/payable sign.
		if (!"L".equals(cabVO.asString("STATUSNOTA")) && "N".equals(provisao)) {
			finVO.setProperty("RECDESP", BigDecimal.ZERO);
		} else {
			finVO.setProperty("RECDESP", topVO.getProperty("ATUALFIN"));
		}
		finVO.setProperty("ORIGEM", "E");
		// Each insert gets the next split number for the note, computed from the rows already
		// stored; see getDesdobramento.
		finVO.setProperty("DESDOBRAMENTO", this.getDesdobramento(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade));
		if (finVO.asBigDecimal("CODEMP") == null) {
			finVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
		}
		// The partner is always forced to the header's partner, unlike the fields above that are
		// only filled when null.
		finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));

		// A sequence is looked for only when none was given and the negotiation type has
		// installment rows.
		if (finVO.getProperty("SEQUENCIA") == null) {
			Collection<DynamicVO> ppgs = (Collection<DynamicVO>) cabVO.asDymamicVO("TipoNegociacao").asCollection("ParcelaPagamento");
			if (!ppgs.isEmpty()) {
				// Rows are ordered by SEQUENCIA descending, so the first non-null value met is the
				// highest sequence already used for this note. For example, stored sequences 3,
				// null and 1 yield 3.
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { finVO.asBigDecimal("NUNOTA") });
				finder.setOrderBy("this.SEQUENCIA desc");

				Collection<DynamicVO> fins = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO((FinderWrapper) finder);
				BigDecimal sequencia = null;

				Iterator<DynamicVO> ite = fins.iterator();
				while (ite.hasNext()) {
					DynamicVO otherFinVO = (DynamicVO) ite.next();
					if (otherFinVO.asBigDecimal("SEQUENCIA") != null) {
						sequencia = otherFinVO.asBigDecimal("SEQUENCIA");
						break;
					}
				}

				if (sequencia == null) {
					Iterator<DynamicVO> ite1 = ppgs.iterator();
					while (ite1.hasNext()) {
						DynamicVO ppgVO = (DynamicVO) ite1.next();
						if (sequencia == null)
							continue;
						sequencia = ppgVO.asBigDecimal("SEQUENCIA");
						break;
					}
				}

				if (sequencia != null) {
					finVO.setProperty("SEQUENCIA", sequencia);
				}
			}
		}
		// Inserts go through the same validation and enrichment as updates, with editando false so
		// the old-value based steps are skipped.
		this.beforeValidations(false, ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.beforeValidations(true, ctx);
	}
	
	/**
	 * True when the row was settled, returned or renegotiated and its DESDOBDUPL is null or not
	 * one of M, V, F and K. For example, DHBAIXA set with DESDOBDUPL "M" gives false, and DHBAIXA
	 * set with DESDOBDUPL null gives true.
	 */
	public static boolean isFinanceiroBaixado(DynamicVO finVO) {
		return ((finVO.getProperty("DHBAIXA") != null) || (finVO.getProperty("NUDEV") != null) || (finVO.getProperty("NURENEG") != null)) && ((finVO.getProperty("DESDOBDUPL") == null) || ("M,V,F,K".indexOf(finVO.asString("DESDOBDUPL")) == -1));
	}

	/**
	 * Public and static so other rules can apply the same lock. A return or renegotiation link
	 * always blocks the change.
	 */
	public static void validacoes(DynamicVO finVO) throws Exception {
		if (finVO.asInt("NUDEV") != 0)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03470", new IllegalStateException("Financeiro não pode ser alterado pois existe devolução."));
		if (finVO.asInt("NURENEG") != 0)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03471", new IllegalStateException("Financeiro não pode ser alterado pois existe renegociação."));
		// A paid row blocks the change only when it is not a provision, RECDESP is non-zero, and
		// the item-billing helper does not allow edits to the provisioned order.
		if ((finVO.getProperty("DHBAIXA") != null) && (!"S".equals(finVO.getProperty("PROVISAO"))) && (finVO.asInt("RECDESP") != 0) && (!ItemFaturadoHelper.podeAlterarPedidoProvisionado(finVO.asBigDecimal("NUNOTA"))))
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03472", new IllegalStateException("Financeiro não pode ser alterado!\nJá existe parcela paga."));
	}

	/**
	 * Deletion is refused in four ways: all split fields are read-only, the note is confirmed
	 * without edit rights, the note has settled provision rows, or validacoes rejects the row.
	 */
	public void validarExclusaoFinanceiro(DynamicVO finVO, DynamicVO cabVO, DynamicVO topVO, DynamicVO usuVO) throws Exception {
		CentralFinanceiro.FinanceiroInfo info;
		// The read-only check applies only to rows that carry a split number. A blank
		// DESDOBRAMENTO skips it.
		if (StringUtils.getEmptyAsNull(finVO.asString("DESDOBRAMENTO")) != null) {
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();

			centralFinanceiro.inicializaNota(cabVO, null);
			info = centralFinanceiro.getCamposSomenteLeitura(finVO.asBigDecimal("SEQUENCIA"), finVO.asBigDecimal("CODTIPTIT"));

			// The parcel is blocked only when due date, term, amount and partner are all
			// read-only. If any one of them is editable, deletion may go on.
			if ((info.isDtVencReadOnly()) && (info.isPrazoReadOnly()) && (info.isVlrDesdobReadOnly()) && (info.isParceiroReadOnly())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03473", new Exception("Parcela não pode ser excluída."));
			}
		}

		this.validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);

		verificaBaixaProvisao(cabVO, EntityFacadeFactory.getDWFFacade());
		validacoes(finVO);
	}

	/**
	 * Shared by insert and update. It copies header dates, checks permissions, rescales withheld
	 * taxes on edit, validates goals, bank account and due date, fills the cost center, stamps the
	 * user, and checks the title type. The order matters: the bank account defaults must be set
	 * before the exclusive-account check reads ctaBancariaVO.
	 */
	@SuppressWarnings("deprecation")
	private void beforeValidations(boolean editando, ContextoRegra ctx) throws Exception {
		DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldFinVO = ctx.getPrePersistEntityState().getOldVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {ctx.getBarramentoRegra().getAuthInfo().getUserID()});
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { finVO.getProperty("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		boolean aprovando   = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
		if (!confirmando && !aprovando) {
			ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
			ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
		}
		// DHMOV, DTNEG and NUMNOTA are always copied from the header, so the due-date check below
		// compares against the header's negotiation date.
		finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
		finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
		finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));

		this.validarInclusaoFinanceiro(topVO);
		this.validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);

		if (editando) {
			// On edit, settled rows must pass the static lock checks before any amount is
			// recalculated.
			if (isFinanceiroBaixado(finVO)) {
				validacoes(finVO);
			}

			// INSS, ISS and IRRF keep their old share of the split amount. For example, an old
			// amount of 1000 with ISS 50 gives 0.05, and a new amount of 800 yields ISS 40.00.
			double percINSS = 0.0D;
			double percISS = 0.0D;
			double percIRF = 0.0D;
			// With an old amount of zero the shares stay 0, which avoids dividing by zero. Any
			// positive tax on the new row then becomes 0.00.
			if (oldFinVO.asDouble("VLRDESDOB") > 0.0D) {
				percINSS = oldFinVO.asDouble("VLRINSS") / oldFinVO.asDouble("VLRDESDOB");
				percISS = oldFinVO.asDouble("VLRISS") / oldFinVO.asDouble("VLRDESDOB");
				percIRF = oldFinVO.asDouble("VLRIRF") / oldFinVO.asDouble("VLRDESDOB");
			}

			// A tax is recomputed only if the new row still carries a positive value. A zero or
			// negative tax is left untouched.
			if (finVO.asDouble("VLRINSS") > 0.0D) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(percINSS * finVO.asDouble("VLRDESDOB"), 2));
			}
			if (finVO.asDouble("VLRISS") > 0.0D) {
				finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(percISS * finVO.asDouble("VLRDESDOB"), 2));
			}
			if (finVO.asDouble("VLRIRF") > 0.0D) {
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(percIRF * finVO.asDouble("VLRDESDOB"), 2));
			}
		}

		// Goal validation runs only for rows with RECDESP -1 on a confirmed note. Its requested
		// releases and messages are pushed onto the rule bus.
		if ((finVO.asInt("RECDESP") == -1) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
			this.validarMetas(finVO, ctx, dwfEntityFacade);
		}

		BigDecimal contaPadraoFin = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro"));
		BigDecimal codBcoPadrao = null;
		DynamicVO ctaBancariaVO = null;
		// A missing default account is tolerated here: the bank code falls back to zero and
		// ctaBancariaVO stays null.
		try {
			ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { contaPadraoFin });
			codBcoPadrao = ctaBancariaVO.asBigDecimal("CODBCO");
		} catch (FinderException e) {
			codBcoPadrao = BigDecimal.ZERO;
		}

		// The default account and its bank fill the row only when the row has no account and the
		// parameter is non-zero.
		if ((finVO.asInt("CODCTABCOINT") == 0) && (contaPadraoFin.intValue() != 0)) {
			finVO.setProperty("CODCTABCOINT", contaPadraoFin);
			finVO.setProperty("CODBCO", codBcoPadrao);
		}
		
		// The account on the row is reloaded when it differs from the default already loaded. If
		// it does not exist, the operation fails instead of falling back as it did for the
		// default.
		if ((finVO.getProperty("CODCTABCOINT") != null) && ((ctaBancariaVO == null) || (ctaBancariaVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT")))) {
			try {
				ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finVO.getProperty("CODCTABCOINT") });
				codBcoPadrao = ctaBancariaVO.asBigDecimal("CODBCO");
			} catch (FinderException e) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03474",
					new IllegalArgumentException("Não existe nenhum banco cadastrado para a conta " + finVO.getProperty("CODCTABCOINT") + "."));
			}
		}

		// An account flagged exclusive may only be used by rows of its own company.
		if ((ctaBancariaVO != null) && ("S".equals(ctaBancariaVO.asString("EXCLUSIVA"))) && (ctaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03475", new IllegalArgumentException("Conta exclusiva de outra empresa."));
		}
		// A due date before the negotiation date is accepted only in one case: a purchase or order
		// movement ("C" or "O") whose due date equals the billing date under negotiation subtype
		// 1. Then it is moved forward to the negotiation date. Any other earlier date fails.
		if ((finVO.getProperty("DTVENC") != null) && (finVO.asTimestamp("DTVENC").getTime() < finVO.asTimestamp("DTNEG").getTime())) {
			if (("C,O".indexOf(cabVO.asString("TIPMOV")) != -1) && (cabVO.getProperty("DTFATUR") != null) && (finVO.asTimestamp("DTVENC").getTime() == cabVO.asTimestamp("DTFATUR").getTime()) && (tpvVO.asInt("SUBTIPOVENDA") == 1)) {
				finVO.setProperty("DTVENC", finVO.asTimestamp("DTNEG"));
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03476",
						new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação."));
			}
		}

		// The seller's default cost center is used first when the row has a seller and no cost
		// center. A missing seller is ignored.
		if ((finVO.asInt("CODVEND") > 0) && (finVO.asLong("CODCENCUS") == 0L)) {
			try {
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] {finVO.getProperty("CODVEND")});
				finVO.setProperty("CODCENCUS", vendedorVO.asBigDecimal("CODCENCUSPAD"));
			} catch (FinderException e) {
				// Vendedor não encontrado: segue sem o centro de resultado do vendedor
			}
		}
		
		// If the cost center is still zero, the user's default is used, and if that is zero too,
		// the header's cost center.
		BigDecimal codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
		if (codCenCus.longValue() == 0L) {
			if (usuVO.asLong("CODCENCUSPAD") != 0L) {
				finVO.setProperty("CODCENCUS", usuVO.asBigDecimal("CODCENCUSPAD"));
			} else {
				finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
			}
		}

		// Every insert and update stamps the change time and the acting user, overwriting any
		// values the caller sent.
		finVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		finVO.setProperty("CODUSU", usuVO.getProperty("CODUSU"));

		try {
			DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] {finVO.getProperty("CODTIPTIT")});
			// The card discount is the split amount times the title type's card rate percentage,
			// rounded to two decimals. For example, 500 at a rate of 2.5 gives 12.50.
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * tipoTituloVO.asDouble("CARTAOTAXA") / 100.0D, 2));

			int codTipoTituloComp;
			if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
				codTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"))
						.intValue();
			} else {
				codTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();
			}

			// The compensation title type, debit for purchases and credit otherwise, can be newly
			// assigned only by the compensation routine. An edited row that already had that type
			// may keep it.
			if ((codTipoTituloComp != 0) && (finVO.asInt("CODTIPTIT") == codTipoTituloComp) && ((!editando) || (oldFinVO.asInt("CODTIPTIT") != codTipoTituloComp))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03478", new IllegalStateException(
					"Este tipo de título só pode ser usado pela rotina de compensação."));
			}
		} catch (FinderException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03477",
					new IllegalStateException("Não foi possível encontrar o cadastro para o tipo de título " + finVO.getProperty("CODTIPTIT")));
		}
	}

	/**
	 * Returns the next split number as a string, one above the highest DESDOBRAMENTO among the
	 * note's rows with a positive NUFIN, excluding DESDOBDUPL M, V, F and K. For example, existing
	 * "0", "1" and "2" give "3".
	 */
	@SuppressWarnings("unchecked")
	private String getDesdobramento(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
		int desdobramento = -1;
		int tempDesdobramento = -1;
		boolean isParcelamentoVariosTipTit;
		StringBuffer where = new StringBuffer();
		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");
		where.append("AND this.NUFIN > 0 ");
		where.append("AND (this.DESDOBDUPL is null or (this.DESDOBDUPL <> 'M' AND this.DESDOBDUPL <> 'V' AND this.DESDOBDUPL <> 'F' AND this.DESDOBDUPL <> 'K')) ");

		Collection<DynamicVO> financeiros = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota }));
		Iterator<DynamicVO> ite = financeiros.iterator();
		while (ite.hasNext()) {
			DynamicVO finVO = (DynamicVO) ite.next();
			// Integer.parseInt assumes every matching row holds a numeric DESDOBRAMENTO. A null or
			// non-numeric value raises NumberFormatException.
			tempDesdobramento = Integer.parseInt(finVO.asString("DESDOBRAMENTO"));
			if (tempDesdobramento > desdobramento) {
				desdobramento = tempDesdobramento;
			}
		}
		
		// With the multi-title-type installment flag set and no rows found, the result becomes "1"
		// instead of "0".
		isParcelamentoVariosTipTit = JapeSession.getPropertyAsBoolean("mgecom.cac.parcelamento.varios.tiptit", false);
		if (isParcelamentoVariosTipTit && financeiros.isEmpty()) 
			desdobramento = 0;
		
		if (desdobramento == -1) {
			return "0";
		}
		return String.valueOf(desdobramento + 1);
	}

	private void validarAlteracaoNotaConfirmada(DynamicVO cabVO, DynamicVO topVO, DynamicVO usuVO) {
		// A user may edit confirmed notes when CONTACESSO contains 'A'. A null or empty value
		// grants nothing.
		boolean podeAlterarNotaConfirmada = (StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO")) != null) && (usuVO.asString("CONTACESSO").indexOf('A') != -1);

		// The block applies only to notes in status "L", and only when neither the operation type
		// nor the user allows the change.
		if (("L".equals(cabVO.getProperty("STATUSNOTA"))) && (!topVO.asBoolean("ALTNFCONF")) && (!podeAlterarNotaConfirmada))
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03479", new IllegalStateException("Alteração proibida pelo Tipo de Operação e pelo Usuário."));
	}

	private void validarInclusaoFinanceiro(DynamicVO topVO) {
		// An ATUALFIN of zero means the operation type does not generate financial rows, so both
		// insert and update are refused.
		if (topVO.asInt("ATUALFIN") == 0)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03480", new IllegalArgumentException("O Tipo de Operação não permite a inclusão/alteração do financeiro."));
	}

	private boolean validarMetas(DynamicVO finVO, ContextoRegra ctx, EntityFacade dwfEntityFacade) throws Exception {
		boolean resultado = true;
		Metas metas = new Metas();

		// The boolean result is returned to the caller. Releases and messages are added to the bus
		// whatever that result is.
		resultado = metas.validarMetasFinanceiro(finVO.asBigDecimal("NUNOTA"), finVO);
		ctx.getBarramentoRegra().addLiberacaoSolicitada(metas.getLiberacoesSolicitadas());
		ctx.getBarramentoRegra().addMensagem(metas.getMensagens());
		return resultado;
	}

	@SuppressWarnings("unchecked")
	private void verificaBaixaProvisao(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		// A row with a negative NUFIN for the note marks a settled provision, and any such row
		// blocks the change.
		Collection<DynamicVO> financeiro = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.NUFIN < 0", new Object[] { cabVO.getProperty("NUNOTA") }));
		if (!financeiro.isEmpty())
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03481", new IllegalStateException("Financeiro não pode ser modificado. Já tem provisão baixada."));
	}
	
}
