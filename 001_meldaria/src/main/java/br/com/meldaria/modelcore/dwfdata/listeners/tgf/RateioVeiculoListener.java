/*
 * Plays the same role as RateioRecDespListener for per-vehicle apportionment records. It sets the
 * shared transaction flag on insert, update and delete and validates cost center and nature. On
 * insert or update it may also require a vehicle reading. beforeCommit refreshes note commitments
 * only when approval levels exist and per-vehicle apportionment is on, the opposite of
 * RateioRecDespListener, so for any parameter value at most one of the two does the commit work.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashSet;

import javax.ejb.FinderException;

public class RateioVeiculoListener extends PersistenceEventAdapter implements TransactionListener {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Uses RateioRecDespListener's key, so both kinds of apportionment raise the same flag.
		event.getTransactionContext().putGlobalTxProperty(RateioRecDespListener.ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
		
		DynamicVO vo = (DynamicVO) event.getVo();

		validaCentroResultado(vo);
		validaNatureza(vo);
		
		Boolean rateioPorVeiculo = ( Boolean )MGECoreParameter.getParameter( "mge.usar.rateio.por.veiculo" );
		boolean isCriteriaRateio = JapeSession.getPropertyAsBoolean("confirmando.criterio.rateio", "false");
		boolean validaAfericaoReneg = JapeSession.getPropertyAsBoolean("nao.valida.afericao.nula.renegociacao", Boolean.FALSE);
		// The reading check runs only when per-vehicle apportionment is on and neither session
		// property is true. Confirming an apportionment criterion, or setting
		// nao.valida.afericao.nula.renegociacao, bypasses it.
		if( rateioPorVeiculo && !isCriteriaRateio && !validaAfericaoReneg ) {
		    validaAfericao(vo);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(RateioRecDespListener.ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);

		DynamicVO vo = (DynamicVO) event.getVo();		

		validaCentroResultado( vo );
		validaNatureza(vo);
		
		// Same gate as on insert.
		Boolean rateioPorVeiculo = ( Boolean )MGECoreParameter.getParameter( "mge.usar.rateio.por.veiculo" );
		boolean isCriteriaRateio = JapeSession.getPropertyAsBoolean("confirmando.criterio.rateio", "false");
		boolean validaAfericaoReneg = JapeSession.getPropertyAsBoolean("nao.valida.afericao.nula.renegociacao", Boolean.FALSE);
		if( rateioPorVeiculo && !isCriteriaRateio && !validaAfericaoReneg ) {
            validaAfericao(vo);
        }
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(RateioRecDespListener.ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
	}

	private void validaNatureza(DynamicVO vo) throws Exception {
		boolean exigeNatureza = (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
		if( exigeNatureza && vo.asInt("CODNAT")==0 ) {
			String msg = "Erro no rateio. A Natureza deve ser informada.\nO parâmetro 'EXIGNATCFR' está ligado.";
			// The text matches RateioRecDespListener's, but the error code differs, so a logged
			// error shows which listener raised it.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05388", new IllegalArgumentException( msg ));
		}
	}

	private void validaCentroResultado(DynamicVO vo) throws Exception {
		boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
		if( exigeCentroResultado && vo.asLong("CODCENCUS")==0 ) {
			String msg = "Erro no rateio. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05389", new IllegalArgumentException( msg ));					
		}
	}
	
	private void validaAfericao(DynamicVO vo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The vehicle is loaded by the record's CODVEICULO, and a lookup failure is not caught
		// here.
		DynamicVO veiculoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { vo.asBigDecimal("CODVEICULO") });
		String afericao = veiculoVO.asString("AFERICAO");
		String tipoAfericao = veiculoVO.asString("TIPOAFERICAO");
	
		// valida apenas aferição por quilometragem ou horímetro
		if(
			!( "K".equals(tipoAfericao) || 
			   "H".equals(tipoAfericao) )
		  )
		{
			// Vehicles whose TIPOAFERICAO is neither "K" nor "H", including null, need no reading.
			return;
		}
	  	
		// Fails when the vehicle's AFERICAO flag is "O" and the record's reading is zero. For
		// example, TIPOAFERICAO "K" with AFERICAO "O" and a record AFERICAO of 0 throws, while the
		// same vehicle with a reading of 1520 passes.
		if (
			"O".equals(afericao) &&
			BigDecimal.ZERO.compareTo( vo.asBigDecimalOrZero("AFERICAO") )==0 
		   )
		{
			String msg = "Aferição é obrigatória para o veículo " + vo.asBigDecimal("CODVEICULO");
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05390", new IllegalArgumentException(msg));					
		}
	}
	
	@Override
	public void beforeCommit(TransactionContext t) throws Exception {
	
		// ao final da transação, atualiza o compromisso das notas cujo rateio foi alterado
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is closed in the finally block, also on both early returns.
			hnd = JapeSession.open();
			
			if (Metas.temNivAprov() == false) {
				return;
			}
			
            Boolean rateioPorVeiculo = ( Boolean )MGECoreParameter.getParameter( "mge.usar.rateio.por.veiculo" );        
            if( !rateioPorVeiculo ) {
            	return;//Sem rateio por Veiculo o processamento fica no RateioRecDespListener.
            }
            
			// considera apenas registros atualizados ou inseridos
			HashSet<EntityPrimaryKey> pksAlteradas = new HashSet<EntityPrimaryKey>();
			pksAlteradas.addAll( t.getUpdated() );
			pksAlteradas.addAll( t.getInserted() );												

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO rateioVO;
			DynamicVO notaVO;
			HashSet<BigDecimal> notasProcessadas = new HashSet<BigDecimal>();
			for( EntityPrimaryKey pk : pksAlteradas ) {
				rateioVO = null;
				try {
					rateioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "RateioVeiculo", pk );
				} catch (FinderException e) {
					// o rateio foi excluido
					continue;
				}

				if ( !"E".equals( rateioVO.getProperty( "ORIGEM" ) ) ) {
					// processa apenas rateio de notas
					continue;
				}

				// sendo dois rateios da mesma nota => so processa uma vez
				BigDecimal nuNota = rateioVO.asBigDecimal( "NUFIN" );
				if (notasProcessadas.contains( nuNota )) {
					continue;
				}
				notasProcessadas.add( nuNota );

				notaVO = null;
				try {
					notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[] { nuNota } ); 
				} catch (FinderException e) {
					// a nota foi excluida 
					continue;
				}
				
				DynamicVO topVO = notaVO.asDymamicVO( "TipoOperacao" );
				// Same rule as in RateioRecDespListener: TIPMOV "J", or a pending note with
				// TIPATUALFIN "P" and ATUALFIN -1, gets its commitment updated.
				if (!"J".equals( topVO.asString("TIPMOV") ) &&
					(!"S".equals( notaVO.asString("PENDENTE") ) || !"P".equals( topVO.asString("TIPATUALFIN") ) || topVO.asInt("ATUALFIN") != -1) ) {
					continue;
				}
												
				new Metas().atualizarCompromisso( notaVO );
			}
			
		} finally {
			JapeSession.close( hnd );
		}		
	}
		
}
