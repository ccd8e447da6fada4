/*
 * Guards and side effects for persistence events on the Financeiro entity. The before-hooks
 * normalize fields, enforce which origins, states and calling routines may insert, change or
 * delete a title, and throw to stop the operation; the after-hooks do follow-up work once the row
 * is written. Most branches depend on flags the calling routine puts in JapeSession or
 * JapeSessionContext, so one event behaves differently under the central, renegotiation, reversal,
 * settlement or compensation flows. Two hand-offs go through the session: beforeUpdate stores
 * TGFRAF cleanup flags that afterUpdate consumes and resets, and beforeDelete stores a NUNOTA list
 * that afterDelete uses to refresh freight data.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AtualizacaoDadosFreteHelper;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaAgrupadaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Listener that reacts to Financeiro insert, update and delete events. It keeps no instance
 * fields, so all state shared between the before- and after-hooks of one operation travels through
 * JapeSession properties.
 */
public class FinanceiroListener extends PersistenceEventAdapter {

	private static final String NOME_INSTANCIA_RATEIO = "RateioRecDesp";
	/**
	 * Session key holding the source title's NUFIN as a String. When present, isTituloDuplicado
	 * treats the insert as a copy; beforeInsert resets fields and afterInsert may copy the
	 * source's rateio. Both parse the String into a BigDecimal.
	 */
	private static final String NOME_PROPRIEDADE_OLD_NUFIN = "Financeiro.old.NUFIN";
	/**
	 * Session key with the source title's NOSSONUM. On a copy, beforeInsert clears NOSSONUM when
	 * it equals this value, so the copy does not reuse the source's bank number.
	 */
	private static final String NOME_PROPRIEDADE_OLD_NOSSONUM = "Financeiro.old.NOSSONUM";
	/**
	 * Session key whose value must be the String "true" to mark a copied title as RATEADO=S and to
	 * have afterInsert copy the source's rateio rows onto it.
	 */
	private static final String NOME_PROPRIEDADE_DUPLICAR_RATEIO = "Financeiro.duplicar.rateio";
	/**
	 * Session key that must hold "S" before a cheque-return title may be reversed in beforeDelete
	 * or pass the deletion check in cancelarDevolucaoCheque.
	 */
	private static final String PODEEXCLUIR_DEVCHEQUE = "Financeiro.podeExcluir.DevCheque";
	private static final String PODEEXCLUIR_BPO = "Financeiro.podeExcluir.BPO";
	/**
	 * Session key that, when true, makes validarVendaDireta skip its direct-sale contract check.
	 */
	private static final String NOME_PROPRIEDADE_NAO_VALIDAR_VENDA = "Financeiro.naoValidar.VendaDireta";
	
	/**
	 * Client event name under which the XML of pending limit or budget releases (liberações) is
	 * sent back by beforeInsert and beforeUpdate.
	 */
	private static final String LIMITE_FINANCEIRO_CLIENT_EVENT = "br.com.meldaria.mgefin.financeiro.LibLimite";
	/**
	 * Client event name used by validaNumero to send a non-blocking warning about a repeated
	 * document number.
	 */
	private static final String NUMERACAO_FINANCEIRO_CLIENT_EVENT = "br.com.meldaria.mgefin.avisa.validacao.numero.financeiro";

	/**
	 * Codes read from the com.validacao.limite.credito parameter in validarGrupoLimeteDeCredito. A
	 * value of 0 disables the group credit check. Values 2 and 4 include provisioned titles
	 * (PROVISAO 'S'), and 2 also limits the query to a monthly window.
	 */
	private static final int VAL_LIM_CRED_NAO_VALIDA = 0;
	private static final int VAL_LIM_CRED_RECEBER_PROV_MENSAL = 2;
	private static final int VAL_LIM_CRED_RECEBER_PROV = 4;

	/**
	 * CODMODDOC value a TOP must carry for validaChaveCte and isFinanceiroCte to treat the title
	 * as a CT-e document.
	 */
	private static final int COD_MOD_DOC_CTE = 57;
	
	
	/**
	 * Key da property na JapeSession na qual deve ser colocada uma Collection de NUNOTA dos cabeçalhos
	 * que terão seus dados do frete atualizados em campos da TGFCAB devido a remoção de um Financeiro de CTE.
	 * <br><br>
	 * A Collection deverá ter o NUNOTA dos cabeçalhos contendo BigDecimals.
	 */
	private static final String NOTAS_DELETADAS_FRETE_NOTA_FIN = "br.com.meldaria.mgefin.notas.deletadas.FreteNotaFinanceiro";
	
	public static final String MENSAGEM_METAS_CLIENT_EVENT = "br.com.meldaria.mgefin.mensagem.metas";
	
	/**
	 * Runs after the row is gone. It refreshes freight data for the notes whose
	 * FreteNotaFinanceiro links were removed by atualizaDadosFreteDevidoRemocaoFinanceiro in
	 * beforeDelete. Nothing happens when that method stored no list.
	 */
	@SuppressWarnings("unchecked")
	public void afterDelete( PersistenceEvent event ) throws Exception {
		
		List<BigDecimal> notas = (List<BigDecimal>) JapeSession.getProperty(NOTAS_DELETADAS_FRETE_NOTA_FIN, null);
		
		if (notas != null && !notas.isEmpty()) {
			// The helper is told which notes to handle first, and then recomputes their freight
			// data and marks their freight orders as pending with "S". The order of these three
			// calls matters: the update calls work on the notes added before them.
			AtualizacaoDadosFreteHelper atualizacaoDadosFreteHelper = new AtualizacaoDadosFreteHelper(EntityFacadeFactory.getDWFFacade());
			
            atualizacaoDadosFreteHelper.addDadosFreteNota(notas);
            atualizacaoDadosFreteHelper.atualizarDadosFreteNota();
            atualizacaoDadosFreteHelper.atualizarPendentePedidoFrete(notas, "S");
        }
	}
	
	/**
	 * After a copied title is stored, copies the source's rateio when requested, updates the
	 * budget commitment, and computes the present value. It runs after the insert so the new row,
	 * with its generated NUFIN, exists for these follow-up writes.
	 */
	@SuppressWarnings("unchecked")
    public void afterInsert( PersistenceEvent event ) throws Exception{
		String oldNuFin = (String)JapeSession.getProperty(NOME_PROPRIEDADE_OLD_NUFIN);
		boolean duplicarRateio = "true".equals( (String)JapeSession.getProperty(NOME_PROPRIEDADE_DUPLICAR_RATEIO) );		
		
		//Duplicar o rateio somente caso esteja habilitada a flag.
		if( duplicarRateio && oldNuFin != null ){
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// The source title is reloaded by the NUFIN saved as a String in the session. The
			// rateio is then copied from it onto the VO that was just inserted.
			FinanceiroVO financeiroOrigemVO = (FinanceiroVO)entityFacade.findEntityByPrimaryKeyAsVO( "Financeiro", new Object[] { BigDecimalUtil.valueOf( oldNuFin ) }, FinanceiroVO.class );
			DynamicVO financeiroDuplicadoVO = (DynamicVO) event.getVo();
			FinanceiroUtils.duplicarRateio( financeiroOrigemVO, financeiroDuplicadoVO );
		}
		
		// Financeiro Provisao
		atualizacaoCompromisso((DynamicVO) event.getVo());
		
		// null stands where beforeUpdate passes the modifying fields, because an insert has no
		// prior state to compare against.
		CalculoValorPresente.calculaValorPresente((DynamicVO) event.getVo(), null);
	}

	

