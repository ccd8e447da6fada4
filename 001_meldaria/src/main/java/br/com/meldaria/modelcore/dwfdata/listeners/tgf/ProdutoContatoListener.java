/*
 * Rejects a product-contact record that fills more than one of CODPROD, CODGRUPOPROD and
 * CODCLASSIF, on both insert and update, before the row is written.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ProdutoContatoListener extends PersistenceEventAdapter
{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarClassificacao(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarClassificacao(vo);
	}
	
	private void validarClassificacao(DynamicVO vo) throws Exception
	{
		// The condition is true when at least two of the three keys are non-null. For example,
		// CODPROD=10 with CODGRUPOPROD=3 fails, while a record with only CODCLASSIF set, or with
		// none set, passes.
		if((vo.asBigDecimal("CODPROD") != null && (vo.asBigDecimal("CODGRUPOPROD")!=null || vo.asBigDecimal("CODCLASSIF")!=null)) ||
			(vo.asBigDecimal("CODGRUPOPROD")!=null && vo.asBigDecimal("CODCLASSIF")!=null) )
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04275", new IllegalArgumentException(I18nServerSideBundle.getString("msgMultiplosCampos", ProdutoContatoListener.class))); 
		}
	}

}
