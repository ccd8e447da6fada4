/*
 * Applies the business rules for financial records linked to a note header ("CabecalhoNota")
 * through the RegraAdapter insert, update and delete callbacks. Insert first fills defaults from
 * the header and its operation type, then works out the provision flag, the split number and the
 * sequence, and finally runs the shared beforeValidations, which is also all that update runs.
 * Delete checks read-only fields, the confirmed-note permission, settled provisions and
 * devolution, renegotiation or payment. Each callback reloads the current user and the note header
 * through the DWF entity facade. Session properties decide which checks run, and each failure is
 * raised as an exception registered through SKError with a CORE code.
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

/**
 * Each callback works on the new VO of the pre-persist state. Values written into it here are the
 * ones that get persisted.
 */
public class ValidacoesFinanceiro extends RegraAdapter {
	private static final int AVISTA = 1;

	/** {@inheritDoc} */
	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { ctx.getBarramentoRegra().getAuthInfo().getUserID() });
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { finVO.getProperty("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// The cupom and DAV checks are skipped while the session marks the note as being confirmed
		// or approved. Both flags default to false when the property is absent.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
		if (!confirmando && !aprovando) {
			ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
			ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
		}

		// Everything specific to deletion is in validarExclusaoFinanceiro, so it can also be
		// called from outside the callback.
		validarExclusaoFinanceiro(finVO, cabVO, topVO, usuVO);
	}

	/** {@inheritDoc} */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { ctx.getBarramentoRegra().getAuthInfo().getUserID() });
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { finVO.getProperty("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		Collection<?> itensNota = cabVO.asCollection("ItemNota");
		// A header whose ItemNota collection is empty cannot receive a financial record.
		if (itensNota.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03468",
					new IllegalStateException("Não é possível ativar o Financeiro sem itens!"));
		}

		validarInclusaoFinanceiro(topVO);
		validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);
		// Nature, cost center and project are inherited from the header only when the record
		// leaves them null.
		if (finVO.getProperty("CODNAT") == null) {
			finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
		}

		if (finVO.getProperty("CODCENCUS") == null) {
			finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
		}

		if (finVO.getProperty("CODPROJ") == null) {
			finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
		}

		// DTENTSAI is always taken from the header, so a value already on the record is replaced,
		// or cleared when the header has none.
		if (cabVO.getProperty("DTENTSAI") == null) {
			finVO.setProperty("DTENTSAI", (Object) null);
		} else {
			finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
		}

		// Title type, contract and load order default to zero rather than null, and later lookups
		// rely on this. For example, the TipoTitulo search in beforeValidations uses CODTIPTIT as
		// its key.
		if (finVO.getProperty("CODTIPTIT") == null) {
			finVO.setProperty("CODTIPTIT", BigDecimal.ZERO);
		}

		if (finVO.getProperty("NUMCONTRATO") == null) {
			finVO.setProperty("NUMCONTRATO", new BigDecimal(0));
		}

		if (finVO.getProperty("ORDEMCARGA") == null) {
			finVO.setProperty("ORDEMCARGA", new BigDecimal(0));
		}

		// DHTIPOPER is copied only together with CODTIPOPER, so the operation type code and its
		// timestamp always come from the same source.
		if (finVO.getProperty("CODTIPOPER") == null) {
			finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
			finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
		}

		// A negative vendor value is clamped to zero, while a zero or positive value is kept.
		if (finVO.asDouble("VLRVENDOR") < 0.0D) {
			finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		}

		if (finVO.getProperty("DTVENC") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03469",
					new Exception("A Data de Vencimento da parcela do financeiro deve ser informada."));
		}

		// For devolution movements (TIPMOV "D") a nonzero parameter overrides CODNAT, including a
		// nature supplied by the caller or inherited above.
		BigDecimal fNatDevolucao = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));
		if ("D".equals(cabVO.asString("TIPMOV")) && !fNatDevolucao.equals(BigDecimal.ZERO)) {
			finVO.setProperty("CODNAT", fNatDevolucao);
		}

		// When the session says the request comes from PDV web, the provision follows only
		// TIPATUALFIN: "P" gives "S" and anything else gives "N". The result from
		// ComercialUtils.getProvisao is discarded in that case.
		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
		String provisao = ComercialUtils.getProvisao(topVO, cabVO);
		if (isFromPDVWeb) {
			if ("P".equals(topVO.asString("TIPATUALFIN"))) {
				provisao = "S";
			} else {
				provisao = "N";
			}
		}

		finVO.setProperty("PROVISAO", provisao);
		// RECDESP is zero only when the note is not in status "L", there is no provision and the
		// request is not from PDV web. For example, status "A" with provision "N" gives 0, while
		// status "L" copies ATUALFIN from the operation type.
		if (!"L".equals(cabVO.asString("STATUSNOTA")) && "N".equals(provisao) && !isFromPDVWeb) {
			finVO.setProperty("RECDESP", BigDecimal.ZERO);
		} else {
			finVO.setProperty("RECDESP", topVO.getProperty("ATUALFIN"));
		}

		finVO.setProperty("ORIGEM", "E");
		// The split number comes from the highest split already stored for the same note, so
		// inserts for one note are numbered one after another.
		finVO.setProperty("DESDOBRAMENTO", this.getDesdobramento(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade));
		if (finVO.asBigDecimal("CODEMP") == null) {
			finVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
		}

		// The partner is always forced to the header's partner, whatever the caller set.
		finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));
		// A sequence is derived only when the record has none and the negotiation type has payment
		// installments. Existing records of the note are read in descending SEQUENCIA order and
		// the first non-null value is taken, so the highest one wins. Without one, the first
		// non-null SEQUENCIA of the installments is used. If both are missing, the field stays
		// null.
		if (finVO.getProperty("SEQUENCIA") == null) {
			BigDecimal sequencia = null;
			Collection<?> ppgs = cabVO.asDymamicVO("TipoNegociacao").asCollection("ParcelaPagamento");
			if (!ppgs.isEmpty()) {
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?",
						new Object[] { finVO.asBigDecimal("NUNOTA") });
				finder.setOrderBy("this.SEQUENCIA desc");
				Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				Iterator<?> finIterator = fins.iterator();

				while (finIterator.hasNext()) {
					DynamicVO otherFinVO = (DynamicVO) finIterator.next();
					if (otherFinVO.asBigDecimal("SEQUENCIA") != null) {
						sequencia = otherFinVO.asBigDecimal("SEQUENCIA");
						break;
					}
				}

				// Sem financeiro anterior com sequencia: usa a da parcela de pagamento
				if (sequencia == null) {
					Iterator<?> ppgIterator = ppgs.iterator();

					while (sequencia == null && ppgIterator.hasNext()) {
						DynamicVO ppgVO = (DynamicVO) ppgIterator.next();
						sequencia = ppgVO.asBigDecimal("SEQUENCIA");
					}
				}

				if (sequencia != null) {
					finVO.setProperty("SEQUENCIA", sequencia);
				}
			}
		}

		// This runs after all defaults are set, because beforeValidations reads DTNEG, CODEMP,
		// CODTIPTIT and others from the record.
		this.beforeValidations(false, ctx);
	}

	/** {@inheritDoc} */
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Updates get no defaulting of their own and only run the shared validations in editing
		// mode.
		this.beforeValidations(true, ctx);
	}

	/**
	 * The record counts as settled when it has a settlement time, a devolution or a renegotiation,
	 * and DESDOBDUPL is null or not one of M, V, F, K. For example, DHBAIXA set with DESDOBDUPL
	 * "M" gives false.
	 */
	public static boolean isFinanceiroBaixado(DynamicVO finVO) {
		return (finVO.getProperty("DHBAIXA") != null || finVO.getProperty("NUDEV") != null
				|| finVO.getProperty("NURENEG") != null)
				&& (finVO.getProperty("DESDOBDUPL") == null
						|| "M,V,F,K".indexOf(finVO.asString("DESDOBDUPL")) == -1);
	}

	/**
	 * The checks run in a fixed order, so devolution is reported before renegotiation and both
	 * before payment. The payment check also requires no "S" provision, a nonzero RECDESP and a
	 * refusal from ItemFaturadoHelper for the note.
	 */
	public static void validacoes(DynamicVO finVO) throws Exception {
		if (finVO.asInt("NUDEV") != 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03470",
					new IllegalStateException("Financeiro não pode ser alterado pois existe devolução."));
		} else if (finVO.asInt("NURENEG") != 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03471",
					new IllegalStateException("Financeiro não pode ser alterado pois existe renegociação."));
		} else if (finVO.getProperty("DHBAIXA") != null && !"S".equals(finVO.getProperty("PROVISAO"))
				&& finVO.asInt("RECDESP") != 0 && !ItemFaturadoHelper.podeAlterarPedidoProvisionado(finVO.asBigDecimal("NUNOTA"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03472",
					new IllegalStateException("Financeiro não pode ser alterado!\nJá existe parcela paga."));
		}
	}

	/**
	 * Valida se o financeiro pode ser excluído de acordo com as configurações do usuario,
	 * restrições do tipo de operacao e provisao.
	 */
	public void validarExclusaoFinanceiro(DynamicVO finVO, DynamicVO cabVO, DynamicVO topVO, DynamicVO usuVO)
			throws Exception {
		// Unlike the insert path, the PDV web case here is inferred from the operation type's
		// CODMODDOC (59, 65 or 2), not from the session property.
		Boolean isFromPDVWeb = Boolean.FALSE;

		if (topVO.asBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(59)) == 0
				|| topVO.asBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(65)) == 0
				|| topVO.asBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(2)) == 0) {
			isFromPDVWeb = Boolean.TRUE;
		}

		// The read-only check applies only to records with a non-blank split. CentralFinanceiro is
		// initialized with the header and reports which fields are locked for this sequence and
		// title type. Deletion is refused only when due date, term, value and partner are all
		// locked and the model is not one of the PDV web codes.
		if (StringUtils.getEmptyAsNull(finVO.asString("DESDOBRAMENTO")) != null) {

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, null);

			CentralFinanceiro.FinanceiroInfo info = centralFinanceiro.getCamposSomenteLeitura(finVO.asBigDecimal("SEQUENCIA"),
					finVO.asBigDecimal("CODTIPTIT"));

			if (info.isDtVencReadOnly() && info.isPrazoReadOnly()
					&& info.isVlrDesdobReadOnly() && info.isParceiroReadOnly()
					&& !isFromPDVWeb) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03473", new Exception("Parcela não pode ser excluída."));
			}
		}

		// The confirmed-note permission and settled provisions are checked before the record's own
		// devolution, renegotiation and payment state.
		validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);

		this.verificaBaixaProvisao(cabVO, EntityFacadeFactory.getDWFFacade());

		validacoes(finVO);
	}

	/**
	 * Shared by insert (editando false) and update (editando true). It reloads user, header and
	 * operation types, synchronizes note data, rescales withheld taxes on edits, resolves the bank
	 * account and cost center, checks dates and title type, and stamps user and time.
	 */
	private void beforeValidations(boolean editando, ContextoRegra ctx) throws Exception {
		DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldFinVO = ctx.getPrePersistEntityState().getOldVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { ctx.getBarramentoRegra().getAuthInfo().getUserID() });
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { finVO.getProperty("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		DynamicVO topFinVO = finVO.asDymamicVO("TipoOperacao");
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
		if (!confirmando && !aprovando) {
			ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
			ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
		}

		// A freight record is recognized when it carries its own positive NUMNOTA that differs
		// from the header's, the header's NUNOTA is positive and the record's operation type has
		// CODMODDOC 57. Such a record keeps its own number and dates. Any other record gets
		// NUMNOTA, DHMOV and DTNEG from the header.
		boolean ehFinFreteNunotaDigitado = finVO.asInt("NUMNOTA") > 0
				&& finVO.getProperty("NUMNOTA") != cabVO.getProperty("NUMNOTA") && cabVO.asInt("NUNOTA") > 0
				&& topFinVO != null && topFinVO.asInt("CODMODDOC") == 57;
		if (!ehFinFreteNunotaDigitado) {
			finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
			finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
			finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
		}

		// A freight record that kept its own values still gets DTNEG and DHMOV from the header
		// when those are null. The due-date check below needs DTNEG.
		if (finVO.asTimestamp("DTNEG") == null) {
			finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
		}

		if (finVO.asTimestamp("DHMOV") == null) {
			finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
		}

		this.validarInclusaoFinanceiro(topVO);
		this.validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);
		if (editando) {
			// On an edit, a record that isSettled by isFinanceiroBaixado must also pass
			// validacoes, which rejects devolution, renegotiation or payment.
			if (isFinanceiroBaixado(finVO)) {
				validacoes(finVO);
			}

			// INSS, ISS and IRF keep their old share of VLRDESDOB. For example, old VLRDESDOB 1000
			// and VLRISS 50 give a 0.05 share, so a new VLRDESDOB of 800 sets VLRISS to 40.00. A
			// tax is rescaled only when its new value is positive, and with old VLRDESDOB at or
			// below zero the shares stay 0, so positive taxes become 0.
			double percINSS = 0.0D;
			double percISS = 0.0D;
			double percIRF = 0.0D;
			if (oldFinVO.asDouble("VLRDESDOB") > 0.0D) {
				percINSS = oldFinVO.asDouble("VLRINSS") / oldFinVO.asDouble("VLRDESDOB");
				percISS = oldFinVO.asDouble("VLRISS") / oldFinVO.asDouble("VLRDESDOB");
				percIRF = oldFinVO.asDouble("VLRIRF") / oldFinVO.asDouble("VLRDESDOB");
			}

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

		// Goals are checked only for RECDESP -1 on a note in status "L".
		if (finVO.asInt("RECDESP") == -1 && "L".equals(cabVO.asString("STATUSNOTA"))) {
			this.validarMetas(finVO, ctx, dwfEntityFacade);
		}

		// If the account in the default parameter is not found, the default bank code falls back
		// to zero instead of failing.
		BigDecimal contaPadraoFin = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro"));
		BigDecimal codBcoPadrao = null;
		DynamicVO ctaBancariaVO = null;

		try {
			ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
					new Object[] { contaPadraoFin });
			codBcoPadrao = ctaBancariaVO.asBigDecimal("CODBCO");
		} catch (FinderException e) {
			codBcoPadrao = BigDecimal.ZERO;
		}

		// The default account and its bank are applied only when the record has no account and the
		// parameter is nonzero.
		if (finVO.asInt("CODCTABCOINT") == 0 && contaPadraoFin.intValue() != 0) {
			finVO.setProperty("CODCTABCOINT", contaPadraoFin);
			finVO.setProperty("CODBCO", codBcoPadrao);
		}

		// When the record names an account other than the one already loaded, that account is
		// loaded instead. If it does not exist, the operation fails.
		if (finVO.getProperty("CODCTABCOINT") != null
				&& (ctaBancariaVO == null || ctaBancariaVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT"))) {
			try {
				ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[] { finVO.getProperty("CODCTABCOINT") });
				codBcoPadrao = ctaBancariaVO.asBigDecimal("CODBCO");
			} catch (FinderException e) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03474",
						new IllegalArgumentException("Não existe nenhum banco cadastrado para a conta "
								+ finVO.getProperty("CODCTABCOINT") + "."));
			}
		}

		// An account marked exclusive may only be used by records of the company that owns it.
		if (ctaBancariaVO != null && "S".equals(ctaBancariaVO.asString("EXCLUSIVA"))
				&& ctaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03475",
					new IllegalArgumentException("Conta exclusiva de outra empresa."));
		}

		// A due date earlier than the negotiation date is an error, with one exception: TIPMOV "C"
		// or "O", a DTFATUR equal to DTVENC and negotiation SUBTIPOVENDA 1. In that case the due
		// date is moved up to DTNEG.
		if (finVO.getProperty("DTVENC") != null && finVO.asTimestamp("DTVENC").getTime() < finVO.asTimestamp("DTNEG").getTime()) {
			if ("C,O".indexOf(cabVO.asString("TIPMOV")) == -1 || cabVO.getProperty("DTFATUR") == null
					|| finVO.asTimestamp("DTVENC").getTime() != cabVO.asTimestamp("DTFATUR").getTime()
					|| tpvVO.asInt("SUBTIPOVENDA") != 1) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03476",
						new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação."));
			}

			finVO.setProperty("DTVENC", finVO.asTimestamp("DTNEG"));
		}

		// The seller's default cost center fills an empty cost center. A seller code that is not
		// found is ignored.
		if (finVO.asInt("CODVEND") > 0 && finVO.asLong("CODCENCUS") == 0L) {
			try {
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
						new Object[] { finVO.getProperty("CODVEND") });
				finVO.setProperty("CODCENCUS", vendedorVO.asBigDecimal("CODCENCUSPAD"));
			} catch (FinderException e) {
			}
		}

		// If the cost center is still zero, the user's default is used, and otherwise the header's
		// cost center.
		BigDecimal codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
		if (codCenCus.longValue() == 0L) {
			if (usuVO.asLong("CODCENCUSPAD") != 0L) {
				finVO.setProperty("CODCENCUS", usuVO.asBigDecimal("CODCENCUSPAD"));
			} else {
				finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
			}
		}

		finVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		finVO.setProperty("CODUSU", usuVO.getProperty("CODUSU"));

		try {
			// CARTAODESC is VLRDESDOB times the title type's CARTAOTAXA divided by 100, rounded to
			// 2 places. For example, 500 at 2.5 gives 12.50. A missing title type is reported as
			// error CORE_E03477.
			DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
					new Object[] { finVO.getProperty("CODTIPTIT") });
			finVO.setProperty("CARTAODESC", BigDecimalUtil
					.getRounded(finVO.asDouble("VLRDESDOB") * tipoTituloVO.asDouble("CARTAOTAXA") / 100.0D, 2));
			// The reserved compensation title type comes from the debit parameter for purchases
			// and from the credit parameter otherwise. A zero parameter disables the check.
			// Otherwise it blocks inserts that use that type, and edits that switch to it.
			int codTipoTituloComp;
			if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
				codTipoTituloComp = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"))
						.intValue();
			} else {
				codTipoTituloComp = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"))
						.intValue();
			}

			if (codTipoTituloComp != 0 && finVO.asInt("CODTIPTIT") == codTipoTituloComp
					&& (!editando || oldFinVO != null && oldFinVO.asInt("CODTIPTIT") != codTipoTituloComp)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03478",
						new IllegalStateException("Este tipo de título só pode ser usado pela rotina de compensação."));
			}
		} catch (FinderException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03477",
					new IllegalStateException("Não foi possível encontrar o cadastro para o tipo de título "
							+ finVO.getProperty("CODTIPTIT")));
		}
	}

	/**
	 * Takes the highest numeric DESDOBRAMENTO among the note's records with positive NUFIN and
	 * DESDOBDUPL null or not M, V, F, K, and returns it plus one. For example, existing splits 0,
	 * 1 and 2 give "3". With no such records it returns "0", but when the multi-title-type
	 * installment session flag is set it returns "1".
	 */
	private String getDesdobramento(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
		int desdobramento = -1;
		int tempDesdobramento = -1;
		StringBuffer where = new StringBuffer();
		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");
		where.append("AND this.NUFIN > 0 ");
		where.append(
				"AND (this.DESDOBDUPL is null or (this.DESDOBDUPL <> 'M' AND this.DESDOBDUPL <> 'V' AND this.DESDOBDUPL <> 'F' AND this.DESDOBDUPL <> 'K')) ");
		Collection<?> financeiros = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota }));
		Iterator<?> ite = financeiros.iterator();

		while (ite.hasNext()) {
			DynamicVO finVO = (DynamicVO) ite.next();
			tempDesdobramento = Integer.parseInt(finVO.asString("DESDOBRAMENTO"));
			if (tempDesdobramento > desdobramento) {
				desdobramento = tempDesdobramento;
			}
		}

		boolean isParcelamentoVariosTipTit = JapeSession
				.getPropertyAsBoolean("mgecom.cac.parcelamento.varios.tiptit", false);
		if (isParcelamentoVariosTipTit && financeiros.isEmpty()) {
			desdobramento = 0;
		}

		if (desdobramento == -1) {
			return "0";
		} else {
			return String.valueOf(desdobramento + 1);
		}
	}

	/**
	 * Editing is allowed when the user's CONTACESSO contains the character with code 65. A null or
	 * empty CONTACESSO grants nothing. The check rejects only notes in status "L" whose operation
	 * type lacks ALTNFCONF and whose user lacks that character.
	 */
	private void validarAlteracaoNotaConfirmada(DynamicVO cabVO, DynamicVO topVO, DynamicVO usuVO) {
		boolean podeAlterarNotaConfirmada = StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO")) != null
				&& usuVO.asString("CONTACESSO").indexOf(65) != -1;

		if ("L".equals(cabVO.getProperty("STATUSNOTA")) && !topVO.asBoolean("ALTNFCONF") && !podeAlterarNotaConfirmada) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03479",
					new IllegalStateException("Alteração proibida pelo Tipo de Operação e pelo Usuário."));
		}
	}

	/**
	 * An operation type with ATUALFIN zero forbids both inserting and changing financial records.
	 */
	private void validarInclusaoFinanceiro(DynamicVO topVO) {
		if (topVO.asInt("ATUALFIN") == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03480", new IllegalArgumentException("O Tipo de Operação não permite a inclusão/alteração do financeiro."));
		}
	}

	/**
	 * Metas validates the note's goals against this record. Its requested releases and messages
	 * are passed to the rule bus, so they reach the caller instead of failing here.
	 */
	private boolean validarMetas(DynamicVO finVO, ContextoRegra ctx, EntityFacade dwfEntityFacade) throws Exception {
		boolean resultado = true;
		Metas metas = new Metas();
		resultado = metas.validarMetasFinanceiro(finVO.asBigDecimal("NUNOTA"), finVO);
		ctx.getBarramentoRegra().addLiberacaoSolicitada(metas.getLiberacoesSolicitadas());
		ctx.getBarramentoRegra().addMensagem(metas.getMensagens());
		return resultado;
	}

	/**
	 * Any financial record of the note with a negative NUFIN counts as a settled provision and
	 * blocks the change.
	 */
	private void verificaBaixaProvisao(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
				"this.NUNOTA = ? and this.NUFIN < 0", new Object[] { cabVO.getProperty("NUNOTA") }));
		if (!financeiro.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03481",
					new IllegalStateException("Financeiro não pode ser modificado. Já tem provisão baixada."));
		}
	}
}
