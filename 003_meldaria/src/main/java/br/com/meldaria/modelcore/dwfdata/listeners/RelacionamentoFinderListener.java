/*
 * Narrows every finder it is attached to, so the logged user only sees rows they attend, rows they
 * own, and rows of users tied to them in TCSRUS. The filter is added only when a user is logged in
 * and the os.usa.filtro.item.os parameter is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class RelacionamentoFinderListener implements FinderListener {
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (usuarioLogado != null) {
			Boolean filtraUsuario = (Boolean) MGECoreParameter.getParameter("os.usa.filtro.item.os"); 
			if (!filtraUsuario)
				return;
			StringBuffer filterBuf = new StringBuffer();
			Collection parametrosFinder;
			if (finder.getValues() != null) {
				// Existing arguments are copied first so their placeholders keep their positions;
				// the four new ones are appended after them.
				parametrosFinder = new ArrayList(Arrays.asList(finder.getValues()));
			} else{
				parametrosFinder  = new ArrayList();
			}
			
			String whereFinder = StringUtils.getEmptyAsNull(finder.getWhere());
			if (whereFinder != null) {
				// Wrapping the original where in parentheses keeps any OR inside it from binding
				// to the added AND.
				filterBuf.append("(").append(whereFinder).append(") AND ");
			}
			filterBuf.append(" (this.CODATENDENTE = ? OR");
			filterBuf.append("  this.CODUSU = ? OR ");
			// TIPO 'G' rows add the users related to the logged user; TIPO 'F' rows add the users
			// whose CODUSUREL is the logged user.
			filterBuf.append("  this.CODUSU IN(");
	        filterBuf.append("     SELECT ");
	        filterBuf.append("     RUS.CODUSUREL");
	        filterBuf.append("     FROM TCSRUS RUS");			
	        filterBuf.append("     WHERE ");
	        filterBuf.append("     RUS.CODUSU = ? AND");
	        filterBuf.append("     RUS.TIPO = 'G'");
	        filterBuf.append("   UNION");
	        filterBuf.append("     SELECT");
	        filterBuf.append("     RUS.CODUSU");
	        filterBuf.append("     FROM TCSRUS RUS");
	        filterBuf.append("     WHERE");
	        filterBuf.append("     RUS.CODUSUREL = ? AND");
	        filterBuf.append("     RUS.TIPO = 'F'");
	        filterBuf.append(" ))");
	        // Four copies, one for each "?" in the added clause, in the same order.
	        parametrosFinder.add(usuarioLogado);
	    	parametrosFinder.add(usuarioLogado);
	    	parametrosFinder.add(usuarioLogado);
	    	parametrosFinder.add(usuarioLogado);
	    	finder.setWhere(filterBuf.toString());
	        finder.setFinderArguments(parametrosFinder.toArray());
		}
		
	}
}
