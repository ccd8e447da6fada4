/*
 * Restricts system attachment queries to the ones the logged-in user may see by access type, and
 * turns empty file names in the results into null.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AnexoSistemaCrudListener extends CRUDServiceListenerAdapter 
{
	
	public void beforeFind(FinderWrapper finder) throws Exception 
	{
		UsuarioVO usuVO = AuthenticationInfo.getCurrent().getUsuVO();

		// User ID 0 sees every attachment, so no filter is added.
		if(AuthenticationInfo.getCurrent().getUserID().intValue() == 0) {
			return;
		}

		BigDecimal codUsuLogado = usuVO.getCODUSU();
		BigDecimal codGrupoUsuLogado = usuVO.getCODGRUPO();
		StringBuffer where = (finder.getWhere() != null ? new StringBuffer(finder.getWhere()) : new StringBuffer());
		Collection<Object> params = (finder.getValues() != null ? new ArrayList<Object>(Arrays.asList(finder.getValues())) : new ArrayList<Object>());

		if(where.length() > 0){
			where.append(" AND ");
		}

		where.append("((this.TIPOACESSO = 'ALL') OR ");
		where.append(" (this.TIPOACESSO = 'USU' AND this.CODUSU = ?) OR ");
		where.append(" (this.TIPOACESSO = 'GRU' AND ");
		where.append(" (SELECT USU.CODGRUPO  FROM TSIUSU USU WHERE USU.CODUSU = this.CODUSU) = ?))");
		// Parameters go after any existing finder arguments, matching the order of the two new
		// placeholders at the end of the where.
		params.add(codUsuLogado);
		params.add(codGrupoUsuLogado);

		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());
	}


	@SuppressWarnings("unchecked")
	@Override
	public void afterResult(Collection result) throws Exception {

		for (DynamicVO anexoSistemaVO : (List<DynamicVO>) result) {
			// Empty NOMEARQUIVO values become null, so empty and missing names look the same to
			// callers.
			if(StringUtils.isEmpty((Object) anexoSistemaVO.getProperty("NOMEARQUIVO"))) {
				anexoSistemaVO.setProperty("NOMEARQUIVO", null);
			}
		}

	}
}
