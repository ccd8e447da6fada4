/*
 * Enforces the rules for bank movements and keeps the two legs of an account-to-account transfer
 * in step, as a listener on the MovimentoBancario entity. For a non-"F" movement, beforeInsert
 * turns the row into the outgoing leg (RECDESP -1), gives it a transfer number and validates it;
 * afterInsert then creates the incoming leg (RECDESP 1) and cross-links the two rows. Updates to
 * the outgoing leg are copied to the incoming one, and deletes are refused or turned into
 * cash-register reversals. A VO's userObject being set marks a leg written by this listener, so
 * the transfer logic does not run again for it. The session property IGNORE_MODIFING_FIELDS lets
 * these internal saves skip the cash-movement lock in beforeUpdate.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.helper.RotinaFechamentoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The userObject rule holds across the class: transfer-specific work runs only when the event's VO
 * has no userObject, and every leg this listener saves has its userObject set to itself first.
 */
public class MovimentoBancarioListener extends PersistenceEventAdapter {

	/**
	 * 64 significant digits with HALF_UP rounding, used for the currency conversion of
	 * VLRLANC_DESTINO and for the check that the conversion reverses back to VLRLANC.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Session key whose value is a dash-separated list of field names that beforeUpdate leaves out
	 * when it decides whether an edit touches a row locked by cash movements; it is set only
	 * around the internal saves of a linked leg.
	 */
	private static final String IGNORE_MODIFING_FIELDS = "br.com.meldaria.modelcore.dwfdata.listeners.tgf.MovimentoBancarioListener.ignore.modifingFields";
	/**
	 * RECDESP value of an incoming movement; the reversal of a cash movement picks its sign by
	 * comparing against it.
	 */
	private static final int RECEITA = 1;

