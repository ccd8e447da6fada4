/*
 * Sets localized descriptions on two product fields. CODPRODROI is relabelled when the
 * presumed-credit parameter is on. CODICMSFAST is relabelled when the optional module "30676" is
 * enabled. The description lookup needs a JDBC session, which is opened up front and closed in
 * finally.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;

public class ProdutoMetadataInterceptor implements FieldMetadataInterceptor
{
	public void interceptMetadata(FieldMetadata field) throws Exception
	{
		// Read as a Boolean here and unboxed only at the if below, so a null value fails only when
		// the field is CODPRODROI.
		Boolean geraCreditoPresumido = (Boolean)MGECoreParameter.getParameter("com.gerar.cred.presumido");

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		I18nManager i18n = I18nManager.getInstance();

		try
		{
			if("CODPRODROI".equals(field.getName()))
			{
				if(geraCreditoPresumido)
				{
					// getDescricao receives the column name and a fallback text that applies when
					// no translation is found.
					field.setDescription(i18n.getDescricao(jdbc, "CODPRODROI", "Número do Item (Instrução Normativa 673/04)"));
				}
				// Returning early skips the CODICMSFAST check, but the finally block still closes
				// the session.
				return;
			}
			if("CODICMSFAST".equals(field.getName()) && SASUtil.temOpcional("30676"))
			{
				field.setDescription(i18n.getDescricao(jdbc, "CODICMSFAST", "Alíquota ICMS do EConect"));
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
