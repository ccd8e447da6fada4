/*
 * Applies the certification central's TGFCAN rules to finder queries when a user is logged in and
 * the session flag IGNORAR_REGRAS is not set. It also has a beforeInsert hook. When checkout is
 * installed, that hook copies the partnership points ID from the original note header onto the
 * cancelled-note VO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class NotaCanceladaFinderListener implements FinderListener {
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if ((codUsuarioLogado != null)
				&& (!JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE))) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAN", finder, codUsuarioLogado);
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();

		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = (DynamicVO) event.getVo();

			try {
				// The original header is looked up by the VO's NUNOTA, with zero used when NUNOTA
				// is null.
				DynamicVO notaOrig = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { vo.asBigDecimalOrZero("NUNOTA") });

				// Only a non-null, non-zero IDPONTUACAOPARCERIA is copied; otherwise the VO keeps
				// its own value.
				if (!BigDecimalUtil.isNullOrZero(notaOrig.asBigDecimal("IDPONTUACAOPARCERIA"))) {
					vo.setProperty("IDPONTUACAOPARCERIA", notaOrig.asBigDecimal("IDPONTUACAOPARCERIA"));
				}
			} catch (FinderException e) {
				// A missing header is only logged to standard output and does not stop the insert.
				System.out.println(
						"Não foi encontrado nota de origem:" + vo.asBigDecimalOrZero("NUNOTA").toPlainString());
				e.printStackTrace();
			}
		}
	}
}