	/**
	 * Runs after the outgoing leg is stored, so its NUBCO is known here and can be copied into the
	 * counterpart's NUBCOCP. Every failure is rethrown through PersistenceException.throwMe.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// Rows with ORIGMOV "F" get no cash-register posting and no counterpart.
			if (!"F".equals(vo.getProperty("ORIGMOV"))) {
				final BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

				// SETAR MOVIMENTACAO NO CAIXA DO USUARIO - RECEITA QQ TIPO CONTA EXCETO CONTA CONTABIL
				DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);

				// The movement is posted to the logged user's cash register only when a register
				// is open and uses the same bank account as this row; the row's own RECDESP is
				// passed on as the sign.
				if (caixaVO != null && caixaVO.asInt("CODCTABCOINT") == vo.asBigDecimal("CODCTABCOINT").intValue()) {
					CaixaHelper.gravarMovimentoCaixa(vo.asBigDecimal("NUBCO"), vo.asBigDecimal("RECDESP"), vo.asBigDecimal("NUBCO"), "B", vo.asBigDecimal("VLRLANC"), codUsuLogado);
				}

				// A VO that already carries a userObject is a counterpart written by this
				// listener, so it gets no counterpart of its own; this is what stops a nested
				// insert from creating legs without end.
				if (vo.getUserObject() == null) {
					DynamicVO newVO = (DynamicVO) event.getTargetDAO().getDefaultValueObjectInstance();
	
					ValueObjectManager manager = ValueObjectManager.getSingleton();
					manager.copyValueObject(vo, newVO);
	
					// Both the primary key and NUBCO are cleared so that the copy is stored as a
					// new row rather than over the outgoing one.
					newVO.setPrimaryKey(null);
					newVO.setProperty("NUBCO", null);
					// The destination fields of the outgoing row become the counterpart's own
					// fields, and the userObject is set before createEntity so that the
					// counterpart's own listener calls skip the transfer logic.
					atualizaAtributosVO(vo, newVO);
					newVO.setUserObject(newVO);
	
					dwfFacade.createEntity("MovimentoBancario", (EntityVO) newVO);

					BigDecimal nuTransf = newVO.asBigDecimal("NUMTRANSF");

					// After the insert, this NUMTRANSF is expected to match exactly the outgoing
					// row and its counterpart; a third match means the number was already in use.
					FinderWrapper finder = new FinderWrapper("MovimentoBancario", "this.NUMTRANSF = ?", new Object[]{nuTransf});
					Collection<DynamicVO> movimentos = dwfFacade.findByDynamicFinderAsVO(finder);

					if (movimentos.size() > 2) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04075", new Exception("Número de transferência já existe na base de dados: " + nuTransf));
					}

					// Two legs with the same number must share a launch time to the minute. For
					// example 10:15:07 and 10:15:42 both become 10:15:00 once seconds and
					// milliseconds are cleared, so they pass.
					if (movimentos.size() == 2) {
						List<DynamicVO> listMovimentos = new ArrayList<DynamicVO>(movimentos);
						Timestamp dtLancamento0 = listMovimentos.get(0).asTimestamp("DTLANC");
						Timestamp dtLancamento1 = listMovimentos.get(1).asTimestamp("DTLANC");
						dtLancamento0 = TimeUtils.clearFields(dtLancamento0, new int[]{Calendar.SECOND, Calendar.MILLISECOND});
						dtLancamento1 = TimeUtils.clearFields(dtLancamento1, new int[]{Calendar.SECOND, Calendar.MILLISECOND});

						if (dtLancamento0.compareTo(dtLancamento1) != 0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04074", new Exception("Foram lançadas duas transferências com o mesmo número para datas diferentes!"));
						}
					}

					// The outgoing row is loaded again as an entity so that the link to its
					// counterpart can be saved through the facade.
					FinderWrapper finderMovBanc = new FinderWrapper("MovimentoBancario", null, "this.NUBCO = ?", new Object[]{vo.asBigDecimal("NUBCO")});
					Collection iterator = dwfFacade.findByDynamicFinder(finderMovBanc);

					if (!iterator.isEmpty()) {
						PersistentLocalEntity entity = (PersistentLocalEntity) iterator.iterator().next();
						final DynamicVO originalVO = (DynamicVO) entity.getValueObject();

						// NUBCOCP and CODCTABCOCONTRA point each leg at the other; the counterpart
						// already got the reverse link in atualizaAtributosVO.
						originalVO.setProperty("NUBCOCP", newVO.getProperty("NUBCO"));
						originalVO.setProperty("CODCTABCOCONTRA", newVO.getProperty("CODCTABCOINT"));

						try {
							// These two field names are excluded from the cash-movement check in
							// beforeUpdate during this save only; the finally block clears the key
							// so later updates in the session are checked in full.
							JapeSession.putProperty(IGNORE_MODIFING_FIELDS, "NUBCOCP-CODCTABCOCONTRA");
							entity.setValueObject((EntityVO) originalVO);
						} finally {
							JapeSession.putProperty(IGNORE_MODIFING_FIELDS, null);
						}
					}
				}
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}
	
	/**
	 * Refuses the delete of a transfer leg that is followed by later transfers or locked by cash
	 * movements, writes the cash-register entries that undo it, and removes the cheque event
	 * recorded for it. Rows without NUMTRANSF only get the closing-routine flag set.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {

			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal numTransf = (BigDecimal) vo.getProperty("NUMTRANSF");

			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			
			// The closing-routine flag is set to "0" here, just as afterUpdate does, while
			// beforeInsert sets it to "A".
			RotinaFechamentoHelper.setRotinaFechamentoCtb(jdbc, "0");

			if (numTransf != null) {
				
				BigDecimal nuBco = (BigDecimal) vo.getProperty("NUBCO");
				
				// Follows the TGFTRC rows of this transfer to other transfers of the same NUFIN
				// whose movement is dated later. Any match blocks the delete, and the error names
				// the highest such NUBCO so that deletion can start from there.
				BigDecimal maxNubco = NativeSql.getBigDecimal("MAX(otherM.NUBCO)", "TGFTRC thisT, TGFTRC otherT, TGFMBC thisM, TGFMBC otherM",
						"thisM.NUBCO = ? AND thisT.NUMTRANSF = thisM.NUMTRANSF AND otherT.NUFIN = thisT.NUFIN AND otherM.NUBCO = otherT.NUBCOORIG AND otherM.DTLANC > thisM.DTLANC", nuBco);
				
				if(maxNubco != null){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06777", new Exception(
							"Não é possível excluir essa tranferência pois já houve outras transferências posteriores a essa para esse mesmo título, tente começar a deleção pela última transferência (Núm. Único Bancário: "+
							maxNubco + ")"));
				}
				
				final BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
				DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);

				boolean ignorarValidacaoCaixa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.movimento.bancario.ignorar.validacao.caixa", false);

				// Without the session flag that skips this check, a user whose manager types do
				// not include "F" cannot delete a row that has cash movements of type "B".
				if (!ignorarValidacaoCaixa && UsuarioUtil.getTiposDeGerente(codUsuLogado).indexOf("F") < 0
						&& CaixaHelper.existeMovimentoCaixa("B", vo.asBigDecimal("NUBCO"))) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04076",  new PersistenceException("Este lançamento possui movimentações de caixa. Pode ser excluído somente pelo Gerente Financeiro."));
				}
				
				// SE FOR GERENTE FINANCEIRO ESTORNA UM POSSIVEL MOVIMENTO - RECEITA QQ TIPO CONTA EXCETO CONTA CONTABIL 
				if(caixaVO == null && UsuarioUtil.getTiposDeGerente(codUsuLogado).indexOf("F") > 0){
					// Only the first cash movement linked to this NUBCO is reversed, and only once
					// its register has been closed; an open register belongs to its operator.
					Collection<DynamicVO> movimentosCaixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("MovimentacaoCaixa", "this.NUBCO = ?", new Object[] {vo.asBigDecimal("NUBCO")}));
					if(!movimentosCaixa.isEmpty()){
						DynamicVO movCaixaVO = movimentosCaixa.iterator().next();
						final DynamicVO caiVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ControleCaixa", new Object[]{movCaixaVO.asBigDecimal("NUCAIXA")});
						if(caiVO.asTimestamp("DTFECHAMENTO") == null){
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04077",  new Exception("O Caixa "+caiVO.asBigDecimal("NUCAIXA")+" está aberto! Somente o usuário que está logado no caixa tem permissão para excluir este Movimento Bancário."));
						}
						
						// The reversal takes the next cash movement number, worked out as the
						// current maximum NROUNICO in TGFMCX plus one; for example a maximum of 41
						// gives 42.
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql("SELECT");
						sql.appendSql(" MAX(NROUNICO) AS NROUNICO");
						sql.appendSql(" FROM TGFMCX");
						ResultSet rset = sql.executeQuery();
						BigDecimal nroUnico = null;
						if(rset.next()){
							nroUnico = rset.getBigDecimal("NROUNICO").add(BigDecimal.ONE);
						}
						JdbcUtils.closeResultSet(rset);
						
						// An incoming movement is reversed with sign -1 and any other with +1, so
						// the register entry offsets the original one.
						if(movCaixaVO.asInt("RECDESP") == RECEITA){
							CaixaHelper.gravarMovimentoCaixaEstorno(movCaixaVO, nroUnico, BigDecimal.ONE.negate());
						}else{
							CaixaHelper.gravarMovimentoCaixaEstorno(movCaixaVO, nroUnico, BigDecimal.ONE);
						}
					}
				}
				
				// SETAR MOVIMENTACAO NO CAIXA DO USUARIO - RECEITA QQ TIPO CONTA EXCETO CONTA CONTABIL 
				if(caixaVO != null && caixaVO.asInt("CODCTABCOINT") == vo.asInt("CODCTABCOINT")){
					// With an open register on this row's account, the deleted leg is posted back
					// with sign +1 and its own VLRLANC.
					CaixaHelper.gravarMovimentoCaixa(vo.asBigDecimal("NUBCO"), BigDecimal.ONE, vo.asBigDecimal("NUBCO"), "B", vo.asBigDecimal("VLRLANC"), codUsuLogado);
				}
				
				// The incoming leg of the same transfer is looked up so that, when it uses the
				// register's account, the same amount is posted with sign -1 under that leg's
				// NUBCO.
				String condition = "this.NUMTRANSF = ? AND this.RECDESP = 1";
				FinderWrapper finder = new FinderWrapper("MovimentoBancario", null, condition, new Object[] { numTransf });
				Collection ejbs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

				if (!ejbs.isEmpty()) {
					DynamicVO movimentoVO = (DynamicVO) ejbs.iterator().next();
					
					// SETAR MOVIMENTACAO NO CAIXA DO USUARIO - DESPESA QQ TIPO CONTA EXCETO CONTA CONTABIL 
					if(caixaVO != null && caixaVO.asInt("CODCTABCOINT") == movimentoVO.asInt("CODCTABCOINT")){
						CaixaHelper.gravarMovimentoCaixa(movimentoVO.asBigDecimal("NUBCO"), BigDecimal.ONE.negate(), movimentoVO.asBigDecimal("NUBCO"), "B", vo.asBigDecimal("VLRLANC"), codUsuLogado);
					}
				}

				// For ORIGMOV "T", the highest cheque event whose DETALHE text holds type "T" and
				// this transfer number is removed. The pattern is the number followed by a
				// wildcard, appended into the SQL text.
				if ("T".equals(vo.getProperty("ORIGMOV"))) {
					NativeSql sql = null;
					ResultSet rsEvento = null;
					try {
						sql = new NativeSql(jdbc);
						sql.appendSql("SELECT MAX(NUEVENTO) AS NUEVENTO");
						sql.appendSql(" FROM TGFECQ");
						sql.appendSql(" WHERE DETALHE LIKE '%tipo\":\"T\"%\"NUMTRANSF\":");
						sql.appendSql(numTransf + "%'");

						rsEvento = sql.executeQuery();
						BigDecimal numEvento = null;

						if (rsEvento.next() && rsEvento.getBigDecimal("NUEVENTO") != null) {
							numEvento = rsEvento.getBigDecimal("NUEVENTO");
							EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("EventosCheque", "NUEVENTO = ?", new Object[] { numEvento }));
						}
					} finally {
						JdbcUtils.closeResultSet(rsEvento);
						NativeSql.releaseResources(sql);
					}
				}
			}
		} catch (Exception e) {

			PersistenceException.throwMe(e);
		}

	}

	/**
	 * Stamps the user and the dates on every inserted movement. An outgoing transfer leg is also
	 * given RECDESP -1 and a transfer number, and is validated. Duplicate or inclusion logging
	 * runs when the parameter is on.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		setUsuario(vo);
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		
		RotinaFechamentoHelper.setRotinaFechamentoCtb(jdbc, "A");
		
		// A manual "F" row dated exactly at the value TimeUtils.getToday returns is given the
		// current date and time to the second in its place.
		if (vo.getUserObject() == null && "F".equals(vo.getProperty("ORIGMOV"))) {
			long today = TimeUtils.getToday();
			long dtlanc = vo.asTimestamp("DTLANC").getTime();
			if(today == dtlanc){
				vo.setProperty("DTLANC", TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy HH:mm:ss")));
			}
		}

		/**
		 * seta a Data/hora atual caso seja nulo
		 */
		Timestamp dtLanc = vo.asTimestamp("DTLANC");
		Timestamp now = TimeUtils.getNow();
		// A missing DTLANC is always replaced by now. For a row without userObject, a DTLANC on
		// today's date also becomes now, while a counterpart keeps the date copied from its
		// outgoing leg.
		if (dtLanc == null || (vo.getUserObject() == null && TimeUtils.compareOnlyDates(dtLanc, now) == 0)) {
			vo.setProperty("DTLANC", now);
		}
		// DTINCLUSAO is overwritten on every insert, whatever value the caller gave.
		vo.setProperty("DTINCLUSAO", now);

