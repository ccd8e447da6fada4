/*
 * Narrows commercial proposal searches to what the current user may see by appending a condition
 * and its argument to the finder before it runs.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CabecalhoPropostaComercialCrudListener extends CRUDServiceListenerAdapter {
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		UsuarioVO usuVO = AuthenticationInfo.getCurrent().getUsuVO();
		BigDecimal codUsu = usuVO.getCODUSU();
		String nivelAcesso = usuVO.getNIVELACESSO();

		// Level "G" users and user code 0 see every proposal, so the finder is left untouched.
		if ("G".equals(nivelAcesso) || codUsu.intValue() == 0) {
			return;
		}

		boolean diretorComercial = "D".equals(nivelAcesso);

		// The existing where text and arguments are kept. The new clause goes last so that its
		// single ? lines up with codUsu, which is added at the end of params.
		StringBuffer where = finder.getWhere() != null ? new StringBuffer(finder.getWhere()) : new StringBuffer();
		Collection<Object> params = finder.getValues() != null ? new ArrayList<>(Arrays.asList(finder.getValues()))
				: new ArrayList<>();

		if (StringUtils.isNotEmpty(where)) {
			where.append(" AND ");
		}
		where.append("( (this.CODUSU = ? OR this.CODUSU IS NULL)");
		params.add(codUsu);
		// Level "D" users also see proposals whose owner has a null NIVELACESSO; that clause adds
		// no placeholder, so no further argument is needed. All other users see only their own
		// proposals and those with no owner.
		if (diretorComercial) {
			where.append(" OR EXISTS (SELECT 1 FROM TSIUSU USU WHERE USU.CODUSU = this.CODUSU AND USU.NIVELACESSO IS NULL) )");
		} else {
			where.append(")");
		}

		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());
	}
}
