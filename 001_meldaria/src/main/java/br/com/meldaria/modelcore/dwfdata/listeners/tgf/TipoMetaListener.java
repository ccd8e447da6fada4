/*
 * Guards the goal types attached to a goal configuration, but only when the current service call
 * comes from the budget goal structure resource. With no service context, or with another
 * resource, inserts, updates and deletes pass unchecked. Each hook loads the ConfiguracaoMeta row
 * by the record's CODMETA and refuses changes to an approved configuration unless the user has
 * special access. It then blocks changes while a single-interval configuration is active. Messages
 * come from the server-side bundle keyed by ConfiguracaoMetasListener.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

public class TipoMetaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null && "br.com.meldaria.cfg.config.estrutura.meta.orcamento".equals(ctx.getResourceId())) {
			validaTipoMeta((DynamicVO) event.getVo(), false);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null && "br.com.meldaria.cfg.config.estrutura.meta.orcamento".equals(ctx.getResourceId())) {
			validaTipoMeta((DynamicVO) event.getVo(), true);
		}
	}

	/**
	 * Delete applies only the approval rule and the active single-interval rule. It skips the
	 * simplified-goal and TOP validations run on insert and update, and registers different error
	 * codes from those in validaTipoMeta.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null && "br.com.meldaria.cfg.config.estrutura.meta.orcamento".equals(ctx.getResourceId())) {
			DynamicVO tipoMetaVO = (DynamicVO) event.getVo();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO configMetaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[] { tipoMetaVO.asBigDecimal("CODMETA") });

			if (configMetaVO.asTimestamp("DTAPROV") != null && !ConfiguracaoMetasUtils.temAcessosEspeciais()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02374", new Exception(
						I18nServerSideBundle.getString("metaNaoExcluida", ConfiguracaoMetasListener.class) + "."));
			} else if (ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO) && configMetaVO.asBoolean("ATIVO")) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02375", new BusinessException(
						I18nServerSideBundle.getString("naoPodeAlterarTop", ConfiguracaoMetasListener.class) + "."));
			}
		}
	}

	/**
	 * Checks run in a fixed order. Approval comes first, so an approved configuration is refused
	 * before any other validation. validaMetaSimplicada runs next. Then, for a single-interval
	 * configuration, the TOP read from CODTIPOPER is validated before the ATIVO test, so an
	 * invalid TOP is reported even on an inactive configuration. isUpdate only picks the message
	 * key, naoPodeAlterarTop or naoPodeInserirTop.
	 */
	private void validaTipoMeta(DynamicVO tipoMetaVO, boolean isUpdate) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configMetaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[] { tipoMetaVO.asBigDecimal("CODMETA") });

		if (configMetaVO.asTimestamp("DTAPROV") != null && !ConfiguracaoMetasUtils.temAcessosEspeciais()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02376", new Exception(
					I18nServerSideBundle.getString("metaNaoAlterada", ConfiguracaoMetasListener.class) + "."));
		}

		ConfiguracaoMetasUtils.validaMetaSimplicada(configMetaVO);

		if (ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)) {
			ConfiguracaoMetasUtils.validaTopIntervaloUnico(TipoOperacaoUtils.getTopVO(tipoMetaVO.asBigDecimal("CODTIPOPER")));

			if (configMetaVO.asBoolean("ATIVO")) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02377", new BusinessException(
						I18nServerSideBundle.getString(isUpdate ? "naoPodeAlterarTop" : "naoPodeInserirTop", ConfiguracaoMetasListener.class) + "."));
			}
		}
	}
}