		// From here on only the outgoing leg of a transfer is handled; afterInsert builds the
		// incoming leg with RECDESP 1.
		if ((vo.getUserObject() == null) && (!"F".equals(vo.getProperty("ORIGMOV")))) {
			vo.setProperty("RECDESP", BigDecimalUtil.valueOf(-1L));
 
			// A reconciliation timestamp supplied with a reconciled row is reset to the value of
			// TimeUtils.getToday.
			if("S".equals(vo.getProperty("CONCILIADO")) && vo.asTimestamp("DHCONCILIACAO") != null){
				vo.setProperty("DHCONCILIACAO", new Timestamp(TimeUtils.getToday()));
			}
			
			// A transfer number the caller supplied is kept; otherwise a new one is drawn from the
			// TGFMBC_TRF sequence under a transaction lock, so that concurrent inserts do not get
			// the same number.
			if (vo.getProperty("NUMTRANSF") == null) {
				TgfNumKeyGen key = new TgfNumKeyGen("MovimentoBancario", "TGFMBC", "NUMTRANSF", "TGFMBC_TRF");
				key.setUseTxLock(true);
				BigDecimal numTransf = (BigDecimal) key.generateKey(new KeyGenerateEvent(event.getTargetDAO(), event.getJdbcWrapper(), (EntityVO) vo));
				vo.setProperty("NUMTRANSF", numTransf);
			}
						
			// Full validation with the date window checked, because a new row always counts as
			// having its launch date changed.
			validador(vo, jdbc, true);
			// The balance check applies only when the origin account is not active. In that case
			// the SALDO found by validaSaldo must be at least VLRLANC, or the insert fails.
			BigDecimal saldo = validaSaldo((BigDecimal) vo.getProperty("CODCTABCOINT"), (Timestamp) vo.getProperty("DTLANC"), jdbc);
			boolean codctabcoint = validaCodctabcoint((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);
			if (codctabcoint == false) {
				if (saldo.doubleValue() >= vo.asBigDecimal("VLRLANC").doubleValue()) {
				} else {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04078", new IllegalArgumentException("Não encontramos lançamentos conciliados originados do Financeiro para esta conta suficientes para este valor."));
				}
			}
				
			// validaTop returns true when no version of the chosen operation type exists up to the
			// day after DTLANC, and that aborts the insert.
			if (validaTop(vo, jdbc)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04079", new IllegalArgumentException("Não foi possível buscar a data mais recente para a TOP escolhida!"));
			}
		}
		// With the logging parameter on, each insert writes either a duplicity log or an inclusion
		// log.
		if (MGECoreParameter.getParameterAsBoolean("fin.gera.log.mov.bancario.duplicado")) {
			if (temDuplicidade(vo, jdbc)) {
				geraLogDuplicidade(vo);
			} else {
				geraLogInclusao(vo);
			}
		}
	}
	

