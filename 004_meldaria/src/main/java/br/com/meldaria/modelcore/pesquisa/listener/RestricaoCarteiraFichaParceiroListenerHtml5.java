/*
 * Restricts a partner search to the sellers (CODVEND) that ComercialUtils returns for the
 * logged-in user. Only beforeFind does work: it opens a JapeSession around the lookup and closes
 * it afterwards. The other callbacks are empty, and loadCustomData returns null.
 */
package br.com.meldaria.modelcore.pesquisa.listener;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class RestricaoCarteiraFichaParceiroListenerHtml5 implements PesquisaHelper.Html5PesquisaListener {

	@Override
	public void afterResult(Collection<DynamicVO> vos) throws Exception {
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);

			StringBuffer where = new StringBuffer();
			if (!vendedores.isEmpty()) {
				for (BigDecimal vendedor : vendedores) {
					// The buffer is empty only before the first seller, so that iteration opens
					// the IN list and later ones append ", code"; for example, sellers 3 and 7 end
					// up as " (this.CODVEND IN ( 3 , 7))".
					if (StringUtils.getEmptyAsNull(where.toString()) == null) {
						where.append(" (this.CODVEND IN ( ");
						where.append(vendedor);
					} else {
						where.append(" , " + vendedor);
					}
				}
			}

			// With no sellers the buffer stays empty and no condition is added, so the search is
			// not restricted; otherwise the list is closed and ANDed to the finder.
			if (StringUtils.getEmptyAsNull(where.toString()) != null) {
				where.append("))");
				finder.and(where.toString());
			}
		}finally {
			// Closed in finally so the session is released even when the seller lookup throws.
			JapeSession.close(hnd);
		}
	}

	@Override
	public Collection<DynamicVO> loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}

	@Override
	public void afterLoad(Collection<DynamicVO> result, FinderWrapper finder) throws Exception {
		
	}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		
	}

}
