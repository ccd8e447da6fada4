/*
 * This listener rejects any insert or update of a schedule row whose TURNO lies outside 1 to 4.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class CargaHorariaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		validaTurno( ( DynamicVO ) event.getVo() );
	}
	
	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		validaTurno( ( DynamicVO ) event.getVo() );
	}

	private void validaTurno( DynamicVO vo ) throws Exception {
		// The bounds are inclusive: 0 and 5 fail, while 1 through 4 pass.
		if ( vo.asInt( "TURNO" ) < 1 || vo.asInt( "TURNO" ) > 4 )
			throw new PersistenceException( "Campo \"Turno\" pode conter somente valores 1, 2, 3 ou 4." );
	}
	
}