	/**
	 * Checks every update against cash-movement locks and, for an outgoing leg, against the
	 * transfer rules, then copies the change onto the incoming leg unless the update came from
	 * bank reconciliation or from this listener itself.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();

		
		DynamicVO vo = (DynamicVO) event.getVo();

		// On an outgoing "T" leg the contra account always follows the destination account.
		if ("T".equals(vo.asString("ORIGMOV")) && vo.asInt("RECDESP") == -1) {
			vo.setProperty("CODCTABCOCONTRA", vo.getProperty("CODCTABCOINTDEST"));
		}

		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing("CONCILIADODEST")) {
			vo.setProperty("DTALTER", TimeUtils.getNow());
		}

		// A new operation type takes the DHALTER of its current TOP version as DHTIPOPER.
		if (modifingFields.isModifing("CODTIPOPER")) {
			DynamicVO topVO = TipoOperacaoUtils.getTopVO(vo.asBigDecimal("CODTIPOPER"));
			vo.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		}

		boolean validaMovimentacaoCaixa = false;
		// A missing ignore property reads as an empty list, so only the fixed list of harmless
		// fields below applies.
		String ignoredFields = StringUtils.getNullAsEmpty(JapeSession.getPropertyAsString(IGNORE_MODIFING_FIELDS));
		

        boolean callConciliacaoBancaria = JapeSession.getPropertyAsBoolean("chamado.pela.conciliacao.bancaria", Boolean.FALSE);

		
		Iterator<Map.Entry<String, Object[]>> ite = modifingFields.entrySet().iterator();
		while (ite.hasNext()) {
			String campo = ite.next().getKey();
			// Both lists are tested with indexOf on the joined text, so any field name that
			// appears inside them is skipped; for example "DATA" is found inside "PREDATA". The
			// loop stops at the first field not skipped.
			if (ignoredFields.indexOf(campo) > -1 || "CODUSU-DTALTER-CONCILIADO-DHCONCILIACAO-HISTORICO-PREDATA".indexOf(campo) != -1) {
				continue;
			}
			validaMovimentacaoCaixa = true;
			break;
		}

		// SOMENTE REGRA MUDANCA DE CAMPOS. EXCECOES TRATADAS ACIMA ATRAVES DO MODIFINGFIELDS LIST DO EVENTO
		if (validaMovimentacaoCaixa && CaixaHelper.existeMovimentoCaixa("B", vo.asBigDecimal("NUBCO"))) {
			// A row with cash movements of type "B" can only be changed in the skipped fields.
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04080",  new PersistenceException("Este lançamento possui movimentações de caixa. Não pode ser alterado."));
		}

		// Only the outgoing leg of a non-"F" transfer is validated again, and its date window is
		// checked only when DTLANC is among the changed fields.
		if (vo.asBigDecimal("RECDESP").intValue() < 0 && !"F".equals(vo.getProperty("ORIGMOV"))) {
			validador(vo, jdbc, event.getModifingFields().isModifing("DTLANC"));
		}

		setUsuario(vo);
		// Reavaliate is switched on after CODUSU, DTALTER, DHTIPOPER and the other fields set
		// above, so that those changes are taken into account.
		modifingFields.setReavaliate(true);

		// Propagation is skipped when the reconciliation flag is on, and also for a VO with
		// userObject, since that is the counterpart being saved from here and would otherwise
		// propagate back.
		if (!callConciliacaoBancaria && vo.getUserObject() == null && !"F".equals(vo.getProperty("ORIGMOV"))) {
			BigDecimal numTransf = (BigDecimal) vo.getProperty("NUMTRANSF");
			
			if (numTransf != null) {
				String condition = "this.NUMTRANSF = ? AND this.RECDESP = 1";
				FinderWrapper finder = new FinderWrapper("MovimentoBancario", null, condition, new Object[] { numTransf });
				Collection ejbs = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

				if (!ejbs.isEmpty()) {
					PersistentLocalEntity entity = (PersistentLocalEntity) ejbs.iterator().next();
					final DynamicVO newVO = (DynamicVO) entity.getValueObject();
					// Marking the counterpart stops its own beforeUpdate from propagating back to
					// this row.
					newVO.setUserObject(newVO);
					
					// The counterpart's CODUSU is changed only when a field that
					// atualizaAtributosVO copies over is being modified.
					if (modifingFields.isModifingAny("CODCTABCOINTDEST,CODLANCDEST,CONCILIADODEST,ORIGMOV,DTLANC,CODTIPOPER,NUMDOC,VLRLANC_DESTINO,HISTORICO,NUBCO,CODCTABCOINT")) {
						setUsuario(newVO);
					}

					atualizaAtributosVO(vo, newVO);

					try {
						// The cross-link fields are excluded from the counterpart's cash-movement
						// check for this save only, and the finally block restores the full check.
						JapeSession.putProperty(IGNORE_MODIFING_FIELDS, "NUBCOCP-CODCTABCOCONTRA");
						entity.setValueObject((EntityVO) newVO);
					} finally {
						JapeSession.putProperty(IGNORE_MODIFING_FIELDS, null);
					}
				}
			}
		}

		// When cheque traceability is in use, a move to "S" registers a reconciliation and a move
		// to "N" registers an unreconciliation.
		if(modifingFields.isModifing("CONCILIADO")){
			if("S".equals(vo.getProperty("CONCILIADO")) && RastreabilidadeChequeUtil.usaRastreabilidadeCheque()){
				RastreabilidadeChequeUtil.registrarConciliacao(vo);
			}
		}
		
		if(modifingFields.isModifing("CONCILIADO")){
			if("N".equals(vo.getProperty("CONCILIADO")) && RastreabilidadeChequeUtil.usaRastreabilidadeCheque()){
				RastreabilidadeChequeUtil.registrarDesconciliacao(vo);
			}		
		}
		
		// Moving CONCILIADO back to "N" always clears the reconciliation timestamp.
		if (modifingFields.isModifing("CONCILIADO") && modifingFields.getNewValue("CONCILIADO").equals("N")) {
			vo.setProperty("DHCONCILIACAO", null);
		}
		
		// On update only duplicates are logged, and no inclusion log is written.
		if (MGECoreParameter.getParameterAsBoolean("fin.gera.log.mov.bancario.duplicado")) {
			if (temDuplicidade(vo, jdbc)) {
				geraLogDuplicidade(vo);
			}
		}
		
		
	}

	/**
	 * Reports whether some other row with ORIGMOV 'F' matches this one on launch day, account,
	 * NUMDOC, VLRLANC and RECDESP. It returns false when the count is zero or no row comes back.
	 */
	private boolean temDuplicidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		boolean duplicado = false;
		NativeSql queDuplicidade = null;
		ResultSet rsDuplicidade = null;
		try {
			queDuplicidade = new NativeSql(jdbc);
			queDuplicidade.appendSql("SELECT COUNT(*) AS QTD ");
			queDuplicidade.appendSql("  FROM TGFMBC ");
			// truncdate compares the two launch dates at day level, so movements at 09:00 and at
			// 17:00 on the same day count as duplicates.
			queDuplicidade.appendSql(" WHERE truncdate(DTLANC) = truncdate(:DTLANC) ");
			queDuplicidade.appendSql("   AND CODCTABCOINT = :CODCTABCOINT ");
			queDuplicidade.appendSql("   AND NUMDOC = :NUMDOC ");
			queDuplicidade.appendSql("   AND VLRLANC = :VLRLANC ");
			queDuplicidade.appendSql("   AND RECDESP = :RECDESP ");
			// NUBCO <> :NUBCO leaves the row under change out of its own count.
			queDuplicidade.appendSql("   AND NUBCO <> :NUBCO ");
			queDuplicidade.appendSql("   AND ORIGMOV = 'F' ");

			queDuplicidade.setNamedParameter("DTLANC", vo.asTimestamp("DTLANC"));
			queDuplicidade.setNamedParameter("CODCTABCOINT", vo.asBigDecimal("CODCTABCOINT"));
			queDuplicidade.setNamedParameter("NUMDOC", vo.asBigDecimal("NUMDOC"));
			queDuplicidade.setNamedParameter("VLRLANC", vo.asBigDecimal("VLRLANC"));
			queDuplicidade.setNamedParameter("RECDESP", vo.asBigDecimal("RECDESP"));
			queDuplicidade.setNamedParameter("NUBCO", vo.asBigDecimal("NUBCO"));

			rsDuplicidade = queDuplicidade.executeQuery();
			if (rsDuplicidade.next() && rsDuplicidade.getBigDecimal("QTD").compareTo(BigDecimal.ZERO) != 0) {
				duplicado = true;
			}
		} finally {
			NativeSql.releaseResources(queDuplicidade);
			JdbcUtils.closeResultSet(rsDuplicidade);
		}
		return duplicado;
	}

	/**
	 * Writes the key fields of a suspected duplicate through ComercialUtils.printStackTraceLog; it
	 * changes nothing in the data.
	 */
	private void geraLogDuplicidade(DynamicVO vo) {
		StringBuffer log = new StringBuffer();
		log.append("[LOG DUPLICIDADE MOVIMENTO BANCARIO ");
		log.append("NUBCO: " + vo.asBigDecimal("NUBCO") + " | ");
		log.append("NUMDOC: " + vo.asBigDecimal("NUMDOC") + " | ");
		log.append("VLRLANC: " + vo.asBigDecimal("VLRLANC") + " | ");
		log.append("RECDESP: " + vo.asBigDecimal("RECDESP") + " | ");
		log.append("DTLANC: " + vo.asTimestamp("DTLANC") + " | ");
		log.append("CODCTABCOINT: " + vo.asBigDecimal("CODCTABCOINT") + "]");

		ComercialUtils.printStackTraceLog(log.toString());
	}

	/**
	 * Same layout as the duplicity log with an inclusion header, written for inserts that found no
	 * duplicate.
	 */
	private void geraLogInclusao(DynamicVO vo) {
		StringBuffer log = new StringBuffer();
		log.append("[LOG INCLUSAO MOVIMENTO BANCARIO ");
		log.append("NUBCO: " + vo.asBigDecimal("NUBCO") + " | ");
		log.append("NUMDOC: " + vo.asBigDecimal("NUMDOC") + " | ");
		log.append("VLRLANC: " + vo.asBigDecimal("VLRLANC") + " | ");
		log.append("RECDESP: " + vo.asBigDecimal("RECDESP") + " | ");
		log.append("DTLANC: " + vo.asTimestamp("DTLANC") + " | ");
		log.append("CODCTABCOINT: " + vo.asBigDecimal("CODCTABCOINT") + "]");

		ComercialUtils.printStackTraceLog(log.toString());
	}

	/**
	 * Sets the closing-routine flag back to "0" once an update has finished, using the facade's
	 * JDBC wrapper instead of the event's.
	 */
	@Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		RotinaFechamentoHelper.setRotinaFechamentoCtb(dwfFacade.getJdbcWrapper(), "0");
    }



	/**
	 * Builds the incoming leg from the outgoing one. The destination account, launch code and
	 * reconciliation flag become the counterpart's own fields, and RECDESP is fixed at 1. NUBCOCP
	 * and CODCTABCOCONTRA point back at the outgoing row.
	 */
	private void atualizaAtributosVO(DynamicVO vo, DynamicVO newVO) throws Exception {
		newVO.setProperty("CODCTABCOINT", vo.getProperty("CODCTABCOINTDEST"));
		newVO.setProperty("CODLANC", vo.getProperty("CODLANCDEST"));
		newVO.setProperty("CONCILIADO", vo.getProperty("CONCILIADODEST"));
		newVO.setProperty("RECDESP", BigDecimalUtil.valueOf(1L));
		newVO.setProperty("ORIGMOV", vo.getProperty("ORIGMOV"));
		newVO.setProperty("DTLANC", vo.getProperty("DTLANC"));
		newVO.setProperty("CODTIPOPER", vo.getProperty("CODTIPOPER"));
		// DHTIPOPER is left null on the counterpart; on the outgoing leg it is filled by
		// beforeUpdate when CODTIPOPER changes.
		newVO.setProperty("DHTIPOPER", null);
		newVO.setProperty("NUMDOC", vo.getProperty("NUMDOC"));
		// The counterpart's value is the converted VLRLANC_DESTINO rounded to four places; for
		// example 33.33333 becomes 33.3333.
		newVO.setProperty("VLRLANC", BigDecimalUtil.getRounded(vo.asBigDecimal("VLRLANC_DESTINO"), 4));
		newVO.setProperty("HISTORICO", vo.getProperty("HISTORICO"));
		newVO.setProperty("NUBCOCP", vo.getProperty("NUBCO"));
		newVO.setProperty("CODCTABCOCONTRA", vo.getProperty("CODCTABCOINT"));
	}

	/**
	 * Stamps the session's required logged-user property into CODUSU.
	 */
	private void setUsuario(DynamicVO vo) throws Exception {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
	}


	/**
	 * Returns true only when the account exists and its EXCLUSIVA column is "S"; a missing account
	 * gives false.
	 */
	private boolean validaBooCta(BigDecimal conta, JdbcWrapper jdbcWrapper) throws Exception {
		boolean validadorIntCta = false;

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT *");
		sql.append(" FROM TSICTA ");
		sql.append(" WHERE (CODCTABCOINT = ?)");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, conta);

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			if (rs.getString("EXCLUSIVA").equals("S")) {
				validadorIntCta = true;

			}

		}
		rs.close();

		return validadorIntCta;
	}

	/**
	 * Returns the LOGICO value of the TRANSFMBEXC parameter for this user or for user 0, taken
	 * from the first row the database returns, and null when neither exists.
	 */
	private String validaBooExclusiva(BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws Exception {
		String exclusivo = null;

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT *");
		sql.append(" FROM TSIPAR");
		sql.append(" WHERE CHAVE = 'TRANSFMBEXC'");
		sql.append(" AND (CODUSU = ? OR CODUSU = 0)");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, codUsu);

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			exclusivo = rs.getString("LOGICO");

		}

		rs.close();
		return exclusivo;
	}

	/**
	 * Returns the account's CODEMP, or zero when the account or its company is missing.
	 */
	private BigDecimal validaCodEmp(BigDecimal Conta, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal codEmp = BigDecimal.ZERO;

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT CODEMP");
		sql.append(" FROM TSICTA ");
		sql.append(" WHERE (CODCTABCOINT = ?)");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, Conta);

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			codEmp = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEMP"));
		}
		rs.close();

		return codEmp;
	}

	/**
	 * Returns the account's CODMOEDA, with zero for no currency; an unknown account or a null
	 * column also gives zero.
	 */
	private BigDecimal validaCodMoeda(BigDecimal conta, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal codMoeda = BigDecimal.ZERO;

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT CODMOEDA");
		sql.append(" FROM TSICTA ");
		sql.append(" WHERE (CODCTABCOINT = ?)");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, conta);

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			codMoeda = rs.getBigDecimal("CODMOEDA");
		}
		if (codMoeda == null) {
			codMoeda = BigDecimal.ZERO;
		}
		rs.close();

		return codMoeda;
	}

	/**
	 * True when COUNT finds the account with ATIVA = 'S'; a null account code matches no row, so
	 * it gives false.
	 */
	private boolean validaCodctabcoint(BigDecimal codConta, JdbcWrapper jdbcWrapper) throws Exception {

		boolean validadorCodctabcoint = false;

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT");
		sql.append(" COUNT(1)");
		sql.append(" FROM TSICTA ");
		sql.append(" WHERE ATIVA = 'S' AND CODCTABCOINT = ?");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, codConta);

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			BigDecimal quantidade = rs.getBigDecimal(1);
			if (quantidade != null && quantidade.signum() != 0) {
				// Conta ativa.
				validadorCodctabcoint = true;
			}
		}

		rs.close();

		return validadorCodctabcoint;
	}

	/**
	 * Returns the SALDO of the first row the database returns among reconciled incoming movements
	 * of this account with a positive balance dated up to dtlanc, or zero when there are none.
	 */
	private BigDecimal validaSaldo(BigDecimal codctabcoint, Timestamp dtlanc, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal saldo = BigDecimalUtil.valueOf(0L);

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT *");
		sql.append(" FROM TGFMBC ");
		sql.append(" WHERE CODCTABCOINT = ?");
		sql.append(" AND SALDO > 0");
		sql.append(" AND RECDESP = 1");
		sql.append(" AND CONCILIADO = 'S'");
		sql.append(" AND DTLANC <= ?");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, codctabcoint);
		pstm.setTimestamp(2, dtlanc);

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			saldo = rs.getBigDecimal("SALDO");
		}

		rs.close();

		return saldo;
	}

	/**
	 * Inverted result: true means no version of CODTIPOPER with DHALTER up to one day after DTLANC
	 * exists, and false means one was found.
	 */
	private boolean validaTop(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
		boolean validador = true;

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT *");
		sql.append(" FROM TGFTOP T");
		sql.append(" WHERE T.CODTIPOPER = ?");
		sql.append(" AND T.DHALTER = (SELECT MAX(T.DHALTER)");
		sql.append(" FROM TGFTOP T");
		sql.append(" WHERE T.CODTIPOPER = ?");
		sql.append(" AND T.DHALTER <= ?)");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

		pstm.setBigDecimal(1, vo.asBigDecimal("CODTIPOPER"));
		pstm.setBigDecimal(2, vo.asBigDecimal("CODTIPOPER"));

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(vo.asTimestamp("DTLANC").getTime());
		// The bound is moved one day ahead, so a version changed later on the launch day itself
		// still counts; for DTLANC at 10:00 on the 5th, versions up to 10:00 on the 6th are
		// accepted.
		cal.add(Calendar.DATE, 1);

		pstm.setTimestamp(3, new Timestamp(cal.getTimeInMillis()));

		ResultSet rs = pstm.executeQuery();

		if (rs.next()) {
			validador = false;
		}
		rs.close();

		return validador;
	}

	/**
	 * Checks the outgoing leg of a transfer: accounts, exclusivity, currencies, the operator's
	 * cash account and the date window. It also sets VLRLANC_DESTINO. Every failure comes back out
	 * through PersistenceException.throwMe.
	 */
	private void validador(DynamicVO vo, JdbcWrapper jdbc, boolean dataLancModificada) throws Exception {
		try {

			int codUsuarioLogado = ((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado")).intValue();

			// Both limits are read per logged user and are given in days relative to today.
			BigDecimal diasRetro = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diasretroacao", codUsuarioLogado);
			BigDecimal diasFuturo = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos", codUsuarioLogado);

			// Valida se a conta de origem está ativa.
			boolean codctabcoint = validaCodctabcoint((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);
			if (codctabcoint == false) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04081", new IllegalArgumentException("Conta de origem deve estar Ativa."));
			}

			// A null destination skips this check because of the second condition, even though
			// validaCodctabcoint reports false for it.
			boolean codctabcointdest = validaCodctabcoint((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);
			if (codctabcointdest == false && vo.getProperty("CODCTABCOINTDEST") != null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04082", new IllegalArgumentException("Conta de destino deve estar Ativa."));
			}

			// Exclusivity only blocks the transfer when the user's parameter is "S", both accounts
			// are exclusive and their companies differ.
			String booTransExclusiva = validaBooExclusiva((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"), jdbc);
			boolean booCtaOrigExclusiva = validaBooCta((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);
			BigDecimal intCtaOrigCodEmp = validaCodEmp((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);

			boolean booCtaDestExclusiva = validaBooCta((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);
			BigDecimal intCtaDestCodEmp = validaCodEmp((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);

			if ("S".equals(booTransExclusiva) && (booCtaDestExclusiva && booCtaOrigExclusiva) && (intCtaDestCodEmp.intValue() != intCtaOrigCodEmp.intValue())) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04083", new IllegalArgumentException("As empresas das contas de origem/destino devem ser iguais ou uma das contas não pode ser exclusiva."));
			}

			BigDecimal intCtaOrigCodMoeda = validaCodMoeda((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);
			BigDecimal intCtaDestCodMoeda = validaCodMoeda((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);

			// At most one of the two accounts may carry a currency. With no currency on either
			// side VLRMOEDA must not be positive, and with exactly one it must be nonzero, which
			// keeps the divide below from running with zero.
			if (intCtaOrigCodMoeda.intValue() != 0 && intCtaDestCodMoeda.intValue() != 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04084", new IllegalArgumentException("Uma das contas deve ser sem moeda."));

			} else if (intCtaOrigCodMoeda.intValue() == 0 && intCtaDestCodMoeda.intValue() == 0) {
				if (vo.asBigDecimalOrZero("VLRMOEDA").doubleValue() > 0) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04086", new IllegalArgumentException("Valor de Moeda deve ser zero."));
				}

			} else if (vo.asBigDecimalOrZero("VLRMOEDA").doubleValue() == 0.00) {

				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04085", new IllegalArgumentException("Valor de Moeda deve ser maior que zero."));
			}

			// A destination in foreign currency divides and an origin in foreign currency
			// multiplies; for example VLRLANC 500 with VLRMOEDA 5 gives 100 in the first case and
			// 2500 in the second.
			if (intCtaDestCodMoeda.intValue() != 0) {
				vo.setProperty("VLRLANC_DESTINO", vo.asBigDecimal("VLRLANC").divide(vo.asBigDecimal("VLRMOEDA"), mathCtx));
			} else if (intCtaOrigCodMoeda.intValue() != 0) {
				vo.setProperty("VLRLANC_DESTINO", vo.asBigDecimal("VLRLANC").multiply(vo.asBigDecimal("VLRMOEDA"), mathCtx));
			} else {
				vo.setProperty("VLRLANC_DESTINO", vo.asBigDecimal("VLRLANC"));
			}

			// Two separate equality checks: the launch codes and then the accounts of origin and
			// destination must differ.
			if (vo.asBigDecimal("CODLANC").equals(vo.asBigDecimal("CODLANCDEST"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04087", new IllegalArgumentException("Lançamento de origem deve ser diferente do destino!"));
			}
			if (vo.asBigDecimal("CODCTABCOINT").equals(vo.asBigDecimal("CODCTABCOINTDEST"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04088", new IllegalArgumentException("Conta de origem deve ser diferente do destino!"));
			}
			DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

			// A user with an open cash register must use that register's account on one side of
			// the transfer.
			if (caixaVO != null && (vo.asInt("CODCTABCOINT") != caixaVO.asInt("CODCTABCOINT")) && (vo.asInt("CODCTABCOINTDEST") != caixaVO.asInt("CODCTABCOINT"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04089",  new PersistenceException("Voce é um operador de caixa e possui uma conta, por isso uma das contas deve ser igual a sua!"));
			}

			if (dataLancModificada) {
				GregorianCalendar dataRetro = new GregorianCalendar();
				GregorianCalendar dataFuturo = new GregorianCalendar();
				// The window runs from today minus diasRetro to today plus diasFuturo, compared by
				// date only; with 3 and 10 days on the 10th, launches from the 7th to the 20th are
				// accepted.
				dataRetro.add(GregorianCalendar.DAY_OF_MONTH, -diasRetro.intValue());
				dataFuturo.add(GregorianCalendar.DAY_OF_MONTH, diasFuturo.intValue());
				if (TimeUtils.compareOnlyDates(vo.asTimestamp("DTLANC"), new Timestamp(dataRetro.getTimeInMillis())) < 0
						|| TimeUtils.compareOnlyDates(vo.asTimestamp("DTLANC"), new Timestamp(dataFuturo.getTimeInMillis())) > 0) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04090", new IllegalArgumentException("A data de lançamento deve respeitar os parâmetros de \"Dias para Retroação\" e \"Dias para Lançamentos Futuros\"."));
				}
			}

			// Converts back to check the rounding. For example 10 / 4 gives 2.5, 2.5 × 4 gives 10,
			// and the difference is 0.
			BigDecimal correcaoValor = vo.asBigDecimalOrZero("VLRLANC_DESTINO").multiply(vo.asBigDecimalOrZero("VLRMOEDA"), mathCtx);
			BigDecimal diferenca = vo.asBigDecimalOrZero("VLRLANC").subtract(correcaoValor, mathCtx);
			// The back-converted value is compared with VLRLANC as doubles, only for a
			// foreign-currency destination; a mismatch is reported with the difference formatted
			// as currency.
			if (intCtaDestCodMoeda.intValue() != 0 && vo.asDouble("VLRLANC") != correcaoValor.doubleValue()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04091", new IllegalArgumentException("A conversão p/moeda está com diferença de " + BigDecimalUtil.toCurrency(diferenca)));
			}

		} catch (Exception e) {

			// Whatever the source of the failure, it reaches the caller through
			// PersistenceException.throwMe.
			PersistenceException.throwMe(e);
		}

	}

}
