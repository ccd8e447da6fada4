/*
 * Validates financial apportionment records and, at commit, refreshes the commitment of the notes
 * whose apportionment changed. Each insert, update and delete sets a transaction-wide flag under
 * ALTERANDO_RATEIO_SESSION_KEY, which RateioVeiculoListener also sets. Insert and update check the
 * cost center first and the nature second, each against its own parameter. beforeCommit works only
 * when approval levels exist and per-vehicle apportionment is off; in the other case it returns
 * early.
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

public class RateioRecDespListener extends PersistenceEventAdapter implements TransactionListener {

	/**
	 * Key of the transaction-wide flag. It is public so the vehicle listener can raise the same
	 * flag. It is only ever set to TRUE here, never cleared.
	 */
	public static final String ALTERANDO_RATEIO_SESSION_KEY = RateioRecDespListener.class.getName() + "LISTENER_RATEIO_ACIONADO";
			
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
		
		DynamicVO vo = (DynamicVO) event.getVo();

		validaCentroResultado(vo);
		validaNatureza(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);

		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaCentroResultado( vo );
		validaNatureza( vo );		
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
	}

	private void validaNatureza(DynamicVO vo) throws Exception {
		boolean exigeNatureza = (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
		// A CODNAT of 0 counts as not informed. The whole check is skipped while the parameter is
		// off.
		if( exigeNatureza && vo.asInt("CODNAT")==0 ) {
			String msg = "Erro no rateio. A Natureza deve ser informada.\nO parâmetro 'EXIGNATCFR' está ligado.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03356", new IllegalArgumentException( msg ));
		}
	}

	private void validaCentroResultado(DynamicVO vo) throws Exception {
		boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
		// Same rule for the cost center: a CODCENCUS of 0 fails only while the parameter is on.
		if( exigeCentroResultado && vo.asLong("CODCENCUS")==0 ) {
			String msg = "Erro no rateio. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03357", new IllegalArgumentException( msg ));					
		}
	}
	
	@Override
	public void beforeCommit(TransactionContext t) throws Exception {
		// ao final da transação, atualiza o compromisso das notas cujo rateio foi alterado
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened for the lookups below and closed in the finally block,
			// including on both early returns.
			hnd = JapeSession.open();
			
			if (Metas.temNivAprov() == false) {
				return;
			}

            final Boolean rateioPorVeiculo = ( Boolean ) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo");        
            if( rateioPorVeiculo ) {
            	return;//Com rateio por veiculo o processamento fica no RateioVeiculoListener.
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
					rateioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "RateioRecDesp", pk );
				} catch (FinderException e) {
					// o rateio foi excluido
					continue;
				}

				if (!"E".equals( rateioVO.getProperty( "ORIGEM" ) )) {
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
					notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[] { rateioVO.getProperty("NUFIN") } ); 
				} catch (FinderException e) {
					// a nota foi excluida 
					continue;
				}
				
				DynamicVO topVO = notaVO.asDymamicVO( "TipoOperacao" );			
				// A note is updated when its operation type has TIPMOV "J", or when the note is
				// pending ("S") with TIPATUALFIN "P" and ATUALFIN -1. Any other combination is
				// skipped.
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