	/**
	 * Runs the commitment update again with the saved values. It then lets limparTGFRAF apply the
	 * TGFRAF cleanup that tratarAbatimento decided on during beforeUpdate of the same operation.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
		
		atualizacaoCompromisso((DynamicVO) event.getVo());
		
		limparTGFRAF(event);
	}

	/**
	 * Removes pending TGFRAF change records for this title according to two session flags set by
	 * tratarAbatimento. It resets both flags afterwards, so a later update in the same session
	 * does not inherit them.
	 */
	private void limparTGFRAF(PersistenceEvent event) throws Exception {
		
		boolean limparRAFAbatimento = JapeSession.getPropertyAsBoolean("limpar.tgfraf.abatimento", false);
		boolean limparRAFAbatimentoCan = JapeSession.getPropertyAsBoolean("limpar.tgfraf.abatimento.cancelado", false);
		
		if (limparRAFAbatimento || limparRAFAbatimentoCan){

			// Builds the IN list from the flags. With both on it becomes
			// 'ABATIMENTO','ABATIMENTOCAN'; with only the first on, 'ABATIMENTO'; with only the
			// second on, 'ABATIMENTOCAN'.
			String campo =  (limparRAFAbatimento && limparRAFAbatimentoCan)? "'ABATIMENTO','ABATIMENTOCAN'" : (limparRAFAbatimento ? "'ABATIMENTO'": "'ABATIMENTOCAN'");

			// NUREMESSA IS NULL limits the removal to records not yet attached to a remittance.
			// Records already sent to the bank stay as history.
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("RegistroAlteracaoFinanceiro", String.format("this.NUFIN=? AND this.CAMPO IN (%s) AND NUREMESSA IS NULL", campo), new Object[] { ((DynamicVO) event.getVo()).asBigDecimal("NUFIN")}));
		}
		
		
		// The flags are reset even when neither was set, so each update starts from false unless
		// tratarAbatimento sets them again.
		JapeSession.putProperty("limpar.tgfraf.abatimento", false);
		JapeSession.putProperty("limpar.tgfraf.abatimento.cancelado", false);
	}
	
	/**
	 * Validates whether the title may be deleted and removes or rewinds records that depend on it:
	 * taxes, freight settlements, remittances, rateio titles, BPO repasses and cheque returns.
	 * Each check throws to abort the delete. The calling-routine flags read below decide which
	 * checks apply.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO financeiroVO = (DynamicVO) event.getVo();
		
		// The property value must be exactly "S"; any other value, or a missing one, skips the
		// reversal.
		boolean podeExcluirDevCheque = "S".equals( JapeSession.getPropertyAsString(PODEEXCLUIR_DEVCHEQUE) );
		
		//Verificar se ha necessidade de estornar a despesa por devolução de cheque.
		if (podeExcluirDevCheque) {
			// An expense (RECDESP -1) with a positive NUDEV is the expense generated by a cheque
			// return. Its settlement is undone before the rest of the delete continues.
			if( financeiroVO.asInt("RECDESP") == -1 && financeiroVO.asInt("NUDEV") > 0 ) // Despesa por devolução de cheque
				estornoDespesaDevCheque(financeiroVO);
		} 			
			
		
		//Títulos baixados cujo pedido provisionado não pode ser alterado.
		if( financeiroVO.asTimestamp("DHBAIXA") != null && !ItemFaturadoHelper.podeAlterarPedidoProvisionado( financeiroVO.asBigDecimal("NUNOTA") ) ) {
			
			// A settled title whose provisioned order cannot be changed is blocked, unless it is a
			// negative-NUFIN provision tied to a note. For example, NUFIN 500 is blocked, while
			// NUFIN -3 with NUNOTA 10 goes on to the next check.
			if( financeiroVO.asLong("NUFIN") >= 0 || BigDecimalUtil.isEmpty( financeiroVO.asBigDecimal("NUNOTA") ) )
				throw new MGEModelException("Este lançamento já foi baixado.\n" +
											"Não pode ser excluído!");
			
			// Even a provision row is blocked when its order has already been partly invoiced.
			if( ItemFaturadoHelper.pedidoParcFaturado( financeiroVO.asBigDecimal("NUNOTA"), true ) )
				throw new MGEModelException("Este lançamento já foi baixado.\n" +
											"Não pode ser excluído!");
		
			//Caso seja um registro provisionado <=a zero e gerado direto pela nota deveremos usar o CentralFinanceiro
			String chave = "permite.alterar.pedido.com.provisao.baixada_" + String.valueOf( financeiroVO.asBigDecimal("NUNOTA") );
			// The session key includes the NUNOTA, so the reprovisioning is scheduled at most once
			// per note per session, even when several provision rows of that note are deleted.
			if( !JapeSession.getPropertyAsBoolean( chave, Boolean.FALSE ) ) {
				// Provisioning is rerun for the note only after the current transaction commits
				// successfully. It runs in its own session and transaction, so a failure there is
				// printed and does not undo the delete that already committed.
				TXManagerUtil.addOnSucessListener( new Runnable() {
					public void run() {
						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
									centralFinanceiro.execProvisaoFin( financeiroVO.asBigDecimal("NUNOTA") );
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closing in finally releases the session opened for the deferred job
							// even when execProvisaoFin throws.
							JapeSession.close(hnd);
						}
					}
				});
				JapeSession.putProperty(chave, Boolean.TRUE);
			}
		}
		

		
		// Each flag below defaults to false when its property is absent. Some are read from
		// JapeSessionContext and others from JapeSession, so the caller must set each one in the
		// same store it is read from.
		boolean chamadoPelasCentrais = false;
		Boolean central = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda");
		if ( central != null ) {
			chamadoPelasCentrais = central.booleanValue();
		}
		boolean chamadoPelaBaixa = false;
		Boolean baixa = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.fin.FinanceiroListener");
		if ( baixa != null ) {
			chamadoPelaBaixa = baixa.booleanValue();
		}
		boolean chamadoPelaRenegociacao = false;
		Boolean renegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao");
		if ( renegociacao != null ) {
			chamadoPelaRenegociacao = renegociacao.booleanValue();
		}
		boolean chamadoPeloAdiantamento = false;
		Boolean adiantamento = (Boolean) JapeSession.getProperty("br.com.meldaria.com.AdiantamentoEmprestimo");
		if ( adiantamento != null ) {
			chamadoPeloAdiantamento = adiantamento.booleanValue();
		}
		
		boolean chamadoPelaCompensacaoFinanceira = false;
		Boolean compensacaoFinanceira = (Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira");
		if ( compensacaoFinanceira != null ) {
			chamadoPelaCompensacaoFinanceira = compensacaoFinanceira.booleanValue();
		}
		
		boolean chamadoPeloAutorizadorAssincrono = false;
		Boolean autorizadorAssincrono = (Boolean) JapeSession.getProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono");
		if ( autorizadorAssincrono != null ) {
			chamadoPeloAutorizadorAssincrono = autorizadorAssincrono.booleanValue();
		}
		
		// Unlike the flags above, these reads supply a default and unbox the result directly.
		boolean ehEstorno = (Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE);
		boolean ehRenegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		boolean ehMovFinEdicao = ((String)JapeSession.getProperty("mov.financeiro.edicao","false")).equals( "true");
		
		// In the financial-movement editing screen, with the parameter for showing renegotiated
		// titles on, titles whose RECDESP is 0 cannot be deleted.
		if( ehMovFinEdicao ) {
			boolean paramVerTitRenegociados = MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");
			if( paramVerTitRenegociados && financeiroVO.asBigDecimal("RECDESP") != null && financeiroVO.asInt("RECDESP") == 0  ) {
				throw new Exception("Não é possível efetuar essa operação com títulos renegociados.");
			}
		}
		BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		String desdobDupl = financeiroVO.asString("DESDOBDUPL");
		// A DESDOBDUPL of "ZZ" marks an advance or loan. Outside renegotiation, reversal and the
		// advance routine it cannot be deleted here. Under financial compensation it is blocked
		// only when a settlement of type 'C' points to it.
		if ( !ehRenegociacao && !ehEstorno && "ZZ".equals(desdobDupl) && !chamadoPeloAdiantamento ) {
			if ( !chamadoPelaCompensacaoFinanceira ) {
				throw new MGEModelException( "Adiantamento/Empréstimo não pode ser excluído por esta tela!" );
			} else {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				Collection<DynamicVO> acertos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'C'", new Object[] { financeiroVO.asBigDecimal("NUFIN") }));
				if ( !acertos.isEmpty() ) {
					throw new MGEModelException( "Adiantamento/Empréstimo não pode ser excluído por esta tela!" );
				}
			}
		}
		
		// Titles with origin P and desdobramento CV belong to the agreement routine, and every
		// caller is blocked here, including the centrals and reversal.
		if ( "P".equals(financeiroVO.asString("ORIGEM")) && "CV".equals(financeiroVO.asString("DESDOBRAMENTO")) ) {
			throw new MGEModelException( "Títulos do tipo Convênio (Origem=Pessoal/Desdobramento=CV) só podem ser excluídos pela Rotina de Lançamento de Convênios no Módulo Pessoal." );
		}
		
		// When the delete is not coming from any of the listed routines, a title linked to a
		// foreign-trade import record (FinanComercioExterior) is blocked.
		if ( !chamadoPelaCompensacaoFinanceira && !chamadoPelaRenegociacao && !chamadoPelasCentrais && !chamadoPeloAdiantamento && !ehEstorno) {
			if ( existeLigacaoImportacao( (BigDecimal)financeiroVO.asBigDecimal("NUFIN") ) ) {
				throw new MGEModelException("Títulos originados por lançamentos de despesas no Processo de Importação só poderão ser excluídos no Processo de Importação que o originou.");
			}
		}
		
		// Outside renegotiation and reversal, a title tied to a note must be deleted through the
		// Central, unless its DESDOBDUPL is "K" or "F". A renegotiated title (NURENEG not zero)
		// cannot be deleted at all.
		if (!chamadoPelaRenegociacao && !ehEstorno) {
			if ( !chamadoPelasCentrais && !chamadoPelaCompensacaoFinanceira && !chamadoPeloAutorizadorAssincrono ) {
				// Autorizador chama a beforeDelete. Não deve validar o NUNOTA nesse caso
				if (financeiroVO.asInt("NUNOTA") != 0) {					
					// For example, NUNOTA 25 with DESDOBDUPL "A" throws, while the same note with
					// DESDOBDUPL "F" passes.
					if ( !"K".equals(desdobDupl) && !"F".equals(desdobDupl)  ) {
						throw new MGEModelException("Este lançamento pertence a uma nota.\n" +
													"Deve ser excluído pela Central!");
					}
				}
			}
			
			if (financeiroVO.asInt("NURENEG") != 0) {
				throw new MGEModelException("Este lançamento foi renegociado.\n" +
											"Não pode ser excluído!");
			}
		}
		
		if ( !chamadoPelasCentrais && !ehEstorno && !chamadoPelaCompensacaoFinanceira ) {
			validarVendaDireta(financeiroVO, desdobDupl);
		
			// getTiposDeGerente returns a String of manager-type letters. If it has no "F", the
			// user may not delete a title that has cash-register movements.
			if ( UsuarioUtil.getTiposDeGerente( codUsu ).indexOf( "F" ) < 0  ) {
				if ( CaixaHelper.existeMovimentoCaixa( "F", financeiroVO.asBigDecimal("NUFIN") ) ) {
					throw new MGEModelException("Este lançamento possui movimentações de caixa. Pode ser excluído somente pelo Gerente Financeiro!");
				}
			}
		}
		
		// Validações de Recebimento com Cartão
		RecebimentoComCartaoHelper.validarExclusaoFinanceiro(financeiroVO, ehRenegociacao);
		
		// Excluir o rateio parceiro.
		excluirRateioParceiro(financeiroVO, event.getJdbcWrapper());
		
		//Validar titulos referentes a devolucao de cheque conciliados.
		validarCancelamentoDevolucaoCheque(financeiroVO, event.getJdbcWrapper());
		
		// Excluir BPOs
		excluirBPOs(financeiroVO, event.getJdbcWrapper());
		
		// Runs after validarCancelamentoDevolucaoCheque, so the conciliation and commission checks
		// on the generated titles finish before the expense title is rewound and removed.
		cancelarDevolucaoCheque(financeiroVO);
		
		boolean defazLoteFdic = (Boolean)JapeSession.getProperty("br.com.meldaria.desfaz.lote.fdic", Boolean.FALSE);
		// A title created by FDIC lot generation can only be deleted when the lot-undo routine has
		// set the session flag. Otherwise the delete stops here.
		if (financeiroVO.asBigDecimal("IDLOTEFDIC") != null && defazLoteFdic == false ) {
			throw new MGEModelException("Título originado por 'Geração de Lote FDIC' só pode ser excluído 'Consulta Lote FDIC' botão desfazer.");
		}
		
		// Tax rows tied to the title are removed before the title itself, with the same -1
		// max-results setting that is used for the remittance rows below.
		FinderWrapper delIMF = new FinderWrapper("ImpostoFinanceiro", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") });
		delIMF.setMaxResults( -1 );
		EntityFacadeFactory.getDWFFacade().removeByCriteria( delIMF );
		
		excluirAcertoFrete(financeiroVO, event.getJdbcWrapper());
		
		CalculoValorPresente.validaExclusaoFinanceiro(financeiroVO);
		
		// OCORRENCIA_EXCLUSAO is read from the bank-account configuration (TGFCRAF). When it is
		// set, the title's FinanceiroRemessa rows are removed along with it.
		String ocorrenciaExclusao = (String)NativeSql.getColumnValue("OCORRENCIA_EXCLUSAO", "TGFCRAF", "CODCTABCOINT=?", new Object[] { financeiroVO.asBigDecimal("CODCTABCOINT") }, event.getJdbcWrapper());
		if ( ocorrenciaExclusao != null ) {
			FinderWrapper delRCI = new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") });
			delRCI.setMaxResults( -1 );
			EntityFacadeFactory.getDWFFacade().removeByCriteria( delRCI );
		}
		
		// The TGFRCI link check runs only when the JDBC dialect code is 1.
		if ( event.getJdbcWrapper().getDialect() == 1 ) {
			validarLigacaoFinanceiroRemessa(event);
		}
		
		// Must run before the row is gone. It collects the affected NUNOTAs into the session for
		// afterDelete.
		atualizaDadosFreteDevidoRemocaoFinanceiro(event.getJdbcWrapper(), financeiroVO);
		
		// During renegotiation, the load-order settlement entries for this NUFIN are also removed.
		if ( chamadoPelaRenegociacao ) {
			BaixaAgrupadaHelper.excluirAcertoOrdemCarga(event.getJdbcWrapper(), (BigDecimal)financeiroVO.asBigDecimal("NUFIN"));
		}
		
	}

	/**
	 * Método destinado a reverter a baixa por devolução de cheque.
	 */
	private void estornoDespesaDevCheque(DynamicVO financeiroVO) throws Exception, PersistenceException {
		
		EntityFacadeFactory.getDWFFacade();
		// The entity is loaded by NUFIN, with null read as zero. The event VO's settlement fields
		// are cleared and the whole VO is then written back, so other fields of the VO also
		// overwrite the entity's values.
		PersistentLocalEntity financeiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { financeiroVO.asBigDecimalOrZero("NUFIN") });
		
		financeiroVO.setProperty( "DHBAIXA", null );
		financeiroVO.setProperty( "VLRBAIXA", null );
		// CODTIPOPERBAIXA is set to zero instead of null, while DHBAIXA and VLRBAIXA become null.
		financeiroVO.setProperty( "CODTIPOPERBAIXA", BigDecimal.ZERO );
		
		financeiro.setValueObject( (EntityVO) financeiroVO );
	}

	/**
	 * Esse método servirá para excluir os registro da tabela TGFFRE (AcertoFrete)
	 * <br>
	 * Por se tratar de uma entidade que é usada para gerar uma pendência de baixa em algumas situações devemos atenta-se à essas situações
	 * <br>
	 * Faremos isso verificando se não existe situações prevista anteriormente para então excluir o registro
	 * <br>
	 * - Verificar se o título não é um acerto de pendência de baixa parcial<br>
	 * - Fazer essa verificação varia de acordo com o parâmetro.<br>
	 * 
	 * */
	private void excluirAcertoFrete(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {

		// Unless the parameter allows it, a title that is itself a partial-settlement pending
		// entry (TGFFRE row with TIPACERTO 'P') cannot be deleted. The user must reverse the
		// original title instead.
		if( !MGECoreParameter.getParameterAsBoolean("wms.permite.exclusao.financeiro.pendencia.baixa.parcial") ){

			/**
			 * Verificar se o financeiro é uma pendência de baixa parcial
			 * */
			NativeSql queTemAcertoBaixaParcial = new NativeSql( jdbc );
			queTemAcertoBaixaParcial.appendSql( "SELECT * FROM TGFFRE WHERE NUFIN = :NUFIN AND TIPACERTO = 'P'" );
			
			ResultSet rset = null;
			
			try {
				queTemAcertoBaixaParcial.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
			
				// Execução da Query
				rset = queTemAcertoBaixaParcial.executeQuery();
				
				//Caso conter linhas, terá um acerto
				if( rset.next() ) throw new Exception( "O título de financeiro com número único " + financeiroVO.asBigDecimal("NUFIN") + " não pode ser excluído por ser uma pendência de baixa parcial. Para excluí-lo, estorne o título original.");
			}finally {
				// The result set is closed in finally so it is released whether the check passes
				// or throws.
				JdbcUtils.closeResultSet(rset);
			}
		}
		
		/**
		 * Neste ponto deletar qualquer registro relacionado a pendencia desse financeiro
		 * */
		FinderWrapper delAF = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") });
		// Every AcertoFrete row for this NUFIN is removed, of any TIPACERTO, once the
		// partial-settlement check has passed or been skipped.
		EntityFacadeFactory.getDWFFacade().removeByCriteria(delAF);

		
	}
	
	/**
	 * Fills defaults, recomputes derived fields and validates a new title before it is stored.
	 * Several steps depend on earlier ones: ORIGEM is defaulted before the tax decision,
	 * copied-title fields are reset before DHTIPOPER is resolved, and DTVENC is checked before it
	 * is truncated. Many validations are skipped when the central, renegotiation, EDI or
	 * compensation flags are set.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		// Whitespace-only HISTORICO is turned into null before any other check reads it.
		ajustaHistoricoVazio(event);
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		//Verifica se a empresa possui licenca para realizar a operacao
		ApplicationProfileManager.getInstance().validaLicencaEmpresa( vo.asBigDecimal("CODEMP"), event.getJdbcWrapper() );
		
		// These flags are read once here and govern which validations below run.
		boolean ehCentral = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();
		boolean renegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		boolean ehEdi = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE)).booleanValue();
		boolean ehMovFinEdicao = ((String)JapeSession.getProperty("mov.financeiro.edicao","false")).equals( "true");
		boolean utilizaMGECivil = (Boolean)MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		boolean ehCompensacao = (Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);
		boolean baixando = (Boolean) JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE);
		
		boolean permiteDuplicarFin = (Boolean)MGECoreParameter.getParameter("mge.fin.permite.duplicar.financeiro");
		
		// In the editing screen, with the renegotiated-titles parameter on, a new title cannot
		// carry RECDESP 0.
		if( ehMovFinEdicao ) {
			boolean paramVerTitRenegociados = MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");
			if( paramVerTitRenegociados && vo.asBigDecimal("RECDESP") != null && vo.asInt("RECDESP") == 0  ) {
				throw new Exception("Não é possível inserir um título com  RECDESP igual a zero.");
			}
		}
		
		validaTipoCheque(vo);
		
		// ORIGEM defaults to "F" here, so the tax and restriction checks below treat a title
		// without an origin as financial.
		if ( vo.asString("ORIGEM") == null ) {
			vo.setProperty("ORIGEM", "F");
		}
		
		// Copying requires the duplication parameter, and an advance or loan (DESDOBDUPL "ZZ") may
		// not be copied at all.
		boolean isCopyingRecord = JapeSession.getPropertyAsBoolean("is.copying.record", false);
		if ( isCopyingRecord ) {
			if( !permiteDuplicarFin ) {
				throw new MGEModelException("A duplicação do título não é permitida pelo parâmetro PERDUPLFIN.");
			}
		
			if( "ZZ".equals( vo.asString("DESDOBDUPL") ) )
				throw new MGEModelException( I18nServerSideBundle.getString("msgAdiantamentoEmprestimoNaoDuplicado", FinanceiroListener.class) );
		}
		
		// Other taxes are computed for non-provisioned financial titles when the
		// calcular.outros.impostos flag allows it, and for stock-origin titles unless a partial
		// settlement already carries computed taxes. For example, ORIGEM "E" during such a partial
		// settlement skips the calculation.
		boolean baixandoParcialComOutrosImpostosJaCalculados = JapeSession.getPropertyAsBoolean("BaixaHelper.baixa.parcial.com.pendencia", Boolean.FALSE);
		if( ((!vo.asBoolean("PROVISAO") && "F".equals( vo.asString("ORIGEM") ) && devoCalcularOutrosImpostos())
				|| ("E".equals( vo.asString("ORIGEM") ) && !baixandoParcialComOutrosImpostosJaCalculados))
				) {
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper( (FinanceiroVO)vo.wrapInterface(FinanceiroVO.class) );
			Collection impostos = impHelpper.calcularOutrosImpostos();
			// The computed tax rows are attached under the ImpostoFinanceiro property, to be
			// stored together with the title.
			vo.setProperty("ImpostoFinanceiro", impostos);
		}
		
		// On a copy, fields that describe settlement, origin links, negotiation, remittance and
		// charges of the source are cleared or zeroed, so the new title starts unsettled, with
		// fresh movement time and origin "F".
		if (isTituloDuplicado()) {
			//DHMOV
			vo.setProperty("DHMOV", new Timestamp(new Date().getTime()));
			vo.setProperty("ORIGEM", "F");
			
			//DHBAIXA
			vo.setProperty("DHBAIXA", null);
			//VLRBAIXA
			vo.setProperty("VLRBAIXA", null);
			//CODUSUBAIXA
			vo.setProperty("CODUSUBAIXA", null);
			vo.setProperty("CODTIPOPERBAIXA", null);
			vo.setProperty("DHTIPOPERBAIXA", null);
			vo.setProperty("CODEMPBAIXA", null);
			vo.setProperty("NUBCO", null);
			//NUNOTA
			vo.setProperty("NUNOTA", null);
			//NURENEG
			vo.setProperty("NURENEG", null);
			//NUCOMPENS
			vo.setProperty("NUCOMPENS", null);
			
			vo.setProperty("NUDEV", null);
			
			vo.setProperty("RECEBCARTAO", null);
			
			vo.setProperty("ABATIMENTO", null);
			vo.setProperty("ABATIMENTOCAN", null);
			
			//VLRVARCAMBIAL
			if ( !utilizaMGECivil ) {
				// VLRVARCAMBIAL is zeroed only when the parameter read into utilizaMGECivil is
				// off; otherwise the copied value stays.
				vo.setProperty("VLRVARCAMBIAL", BigDecimalUtil.ZERO_VALUE);
			}
			
			vo.setProperty("VLRJUROEMBUT", BigDecimalUtil.ZERO_VALUE);//JUROEMBUT
			
			//MULTAEMBUT
			vo.setProperty("VLRMULTAEMBUT", BigDecimalUtil.ZERO_VALUE);
			
			//MULTANEGOC
			vo.setProperty("VLRMULTANEGOC", BigDecimalUtil.ZERO_VALUE);
			
			//JURONEGOC
			vo.setProperty("VLRJURONEGOC", BigDecimalUtil.ZERO_VALUE);
			
			//MULTALIB
			vo.setProperty("VLRMULTALIB", BigDecimalUtil.ZERO_VALUE);
			
			//JUROLIB
			vo.setProperty("VLRJUROLIB", BigDecimalUtil.ZERO_VALUE);
			
			//DTBAIXAPREV
			vo.setProperty("DTBAIXAPREV", null);
			
			vo.setProperty("AUTORIZADO", "N");
			
			vo.setProperty("VLRCHEQUE", null);
			
			vo.setProperty("TPAGNFCE", null);
			
			vo.setProperty("NUMDUPL", null);
			
			//Setar NOSSONUM para null se for o mesmo do título original
			String nossoNum = StringUtils.getNullAsEmpty( JapeSession.getPropertyAsString( NOME_PROPRIEDADE_OLD_NOSSONUM ) );
			// NOSSONUM is kept only when it differs from the source's value stored in the session.
			if( nossoNum.equals( vo.asString("NOSSONUM") ) ){
				vo.setProperty("NOSSONUM", null);
			}
			
			//Setar a flag de rateado como S caso a propriedade que controla a duplicação do rateio esteja ligada, caso contrario desligar.
			if( "true".equals( (String)JapeSession.getProperty(NOME_PROPRIEDADE_DUPLICAR_RATEIO) ) ){
				vo.setProperty("RATEADO", "S");
			}else{
				vo.setProperty("RATEADO", "N");
			}
			
			//Se for um titulo duplicado e a TOP já existia no Financeiro original deve-se manter a chave original da TOP.
			//Se a TOP não existia ou se for edição deverá ser usada a data de alteração máxima frente a data do título, para identificar a chave se houver mais que uma chave para a mesma TOP.
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The source title is loaded again to compare TOPs. DHTIPOPER is cleared when the TOP
			// changed or in the editing screen, so the block at CODTIPOPER below resolves the TOP
			// version again.
			BigDecimal baseNuFin = new BigDecimal( ( String )JapeSession.getProperty(NOME_PROPRIEDADE_OLD_NUFIN) );
			DynamicVO baseFinVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", baseNuFin);
			if ( baseFinVO.asInt("CODTIPOPER") != vo.asInt("CODTIPOPER") || ehMovFinEdicao ) {
				vo.setProperty("DHTIPOPER", null);
			}
		}
		
		
		
		// When a settlement TOP is given, its DHALTER is copied to DHTIPOPERBAIXA from the first
		// row the finder returns.
		if( vo.asLong("CODTIPOPERBAIXA") != 0 ) {

			Collection e = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { vo.asBigDecimal("CODTIPOPERBAIXA") }));
			
			//Se a TOP de baixa não for encontrada, o usuário logado não tem acesso a ela
			if( e.isEmpty() )
				throw new IllegalStateException( "Usuário logado não pode usar a TOP ( " + vo.asLong("CODTIPOPERBAIXA") + " ). Verifique as configurações de Restrições/Exceções e as regras da Central de Certificação." );
			
			DynamicVO topVO = (DynamicVO) e.iterator().next();
			vo.setProperty("DHTIPOPERBAIXA", topVO.asTimestamp("DHALTER") ) ;
			
		}
		
		// A missing TOP version key is resolved to the latest TOP version altered on or before
		// DTNEG. If none exists the insert fails, because the TOP has to be tied to a specific
		// version.
		if ( vo.getProperty("CODTIPOPER") != null && vo.getProperty("DHTIPOPER") == null ) {

			Timestamp dhAlterTop = getDHAlterTipoOperacao(vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DTNEG"), event.getJdbcWrapper());

			if (dhAlterTop == null) {
				throw new Exception("Tipo de operação '" + vo.getProperty("CODTIPOPER") + "' não encontrada para a data " + vo.asTimestamp("DTNEG"));
			} else {
				vo.setProperty("DHTIPOPER", dhAlterTop);
			}
		}

		if (vo.asTimestamp("DHMOV") == null) {
			vo.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
		}
		
		// asDouble is used only for the sign test. A null VLRDESDOB reads as a non-negative value
		// here and is then left untouched by setValorDesdobramento.
		if( vo.asDouble("VLRDESDOB") < 0 )
			throw new IllegalArgumentException( "Erro interno: O valor do desdobramento não pode ser negativo." );
		
		if (vo.getProperty("DTVENC") == null) {
			throw new Exception("A data de vencimento deve ser informada.");
		}
		
		// The due date is stored without a time part, so date comparisons elsewhere see only the
		// day.
		vo.setProperty("DTVENC", TimeUtils.clearTime(vo.asTimestamp("DTVENC")) );
		
		// null modifying fields makes setValorDesdobramento treat VLRDESDOB as changed, so an
		// insert always gets it rounded to two decimals when it is present.
		setValorDesdobramento(vo, baixando, null);
		
		// The credit-group limit is checked for every insert except those coming from the central.
		if ( !ehCentral ) {
			validarGrupoLimeteDeCredito(vo, event.getJdbcWrapper());
		}
		
		if ( !ehCentral && !renegociacao && !ehEdi ) {
		
			if ( vo.asString("ORIGEM") == null ) {
				vo.setProperty("ORIGEM", "F");
			}
	
			// User restrictions and exceptions for the title's TOP are checked unless the title
			// comes from stock. For a settlement TOP, both the TOP-pair rule and the user's
			// settlement exceptions are checked.
			if ( vo.asInt("CODTIPOPER") != 0 && !"E".equals( vo.asString("ORIGEM") ) ) {
				RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(vo, (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			}
			if ( vo.asInt("CODTIPOPERBAIXA") != 0 ) {
				RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro( vo.asBigDecimal("CODTIPOPER"), vo.asBigDecimal("CODTIPOPERBAIXA") );
				RestricaoTopUtil.validarRestricaoExcecaoFinanceiroBaixa( vo, (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado") );
			}
						
			// Budget goals are checked except during settlement. Any releases they require are
			// sent to the client without stopping the insert.
			if( !baixando ) {
				Collection<LiberacaoSolicitada> libs = new ArrayList<LiberacaoSolicitada>();
				libs.addAll( validarMetas( null, vo, event.getJdbcWrapper() ) );
				if( !libs.isEmpty() ) {
					ServiceContext.getCurrent().addClientEvent(LIMITE_FINANCEIRO_CLIENT_EVENT, LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libs) );
				}
			}		
		}
		
		// DTVENCINIC keeps the first due date. It is filled only when empty, so later due-date
		// changes do not overwrite it.
		if ( vo.getProperty("DTVENCINIC") == null ) {
			vo.setProperty("DTVENCINIC", vo.getProperty("DTVENC"));
		}
		
		validarContaExclusivaEmpresa(vo);
		
		//MGE Edicao de Movimentos Financeiros
		if ( ehMovFinEdicao && vo.asInt("CODTIPOPER") != 0 && (vo.asString("ORIGEM") == null || "F".equals( vo.asString("ORIGEM") ) )  ) {
			// In the editing screen, the TOP version found by CODTIPOPER and DHTIPOPER must be of
			// type "I" (financial). Its VALNUM setting then decides the number-uniqueness check.
			DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DHTIPOPER") });
			if( !"I".equals( topVO.asString("TIPMOV") ) ) 
				throw new IllegalStateException("A TOP deve ser do tipo Financeiro!");
			validaNumero(vo, topVO, event.getJdbcWrapper());
		}
		
		BigDecimal nuNota = (BigDecimal) vo.asBigDecimal("NUNOTA");
		
		if ( nuNota != null ) {
			// A title tied to a note takes the vehicle from that note's header.
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				vo.setProperty("CODVEICULO", cabVO.asBigDecimal("CODVEICULO"));
		}
		
		if ( !ehCompensacao ) {
			validaCentroResultado(vo);
			validaNatureza(vo);
		}
		
		// true asks for the length check on the CT-e reference key too, because every field counts
		// as new on insert.
		validaChaveCte( vo, true, event.getJdbcWrapper() );
		
		validaContato( vo );
		
		// The negotiation-type rate is computed only when the insert is neither a settlement nor a
		// compensation.
		if ( !baixando ) {
			if ( !ehCompensacao )
				FinanceiroUtils.calculaTaxaTipoNegociacao( vo );
		}
	}
	
	/**
	 * Normalizes TIPMARCCHEQ: an empty value becomes "I", and on a receivable (RECDESP 1) any
	 * value other than "B" or "I" also becomes "I". For example, a receivable with "X" ends as
	 * "I", while an expense keeps "X".
	 */
	private void validaTipoCheque(DynamicVO vo) {
		
		
		if ( StringUtils.isEmpty( vo.asString("TIPMARCCHEQ")) || ( vo.asInt("RECDESP") == 1 && !"B".equals( vo.asString("TIPMARCCHEQ")) && !"I".equals( vo.asString("TIPMARCCHEQ"))) ) { 
			vo.setProperty("TIPMARCCHEQ","I");
		}
	}
	
	/**
	 * Wraps the messages in a single mensagensMeta element whose text is the collection's
	 * toString, for example "[a, b]" for two messages.
	 */
	public static Element buildXMLMensagemMetas(Collection<String> mensagens) throws Exception {
		Element msgMetas = new Element("mensagensMeta");
		msgMetas.addContent(mensagens.toString());
		return msgMetas;
	}

	/**
	 * Rounds VLRDESDOB to two decimals when it was modified, or when modifingFields is null as on
	 * insert. During settlement it rejects zero values unless a parameter allows them. A null
	 * VLRDESDOB returns at once, with no checks.
	 */
	private void setValorDesdobramento(DynamicVO vo, boolean baixando, ModifingFields modifingFields) throws Exception {

		boolean processaFatCartaoCredito = JapeSession.getPropertyAsBoolean("processa.fatura.cartao.credito", Boolean.FALSE);

		if (vo.getProperty("VLRDESDOB") == null) {
			return;
		}
		
		// A null modifingFields counts as "modified", which is how beforeInsert gets rounding on
		// every call.
		final boolean vlrDesdobWasModified = modifingFields == null || modifingFields.isModifing("VLRDESDOB");
		
		final BigDecimal roundedVlrDesdob = BigDecimalUtil.getRounded(vo.asBigDecimal("VLRDESDOB"), 2);

		// While credit-card invoices are processed, a zero value that was changed is accepted and
		// stored as is, before the settlement zero checks can run.
		if (processaFatCartaoCredito && roundedVlrDesdob.doubleValue() == 0.0 && vlrDesdobWasModified) {// processamento das faturas de cartao de credito
			vo.setProperty("VLRDESDOB", roundedVlrDesdob);
			return;
		}
		
		// During settlement without the zero-value parameter, a zero VLRDESDOB is rejected when
		// VLRBAIXA is null or zero, and also when VLRALIBERAR is zero, which covers multiple
		// payments.
		if( baixando ){
	        
			boolean paramAceitaValorBaixaIgualZero = MGECoreParameter.getParameterAsBoolean("mgefin.aceita.valor.baixa.igual.zero");
			
			if ( !paramAceitaValorBaixaIgualZero ) {

				//Valdação proibindo a baixa para desdobramentos iguais a zero.
				if ( roundedVlrDesdob.doubleValue() == 0 && ( vo.asBigDecimal("VLRBAIXA") == null || vo.asBigDecimal("VLRBAIXA").doubleValue() == 0 ) )
					throw new IllegalArgumentException( "Erro interno: O valor do desdobramento não pode ser zero." );

				//Validação de Valor Para Baixa zerada ao realizar Pagamento Múltiplo
				if ( roundedVlrDesdob.doubleValue() == 0 && vo.asDouble("VLRALIBERAR") == 0.0 )
					throw new IllegalArgumentException( "Erro interno: O valor do desdobramento não pode ser zero." );
			}
		}
		
		// When VLRDESDOB was not modified on update, the stored value stays as it was, even if it
		// has more than two decimals.
		if (vlrDesdobWasModified)
		    vo.setProperty("VLRDESDOB", roundedVlrDesdob);
	}
	
	/**
	 * Looks for another title with the same NUMNOTA and desdobramento, narrowed according to the
	 * TOP's VALNUM setting. A VALNUM of "N" or empty skips the check. Depending on VALNUM, a match
	 * either throws or only sends a warning event to the client.
	 */
	private void validaNumero(DynamicVO finVO, DynamicVO topVO, JdbcWrapper jdbc) throws Exception {

		String valNum = topVO.asString("VALNUM");
		
		if (!"N".equals( valNum ) && !StringUtils.isEmpty( valNum ) ) {

			NativeSql queValNum = new NativeSql(jdbc);
			
			queValNum.appendSql(" SELECT DHMOV FROM TGFFIN ");
			queValNum.appendSql(" WHERE NUMNOTA = :NUMNOTA ");
			queValNum.setNamedParameter("NUMNOTA", finVO.asBigDecimalOrZero("NUMNOTA") );
			
			// The current title is excluded by NUFIN, so editing a title does not match itself.
			if ( !BigDecimalUtil.isEmpty(finVO.asBigDecimal("NUFIN")) ) {
				queValNum.appendSql(" AND NUFIN <> :NUFIN ");
				queValNum.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
			}
			
			// Every VALNUM except "5" also requires the same partner.
			if ( !"5".equals(valNum)  ) {
				queValNum.appendSql(" AND CODPARC =  :CODPARC");
				queValNum.setNamedParameter("CODPARC", finVO.asBigDecimalOrZero("CODPARC") );
			}
			
			// For VALNUM "E", "3", "S" or "1" the series must match as well, and an empty series
			// matches only rows whose SERIENOTA is null.
			if ( "E,3,S,1".indexOf(valNum) != -1 ) {
				if ( StringUtils.isEmpty( finVO.asString("SERIENOTA") ) ) {
	 				queValNum.appendSql(" AND SERIENOTA IS NULL ");
				} else {
					queValNum.appendSql(" AND SERIENOTA = :SERIENOTA ");
					queValNum.setNamedParameter("SERIENOTA", finVO.asString("SERIENOTA") );
				}
			}
			
			if ( StringUtils.isEmpty( finVO.asString("DESDOBRAMENTO") ) ) {
 				queValNum.appendSql(" AND DESDOBRAMENTO IS NULL ");
			} else {
				queValNum.appendSql(" AND DESDOBRAMENTO = :DESDOBRAMENTO ");
				queValNum.setNamedParameter("DESDOBRAMENTO", finVO.asString("DESDOBRAMENTO") );
			}
			
			// The company filter is added only when CODEMP is filled.
			if ( !BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODEMP")) ) {
				queValNum.appendSql(" AND CODEMP = :CODEMP ");
				queValNum.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
			}
			
			ResultSet rset = queValNum.executeQuery();
			
			if (rset.next()) {
				// Only the first matching row is checked, and only if its DHMOV is set; the
				// message shows that row's date.
				if( rset.getTimestamp("DHMOV") != null ){
					String msg = "Já existe um lançamento com este número no dia " + TimeUtils.formataDDMMYY(rset.getTimestamp("DHMOV"));
	
					// VALNUM values listed in "1-2-3-4" make a repeat a hard error. Other values,
					// such as "E", only send the message to the client through
					// NUMERACAO_FINANCEIRO_CLIENT_EVENT.
					if ("1-2-3-4".indexOf(valNum) > -1) {
						throw new IllegalStateException(msg);
					} else {
						Element response = new Element("response");
						XMLUtils.setAttibuteValue(response, "mensagem", msg);
						ServiceContext.getCurrent().addClientEvent(NUMERACAO_FINANCEIRO_CLIENT_EVENT, response);
					}
				}
			}
		}
	}
		
	/**
	 * Checks the CT-e key fields for financial titles (ORIGEM "F") that have a TOP. Model 57 TOPs
	 * may require the key, other models forbid it, and a filled key must be at least 44
	 * characters. modificandoChaveCteRef decides whether the reference key length is checked as
	 * well.
	 */
	private void validaChaveCte( DynamicVO vo, boolean modificandoChaveCteRef, JdbcWrapper jdbc ) throws Exception {
		
		BigDecimal codTipOper = vo.asBigDecimalOrZero("CODTIPOPER");
		
		// Empty strings are turned into null, so below a blank key counts as not informed.
		String chaveCTE = StringUtils.getEmptyAsNull( vo.asString("CHAVECTE") );
		String chaveCTERef = StringUtils.getEmptyAsNull( vo.asString("CHAVECTEREF") );
		
		if (codTipOper.intValue() != 0 && "F".equals( vo.asString("ORIGEM") )) {
			
			// Only the first TOP version returned is used. When the finder returns nothing, no
			// check is done.
			Collection<DynamicVO> topsVo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTipOper));
			
			if ( !topsVo.isEmpty() ) {
			
				DynamicVO topVo = (DynamicVO) topsVo.iterator().next();
				
				if(topVo.asBigDecimalOrZero("CODMODDOC").intValue() == COD_MOD_DOC_CTE) {
					
					// A financial (TIPMOV "I") model-57 title without a key is rejected when the
					// company's TGFEFR settings generate block D record D100 for entries.
					if ("I".equals(topVo.asString("TIPMOV")) && chaveCTE == null) {
						NativeSql query = new NativeSql( jdbc );
						query.appendSql( "SELECT 1 " );
						query.appendSql( "FROM TGFEFR " );
						query.appendSql( "WHERE CODEMP = :CODEMP " );
						query.appendSql( "AND BLOCO = 'D' " );
						query.appendSql( "AND REGISTRO = 'D100' " );
						query.appendSql( "AND GERARREGISTRO = 'S' " );
						query.appendSql( "AND GERARENTRADA = 'S'" );
						query.setNamedParameter( "CODEMP", vo.asBigDecimal("CODEMP") );
						ResultSet rset = null;
						try {
							rset = query.executeQuery();
							if( rset.next() ) {
								throw new IllegalArgumentException("Modelo 57 exige que se informe a Chave CT-e com 44 caracteres.");
							}
						} finally {
							JdbcUtils.closeResultSet(rset);
						}
					}
				} else {
					// The cheque-return routine may carry CT-e keys on TOPs of other models;
					// outside it, such keys are rejected.
					boolean ehDevolucaoCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.FALSE);										
					if (!ehDevolucaoCheque && chaveCTE != null)
						throw new IllegalArgumentException("Não pode informar Chave CT-e para \"Modelo do Documento\" diferente de " + COD_MOD_DOC_CTE + ".");
					if (!ehDevolucaoCheque && chaveCTERef != null)
						throw new IllegalArgumentException("Não pode informar Chave CT-e de Referência para \"Modelo do Documento\" diferente de " + COD_MOD_DOC_CTE + ".");
				}
				
				// For example, a 43-character key throws here. The reference key is checked only
				// when modificandoChaveCteRef is true.
				if (chaveCTE != null && chaveCTE.length() < 44)
					throw new IllegalArgumentException("O valor informado no campo Chave CT-e não deve ser inferior a 44 caracteres.");
				if (modificandoChaveCteRef && chaveCTERef != null && chaveCTERef.length() < 44)
					throw new IllegalArgumentException("O valor informado no campo Chave CT-e de referência não deve ser inferior a 44 caracteres.");
			}
		}
	}

	/**
	 * Retorna se o lançamento deve realizar acerto de frete.
	 * */
	private boolean ehFrete(DynamicVO vo) throws Exception {
		if( ("F".equals( vo.asString("DESDOBDUPL") ) && "F".equals( vo.asString("ORIGEM") ) ) 
				|| 
				( "E".equals( vo.asString("ORIGEM") ) && vo.asInt("NUNOTA") == 0 ) ) 
			return true;
	
		return false;
	}
	
	/**
	 * Requires a nature when the fin.exige.natureza.financeiro parameter is on. A CODNAT read as 0
	 * fails the check.
	 */
	private void validaNatureza( DynamicVO vo ) throws Exception {		
	
		boolean exigeNatureza = (Boolean)MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
		
		if ( exigeNatureza && vo.asInt("CODNAT") == 0 ) {
			String msg = "Erro no financeiro. A Natureza deve ser informada.\n" +
			"O parâmetro 'EXIGNATCFR' está ligado.";
			throw new IllegalArgumentException( msg );
		}
		
	}
	
	/**
	 * Requires a result center when the fin.exige.centroresultado.financeiro parameter is on. A
	 * CODCENCUS read as 0 fails the check.
	 */
	private void validaCentroResultado( DynamicVO vo ) throws Exception {
		
		boolean exigeCentroResultado = (Boolean)MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
		
		if ( exigeCentroResultado && vo.asLong("CODCENCUS") == 0 ) {
			String msg = "Erro no financeiro. O Centro de Resultado deve ser informado.\n" +
			"O parâmetro 'EXIGCRCFR' está ligado.";
			
			throw new IllegalArgumentException( msg );
		}
		
	}
	
	private void validaContato( DynamicVO finVO ) throws Exception {
		// Limpa o contato quando ele não pertence ao parceiro
		if ( finVO.asBigDecimal("CODCONTATO") != null ) {
			// The contact key is the partner plus the contact code. Any exception from the lookup,
			// not just a missing row, clears CODCONTATO instead of failing the operation.
			try {
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato", new Object[] { finVO.asBigDecimalOrZero("CODPARC"), finVO.asBigDecimalOrZero("CODCONTATO") });
			} catch ( Exception e ) {
				finVO.setProperty("CODCONTATO", null);
			}
		}
		
	}
	
	/**
	 * Turns a HISTORICO that holds only whitespace into null. When the event type is 4 it also
	 * asks the modifying fields to be re-evaluated, so the nulled value is taken into account.
	 */
	private void ajustaHistoricoVazio(PersistenceEvent event) {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		String historico = vo.asString("HISTORICO");
		
		if( historico != null && "".equals( historico.trim() ) ){
			vo.setProperty("HISTORICO", null);
			if( event.getType() == 4 ){
				event.getModifingFields().setReavaliate(true);
			}
		}
	}

	/**
	 * Validates a change to an existing title against its saved version, restricting which fields
	 * may change by origin, settlement state and calling routine. It recomputes taxes, TOP
	 * versions, cash movements and derived values. License check, empty-history cleanup and the
	 * abatement bookkeeping run before the mov.financeiro.ignoraValidacao flag is read, so they
	 * apply even when the remaining validation is skipped.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		
		ajustaHistoricoVazio(event);
		
		final DynamicVO newVO = (DynamicVO) event.getVo();
		
		//Verifica se a empresa possui licenca para realizar a operacao
		ApplicationProfileManager.getInstance().validaLicencaEmpresa( newVO.asBigDecimal("CODEMP"), event.getJdbcWrapper() );
		
		// tratarAbatimento stores the TGFRAF cleanup flags that limparTGFRAF applies in
		// afterUpdate.
		tratarAbatimento(event);
		
		boolean ignoreValidation = (Boolean) JapeSessionContext.getProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE);
		
		if (ignoreValidation)
			return;
		
		// oldVO holds the saved values. Checks about the title's state, such as whether it is
		// settled, read oldVO so that an update cannot clear DHBAIXA and edit locked fields in the
		// same step.
		final DynamicVO oldVO = (DynamicVO) event.getOldVO();
		final ModifingFields modifingFields = event.getModifingFields();
		boolean tituloBaixado = oldVO.asTimestamp("DHBAIXA") != null;
		boolean bloqueiaAltFinanEstoque = (Boolean)MGECoreParameter.getParameter("mge.altera.financeiro");
		boolean proibeAltParcFinEstoque = (Boolean)MGECoreParameter.getParameter("fin.proibe.alteracao.parceiro.fin.nota");
		boolean ehCentral = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();
		boolean baixando = (Boolean) JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE);
		boolean renegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		boolean ehEstorno = (Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE);
		
		//Funcionalidade para transferencia de titulos entre parceiros.
		boolean ehTransferenciaTitulos = (Boolean) JapeSession.getProperty("mov.financeiro.transferencia.titulos", Boolean.FALSE);
		
		boolean carregandoBaixaAutomatica = (Boolean) JapeSessionContext.getProperty("carregando.baixa.automatica", Boolean.FALSE);
		boolean validarAlteracaoCampos = (Boolean) JapeSession.getProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.TRUE);
		
		boolean ehEdi = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE)).booleanValue();
		
		boolean ehMovFinEdicao = ((String)JapeSession.getProperty("mov.financeiro.edicao","false")).equals( "true");
		boolean ehParcelamento = (Boolean)JapeSession.getProperty("mov.financeiro.parcelamento", Boolean.FALSE);
		boolean ehAtualizacaoNumNFSe = (Boolean) JapeSession.getProperty("centralNotas.atualiza.numNFSe.fin", Boolean.FALSE);
		boolean utilizaMGECivil = (Boolean)MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		boolean ehDevolucaoCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.FALSE);
		boolean ehExcLibOrc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.excluir.lib.neg.orcamentarias", Boolean.FALSE);
		boolean ehRecalculoJurosMulta = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.FALSE);
		boolean ehCompensacao = (Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);
		boolean ehImpressaoBoleto = (Boolean) JapeSession.getProperty("br.com.meldaria.mgecore.impressao.boletos", Boolean.FALSE);
		boolean ignorarParametroAlteraFin = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.FALSE);
		boolean ehBaixaDespesaComCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.baixa.despesa.com.cheque", Boolean.FALSE);
		boolean ehCompensacaoDevolucaoCreditoDebito = JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", false);
		boolean ehDocumentoComplementarConferencia = JapeSession.getPropertyAsBoolean("br.com.meldaria.documento.complementar.fila.conferencia", false);
		boolean ehArredondamentoFinanceiro = JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.arredondamento.financeiro", false);
		boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);
		
		// Same renegotiated-title guard as on delete, applied to the saved RECDESP.
		if( ehMovFinEdicao ) {
			boolean paramVerTitRenegociados = MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");
			if( paramVerTitRenegociados && oldVO.asBigDecimal("RECDESP") != null && oldVO.asInt("RECDESP") == 0  ) {
				throw new Exception("Não é possível efetuar essa operação com títulos renegociados.");
			}
		}
		
		//Na Edição de Movimentos Financeiros, caso o usuário tente alterar a RecDesp, a Provisão ou o Valor do Desdobramento de um Renegociado (N.Renegociação > 0) deve ser lançada uma exceção.
		if( ehMovFinEdicao && oldVO.asInt("NURENEG") != 0) {
			// In the editing screen, a renegotiated title (NURENEG not zero) may not change
			// RECDESP, VLRDESDOB or PROVISAO.
			if(modifingFields.isModifing("RECDESP") || modifingFields.isModifing("VLRDESDOB") || modifingFields.isModifing("PROVISAO")) {
				throw new Exception("Títulos Renegociados não podem ter Receita/Despesa ou Provisão ou Valor do Desdobramento alterados.");
			}
		}
		
		
		
		// The block below covers manual edits only: every listed routine flag bypasses it,
		// including settlement, central, renegotiation, reversal, transfer, automatic settlement,
		// EDI and budget-release deletion.
		if (!baixando && !ehCentral && !renegociacao && !ehEstorno && !ehTransferenciaTitulos && !carregandoBaixaAutomatica && !ehEdi && !ehExcLibOrc) {
			
			
			// Changing the title type on an unsettled title outside compensation recomputes the
			// negotiation-type rate.
			if (!tituloBaixado) {
			
				if ( !ehCompensacao ) {
					if ( modifingFields.isModifing( "CODTIPTIT" ) ) {
						
						FinanceiroUtils.calculaTaxaTipoNegociacao( newVO );					
					}
				}
			}

			// With limit releases enabled, each changed discount, fine waiver or interest waiver
			// may require a release. These are gathered with the budget-goal releases and sent to
			// the client instead of being thrown.
			boolean usaLiberacaoLimites = ((Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
			if( usaLiberacaoLimites ) {
				
				BigDecimal codUsu = getAuthenticationInfo().getUserID();
				Collection<LiberacaoSolicitada> libs = new ArrayList<LiberacaoSolicitada>();
				
				if( modifingFields.isModifing("VLRDESC") ){
					FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto( newVO, codUsu );
					if( descontoLib != null && descontoLib.getLiberacaoSolicitada() != null ){
						libs.add( descontoLib.getLiberacaoSolicitada() );
					}
				}
				
				if( modifingFields.isModifing("VLRMULTALIB") ){
					FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta( newVO, codUsu );
					if( multaLib != null && multaLib.getLiberacaoSolicitada() != null ){
						libs.add( multaLib.getLiberacaoSolicitada() );
					}
				}
				
				if( modifingFields.isModifing("VLRJUROLIB") ){
					FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro( newVO, codUsu );
					if( juroLib != null && juroLib.getLiberacaoSolicitada() != null ){
						libs.add( juroLib.getLiberacaoSolicitada() );
					}
				}
				
				libs.addAll(validarMetas(modifingFields, newVO, event.getJdbcWrapper()));
				
				if( !libs.isEmpty() ) {
					ServiceContext.getCurrent().addClientEvent(LIMITE_FINANCEIRO_CLIENT_EVENT, LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libs) );
				}
			}
			
			// The origin-based locks below are skipped when any of these routine flags is set.
			if( !ehRecebimentoComCartao && !ehCentral && !ehParcelamento && !ehDevolucaoCheque && !ehRecalculoJurosMulta && !ehImpressaoBoleto && !ehBaixaDespesaComCheque && !ignorarParametroAlteraFin
					&& !ehCompensacaoDevolucaoCreditoDebito && !ehDocumentoComplementarConferencia && !ehArredondamentoFinanceiro) {
				if ("E".equals( newVO.asString("ORIGEM") ) ) {
					
					// For stock-origin titles the ALTERAFIN parameter forbids any change, except
					// the NFS-e number update from the notes central.
					if( bloqueiaAltFinanEstoque && !ehAtualizacaoNumNFSe ) {
						throw new PersistenceException("Titulo com origem no estoque, e conforme o parâmetro 'ALTERAFIN' não pode ser alterado!");
					}
					
					StringBuffer buf = new StringBuffer();
					buf.append("Nos movimentos originados do estoque não é possível alterar os campos:\n");
					
					// Fields a stock-origin title may not change; CODPARC is added when the
					// partner-change parameter is on.
					StringBuffer validationFields = new StringBuffer("VLRDESDOB,CODTIPOPER,DTNEG,RECDESP,CODEMP,PROVISAO,CODMOEDA,VLRMOEDA");
						validationFields.append( proibeAltParcFinEstoque ? ",CODPARC" : "" );
					
					boolean exceptionLauncher = false;
					boolean fieldsModify = modifingFields.isModifingAny(validationFields.toString()) ;
					
					// A NUMNOTA change is also locked unless the saved DESDOBDUPL is "F".
					if( ( !"F".equals( oldVO.asString("DESDOBDUPL") ) && oldVO.asInt("NUMNOTA") != newVO.asInt("NUMNOTA") ) || fieldsModify ) {
						buf.append("Valor do Desdobramento, TOP, Data de Negociação,\n");
						buf.append("Receita/Despesa, Empresa, ");
						buf.append( proibeAltParcFinEstoque ? "Parceiro, " : "" );
						buf.append("Provisão, Cód. e Valor da Moeda");
						exceptionLauncher = true;
					}

					// Entry and exit dates may change only on an expense CT-e title found in the
					// XML import portal (see isFinanceiroCte).
					boolean dtEntSaiModify = modifingFields.isModifing("DTENTSAI");

					DynamicVO topVO = newVO.asDymamicVO("TipoOperacao");
					boolean isFinCte = isFinanceiroCte(newVO, topVO, event.getJdbcWrapper());
					if(!isFinCte && dtEntSaiModify) {
						buf.append(exceptionLauncher ? ",\nDatas de Entrada e Saída" : "Datas de Entrada e Saída");
						exceptionLauncher = true;
					}
					
					// All locked fields are reported in one message. For example, changing DTNEG
					// and DTENTSAI on a non-CT-e title lists both groups, joined by ",\nDatas de
					// Entrada e Saída".
					if(exceptionLauncher) {
						buf.append(".");
						throw new PersistenceException(buf.toString());
					}
				}				
				else if ( "P".equals( newVO.asString("ORIGEM") ) &&
						modifingFields.isModifingAny("NUMNOTA,VLRDESDOB,CODTIPOPER,DTNEG,DTENTSAI,RECDESP,CODEMP,PROVISAO") ) {
					
						// Titles from payroll (ORIGEM "P") reject any change to the listed fields.
						StringBuffer buf = new StringBuffer("Nos movimentos originados da Folha não é possível alterar os campos:\n");
						buf.append("Valor do Desdobramento, TOP, Datas de Entrada e Saída, Data de Negociação,\n");
						buf.append("Número da Nota, Receita/Despesa, Empresa e Provisão.");
						throw new PersistenceException(buf.toString());
				}
			}
			
		}		
		
		// In the editing screen, titles linked to an import process cannot change the key fields,
		// and receivables (RECDESP 1) also cannot change DTVENC.
		if ( ehMovFinEdicao && ( modifingFields.isModifingAny("CODEMP,CODPARC,DTNEG,NUMNOTA,VLRDESDOB,CODTIPOPER,RECDESP")
				|| ( oldVO.asBigDecimalOrZero("RECDESP").intValue() == 1 && modifingFields.isModifing("DTVENC") ) ) ) {
			
			if ( existeLigacaoImportacao( (BigDecimal)newVO.asBigDecimal("NUFIN") ) ) {
				
				StringBuffer buf = new StringBuffer("Nos movimentos originados do Processo de Importação não é possível alterar os campos:\n");
				
				buf.append("Valor do Desdobramento, TOP, Data de Negociação, Vencimento, ");
				buf.append("Número da Nota, Receita/Despesa e Empresa.");
				throw new PersistenceException(buf.toString());
			}
		}
		
		if ( !baixando ) {
			RecebimentoComCartaoHelper.validarAlteracaoFinanceiro(newVO, modifingFields);
		}
		
		// On a settled title, VLRDESDOB may still change when it is a negative-NUFIN provision row
		// tied to a note whose provisioned order is locked but not partly invoiced. This mirrors
		// the provision branch in beforeDelete.
		boolean permiteAlterarVlrDesdob = false;
		
		//Verificar se pode alterar o valor do desdobramento de título baixado.
		if( tituloBaixado ) {
			
			if (!ItemFaturadoHelper.podeAlterarPedidoProvisionado( newVO.asBigDecimal("NUNOTA") ) ) {
				
				if( newVO.asLong("NUFIN") < 0 && !BigDecimalUtil.isEmpty( newVO.asBigDecimal("NUNOTA") ) && !ItemFaturadoHelper.pedidoParcFaturado( newVO.asBigDecimal("NUNOTA") ) ) {
					
					permiteAlterarVlrDesdob = true;
				}
			

		
			}
		}
		
		if ( tituloBaixado && !ehEstorno && !ehTransferenciaTitulos && validarAlteracaoCampos) {
			
			boolean permiteAlterarTipTitBaixado = MGECoreParameter.getParameterAsBoolean("altera.tipo.titulo.baixados");
			
			// Fields frozen once a title is settled. CODTIPTIT is exempt when the
			// altera.tipo.titulo.baixados parameter is on, and VLRDESDOB is exempt when
			// permiteAlterarVlrDesdob was set above.
			String[] camposNaoAlteraveis = new String[] { "CODTIPTIT", "CODCTABCOINT", "VLRDESDOB", "DTNEG", "CODEMP", 
						"DTVENC", "CODPARC", "NOSSONUM", "VLRINSS", "DHMOV", "VLRVARCAMBIAL", "VLRVENDOR", "VLRIRF", "VLRISS",
						"VLRDESC", "VLRMULTA", "TIPMULTA", "VLRJURO", "TIPJURO", "DESPCART", "ISSRETIDO", "VLRCHEQUE", "IRFRETIDO",
						"INSSRETIDO", "CARTAODESC", "VLRMOEDA", "VLRMOEDABAIXA", "VLRMULTALIB", "VLRJUROLIB",
						"DTBAIXAPREV", };
			
			for (String campo : camposNaoAlteraveis) {
				if (modifingFields.isModifing(campo) && (!(permiteAlterarTipTitBaixado && "CODTIPTIT".equals(campo)))
						&& (!(permiteAlterarVlrDesdob && "VLRDESDOB".equals(campo))))
					throw new Exception("O campo \"" + campo + "\" não pode ser alterado em títulos baixados!");
			}
		}
		
		FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) event.getVo()).wrapInterface(FinanceiroVO.class);
		
		boolean baixandoParcialComOutrosImpostosJaCalculados = JapeSession.getPropertyAsBoolean("BaixaHelper.baixa.parcial.com.pendencia", Boolean.FALSE);
		// When VLRDESDOB changes, other taxes are recomputed if the calcular.outros.impostos flag
		// allows it, or if the title comes from stock and no partial settlement already computed
		// them. Unlike insert, this does not check PROVISAO or origin "F".
		if ( ((modifingFields.isModifing("VLRDESDOB") )&& (devoCalcularOutrosImpostos()
				|| ("E".equals( finVO.getORIGEM() ) && !baixandoParcialComOutrosImpostosJaCalculados)))
				) {
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
			
			// Tax rows under the minimum value are removed before the new set is computed and
			// attached.
			impHelpper.removerImpostoValorMinimo();
			
			finVO.setProperty("ImpostoFinanceiro", impHelpper.calcularOutrosImpostos());
		
		}
		
		// A changed settlement TOP must be visible to the user. An empty finder result is checked
		// against TGFTOP directly, to tell an access restriction apart from a TOP that does not
		// exist.
		if (modifingFields.isModifing("CODTIPOPERBAIXA") && !ehEstorno) {
			
			DynamicVO vo = (DynamicVO) event.getVo();
			
			BigDecimal topBaixa = (BigDecimal) vo.getProperty("CODTIPOPERBAIXA");
						
			Collection<DynamicVO> topsVo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { topBaixa }));

			BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			
			if( topsVo.isEmpty() ) {
				
				NativeSql queTop = new NativeSql( event.getJdbcWrapper() );
				queTop.appendSql( "SELECT TGFTOP.CODTIPOPER, TGFTOP.DESCROPER " );
				queTop.appendSql( "FROM TGFTOP " );
				queTop.appendSql( "WHERE TGFTOP.CODTIPOPER = :CODTIPOPER AND " );
				// Only the TOP's latest version is read, because the query is needed only for its
				// description in the error message.
				queTop.appendSql( "TGFTOP.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = TGFTOP.CODTIPOPER) " );
				queTop.setNamedParameter( "CODTIPOPER", topBaixa );
				
				ResultSet rset = queTop.executeQuery();
				
				if( rset.next() ) {
					throw new Exception( "Usuário '" + usuarioLogado + "' não pode usar a TOP '" + rset.getBigDecimal("CODTIPOPER") + " - " + rset.getString("DESCROPER") + "'. " +
					                     "Verifique as configurações de Restrições/Exceções e as regras da Central de Certificação." );

				} else {
					throw new Exception("Tipo de operação '" + topBaixa + "' não encontrada.");
				}
			}
			
			DynamicVO topVo = (DynamicVO) topsVo.iterator().next();
			
			// DHTIPOPERBAIXA is set from the first version the finder returned, and the fields are
			// then re-evaluated so the new value is persisted.
			vo.setProperty("DHTIPOPERBAIXA", topVo.asTimestamp("DHALTER") );

			if( vo.asInt("CODTIPOPERBAIXA") != 0 ){
				RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro( vo.asBigDecimal("CODTIPOPER") , vo.asBigDecimal("CODTIPOPERBAIXA") );
				RestricaoTopUtil.validarRestricaoExcecaoFinanceiroBaixa( vo, usuarioLogado);
			}
			
			modifingFields.setReavaliate(true);
		}
		
		if (modifingFields.isModifing("CODTIPOPER")) {
			
			DynamicVO vo = (DynamicVO) event.getVo();
			
			// The TOP version is resolved for DTNEG, as on insert. Any CODTIPOPER change therefore
			// replaces DHTIPOPER.
			Timestamp dhAlterTop = getDHAlterTipoOperacao(vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DTNEG"), event.getJdbcWrapper());

			if (dhAlterTop == null) {
			
				throw new Exception("Tipo de operação '" + vo.getProperty("CODTIPOPER") + "' não encontrada para a data " + vo.asTimestamp("DTNEG"));
			
			} else {
			
				vo.setProperty("DHTIPOPER", dhAlterTop);
			}

			modifingFields.setReavaliate(true);

			// The user's TOP restriction is rechecked only outside the central, renegotiation and
			// EDI, and only for a nonzero TOP.
			if( !ehCentral && !renegociacao && vo.asInt("CODTIPOPER") != 0 && !ehEdi  ) {
				RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(vo, (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			}
		}
		
		if( newVO.asDouble("VLRDESDOB") < 0 )
			throw new IllegalArgumentException( "Erro interno: O valor do desdobramento não pode ser negativo." );
		
		if (newVO.getProperty("DTVENC") == null) {
			throw new Exception("A data de vencimento deve ser informada.");
		}
		
		// DTVENC is truncated on every update; the re-evaluate request that follows makes the
		// truncated value count.
		newVO.setProperty("DTVENC", TimeUtils.clearTime(newVO.asTimestamp("DTVENC")) );
		
		modifingFields.setReavaliate(true);
		
		// The credit-group limit is skipped for the listed routines and when the update carries a
		// CARTA change.
		if ( !ehCentral && !renegociacao && !baixando && !ehEstorno && !carregandoBaixaAutomatica && !modifingFields.containsKey("CARTA") ) {
			validarGrupoLimeteDeCredito( newVO, event.getJdbcWrapper() );
		}
		
		// A manual settlement records the cash movement here, inside the update. A card receipt
		// without VLRBAIXA goes through the card helper; everything else uses the generic cash
		// movement.
		if ( baixando && !carregandoBaixaAutomatica ) {
			
			BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
			
			// Validar conta bancaria quando for movimentar o caixa
			if (!JapeSession.getPropertyAsBoolean("com.compensacao.devolucao", Boolean.FALSE)) {
				CaixaHelper.validarContaBancaria( newVO.asBigDecimal("CODCTABCOINT"), codUsuLogado );
			}
			
			if( newVO.asBoolean("RECEBCARTAO") && newVO.asBigDecimal("VLRBAIXA") == null ){
				RecebimentoComCartaoHelper.gravarMovimentoCaixaRecebimentoCartao( finVO );
			}else{
				CaixaHelper.gravarMovimentoCaixa( newVO.asBigDecimal("NUFIN"), newVO.asBigDecimal("RECDESP"), newVO.asBigDecimal("NUBCO"), "F", newVO.asBigDecimal("VLRBAIXA"), codUsuLogado );
			}
		}
		
		// VLRDESDOB is rounded only when it is among the changed fields.
		setValorDesdobramento(newVO, baixando, modifingFields);
		
		if( !ehEstorno ){
			validarContaExclusivaEmpresa(newVO);
		}
		
		// The present value is recomputed with the changed fields, so the calculation can tell
		// which inputs moved.
		CalculoValorPresente.calculaValorPresente(newVO, modifingFields);
		
		//MGE Edicao de Movimentos Financeiros
		if ( ehMovFinEdicao && newVO.asInt("CODTIPOPER") != 0 && "F".equals( newVO.asString("ORIGEM") )  ) {
			// The financial-TOP rule is enforced only when CODTIPOPER itself changes. Number
			// uniqueness is checked again when any field that makes up the number key changes.
			DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { newVO.asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHTIPOPER") });
			if( !"I".equals( topVO.asString("TIPMOV") ) && modifingFields.isModifing("CODTIPOPER")) 
				throw new IllegalStateException("A TOP deve ser do tipo Financeiro!");
			if( modifingFields.isModifingAny("NUMNOTA,CODPARC,SERIENOTA,DESDOBRAMENTO,CODEMP")) {
				validaNumero(newVO, topVO, event.getJdbcWrapper());
			}
		}
		
		// Without a currency (CODMOEDA 0), and with the civil-module parameter off and no
		// reversal, VLRMOEDABAIXA is forced to zero.
		if ( newVO.asInt("CODMOEDA") == 0 && !utilizaMGECivil && !ehEstorno ) {
			newVO.setProperty("VLRMOEDABAIXA", BigDecimalUtil.ZERO_VALUE);
		}
		
		// With the civil-module parameter on, the editing screen may not change CODMOEDA or
		// VLRMOEDA.
		if( utilizaMGECivil ){
			if( ehMovFinEdicao ){
				if( modifingFields.isModifing("CODMOEDA") ){
					throw new IllegalStateException("Utilize Módulo Civil para Troca de Fórmula e Moeda!");
				}else if( modifingFields.isModifing("VLRMOEDA") ){
					throw new IllegalStateException("Não é possível alterar o campo Vlr Moeda!\nSistema utilizando MGECivil.");
				}
			}
		}

		if ( !ehCompensacao ) {
			validaCentroResultado(newVO);
			validaNatureza(newVO);
		}
		
		// A partner change on a stock-origin title is blocked by parameter. Otherwise the contact
		// is checked against the new partner and cleared if it does not belong to them.
		if( modifingFields.isModifing("CODPARC") ) {
			if( "E".equals( newVO.asString("ORIGEM") ) && MGECoreParameter.getParameterAsBoolean("fin.proibe.alteracao.parceiro.fin.nota") )
				throw new IllegalArgumentException("Não é possível alterar o parceiro de movimentos originados do estoque.");
			validaContato(newVO);
			modifingFields.setReavaliate(true);
		}
		
		if( modifingFields.isModifingAny("CODTIPOPER,CHAVECTE,CHAVECTEREF") ) {
	
			// The reference key length is checked only when CHAVECTEREF is among the changed
			// fields, so older titles with short reference keys can still be edited in other
			// fields.
			validaChaveCte( newVO, modifingFields.isModifingAny("CHAVECTEREF"), event.getJdbcWrapper() );
		}	
		
		boolean recuperandoCtbzFinanceiroPdd = Boolean.valueOf( (String)JapeSessionContext.getProperty("recuperando.ctbz.financeiro.pdd", "false") );
		
		// A PDD change is rejected on an advance or loan that has a settlement of type 'C', and on
		// a title whose PDD is already posted to accounting, unless accounting recovery is
		// running.
		if( !recuperandoCtbzFinanceiroPdd && modifingFields.isModifing( "PDD" ) ) {
			
			if ( "ZZ".equals( StringUtils.getNullAsEmpty( newVO.asString("DESDOBDUPL")) ) ) {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				Collection<DynamicVO> acertos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'C'", new Object[] { newVO.asBigDecimal("NUFIN") }));
				if ( !acertos.isEmpty() ) {
					throw new Exception("Não pode alterar PDD de Adiantamento/Empréstimo.");
				}
			}
			
			if ( FinanceiroUtils.isFinPddContabilizado( newVO.asBigDecimalOrZero("NUFIN") ) ) {
				throw new Exception("PDD não pode ser alterado. Este título já foi contabilizado.");
			}
			
		}

		// FDIC-lot titles other than expenses cannot change value, partner or due date. Only the
		// first of these changes is reported.
		if (newVO.asBigDecimal("IDLOTEFDIC") != null && newVO.asInt("RECDESP") != -1) {
			if (modifingFields.isModifing("VLRDESDOB")) {
				throw new IllegalStateException("Não é possível alterar o campo VLRDESDOB!\nFinanceiro de lote FDIC.");
			} else if (modifingFields.isModifing("CODPARC")) {
				throw new IllegalStateException("Não é possível alterar o campo CODPARC!\nFinanceiro de lote FDIC.");
			} else if (modifingFields.isModifing("DTVENC")) {
				throw new IllegalStateException("Não é possível alterar o campo DTVENC!\nFinanceiro de lote FDIC.");
			}
		}

		// Agreement titles allow an update only when the single changed field is HISTORICO. For
		// example, changing HISTORICO and DTVENC together makes the size 2 and throws.
		if( "P".equals( newVO.asString("ORIGEM") ) && "CV".equals( newVO.asString("DESDOBRAMENTO") ) && !baixando && !ehEstorno && ( modifingFields.size() > 1 || !modifingFields.isModifing("HISTORICO") ) ) {
			throw new MGEModelException( "Títulos do tipo Convênio (Origem=Pessoal/Desdobramento=CV) só podem ser alterados pela Rotina de Lançamento de Convênios no Módulo Pessoal." );
		}
		
		validaTipoCheque(newVO);
		
		// The title-type restriction compares the saved and the new CODTIPTIT for the logged-in
		// user.
		if ( modifingFields.isModifing("CODTIPTIT")) {
			BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
			FinanceiroUtils.validaRestricaoTipoTitulo(codUsuLogado, (BigDecimal)oldVO.asBigDecimal("CODTIPTIT"), (BigDecimal)newVO.asBigDecimal("CODTIPTIT"));
		}

	}
					
	/**
	 * Turns a decrease of the title's net value into an abatement (ABATIMENTO) and a decrease of
	 * that abatement into a cancelled abatement (ABATIMENTOCAN), based on what TGFRAF shows was
	 * already sent to the bank. It sets the two cleanup flags that limparTGFRAF applies in
	 * afterUpdate.
	 */
	private void tratarAbatimento(PersistenceEvent event) throws Exception {
		
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields == null || modifingFields.isModifingAny("VLRDESDOB,VLRDESC")) {
		
			DynamicVO finVO = (DynamicVO) event.getVo();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// When the account's remittance configuration watches VLRDESC, discount changes are
			// reported separately. Otherwise the discount is netted into the value compared below.
			boolean monitorandoDesconto = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF C, TGFOAF O", "C.NUCRAF = O.NUCRAF AND C.CODCTABCOINT = ? AND NOMECAMPO='VLRDESC'", new Object[] { finVO.asBigDecimal("CODCTABCOINT") }, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
			
			BigDecimal oldVlrDesdob = modifingFields.isModifing("VLRDESDOB") ? (BigDecimal) modifingFields.getOldValue("VLRDESDOB") : (BigDecimal) finVO.asBigDecimal("VLRDESDOB");
			BigDecimal newVlrDesdob = modifingFields.isModifing("VLRDESDOB") ? (BigDecimal) modifingFields.getNewValue("VLRDESDOB") : (BigDecimal) finVO.asBigDecimal("VLRDESDOB");
			
			// For example, with no discount watch, old VLRDESDOB 100 and VLRDESC 0, new VLRDESC
			// 10: old is 100, new is 90, and oldMinusNew is 10, which is handled as a 10
			// abatement.
			if (!monitorandoDesconto) {
				oldVlrDesdob = oldVlrDesdob.subtract(modifingFields.isModifing("VLRDESC") ? (BigDecimal) modifingFields.getOldValue("VLRDESC") : (BigDecimal) finVO.asBigDecimal("VLRDESC"));
				newVlrDesdob = newVlrDesdob.subtract(modifingFields.isModifing("VLRDESC") ? (BigDecimal) modifingFields.getNewValue("VLRDESC") : (BigDecimal) finVO.asBigDecimal("VLRDESC"));
			} else if (modifingFields.isModifing("VLRDESC") && !modifingFields.isModifing("VLRDESDOB"))
				return;	
			
			BigDecimal oldMinusNew = oldVlrDesdob.subtract(newVlrDesdob);
			
			boolean limparRAFAbatimento = false;
			boolean limparRAFAbatimentoCan = false;
			
			// True when a sent ABATIMENTOCAN record has a higher SEQUENCIA than the latest sent
			// ABATIMENTO record, meaning the last thing sent was a cancellation.
			boolean ultimoEnvioFoiDeAbatimentoCan = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTOCAN' AND NUREMESSA IS NOT NULL AND SEQUENCIA > " +
					"(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE NUREMESSA IS NOT NULL AND CAMPO='ABATIMENTO' AND NUFIN=?)", 
					new Object[] {finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")} , dwfEntityFacade.getJdbcWrapper())).intValue()> 0;

			// True when the latest ABATIMENTOCAN record has not been put into a remittance yet.
			boolean temAbatimentoCanPendente = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTOCAN' AND NUREMESSA IS NULL AND SEQUENCIA=" +
					"(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTOCAN' AND NUFIN=?)", 
					new Object[] {finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")} , dwfEntityFacade.getJdbcWrapper())).intValue()> 0;

			// True when the latest ABATIMENTO record has already been put into a remittance.
			boolean enviouAbatimento = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=" +
					"(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUFIN=?)", 
					new Object[] {finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")} , dwfEntityFacade.getJdbcWrapper())).intValue()> 0;

			// A positive difference means the value went down. It is recorded as an abatement only
			// after the title's entry remittance (TIPO 'E') was sent; before that, nothing is
			// tracked.
			if (oldMinusNew.compareTo(BigDecimal.ZERO) > 0) {
				boolean remessaEntradaEnviada = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND TIPO='E' AND NUREMESSA IS NOT NULL", new Object[] { finVO.asBigDecimal("NUFIN") }, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
				if (remessaEntradaEnviada) {
					// After a sent cancellation, with the latest abatement not yet sent, the
					// reduction is simply added: ABATIMENTO 5 plus a reduction of 10 gives 15.
					if (ultimoEnvioFoiDeAbatimentoCan && !enviouAbatimento) {
						finVO.setProperty("ABATIMENTO", ((BigDecimal) finVO.asBigDecimalOrZero("ABATIMENTO")).add(BigDecimalUtil.getRounded(oldMinusNew, 2)));
					} else {
						// When the current abatement was already sent, it is moved to
						// ABATIMENTOCAN and the new total replaces it, so the bank receives a
						// cancellation followed by the new value.
						if(enviouAbatimento && finVO.getProperty("ABATIMENTO") != null){
							finVO.setProperty("ABATIMENTOCAN", finVO.asBigDecimal("ABATIMENTO"));
							finVO.setProperty("ABATIMENTO", ((BigDecimal) finVO.asBigDecimalOrZero("ABATIMENTO")).add(BigDecimalUtil.getRounded(oldMinusNew, 2)));
						} else { 
							//Verificamos se o novo abatimento é igual ao ultimo abatimento cancelado pendente de envio.
							
							BigDecimal novoAbatimento = ((BigDecimal) finVO.asBigDecimalOrZero("ABATIMENTO")).add(BigDecimalUtil.getRounded(oldMinusNew, 2));
							
							// A new total equal to the pending, unsent cancellation undoes that
							// cancellation. Both pending record kinds are removed, ABATIMENTO goes
							// back to the last sent value when one exists, and ABATIMENTOCAN is
							// cleared.
							if(temAbatimentoCanPendente && novoAbatimento.compareTo( (BigDecimal) finVO.asBigDecimalOrZero("ABATIMENTOCAN") ) == 0){
								
								//Marcar para limpar os registros de abatimento pendentes
								limparRAFAbatimentoCan = true;
								limparRAFAbatimento = true;
								
								String strVlrUltimoAbatimentoEnviado = (String)NativeSql.getColumnValue("VALORENVIADO", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=" +
										"(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND NUFIN=? )", 
										new Object[] {finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")} , dwfEntityFacade.getJdbcWrapper()); 
								
								if(strVlrUltimoAbatimentoEnviado != null){
									BigDecimal vlrUltimoAbatimentoEnviado = new BigDecimal(strVlrUltimoAbatimentoEnviado);
									
									finVO.setProperty("ABATIMENTO", vlrUltimoAbatimentoEnviado);
								}	
								
								finVO.setProperty("ABATIMENTOCAN", null);
								
							} else {
								finVO.setProperty("ABATIMENTO", novoAbatimento);	
							}
						}
					}
				}
			} else if (finVO.getProperty("ABATIMENTO") != null) {
				
				// When the value went up or stayed the same, the increase is taken back from the
				// abatement. For example, ABATIMENTO 15 with an increase of 5 gives 10.
				BigDecimal abatimentoMenosEstorno = BigDecimalUtil.getRounded( ((BigDecimal) finVO.asBigDecimalOrZero("ABATIMENTO")).subtract(oldMinusNew.abs()) , 2);
				// If the abatement was already sent, its current value becomes the cancelled
				// amount. Reaching zero clears ABATIMENTO and removes its pending records.
				if(enviouAbatimento){
					finVO.setProperty("ABATIMENTOCAN", finVO.asBigDecimalOrZero("ABATIMENTO"));
					
					if(abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) == 0){
						finVO.setProperty("ABATIMENTO", null);
						limparRAFAbatimento = true;
					} else {
						finVO.setProperty("ABATIMENTO", abatimentoMenosEstorno);	
					}

				} else {
		
					// For an unsent abatement, the increase may not exceed it: ABATIMENTO 5 with
					// an increase of 8 gives -3 and throws.
					if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) < 0)
						throw new Exception("Não é possível aumentar o valor do título");
					if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) == 0) {
						finVO.setProperty("ABATIMENTO", null);
						// Apagar todas as remessas não enviadas
						limparRAFAbatimento = true;
					} else {
						finVO.setProperty("ABATIMENTO", abatimentoMenosEstorno);
						
						// If the reduced abatement now equals the last value already sent, its
						// pending records are removed. A pending cancellation is cleared as well,
						// because the bank already holds that value.
						String strVlrUltimoAbatimentoEnviado = (String)NativeSql.getColumnValue("VALORENVIADO", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=" +
								"(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND NUFIN=? )", 
								new Object[] {finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")} , dwfEntityFacade.getJdbcWrapper());
						
						if(strVlrUltimoAbatimentoEnviado != null) {
							BigDecimal vlrUltimoAbatimentoEnviado = new BigDecimal(strVlrUltimoAbatimentoEnviado);
							
							if(vlrUltimoAbatimentoEnviado.compareTo(abatimentoMenosEstorno) == 0) {
	
								limparRAFAbatimento = true;
								
								// Se o abatimento cancelado não foi enviado, zerá-lo.
								if(temAbatimentoCanPendente) {
									limparRAFAbatimentoCan = true;
									finVO.setProperty("ABATIMENTOCAN", null);
								}								
							}
						}
					}
				}
			}
			
			// These flags are written on every pass through this block. The early return for a
			// discount-only change under the discount watch leaves the previous values for
			// limparTGFRAF.
			JapeSession.putProperty("limpar.tgfraf.abatimento", limparRAFAbatimento);
			JapeSession.putProperty("limpar.tgfraf.abatimento.cancelado", limparRAFAbatimentoCan);

			modifingFields.setReavaliate(true);		
		}
	}	
	
	/**
	 * True only for an expense (RECDESP -1) with a non-empty CHAVECTE, a non-null TOP of model 57,
	 * and a record in the XML import portal. The portal lookup runs only after the cheaper checks
	 * pass.
	 */
	private boolean isFinanceiroCte(DynamicVO financeiroVO, DynamicVO topVO, JdbcWrapper jdbc) throws Exception {
		
		boolean isFinCte = false;
		String chaveCTE = financeiroVO.asString("CHAVECTE");
		boolean finDesp = financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == -1;
		
		if(StringUtils.isNotEmpty(chaveCTE) && finDesp && topVO != null){
			
			boolean modDocCte = topVO.asBigDecimalOrZero("CODMODDOC").intValue() == COD_MOD_DOC_CTE;
			boolean existeNoPortal = FinanceiroUtils.existeRegistroPortalImportacaoXML(jdbc, financeiroVO.asBigDecimal("NUFIN"));
			
			return modDocCte && existeNoPortal;
			
		}
		
		return isFinCte;
	}

	/**
	 * Valida metas definidas para o orçamento e retorna as liberações solicitadas.
	 */
	private Collection<LiberacaoSolicitada> validarMetas(ModifingFields modifingFields, DynamicVO finVO, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();
		// The reevaluation flag defaults to true. Setting it to false, or running a compensation
		// settlement, skips the goal check and returns no releases.
		boolean reavaliarMetas = JapeSession.getPropertyAsBoolean("mov.financeiro.reavaliar.liberacao.metas", Boolean.TRUE);
		boolean compensacaoFinanceira = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.baixando.financeiro.compensacao", Boolean.FALSE);
		
		if (!reavaliarMetas || compensacaoFinanceira)
			return liberacoes;

		// Budget goals apply only to financial expenses, and only when any goals exist.
		if ( "F".equals(finVO.asString("ORIGEM")) && finVO.asInt("RECDESP") == -1 && Metas.temMetas() ) {
			// On an update that touches a field affecting the budget, an approved, rejected or
			// in-progress release request blocks the change. Status A, R or E each throw with
			// their own message.
			if (modifingFields != null && modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODCENCUS,CODNAT,CODPROJ,CODPARC,CODVEND,DTNEG,DTVENC,DHMOV,RECDESP,VLRDESDOB,VLRVENDOR")) {
				Metas.StatusAprovacao resultAprovacao = Metas.getStatusAprovacao((BigDecimal) finVO.asBigDecimal("NUFIN"), "F");
				String status = resultAprovacao.statusAprovacao;
				String nomeLiberador = resultAprovacao.nomeLiberador;
				if ("A".equals(status)) {
					throw new IllegalStateException("Solicitação de Liberação de Orçamento já foi aprovada.\nTítulo não pode ser alterado.");
				} else if ("R".equals(status)) {
					throw new IllegalStateException(String.format("Solicitação de Liberação de Orçamento foi reprovada por %s.", nomeLiberador));
				} else if ("E".equals(status)) {
					throw new IllegalStateException(String.format("Solicitação de Liberação de Orçamento está em andamento, financeiro não pode ser alterado.\nAguardando: %s", nomeLiberador));
				}
			} else {
				// On insert, or on an update that touches none of those fields, the TOP must
				// appear in the goals query, or no goal applies and no releases are returned.
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.loadSql( Metas.class, "Metas_queTGMTME.sql");
				sql.setNamedParameter("CODTIPOPER", finVO.asBigDecimal("CODTIPOPER"));
				ResultSet rset = sql.executeQuery();
	
				if (!rset.next())
					return liberacoes;					
			}
			// A title still waiting for release (VLRALIBERAR set, VLRDESDOB 0) has the pending
			// amount moved into VLRDESDOB so the goals are evaluated on the real value.
			if (finVO.asDouble("VLRALIBERAR") != 0 && finVO.asDouble("VLRDESDOB") == 0) {
				finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRALIBERAR"));					
				finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
			}
			FinanceiroUtils.ResultadoValidacaoMetas validacaoMetas = FinanceiroUtils.validarMetas(finVO, true);
			liberacoes.addAll( validacaoMetas.getLiberacoes() );
			// Releases needed mean the fields must be re-evaluated. With none needed, a leftover
			// VLRALIBERAR is zeroed once VLRDESDOB carries the value.
			if (!liberacoes.isEmpty()) {
				if (modifingFields != null)
					modifingFields.setReavaliate(true);								
			} else if (finVO.asDouble("VLRALIBERAR") != 0 && finVO.asDouble("VLRDESDOB") != 0) {
				finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
			}
		}
		return liberacoes;
	}	

	/**
	 * True when any foreign-trade record (FinanComercioExterior) points to this NUFIN.
	 */
	private boolean existeLigacaoImportacao( BigDecimal nuFin ) throws Exception {

		Collection<DynamicVO> finanComercioExtVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( new FinderWrapper("FinanComercioExterior", "this.NUFIN = ?", nuFin ) );
		
		if ( !finanComercioExtVOs.isEmpty() ){
			return true;
		}
		
		return false;
	}

	/**
	 * A bank account marked exclusive to a company may be used only by titles of that company. A
	 * title without an account (CODCTABCOINT 0) skips the check, and so does an account without
	 * CODEMP.
	 */
	private void validarContaExclusivaEmpresa( DynamicVO financeiroVO ) throws Exception {
		
		if ( financeiroVO.asInt("CODCTABCOINT") == 0 ) {
			return;
		}
		
		DynamicVO contaBancariaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", financeiroVO.asBigDecimal("CODCTABCOINT") );
		
		if( contaBancariaVO.asBigDecimal("CODEMP") != null && contaBancariaVO.asBoolean("EXCLUSIVA") ){
			
			if ( financeiroVO.asInt("CODEMP") != contaBancariaVO.asInt("CODEMP") ) {
				throw new Exception("Conta Bancária '" + contaBancariaVO.asInt("CODCTABCOINT") + "' exclusiva da empresa " + contaBancariaVO.asBigDecimal("CODEMP") );
			}
		}
	}

	/**
	 * Reverses a cheque return for the receivable being deleted. It removes the return records,
	 * clears the settlement on the generated expense and deletes it, restores the original title's
	 * NUDEV and title type, and removes the expense's unconciliated bank movement.
	 */
	private void cancelarDevolucaoCheque( DynamicVO financeiroVO ) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		//Títulos de devolução de cheque só podem ser excluídos quando PODEEXCLUIR_DEVCHEQUE=S
		if( FinanceiroHelper.validarExclusaoDevolucaoCheque( financeiroVO.asBigDecimal("NUFIN") ) && !"S".equals( (String)JapeSession.getRequiredProperty( FinanceiroListener.PODEEXCLUIR_DEVCHEQUE ) ) ) {
			throw new MGEModelException("Este lançamento tem origem em devolução de cheque e não pode ser excluído por esta opção!");
		}
		
		FinderWrapper finderTGFMDC = new FinderWrapper( "DevolucaoCheque", "this.NUFINREC = ?", financeiroVO.asBigDecimal("NUFIN") );
		Collection<DynamicVO> devolucoesCheques = entityFacade.findByDynamicFinderAsVO( finderTGFMDC );
		
		if( !devolucoesCheques.isEmpty() ) {
			// Only the first return record drives the rewind, although all return records for this
			// NUFINREC are removed on the next line.
			DynamicVO devolucaoChequeVO = (DynamicVO) devolucoesCheques.iterator().next();
			
			entityFacade.removeByCriteria( finderTGFMDC );
			
			// NUBCO is taken only when the expense's bank movement is not yet conciliated ('N');
			// otherwise it stays zero and no bank movement is removed below.
			FinderWrapper finderPesqTGFMBC = new FinderWrapper( "Financeiro", "this.NUFIN = ? and MovimentoBancario->CONCILIADO = ?", new Object[] { devolucaoChequeVO.asBigDecimal("NUFINDESP"), "N" } );
			Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO( finderPesqTGFMBC );
			
			BigDecimal nuBco = null;
			if( financeiros.isEmpty() ){
				nuBco = BigDecimal.ZERO;
			}else{
				nuBco = ((DynamicVO)financeiros.iterator().next()).asBigDecimal("NUBCO");
			}
			
			// The expense's settlement fields are cleared and saved before the expense is deleted,
			// so the delete sees an unsettled title.
			PersistentLocalEntity finDespEntity = entityFacade.findEntityByPrimaryKey("Financeiro", devolucaoChequeVO.asBigDecimal("NUFINDESP"));
			DynamicVO finDespVO = (DynamicVO) finDespEntity.getValueObject();
			finDespVO.setProperty("NUBCO", null);
			finDespVO.setProperty("DHBAIXA", null);
			finDespVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
			finDespVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			finDespVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998"));
			finDespEntity.setValueObject((EntityVO) finDespVO);
			
			deleteFinanceiro( devolucaoChequeVO.asBigDecimal("NUFINDESP") );
			
			PersistentLocalEntity finOrigEntity = entityFacade.findEntityByPrimaryKey("Financeiro", devolucaoChequeVO.asBigDecimal("NUFINORIG"));
			DynamicVO finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
			finOrigVO.setProperty("NUDEV", null);
			// The original title gets back the title type stored in the cheque-return record.
			finOrigVO.setProperty("CODTIPTIT", devolucaoChequeVO.asBigDecimal("CODTIPTIT"));
			finOrigEntity.setValueObject((EntityVO) finOrigVO);
			
			if ( nuBco.intValue() != 0 ) {
				deleteMovimentoBancario( nuBco );
			}
			
		}
	}
	
	/**
	 * Deletes a Financeiro row by NUFIN. A missing row is ignored, so the caller can run without
	 * knowing whether it still exists.
	 */
	private void deleteFinanceiro(BigDecimal nuFin) throws Exception {
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity finEntity = entityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin } );
			finEntity.remove();
		} catch (FinderException e) {
			
		}
	}
	
	/**
	 * Deletes a bank movement by NUBCO. A missing row is ignored, as in deleteFinanceiro.
	 */
	private void deleteMovimentoBancario(BigDecimal nuBco) throws Exception {
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity mbcEntity = entityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[] { nuBco } );
			mbcEntity.remove();
		} catch (FinderException e) {
			
		}
	}

	/**
	 * Defaults to true. Only the String property value "true", in any letter case, keeps other-tax
	 * calculation on; any other String turns it off.
	 */
	private boolean devoCalcularOutrosImpostos() {
		return Boolean.valueOf((String)JapeSessionContext.getProperty("calcular.outros.impostos", "true"));
	}
	
	
	/**
	 * Exclui os repasses (BPO) e os títulos ligados ao financeiro.
	 */
	private void excluirBPOs(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// Finds every repasse row where this title is the receivable, the expense or the
			// origin. DISTINCT avoids handling the same repasse twice.
			sql.appendSql("SELECT DISTINCT NUFINREC, NUFINDESP, NUFINORIG, NUCND");
			sql.appendSql(" FROM TGFFRP");
			sql.appendSql(" WHERE NUFINREC = :NUFIN");
			sql.appendSql(" OR NUFINDESP = :NUFIN");
			sql.appendSql(" OR NUFINORIG = :NUFIN");
			sql.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
			ResultSet rset = sql.executeQuery();
			// The map is used as a set of NUFINs. Only receivable and expense titles are
			// collected, so the origin title is not deleted here.
			Map finToRemove = new HashMap();
			Collection repasseToRemove = new ArrayList();
			while (rset.next()) {
				finToRemove.put(rset.getBigDecimal("NUFINREC"), null);
				finToRemove.put(rset.getBigDecimal("NUFINDESP"), null);
				repasseToRemove.add(new Object[] { rset.getBigDecimal("NUFINORIG"), rset.getBigDecimal("NUFINREC"), rset.getBigDecimal("NUFINDESP"), rset.getBigDecimal("NUCND") });
			}
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			// Repasse rows are removed before the titles they point to. A repasse that is already
			// gone is ignored.
			Iterator ite = repasseToRemove.iterator();
			while (ite.hasNext()) {
				try {
					PersistentLocalEntity repasseEntity = dwfEntity.findEntityByPrimaryKey("Repasse", (Object[]) ite.next());
					repasseEntity.remove();
				} catch ( FinderException e ) {
				}
			}
			Iterator ite1 = finToRemove.keySet().iterator();
			while (ite1.hasNext()) {
				BigDecimal nuFin = (BigDecimal) ite1.next();
				// A NUFIN of zero is skipped, so an empty receivable or expense column does not
				// trigger a lookup.
				if (nuFin.intValue() != 0) {
					PersistentLocalEntity finEntity = dwfEntity.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
					finEntity.remove();
				}
			}
		} finally {
			// releaseResources in finally frees the query whether the removals succeed or throw.
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * When the title belongs to a partner rateio, only the expense side may start the delete. All
	 * receivable titles of that rateio are then removed with it, unless one of them is already
	 * settled.
	 */
	private void excluirRateioParceiro( DynamicVO financeiroVO, JdbcWrapper jdbc ) throws Exception {
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection rateiosParceiro = entityFacade.findByDynamicFinder( new FinderWrapper("RateiosParceiro", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") }) );
		
		if ( !rateiosParceiro.isEmpty() ) {
			if ( financeiroVO.asBigDecimal("RECDESP").intValue() == 1 )
				throw new MGEModelException("Este lançamento pertence a um Rateio de Valor por Parceiros.\n" +
											"Não pode ser excluído nesta tela!");

			DynamicVO rateioParceiro = (DynamicVO) rateiosParceiro.iterator().next();
			
			if ( temTitulosBaixados( (BigDecimal) rateioParceiro.asBigDecimal("NURATEIO"), jdbc ) )
				throw new MGEModelException("Existe lançamento (rateio por parceiros) já baixado.\n" +
											"Não pode ser excluído!");

			// The subquery selects all receivables of the same NURATEIO from TGFRAP, so one delete
			// removes the whole set.
			FinderWrapper delFinRateio = new FinderWrapper("Financeiro", "this.NUFIN IN(SELECT NUFIN FROM TGFRAP WHERE NURATEIO = ? AND RECDESP = 1)", new Object[] { rateioParceiro.asBigDecimal("NURATEIO") });
			entityFacade.removeByCriteria( delFinRateio );
		}
		
	}
	
	private AuthenticationInfo getAuthenticationInfo() throws Exception {
		return (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
	}
	
	/**
	 * Returns the DHALTER of the latest version of the TOP altered on or before dataContexto,
	 * comparing dates only. A null date means now. For example, versions altered on days 1 and 10
	 * with a context on day 5 give the day-1 version; a context before day 1 gives null.
	 */
	private Timestamp getDHAlterTipoOperacao(BigDecimal codTop, Timestamp dataContexto, JdbcWrapper jdbc) throws Exception {

		if (dataContexto == null)
			dataContexto = TimeUtils.getNow();

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT TP.DHALTER FROM TGFTOP TP WHERE TP.CODTIPOPER = :CODTIPOPER AND");
		sql.appendSql("  TP.DHALTER = ");
		sql.appendSql("  ( ");
		sql.appendSql("    SELECT MAX(TP2.DHALTER) ");
		sql.appendSql("    \tFROM TGFTOP TP2 ");
		sql.appendSql("    \tWHERE ");
		sql.appendSql("      \t   TP2.CODTIPOPER = :CODTIPOPER AND");
		sql.appendSql("      \t   onlydate(TP2.DHALTER) <= onlydate(:DT)");
		sql.appendSql("   )");

		sql.setNamedParameter("CODTIPOPER", codTop);
		sql.setNamedParameter("DT", dataContexto);

		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			return (Timestamp) rset.getTimestamp(1);
		} else {
			return null;
		}
	}
	
	/**
	 * True whenever the old-NUFIN session property is set, whatever its value.
	 */
	private boolean isTituloDuplicado() {

		if (JapeSession.getProperty(NOME_PROPRIEDADE_OLD_NUFIN) != null)
			return true;
		
		return false;
	}
	
	/**
	 * True when any receivable (RECDESP 1) of the rateio is already settled (DHBAIXA set).
	 */
	private boolean temTitulosBaixados(BigDecimal nuRateio, JdbcWrapper jdbc) throws Exception {
	
		ResultSet rset = null;
		try {
			NativeSql titulosBaixadosSql = new NativeSql(jdbc);
			titulosBaixadosSql.appendSql(" SELECT");
			titulosBaixadosSql.appendSql(" \tFIN.NUFIN");
			titulosBaixadosSql.appendSql(" FROM");
			titulosBaixadosSql.appendSql(" \tTGFFIN FIN,");
			titulosBaixadosSql.appendSql(" \tTGFRAP RAP");
			titulosBaixadosSql.appendSql(" WHERE FIN.RECDESP = 1");
			titulosBaixadosSql.appendSql(" \tAND FIN.DHBAIXA IS NOT NULL");
			titulosBaixadosSql.appendSql(" \tAND FIN.NUFIN = RAP.NUFIN");
			titulosBaixadosSql.appendSql(" \tAND RAP.NURATEIO = :NURATEIO");
			titulosBaixadosSql.setNamedParameter("NURATEIO", nuRateio );
			
			rset = titulosBaixadosSql.executeQuery();
			return rset.next();
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
	}	
	
    /**
     * True when the title's bank movement is conciliated ('S'). A title without NUBCO finds no
     * join row and returns false.
     */
    private boolean temTitulosConciliados(BigDecimal nufinDesp, JdbcWrapper jdbc) throws Exception {
    	
    	ResultSet rset = null;
		try {
			NativeSql conciliadosSql = new NativeSql(jdbc);
			conciliadosSql.appendSql(" SELECT FIN.NUBCO");
			conciliadosSql.appendSql(" FROM TGFFIN FIN,");
			conciliadosSql.appendSql(" \tTGFMBC MBC");
			conciliadosSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
			conciliadosSql.appendSql(" \tAND MBC.NUBCO = FIN.NUBCO");
			conciliadosSql.appendSql(" \tAND MBC.CONCILIADO = 'S'");
			conciliadosSql.setNamedParameter("NUFIN", nufinDesp);
			
			rset = conciliadosSql.executeQuery();
			return rset.next();
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
    }
    
	/**
	 * For each cheque return created from this receivable, blocks the delete when the generated
	 * expense is conciliated, or when the expense or the receivable has a commission entry of its
	 * own (NUNOTAORIG 0).
	 */
	private void validarCancelamentoDevolucaoCheque(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception, Exception {
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection chequesDevolvidos = entityFacade.findByDynamicFinderAsVO( new FinderWrapper( "DevolucaoCheque", "this.NUFINREC = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") } ) );
		
		Iterator ite = chequesDevolvidos.iterator();
		
		while (ite.hasNext()) {
			DynamicVO chequeDevolvido = (DynamicVO) ite.next();
			
			BigDecimal nufinDesp = chequeDevolvido.asBigDecimal("NUFINDESP"); 
			if ( temTitulosConciliados( nufinDesp, jdbc ) )
				throw new MGEModelException("Título de despesa gerado pela devolução de cheque já está conciliado.\n" +
											"Não pode ser excluído!");
		
			Collection comissoesDesp = entityFacade.findByDynamicFinder( new FinderWrapper( "ValorComissaoVendedor", "this.NUFINORIG = ? AND this.NUNOTAORIG = 0", new Object[] { nufinDesp } ) );
			if ( !comissoesDesp.isEmpty() )
				throw new MGEModelException("Título de despesa gerado pela devolução de cheque possui lançamento de comissão.\n" +
											"Não pode ser excluído!");

			// Verificar se o título de receita possui lançamento de comissão
			Collection comissoesRec = entityFacade.findByDynamicFinder( new FinderWrapper( "ValorComissaoVendedor", "this.NUFINORIG = ? AND this.NUNOTAORIG = 0", new Object[] { chequeDevolvido.asBigDecimal("NUFINREC") } ) );
			if ( !comissoesRec.isEmpty() )
				throw new MGEModelException("Título de receita gerado pela devolução de cheque possui lançamento de comissão.\n" +
				                            "Não pode ser excluído!");
			
		}
		
	}

	private Collection<BigDecimal> validarExclusaoBPO(DynamicVO financeiroVO) throws Exception {
		final Collection<BigDecimal> bpos = FinanceiroHelper.getBPOsExclusao((BigDecimal)financeiroVO.asBigDecimal("NUFIN"));
		if( bpos.size() > 0 && !"S".equals( (String)JapeSession.getRequiredProperty( FinanceiroListener.PODEEXCLUIR_BPO ) )) {
			throw new MGEModelException("Este lançamento foi criado pelo \"Rateio para BPO\" e não pode ser excluído!");
		}
		return bpos;
	}
	
	/**
	 * Checks each credit-limit group of the partner and title type, and throws when the group's
	 * open debit plus this title's value and vendor amount exceeds the group limit. It applies
	 * only to receivables, with limit releases on and the validation parameter nonzero.
	 */
	private void validarGrupoLimeteDeCredito( DynamicVO financeiroVO, JdbcWrapper jdbc ) throws Exception {
		int validacaoLimiteCredito = ((BigDecimal) MGECoreParameter.getParameter( "com.validacao.limite.credito" ) ).intValue();
		boolean ehRenegociacao = (Boolean) JapeSession.getProperty( "mov.financeiro.renegociacao", Boolean.FALSE );
		boolean ignorarValidacaoGrupoLimiteDeCredito = MGECoreParameter.getParameterAsBoolean("mgefin.ignorar.validacao.limite.credito.renegociacao");
		
		boolean validar = true;
		// During renegotiation, with the parameter that ignores this check, no validation is done.
		if(ehRenegociacao && ehRenegociacao && ignorarValidacaoGrupoLimiteDeCredito){
			validar = false;
		}  
		
		if (validar && ((Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue() && financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 1 && validacaoLimiteCredito != VAL_LIM_CRED_NAO_VALIDA ) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal vlrDesdobVlrVendor = financeiroVO.asBigDecimalOrZero("VLRDESDOB").add( financeiroVO.asBigDecimalOrZero("VLRVENDOR") );
			BigDecimal codParc = financeiroVO.asBigDecimal("CODPARC");

			// With the matrix-limit parameter on, the debit is measured against the partner's
			// matrix (CODPARCMATRIZ).
			if ( ((Boolean)MGECoreParameter.getParameter( "com.limite.credito.por.matriz") ).booleanValue() ) {
				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
				codParc = (BigDecimal)parceiroVO.asBigDecimal("CODPARCMATRIZ");
			}
			
			NativeSql sqlGrupoLimCredFin = new NativeSql( jdbc );
			sqlGrupoLimCredFin.loadSql(getClass(), "queGrupoLimCredFin.sql");
			sqlGrupoLimCredFin.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
			// Statements are reused because the same query runs once for each group returned
			// below.
			sqlGrupoLimCredFin.setReuseStatements(true);
			
			// This has to run after loadSql and before the first execution, because it edits the
			// loaded SQL text.
			desconsiderarTitulosEmRenegociacao(sqlGrupoLimCredFin);
			
			if (validacaoLimiteCredito == VAL_LIM_CRED_RECEBER_PROV_MENSAL || validacaoLimiteCredito == VAL_LIM_CRED_RECEBER_PROV) {
				sqlGrupoLimCredFin.setNamedParameter("PROVISAO", "S");
			} else {
				sqlGrupoLimCredFin.setNamedParameter("PROVISAO", "N");
			}
			
			// For the monthly mode the window is derived from DTNEG. Subtracting the day of the
			// month gives the last day of the previous month, and one day is added for the upper
			// bound: DTNEG on the 17th gives the previous month's last day and the 18th.
			if (validacaoLimiteCredito == VAL_LIM_CRED_RECEBER_PROV_MENSAL) {
				Timestamp dtNeg = financeiroVO.asTimestamp("DTNEG");
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis( dtNeg.getTime() );
				sqlGrupoLimCredFin.setNamedParameter("DTNEG01", new Timestamp( TimeUtils.add(dtNeg.getTime(), -calendar.get(Calendar.DAY_OF_MONTH), Calendar.DAY_OF_MONTH)) );
				sqlGrupoLimCredFin.setNamedParameter("DTNEG31", new Timestamp( TimeUtils.add(dtNeg.getTime(), 1, Calendar.DAY_OF_MONTH)) );
			} else {
				sqlGrupoLimCredFin.setNamedParameter( "DTNEG01", new Timestamp(new GregorianCalendar(2000, Calendar.FEBRUARY, 1).getTimeInMillis()) );
				sqlGrupoLimCredFin.setNamedParameter( "DTNEG31", new Timestamp(new GregorianCalendar(2100, 12, 1).getTimeInMillis()) );
			}
			
			NativeSql sqlTemGrupoLimCredFin = new NativeSql( jdbc );
			sqlTemGrupoLimCredFin.loadSql(getClass(), "queTemGrupoLimCredFin.sql");			
			sqlTemGrupoLimCredFin.setNamedParameter("CODPARC", codParc);
			sqlTemGrupoLimCredFin.setNamedParameter("CODTIPTIT", financeiroVO.asBigDecimal("CODTIPTIT"));
			ResultSet rsTemGrupoLimCredFin = sqlTemGrupoLimCredFin.executeQuery();
			
			// Each group gets the partner and group code before its query runs. Only the first
			// debit row of each group is used.
			while ( rsTemGrupoLimCredFin.next() ) {

				sqlGrupoLimCredFin.setNamedParameter("CODPARC", codParc);
				sqlGrupoLimCredFin.setNamedParameter("GRUPOLIMCRED", rsTemGrupoLimCredFin.getString("GRUPOLIMCRED"));
				ResultSet rsGrupoLimCred = sqlGrupoLimCredFin.executeQuery();
				
				if ( rsGrupoLimCred.next() ) {

					// The excess is debit plus new value minus limit. With debit 800, new value
					// 300 and limit 1000 the excess is 100, so the error shows Lim. 1000 and Total
					// 1100.
					BigDecimal excedente = BigDecimalUtil.getValueOrZero( rsGrupoLimCred.getBigDecimal("DEBITO") )
											 .add( vlrDesdobVlrVendor )
											 .subtract( BigDecimalUtil.getValueOrZero( rsTemGrupoLimCredFin.getBigDecimal("LIMCRED") ) );

					if ( excedente.doubleValue() > 0 ) {

						throw new PersistenceException("Grupo: " + rsTemGrupoLimCredFin.getString("GRUPOLIMCRED") +
						                               " Lim.: " + BigDecimalUtil.toCurrency( rsTemGrupoLimCredFin.getBigDecimal("LIMCRED") ) +
						                               " Total: " + BigDecimalUtil.toCurrency( BigDecimalUtil.getValueOrZero( rsTemGrupoLimCredFin.getBigDecimal("LIMCRED") ).add( excedente ) ) );

					}
				}
			}
		}
	}
	
	/**
	 * Swaps the SQL placeholder comment for an AND FIN.NUFIN NOT IN list of the titles being
	 * renegotiated, so their debit is not counted twice. Without renegotiation or original titles
	 * the placeholder stays a comment and filters nothing.
	 */
	private void desconsiderarTitulosEmRenegociacao(NativeSql sqlGrupoLimCredFin) {
		boolean ehRenegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		Collection<BigDecimal> financeirosDeOrigem = (Collection<BigDecimal>) JapeSession.getProperty("mov.financeiro.renegociacao.titulos.originais", null);

		if (ehRenegociacao &&  CollectionUtils.isNotEmpty(financeirosDeOrigem)) {
			StringBuffer sb = new StringBuffer();

			sb.append(" AND ");
			sb.append(SQLUtils.buildNOTINClauseByValues("FIN.NUFIN", financeirosDeOrigem));
			sb.append(" ");

			StringUtils.replaceString("/* ${ehRenegociacao} */", sb.toString(), sqlGrupoLimCredFin.getSqlBuf(), false);
		}
	}

	/**
	 * Blocks deleting a financial title tied to a direct-sale contract (NUMCONTRATO not zero with
	 * a DESDOBDUPL) outside the central. The check applies only when a PermissaoAcesso row with
	 * that permission code and a nonzero TIPOACESSO exists.
	 */
	private void validarVendaDireta(DynamicVO financeiroVO, String desdobDupl) throws Exception {
		boolean chamadoPelasCentrais = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();

		boolean naoValidarVendaDireta = JapeSession.getPropertyAsBoolean(NOME_PROPRIEDADE_NAO_VALIDAR_VENDA, Boolean.FALSE);
		if( !chamadoPelasCentrais && !naoValidarVendaDireta ){
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection permissao = entityFacade.findByDynamicFinder( new FinderWrapper("PermissaoAcesso", "this.PERMISSAO = 467107 AND this.TIPOACESSO <> 0") );
			
			if ( !permissao.isEmpty() && "F".equals( financeiroVO.asString("ORIGEM") ) && StringUtils.getEmptyAsNull(desdobDupl) != null && financeiroVO.asInt("NUMCONTRATO") != 0 ) {
				throw new MGEModelException("Este lançamento pertence a um contrato de Venda Direta.\nDeve ser excluído pela Central!");
			}
		}
	}
	
	/**
	 * Updates the budget commitment only for provisioned financial expenses (RECDESP -1, ORIGEM
	 * "F", PROVISAO "S") with a nonzero VLRDESDOB, and only when budget goals exist.
	 */
	private void atualizacaoCompromisso(DynamicVO finVO) throws Exception {
		if (Metas.temMetas()) {
			if ( finVO.asInt("RECDESP") == -1 ) {
				if ("F".equals(finVO.asString("ORIGEM"))) {
					if ("S".equals(finVO.asString("PROVISAO"))) {
						if (finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() != 0)
							new Metas().atualizarCompromissoFin(finVO);
					}					
				}
			}
		}
	}		
	
	/**
	 * Blocks the delete when a TGFRCI row links the title to a remittance. The user must unlink it
	 * in the financial movement screen first.
	 */
	private void validarLigacaoFinanceiroRemessa(PersistenceEvent event) throws Exception {
		
		DynamicVO financeiroVO = (DynamicVO) event.getVo();		
		NativeSql queTGFRCI = null;
		ResultSet rset = null;
		
		try {
			queTGFRCI = new NativeSql( event.getJdbcWrapper() );
			queTGFRCI.appendSql("SELECT 1 FROM TGFRCI WHERE NUFIN = ?");
			queTGFRCI.addParameter( financeiroVO.asBigDecimal("NUFIN") );
			
			rset = queTGFRCI.executeQuery();
			
			if( rset.next() ) {
				throw new Exception( "O título de número único " + financeiroVO.asBigDecimal("NUFIN") + " possui ligação com remessa. Para continuar com a exclusão do título será necessário desvinculá-lo da remessa, pela tela Movimentação Financeira." );
			}

		} finally {
			
			// Both the result set and the query are released in finally, whether the link check
			// passes or throws.
			JdbcUtils.closeResultSet( rset );
			NativeSql.releaseResources( queTGFRCI );
		}
		
	}
	
	/**
	 * For a CT-e expense title, removes its FreteNotaFinanceiro links and keeps the affected
	 * NUNOTAs, ordered, in the session for afterDelete. A null NUNOTA is recorded as zero, and no
	 * list is stored when no link existed.
	 */
	private void atualizaDadosFreteDevidoRemocaoFinanceiro(JdbcWrapper jdbc, DynamicVO financeiroVO) throws Exception {
		
		DynamicVO topVO = financeiroVO.asDymamicVO("TipoOperacao");
		
		if ( isFinanceiroCte(financeiroVO, topVO, jdbc) ) {
			
			FinderWrapper finderFretesNotaFin = new FinderWrapper("FreteNotaFinanceiro", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN")});
			
			finderFretesNotaFin.setOrderBy( "this.NUNOTA" );
			
			Collection<?> fretesNotaFinEntities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderFretesNotaFin);
			
			List<BigDecimal> notas = new ArrayList<BigDecimal>();
			
			if (!fretesNotaFinEntities.isEmpty()) {
				Iterator<?> ite = fretesNotaFinEntities.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity freteNotaEntity = (PersistentLocalEntity) ite.next();
					DynamicVO freteNotaFinVO = (DynamicVO) freteNotaEntity.getValueObject();
					
					notas.add(freteNotaFinVO.asBigDecimalOrZero("NUNOTA"));
					
					freteNotaEntity.remove();
				}
			}
			
			if (!notas.isEmpty())
				JapeSession.putProperty(NOTAS_DELETADAS_FRETE_NOTA_FIN, notas);
		}
			
		
		
	}

}
