/*
 * Before a bank movement finder runs for a logged-in user, adds two access rules. One is on the
 * internal bank account, and its callback also filters transfers by their counterpart movement;
 * the other is on the operation type CODTIPOPER.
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
				public void addExternalFilter(StringBuilder buf, Collection<Object> params, Collection<Object> paramsIn, String alias, boolean permitido) throws Exception {
					// A movement passes when it is not a transfer (NUMTRANSF null), or when its
					// paired TGFMBC row has an account in the list. The paired row has the
					// opposite RECDESP sign and the same NUMTRANSF. When permitido is false, the
					// account must instead be outside the list.
					buf.append(" AND ( ");
					buf.append(alias).append(".NUMTRANSF IS NULL OR ");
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
					// Each list value is added to params as its '?' is written, so placeholders
					// and values stay in the same order; values 3 and 7 give "IN(?,?)" and params
					// gains 3 then 7.
					for (Iterator iterator = paramsIn.iterator(); iterator.hasNext();) {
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
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "CONTA BANCÁRIA", "CODCTABCOINT", regraBuilderCallBack);
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "TOP", "CODTIPOPER");
		}
	}

}
