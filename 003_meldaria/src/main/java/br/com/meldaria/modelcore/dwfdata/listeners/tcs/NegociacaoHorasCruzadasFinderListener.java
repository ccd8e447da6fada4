/*
 * Restricts every query run through this finder to rows whose CODUNNVENDEDORA equals the business
 * unit of the logged-in user's group, appending an EXISTS subquery to the filter and the user code
 * to the arguments.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class NegociacaoHorasCruzadasFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// With no user in the session, or a user code of zero, the finder runs unchanged.
		if (codUsuarioLogado != null && !BigDecimal.ZERO.equals(codUsuarioLogado)) {
			StringBuffer buf = new StringBuffer();
			buf.append(finder.getWhere());
			// Parenthesising the original filter keeps any OR inside it from escaping the added
			// AND.
			if(buf.length() > 0){
				buf.insert(0, "(").append(") AND ");	
			}
			buf.append("(")
			.append("EXISTS (")
			.append(		  "SELECT 1 FROM TSIUSU USU ")
			.append(		  "INNER JOIN TSIGRU GRU ON GRU.CODGRUPO = USU.CODGRUPO ")
			.append(		  "WHERE USU.CODUSU = ? AND GRU.CODUNN = this.CODUNNVENDEDORA")
			.append(")")
			.append(")");
			finder.setWhere(buf.toString());
			
			// Existing arguments are copied first and the user code last, matching the ? that now
			// sits at the end of the filter.
			Collection<Object> params = new ArrayList<Object>();
			if (finder.getValues() != null) {
				Object[] finderParams = finder.getValues();
				for (int i = 0; i < finderParams.length; i++) {
					params.add(finderParams[i]);
				}
			}
			params.add(codUsuarioLogado);
			finder.setFinderArguments(params.toArray()); 
		}
	}
}
