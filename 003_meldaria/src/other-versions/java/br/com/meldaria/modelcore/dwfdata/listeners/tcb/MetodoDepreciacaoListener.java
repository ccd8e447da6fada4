/*
 * Rejects a new depreciation method row when its ANO is outside 2009 to 2100, counting both ends,
 * and stops the insert with a localized error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class MetodoDepreciacaoListener extends PersistenceEventAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert( final PersistenceEvent event ) throws Exception
	{
		final DynamicVO dynamicVO = ( DynamicVO ) event.getVo();
		final int ano = dynamicVO.asInt( "ANO" );
		// For example, ANO 2008 or 2101 fails, while 2009 and 2100 pass. The rejected year is
		// passed in as the message parameter.
		validate( ano >= 2009 && ano <= 2100, "erroAnoMetodoDepreciacao", ano );
	}

	private void validate( final boolean check, final String exceptionKey, final Object... objects ) throws Exception
	{
		// When the check fails, the localized message filled with the objects is thrown as a plain
		// Exception.
		if( !check )
		{
			final String msg = I18nServerSideBundle.getString( exceptionKey, EmpresaContabilidadeListener.class, objects );
			throw new Exception( msg );
		}
	}

}
