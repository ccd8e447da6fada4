/*
 * Persistence listener for gate-control records that keeps their timestamps in order and derives
 * STATUS from them. Before insert it assigns NUMPORT from a sequence kept separately for each
 * CODEMP, and it rejects a vehicle that already has an open movement. After insert it validates
 * the dates and sets STATUS to A when DHCHEGA is filled. On update, a change to DHCHEGA, DHENTRA
 * or DHSAIDA re-runs the date checks and moves STATUS to A, P or F as each timestamp goes from
 * null to filled. Only when none of those changed does a CODVEIC change repeat the open-movement
 * check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class ControlePortariaListener extends PersistenceEventAdapter
{
	
	private static final String DATA_DE_ENTRADA_NAO_PODE_SER_MENOR_QUE_A_DATA_DE_CHEGADA = "\r\n Data de Entrada não pode ser menor que a data de Chegada ";

	private static final String DATA_DE_SAIDA_NAO_PODE_SER_MENOR_QUE_A_DATA_DE_ENTRADA = "\r\n Data de Saida não pode ser menor que a data de entrada ";
	
	private static final String DATA_DE_SAIDA_NAO_PODE_SER_MENOR_QUE_A_DATA_DE_CHEGADA = "Data de Saida não pode ser menor que a data de chegada ";
	
	private static final String ESTE_VEICULO_JA_ESTA_EM_MOVIMENTACAO_NO_ARMAZEM = "Proibida a entrada de um veículo que já esteja com movimentação em andamento no armazém.";
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO contPortariaVO = (DynamicVO) event.getVo();
		validarDatasPortaria(contPortariaVO);
		// A record inserted with an arrival time starts in status A; without one, STATUS keeps
		// whatever value came in.
		if(contPortariaVO.asTimestamp("DHCHEGA") != null){
			contPortariaVO.setProperty("STATUS", "A");
		}
		
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO novoDescVo = (DynamicVO) event.getVo();
		// The value comes from the sequence keyed by company, so two companies can each have their
		// own record number 1.
		BigDecimal nuPromocao = getProximoNumeroPromocao(event.getJdbcWrapper(), novoDescVo.asBigDecimal(("CODEMP")));
		novoDescVo.setProperty("NUMPORT", nuPromocao);
		
		if (novoDescVo.asBigDecimal("CODVEIC") != null)
		{
			// verifica se existe alguma movimentação do veiculo ainda não concluida
			BigDecimal totalMov = ArmazensGeraisHelper.getMovimentoPortaria(novoDescVo.asBigDecimal("CODVEIC"));
			// On insert, any count above zero blocks the vehicle, because the new record is not
			// yet counted.
			if (totalMov.compareTo(BigDecimalUtil.ZERO_VALUE) > 0)
			{
				throw SKError.registry(TSLevel.ERROR,"CORE_E05920", new Exception(ESTE_VEICULO_JA_ESTA_EM_MOVIMENTACAO_NO_ARMAZEM));	
			}
		}

		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO laudoNewVo = (DynamicVO) event.getVo();
		ModifingFields mod = event.getModifingFields();
		
		// Because of the else-if, a CODVEIC change made in the same update as a timestamp change
		// skips the vehicle check.
		if(mod.isModifing("DHSAIDA") || mod.isModifing("DHCHEGA") || mod.isModifing("DHENTRA")){
			validarDatasPortaria(laudoNewVo);
			
			DynamicVO laudoOld = (DynamicVO) event.getOldVO();
			if(laudoOld.asTimestamp("DHCHEGA") == null && laudoNewVo.asTimestamp("DHCHEGA") != null){
				laudoNewVo.setProperty("STATUS", "A");
				mod.setReavaliate(true);
			}
			
			// These checks run in order and each one overwrites STATUS, so if DHENTRA and DHSAIDA
			// are both filled in one update, STATUS ends as F.
			if(laudoOld.asTimestamp("DHENTRA") == null && laudoNewVo.asTimestamp("DHENTRA") != null){
				laudoNewVo.setProperty("STATUS", "P");
				mod.setReavaliate(true);
			}
			
			if(laudoOld.asTimestamp("DHSAIDA") == null && laudoNewVo.asTimestamp("DHSAIDA") != null){
				laudoNewVo.setProperty("STATUS", "F");
				mod.setReavaliate(true);
			}
			
		} else if (mod.isModifing("CODVEIC"))
		{
			// verifica se existe alguma movimentação do veiculo ainda não concluida
			BigDecimal totalMov = ArmazensGeraisHelper.getMovimentoPortaria(laudoNewVo.asBigDecimal("CODVEIC"));
			// On update the limit is 1 instead of zero: totals of 0 or 1 pass and 2 throws
			// CORE_E05921.
			if (totalMov.compareTo(new BigDecimal(1)) > 0)
			{
				throw SKError.registry(TSLevel.ERROR,"CORE_E05921", new Exception(ESTE_VEICULO_JA_ESTA_EM_MOVIMENTACAO_NO_ARMAZEM));				
			}
		}
	}
	

	
	/**
	 * Requires exit not before arrival, exit not before entry, and entry not before arrival,
	 * treating a negative minute difference as the first timestamp coming before the second.
	 * Violations are gathered into one message, so a single CORE_E05922 error reports every broken
	 * rule at once.
	 */
	public void validarDatasPortaria(DynamicVO laudoVO) throws Exception {
		
		StringBuffer msgError = new StringBuffer();
		
		if(laudoVO.asTimestamp("DHSAIDA") != null && laudoVO.asTimestamp("DHCHEGA") != null){
			if((TimeUtils.getDifferenceInMinutes(laudoVO.asTimestamp("DHSAIDA"), laudoVO.asTimestamp("DHCHEGA"), false) < 0)){
				msgError.append(DATA_DE_SAIDA_NAO_PODE_SER_MENOR_QUE_A_DATA_DE_CHEGADA);
			}
			
			if(laudoVO.asTimestamp("DHENTRA") != null){
				if((TimeUtils.getDifferenceInMinutes(laudoVO.asTimestamp("DHSAIDA"), laudoVO.asTimestamp("DHENTRA"), false) < 0)){
					msgError.append(DATA_DE_SAIDA_NAO_PODE_SER_MENOR_QUE_A_DATA_DE_ENTRADA);
				}
			}
							
		}
		
		if(laudoVO.asTimestamp("DHENTRA") != null){
			if((TimeUtils.getDifferenceInMinutes(laudoVO.asTimestamp("DHENTRA"), laudoVO.asTimestamp("DHCHEGA"), false) < 0)){
				msgError.append(DATA_DE_ENTRADA_NAO_PODE_SER_MENOR_QUE_A_DATA_DE_CHEGADA);
			}
		}
		
		// Throws only when at least one check above appended text.
		if(msgError.toString() != null && msgError.length() > 0){
			throw SKError.registry(TSLevel.ERROR,"CORE_E05922", new Exception(msgError.toString()));
		}
					
	}
	
	/**
	 * Builds a key generator for ControlePortaria named "TGARPO-" plus the company code, turns on
	 * transaction locking, and generates the next value with the caller's JDBC wrapper. A null
	 * codEmp produces the name "TGARPO-null".
	 */
	public static BigDecimal getProximoNumeroPromocao(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		TgfNumKeyGen geradorDeNuPromocao = new TgfNumKeyGen("ControlePortaria", "TGARPO", null, "TGARPO-"+codEmp, codEmp);
		geradorDeNuPromocao.setUseTxLock(true);
		EntityDAO descontoDAO = dwfFacade.getDAOInstance("ControlePortaria");
		return (BigDecimal) geradorDeNuPromocao.generateKey(new KeyGenerateEvent(descontoDAO, jdbc, null));
	}

}
