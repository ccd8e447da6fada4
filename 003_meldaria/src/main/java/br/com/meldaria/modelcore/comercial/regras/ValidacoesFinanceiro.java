/*
 * Runs as rule hooks before a financial installment record (Financeiro) linked to a note header
 * (CabecalhoNota) is deleted, inserted or updated. Each hook takes the record from the pre-persist
 * state and loads the current user, the note header and its operation type. Insert fills blank
 * fields from the header, then shares the update path through beforeValidations. Delete runs its
 * own exclusion checks. Any failed rule throws, which aborts the persist. Two session flags mark a
 * note being confirmed or approved, and while either is set the coupon and DAV checks are skipped.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ValidacoesFinanceiro extends RegraAdapter
{

	/**
	 * Compared with the negotiation type's SUBTIPOVENDA, and only in the due-date rule inside
	 * beforeValidations.
	 */
	private static final int AVISTA = 1;

	/**
	 * On delete the record is still read through getNewVO of the pre-persist state, the same as in
	 * the other hooks.
	 */
	public void beforeDelete(ContextoRegra contexto) throws Exception
	{
		DynamicVO finVO = (DynamicVO)contexto.getPrePersistEntityState().getNewVO();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{contexto.getBarramentoRegra().getAuthInfo().getUserID()});
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{finVO.getProperty("NUNOTA")});
		DynamicVO topVO = (DynamicVO)cabVO.asDymamicVO("TipoOperacao");
		
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);

		// The coupon and DAV checks run only outside a confirmation or approval flow started on
		// the note in this session.
		if (!confirmando && !aprovando) {
			ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
			ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
		}

		validarExclusaoFinanceiro(finVO, cabVO, topVO, usuVO);

	}

	/**
	 * Blank fields are defaulted before beforeValidations runs, so the shared checks see the
	 * filled values.
	 */
	public void beforeInsert(ContextoRegra contexto) throws Exception
	{
		DynamicVO finVO = (DynamicVO)contexto.getPrePersistEntityState().getNewVO();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{contexto.getBarramentoRegra().getAuthInfo().getUserID()});
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{finVO.getProperty("NUNOTA")});
		DynamicVO topVO = (DynamicVO)cabVO.asDymamicVO("TipoOperacao");

		Collection<?> itensNota = cabVO.asCollection("ItemNota");
		
		// A header with no items cannot carry financial records, so the insert is rejected before
		// any field is touched.
		if ( itensNota.isEmpty() )
			throw new IllegalStateException("Não é possível ativar o Financeiro sem itens!");

		validarInclusaoFinanceiro(topVO);

		validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);
		
		// Nature, cost center and project come from the header only when the caller left them
		// null, so values the caller supplied are kept.
		if (finVO.getProperty("CODNAT") == null) {
			finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
		}

		if (finVO.getProperty("CODCENCUS") == null) {
			finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
		}

		if (finVO.getProperty("CODPROJ") == null) {
			finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
		}

		// Both branches give the entry/exit date the header's value, including null, so any value
		// the caller supplied is always replaced.
		if (cabVO.getProperty("DTENTSAI") == null) {
			finVO.setProperty("DTENTSAI", null);
		} else {
			finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
		}

		// Title type, contract and load order become zero rather than null.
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
		// missing.
		if (finVO.getProperty("CODTIPOPER") == null) {
			finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
			finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
		}

		// A negative vendor value is clamped to zero.
		if (finVO.asDouble("VLRVENDOR") < 0) {
			finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		}

		if (finVO.getProperty("DTVENC") == null) {
			throw new Exception("A Data de Vencimento da parcela do financeiro deve ser informada.");
		}
		
		// A zero parameter disables the override. Because this runs after the CODNAT default, a
		// return movement ("D") replaces even a nature the caller supplied.
		BigDecimal fNatDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));

		if ( ("D".equals(cabVO.asString("TIPMOV"))) && (!fNatDevolucao.equals(BigDecimal.ZERO)) )
			finVO.setProperty("CODNAT", fNatDevolucao);
		

		String provisao = ComercialUtils.getProvisao(topVO, cabVO);
		finVO.setProperty("PROVISAO", provisao);

		// The receivable/payable sign is taken from the operation type when the note is released
		// ("L") or provision is not "N". Otherwise it is zero.
		if ( "L".equals(cabVO.asString("STATUSNOTA")) || !"N".equals(provisao) ) {
			finVO.setProperty("RECDESP", topVO.getProperty("ATUALFIN"));
		} else {
			finVO.setProperty("RECDESP", BigDecimal.ZERO);
		}

		finVO.setProperty("ORIGEM", "E");
		// Must run before this record exists in the table, because getDesdobramento derives the
		// number from the note's other records.
		finVO.setProperty("DESDOBRAMENTO", getDesdobramento(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade));

		if (finVO.asBigDecimal("CODEMP") == null) {
			finVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
		}

		finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));

		// When SEQUENCIA is missing and the negotiation type has payment installments, the highest
		// non-null sequence among the note's records is reused. Example: existing 3, 2 and 1 give
		// 3. With none, the first non-null installment sequence is used.
		if ( (finVO.getProperty("SEQUENCIA") == null) ) {

			Collection<?> ppgs = cabVO.asDymamicVO("TipoNegociacao").asCollection("ParcelaPagamento");
			
			if ( !ppgs.isEmpty() ) {
	
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { finVO.asBigDecimal("NUNOTA") });
				finder.setOrderBy("this.SEQUENCIA desc");

				Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				BigDecimal sequencia = null;
				
				for (Iterator<?> ite = fins.iterator(); ite.hasNext();) {
					DynamicVO otherFinVO = (DynamicVO) ite.next();
					if ( otherFinVO.asBigDecimal("SEQUENCIA") != null ) {
						sequencia = otherFinVO.asBigDecimal("SEQUENCIA");
						break;
					}
				}

				if ( sequencia == null ) {
	
					for (Iterator<?> ite = ppgs.iterator(); ite.hasNext();) {
					
						DynamicVO ppgVO = (DynamicVO) ite.next();
						
						if ( sequencia != null )
							break;
						
						sequencia = ppgVO.asBigDecimal("SEQUENCIA");
						
					}
					
				}
				
				if ( sequencia != null )
					finVO.setProperty("SEQUENCIA", sequencia);
	
			}
			
		}

		// editando is false here, so the proportional-tax and compensation re-checks treat the
		// record as new.
		beforeValidations(false, contexto);

	}

	/**
	 * Updates run only the shared validations. The insert defaults are not reapplied.
	 */
	public void beforeUpdate(ContextoRegra contexto) throws Exception
	{
		beforeValidations(true, contexto);
	}

	/**
	 * Returns false when there is no settlement date, return number or renegotiation number. It
	 * also returns false when DESDOBDUPL is found as a substring of "M,V,F,K", so single letters
	 * M, V, F and K count as not settled.
	 */
	public static boolean isFinanceiroBaixado(DynamicVO finVO) {
		
		if ((finVO.getProperty("DHBAIXA") == null) && (finVO.getProperty("NUDEV") == null) && (finVO.getProperty("NURENEG") == null)) {
			return false;
		}

		if ((finVO.getProperty("DESDOBDUPL") != null) && ("M,V,F,K".indexOf(finVO.asString("DESDOBDUPL")) != -1)) {
			return false;
		}

		return true;
		
	}

	/**
	 * Checks run in a fixed order: return first, then renegotiation, then a settled
	 * non-provisioned record with nonzero sign. The last throws only when ItemFaturadoHelper also
	 * refuses changes to the provisioned order.
	 */
	public static void validacoes(DynamicVO finVO) throws Exception {

		if (finVO.asInt("NUDEV") != 0) {
			throw new IllegalStateException("Financeiro não pode ser alterado pois existe devolução.");
		} else if (finVO.asInt("NURENEG") != 0) {
			throw new IllegalStateException("Financeiro não pode ser alterado pois existe renegociação.");
		} else if (finVO.getProperty("DHBAIXA") != null
				&& !"S".equals(finVO.getProperty("PROVISAO"))
				&& finVO.asInt("RECDESP") != 0
				&& !ItemFaturadoHelper.podeAlterarPedidoProvisionado(finVO.asBigDecimal("NUNOTA"))) {
			throw new IllegalStateException("Financeiro não pode ser alterado!\nJá existe parcela paga.");
		}

	}

	/**
	 * CentralFinanceiro is consulted only when the record has a non-empty DESDOBRAMENTO. Deletion
	 * is blocked only when all four fields (due date, term, value, partner) are read-only for its
	 * sequence and title type.
	 */
	public void validarExclusaoFinanceiro(DynamicVO finVO, DynamicVO cabVO, DynamicVO topVO, DynamicVO usuVO) throws Exception {

		if (StringUtils.getEmptyAsNull(finVO.asString("DESDOBRAMENTO")) != null ) {
			
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
	
			centralFinanceiro.inicializaNota( cabVO, null );
	
			CentralFinanceiro.FinanceiroInfo info = centralFinanceiro.getCamposSomenteLeitura( finVO.asBigDecimal("SEQUENCIA"), finVO.asBigDecimal("CODTIPTIT")  );
	
			if ( info.isDtVencReadOnly() && info.isPrazoReadOnly() && info.isVlrDesdobReadOnly() && info.isParceiroReadOnly() ) {
				throw new Exception("Parcela não pode ser excluída.");
			}

		}
	
		// Even without a DESDOBRAMENTO, the confirmed-note rule, the settled-provision check and
		// the settlement rules still apply.
		validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);

		verificaBaixaProvisao(cabVO, EntityFacadeFactory.getDWFFacade());

		validacoes(finVO);

	}

	/**
	 * Shared by insert (editando false) and update (editando true). It copies header fields, runs
	 * permission checks, defaults accounts and cost center, stamps audit fields and validates the
	 * title type.
	 */
	private void beforeValidations(boolean editando, ContextoRegra contexto) throws Exception
	{
		DynamicVO finVO = (DynamicVO)contexto.getPrePersistEntityState().getNewVO();
		DynamicVO oldFinVO = (DynamicVO)contexto.getPrePersistEntityState().getOldVO();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{contexto.getBarramentoRegra().getAuthInfo().getUserID()});
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{finVO.getProperty("NUNOTA")});
		DynamicVO topVO = (DynamicVO)cabVO.asDymamicVO("TipoOperacao");
		DynamicVO tpvVO = (DynamicVO)cabVO.asDymamicVO("TipoNegociacao");

		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);

		if (!confirmando && !aprovando) {
			ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
			ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
		}

		// DTNEG must be copied before the due-date comparison further down, which reads it from
		// this record.
		finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
		finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
		finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));

		validarInclusaoFinanceiro(topVO);

		validarAlteracaoNotaConfirmada(cabVO, topVO, usuVO);

		// A settled record is checked first. Tax amounts are then rescaled to the new installment
		// value.
		if (editando) {
			
			if ( isFinanceiroBaixado(finVO) ) {
				validacoes(finVO);
			}

			double percINSS = 0;
			double percISS = 0;
			double percIRF = 0;

			// Each rate is tax over the old installment value, and it stays zero when the old
			// value is not positive. Example: old 1000 with INSS 110 gives 0.11, and a new value
			// of 2000 then gives INSS 220.00.
			if ( oldFinVO.asDouble("VLRDESDOB") > 0 ) {

				percINSS = oldFinVO.asDouble("VLRINSS") / oldFinVO.asDouble("VLRDESDOB");
				percISS = oldFinVO.asDouble("VLRISS") / oldFinVO.asDouble("VLRDESDOB");
				percIRF = oldFinVO.asDouble("VLRIRF") / oldFinVO.asDouble("VLRDESDOB");

			}

			// Only taxes still positive on the new record are rescaled. A tax the caller set to
			// zero stays zero.
			if ( finVO.asDouble("VLRINSS") > 0 ) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(percINSS * finVO.asDouble("VLRDESDOB"), 2));
			}

			if ( finVO.asDouble("VLRISS") > 0 ) {
				finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(percISS * finVO.asDouble("VLRDESDOB"), 2));
			}

			if ( finVO.asDouble("VLRIRF") > 0 ) {
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(percIRF * finVO.asDouble("VLRDESDOB"), 2));
			}
					
		}

		
		// Goal checks run only for an expense (-1) on a released note. Their boolean result is
		// ignored, and only their release requests and messages are added to the rule bus.
		if ( finVO.asInt("RECDESP") == -1 && "L".equals(cabVO.asString("STATUSNOTA")) ) {
			validarMetas(finVO, contexto, dwfEntityFacade);
		}


		// A missing default account makes the bank zero instead of failing. The lookup leaves
		// ctaBancariaVO null in that case.
		BigDecimal contaPadraoFin = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.conta.padrao.financeiro"));
		BigDecimal codBcoPadrao = null;
		DynamicVO ctaBancariaVO = null;

		try {
			ctaBancariaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{contaPadraoFin});

			codBcoPadrao = (BigDecimal)ctaBancariaVO.asBigDecimal("CODBCO");
		} catch (FinderException e) {
			codBcoPadrao = BigDecimal.ZERO;
		}

		// The default account and bank are applied only when the record has no account and the
		// parameter is nonzero.
		if ( finVO.asInt("CODCTABCOINT") == 0 ) {
			if ( contaPadraoFin.intValue() != 0 ) {
				finVO.setProperty("CODCTABCOINT", contaPadraoFin);
				finVO.setProperty("CODBCO", codBcoPadrao);
			}
		}

		// The account is reloaded when it differs from the loaded default. An unknown account here
		// is an error, unlike the default lookup above.
		if ( finVO.getProperty("CODCTABCOINT") != null && (ctaBancariaVO == null || ctaBancariaVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT")) ) {
			
			try {
			
				ctaBancariaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finVO.getProperty("CODCTABCOINT") });
				codBcoPadrao = (BigDecimal)ctaBancariaVO.asBigDecimal("CODBCO");
			
			} catch (FinderException e) {
				throw new IllegalArgumentException(new StringBuilder().append("Não existe nenhum banco cadastrado para a conta ").append(finVO.getProperty("CODCTABCOINT")).append(".").toString());
			}
			
		}

		// An account flagged exclusive must belong to the record's company.
		if ( ctaBancariaVO != null && "S".equals(ctaBancariaVO.asString("EXCLUSIVA")) && ctaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP") ) {
			throw new IllegalArgumentException("Conta exclusiva de outra empresa.");
		}


		// A due date before the negotiation date is allowed only for TIPMOV C or O with a billing
		// date equal to the due date and a cash (AVISTA) negotiation subtype. In that case the due
		// date is moved to the negotiation date.
		if ( finVO.getProperty("DTVENC") != null && finVO.asTimestamp("DTVENC").getTime() < finVO.asTimestamp("DTNEG").getTime() ) {
			
			if ( ("C,O".indexOf(cabVO.asString("TIPMOV")) == -1) || (cabVO.getProperty("DTFATUR") == null) || 
					(finVO.asTimestamp("DTVENC").getTime() != cabVO.asTimestamp("DTFATUR").getTime()) || (tpvVO.asInt("SUBTIPOVENDA") != AVISTA) ) {
				
				throw new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação.");
			
			} else {
				finVO.setProperty("DTVENC", finVO.asTimestamp("DTNEG"));
			}
			
		}

		// With a seller and no cost center, the seller's default is used. An unknown seller is
		// silently ignored.
		if ( finVO.asInt("CODVEND") > 0 && finVO.asLong("CODCENCUS") == 0 ) {

			try {
				DynamicVO vendedorVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { finVO.getProperty("CODVEND") });
			
				finVO.setProperty("CODCENCUS", vendedorVO.asBigDecimal("CODCENCUSPAD"));
			} catch (FinderException e) {}

		}

		BigDecimal codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");

		// If the cost center is still zero, the user's default is used, and otherwise the
		// header's.
		if ( codCenCus.longValue() == 0 ) {

			if ( usuVO.asLong("CODCENCUSPAD") != 0 ) {
				finVO.setProperty("CODCENCUS", usuVO.asBigDecimal("CODCENCUSPAD"));
			} else {
				finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
			}
			
		}

		// Every insert and update stamps the change time and the acting user.
		finVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		finVO.setProperty("CODUSU", usuVO.getProperty("CODUSU"));

		try {

			DynamicVO tipoTituloVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{finVO.getProperty("CODTIPTIT")});
			// CARTAODESC is the installment value times the card rate percent, rounded to 2
			// places. Example: 250.00 at 3.5 gives 8.75.
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * tipoTituloVO.asDouble("CARTAOTAXA") / 100.0D, 2));

			int codTipoTituloComp;
			
			// The compensation title type comes from the debit parameter for purchases and from
			// the credit parameter otherwise. A zero parameter turns the check off.
			if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
				codTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();
			} else {
				codTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();
			}

			if ( codTipoTituloComp != 0 && finVO.asInt("CODTIPTIT") == codTipoTituloComp ) {
				
				// The compensation type is refused on insert and on any update that switches to
				// it. An update keeping a type it already had passes.
				if ( !editando || oldFinVO.asInt("CODTIPTIT") != codTipoTituloComp ) {
					throw new IllegalStateException("Este tipo de título só pode ser usado pela rotina de compensação.");
				}
				
			}

		} catch (FinderException e) {
			throw new IllegalStateException("Não foi possível encontrar o cadastro para o tipo de título " + finVO.getProperty("CODTIPTIT"));
		}

	}

	/**
	 * Returns one more than the highest numeric DESDOBRAMENTO among the note's records with
	 * positive NUFIN that are not of duplicate kinds M, V, F or K. Example: existing 0, 1 and 2
	 * give "3", and none gives "0". Integer.parseInt throws on a non-numeric value.
	 */
	private String getDesdobramento(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception
	{
		int desdobramento = -1;
		int tempDesdobramento = -1;

		StringBuffer where = new StringBuffer();
		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");
		where.append("AND this.NUFIN > 0 ");
		where.append("AND (this.DESDOBDUPL is null or (this.DESDOBDUPL <> 'M' AND this.DESDOBDUPL <> 'V' AND this.DESDOBDUPL <> 'F' AND this.DESDOBDUPL <> 'K')) ");

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota }));

		for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
			
			DynamicVO finVO = (DynamicVO)ite.next();

			tempDesdobramento = Integer.parseInt(finVO.asString("DESDOBRAMENTO"));
			
			if ( tempDesdobramento > desdobramento ) {
				desdobramento = tempDesdobramento;
			}
			
		}

		boolean isParcelamentoVariosTipTit = JapeSession.getPropertyAsBoolean("mgecom.cac.parcelamento.varios.tiptit", false);

		// With the multi-title-type parcel flag set and no records, the result becomes "1" instead
		// of "0".
		if ( isParcelamentoVariosTipTit && financeiros.isEmpty() ) {
			desdobramento = 0;
		}

		if ( desdobramento == -1 ) {
			return "0";
		} else {
			return String.valueOf(desdobramento + 1);
		}
		
	}

	private void validarAlteracaoNotaConfirmada(DynamicVO cabVO, DynamicVO topVO, DynamicVO usuVO)
	{
		boolean podeAlterarNotaConfirmada = false;

		// o caractere 'A' no controle de acesso libera a alteração de nota confirmada
		if ( StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO")) != null ) {
			podeAlterarNotaConfirmada = usuVO.asString("CONTACESSO").indexOf(65) != -1;
		}

		// Only a released note ("L") is guarded. Either the operation type's ALTNFCONF or the
		// user's access flag unlocks it.
		if (("L".equals(cabVO.getProperty("STATUSNOTA"))) && (!topVO.asBoolean("ALTNFCONF")) && (!podeAlterarNotaConfirmada)) {
			throw new IllegalStateException("Alteração proibida pelo Tipo de Operação e pelo Usuário.");
		}
	}

	private void validarInclusaoFinanceiro(DynamicVO topVO) {
		// An operation type that does not update finance (ATUALFIN zero) blocks insert and update
		// alike.
		if (topVO.asInt("ATUALFIN") == 0) {
			throw new IllegalArgumentException("O Tipo de Operação não permite a inclusão/alteração do financeiro.");
		}
	}

	/**
	 * Delegates to Metas for the note, then forwards its release requests and messages to the rule
	 * bus. It returns the Metas verdict.
	 */
	private boolean validarMetas(DynamicVO finVO, ContextoRegra contexto, EntityFacade dwfEntityFacade) throws Exception
	{
		boolean resultado = true;

		Metas metas = new Metas();

		resultado = metas.validarMetasFinanceiro( finVO.asBigDecimal("NUNOTA"), finVO );

		contexto.getBarramentoRegra().addLiberacaoSolicitada(metas.getLiberacoesSolicitadas());
		contexto.getBarramentoRegra().addMensagem(metas.getMensagens());

		return resultado;
		
	}

	private void verificaBaixaProvisao(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception
	{
		// Any record of the note with a negative NUFIN counts as a settled provision and blocks
		// the change.
		Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.NUFIN < 0", new Object[] { cabVO.getProperty("NUNOTA") }));

		if (!financeiro.isEmpty()) {
			throw new IllegalStateException("Financeiro não pode ser modificado. Já tem provisão baixada.");
		}
	}
	
}
