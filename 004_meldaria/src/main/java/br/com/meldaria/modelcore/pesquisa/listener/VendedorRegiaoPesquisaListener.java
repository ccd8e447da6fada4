/*
 * When mgecom.restringir.acesso.vendedores.por.regiao is on, restricts a seller search to the
 * logged-in user's region. beforeFind looks up that region in a JDBC session that it closes in
 * finally. It then ANDs a region condition onto the finder's existing where clause.
 */
package br.com.meldaria.modelcore.pesquisa.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class VendedorRegiaoPesquisaListener extends PesquisaHelper.Html5PesquisaListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		if (!MGECoreParameter.getParameterAsBoolean("mgecom.restringir.acesso.vendedores.por.regiao")) {
			return;
		}

		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			BigDecimal codReg = ComercialUtils.getCodRegVendedorUsuLogado(jdbc, authInfo.getUserID());
			// A null or zero region adds no condition, so the search stays unrestricted.
			if (BigDecimalUtil.getValueOrZero(codReg).compareTo(BigDecimal.ZERO) != 0) {
				StringBuffer where = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
				if (where.length() != 0) {
					where.append(" AND ");
				}

				where.append(String.format("(%s = 0 OR this.CODREG = %s OR this.CODVEND = 0)", codReg, codReg));
				finder.setWhere(where.toString());
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
