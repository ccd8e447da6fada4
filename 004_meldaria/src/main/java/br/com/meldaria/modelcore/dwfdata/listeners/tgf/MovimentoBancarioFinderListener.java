/*
 * Restricts bank movement queries for the logged-in user by adding certification rules to the
 * finder before it runs. When the session holds a user code, it registers a callback that builds
 * an extra SQL filter for the bank account rule. It then adds a second rule, keyed on CODTIPOPER,
 * without a callback. With no logged-in user the finder runs untouched.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class MovimentoBancarioFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.RegraBuilderCallBack regraBuilderCallBack = new CentralCertificacaoUtils.RegraBuilderCallBack() {

				@Override
				public void addExternalFilter(StringBuilder buf, Collection<Object> params, Collection<Object> paramsIn,
						String alias, boolean permitido) throws Exception {
					buf.append(" AND ( ");
					// A row with a null or zero transfer number passes. Otherwise the paired
					// movement of the same transfer, found by the opposite RECDESP sign, must have
					// its internal bank account inside the given list, or outside it when
					// permitido is false.
					buf.append(" nullValue(").append(alias).append(".NUMTRANSF, 0) = 0 OR ");
					buf.append(" EXISTS( ");
					buf.append(" SELECT 1");
					buf.append(" FROM");
					buf.append(" TGFMBC MBC2");
					buf.append(" WHERE");
					buf.append(" MBC2.RECDESP = ");
					buf.append(alias).append(".RECDESP * -1 AND ");
					buf.append(" MBC2.NUMTRANSF = ");
					buf.append(alias).append(".NUMTRANSF AND ");
					buf.append(" MBC2.CODCTABCOINT ");
					if (!permitido) {
						buf.append(" NOT ");
					}
					buf.append("  IN(");

					// Each value in paramsIn becomes one ? placeholder and is appended to params
					// in the same order. For example, three values yield IN(?,?,?).
					Iterator iterator = paramsIn.iterator();
					while (iterator.hasNext()) {
						Object o = iterator.next();
						params.add(o);
						buf.append('?');
						if (iterator.hasNext()) {
							buf.append(',');
						}
					}

					buf.append(')');
					buf.append(" ) ");
					buf.append(" )");
				}
			};
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "CONTA BANCÁRIA",
					"CODCTABCOINT", regraBuilderCallBack);
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "TOP", "CODTIPOPER");
		}
	}
}
