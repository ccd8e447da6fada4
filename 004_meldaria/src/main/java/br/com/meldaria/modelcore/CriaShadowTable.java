/*
 * Action-button routine that builds a shadow table for the table name given in the TABELA
 * parameter, using the DWF facade's JDBC wrapper and closing that wrapper's session afterwards.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ShadowTableUtil;

public class CriaShadowTable implements AcaoRotinaJava
{

	@Override
	public void doAction(final ContextoAcao contexto) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			ShadowTableUtil.buildShadowTable(jdbc, (String) contexto.getParam("TABELA"));

		}
		finally
		{
			// Runs even if the build fails; jdbc is still null if obtaining the wrapper threw.
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
