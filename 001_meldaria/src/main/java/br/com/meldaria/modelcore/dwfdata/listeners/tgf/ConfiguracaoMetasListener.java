/*
 * Guards the goal configuration records keyed by CODMETA across their persistence events: inserts
 * and updates are validated, deletes cascade to dependent entities, and updates clear
 * single-interval limitation data once the record stops being single-interval. Both beforeInsert
 * and beforeUpdate end in validaConfigEstrutura. That method builds the list of selected fields
 * from ConfiguracaoMetasUtils.camposDisponiveis through getListaCamposSignificativos, rejects
 * invalid combinations and writes derived values back into the VO. beforeUpdate also detects
 * whether the set of selected fields changed, and only then calls validaInicioPlanejamento, which
 * either cancels the service with a client event or deletes pending planning rows, depending on a
 * session property.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class ConfiguracaoMetasListener extends PersistenceEventAdapter {

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO configMetaVO = (DynamicVO) event.getVo();
		// Runs after the update is saved, so the stored state decides: once the record is no
		// longer single-interval, its log rows and then its limitation rows for the same CODMETA
		// are removed.
		if (!ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			dwfFacade.removeByCriteria(new FinderWrapper("LogLimitacoesIntervaloUnico", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
			dwfFacade.removeByCriteria(new FinderWrapper("LimitacoesIntervaloUnico", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO configMetaVO = (DynamicVO) event.getVo();
		// An approved record (DTAPROV filled) cannot be deleted; the throw comes before any
		// dependent removal, so nothing is touched.
		if (configMetaVO.asTimestamp("DTAPROV") != null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02907",
					new Exception(I18nServerSideBundle.getString("metaNaoExcluida", ConfiguracaoMetasListener.class) + "."));

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Dependent rows of five entities, matched only by CODMETA, are removed before the
		// configuration row itself is deleted.
		dwfFacade.removeByCriteria(new FinderWrapper("Mensagem", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
		dwfFacade.removeByCriteria(new FinderWrapper("CampoSubstituto", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
		dwfFacade.removeByCriteria(new FinderWrapper("TipoMeta", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
		dwfFacade.removeByCriteria(new FinderWrapper("LogLimitacoesIntervaloUnico", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
		dwfFacade.removeByCriteria(new FinderWrapper("LimitacoesIntervaloUnico", "this.CODMETA = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA") }));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO configMetaVO = (DynamicVO) event.getVo();
		// Only an active single-interval record is refused here; an inactive one falls through to
		// the same structural checks as any other insert.
		if (ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO) && configMetaVO.asBoolean("ATIVO")) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02908",
					new BusinessException(I18nServerSideBundle.getString("msgPeriodoMeta", ConfiguracaoMetasListener.class) + "."));
		}

		validaConfigEstrutura(configMetaVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO configMetaVO = (DynamicVO) event.getVo();
		DynamicVO configMetaVOOld = (DynamicVO) event.getOldVO();
		ConfiguracaoMetasUtils.validaMetaSimplicada(configMetaVO);

		ModifingFields modFields = event.getModifingFields();
		boolean isModifing = Boolean.FALSE;

		// Each available field is compared as a flag (value above zero), so only a switch between
		// selected and unselected counts: old 0 and new 1 marks a change, while old 2 and new 3
		// does not.
		for (String c : ConfiguracaoMetasUtils.camposDisponiveis) {
			boolean oldValue = configMetaVOOld.asInt(c) > 0;
			boolean newValue = configMetaVO.asInt(c) > 0;
			if (oldValue != newValue) {
				isModifing = Boolean.TRUE;
				break;
			}
		}

		// Protected properties can change only while the record is not approved and has no
		// MetaAtual entries; a change to the selected field set is treated like a change to any
		// listed column.
		if (isModifing || modFields.isModifingAny("PERCAVISO,VALORBRUTO,TIPOMSG,PERIODO,TIPODATA,TIPQTD,TIPVLR")) {
			// The active check reads the previous PERIODO: a record whose old PERIODO was 10
			// cannot have these properties changed while ATIVO is true.
			if (configMetaVO.asBoolean("ATIVO") && BigDecimal.TEN.compareTo((BigDecimal) modFields.getOldValue("PERIODO")) == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02909",
						new Exception(I18nServerSideBundle.getString("msgPropAtivaIntervalo", ConfiguracaoMetasListener.class) + "."));
			}

			if (configMetaVO.asTimestamp("DTAPROV") != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02910",
						new Exception(I18nServerSideBundle.getString("msgPropMetaAprovada", ConfiguracaoMetasListener.class) + "."));
			}

			if (!configMetaVO.asCollection("MetaAtual").isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02911",
						new Exception(I18nServerSideBundle.getString("msgPropMetaCadastrada", ConfiguracaoMetasListener.class) + "."));
			}
		}

		DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
		if (limitacoesIntervaloUnicoVO != null) {
			ConfiguracaoMetasUtils.ValidarLimitacoes(configMetaVO, limitacoesIntervaloUnicoVO);
		}

		// Structural validation runs on every update; the planning check follows it, and only when
		// the field set changed, so a record rejected by validation never reaches the cancellation
		// or the deletions.
		validaConfigEstrutura(configMetaVO);
		if (isModifing) {
			validaInicioPlanejamento(configMetaVO);
		}
	}

	// Faz uma última validação, após o usuário confirmar
	private void validaInicioPlanejamento(DynamicVO configMetaVO) throws Exception {
		// Declared before the try so the finally block can release whatever was opened, including
		// when ServiceCanceledException is thrown.
		JdbcWrapper jdbc = null;
		NativeSql queryTGFPMO = null;
		NativeSql queryTGMSLO = null;
		NativeSql queryTGMFCT = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codMeta = configMetaVO.asBigDecimal("CODMETA");

			// Each of the three lookups only tests whether a first row exists; its result set is
			// closed at once and the NativeSql object is kept so the matching DELETE can reuse it
			// after resetSqlBuf.
			queryTGFPMO = new NativeSql(jdbc);
			// @formatter:off
			ResultSet rsTGFPMO = queryTGFPMO.executeQuery(
					"SELECT CHAVE" +
					" FROM TGFPMO" +
					" WHERE CHAVE LIKE 'br.com.meldaria.com.cfg.planejamentoOrcamentario#" + codMeta + "#%'"
			);
			// @formatter:on
			boolean isTGFPMO = rsTGFPMO.next();
			rsTGFPMO.close();

			queryTGMSLO = new NativeSql(jdbc);
			// @formatter:off
			ResultSet rsTGMSLO = queryTGMSLO.executeQuery(
					"SELECT 1" +
					" FROM TGMSLO" +
					" WHERE STATUS = 'P' AND CODMETA = " + codMeta
			);
			// @formatter:on
			boolean isTGMSLO = rsTGMSLO.next();
			rsTGMSLO.close();

			queryTGMFCT = new NativeSql(jdbc);
			// @formatter:off
			ResultSet rsTGMFCT = queryTGMFCT.executeQuery(
					"SELECT 1" +
					" FROM TGMFCT" +
					" WHERE CODMETA = " + codMeta
			);
			// @formatter:on
			boolean isTGMFCT = rsTGMFCT.next();
			rsTGMFCT.close();

			// When any table has matching rows and the session property is false or absent, the
			// client gets the event and the service is cancelled with all rows left in place. When
			// the property is true, the rows are deleted, and when nothing matched, nothing
			// happens.
			if ((isTGFPMO || isTGMSLO || isTGMFCT) && !JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.configuracao.metas", false)) {
				// Caso a aplicação estiver realizando o planejamento de orçamentos a execução da
				// aplicação se encerra aqui permanecendo na tela e posteriormente chamando esse
				// listener novamente

				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.configuracao.metas.orcamentos", null);
				throw new ServiceCanceledException();
			} else {
				// Each DELETE repeats the condition of its lookup and runs only for a table where
				// a row was found.
				if (isTGFPMO) {
					queryTGFPMO.resetSqlBuf();
					queryTGFPMO.executeUpdate(" DELETE TGFPMO WHERE CHAVE LIKE 'br.com.meldaria.com.cfg.planejamentoOrcamentario#" + codMeta + "#%'");
				}

				if (isTGMSLO) {
					queryTGMSLO.resetSqlBuf();
					queryTGMSLO.executeUpdate(" DELETE TGMSLO WHERE STATUS = 'P' AND CODMETA = " + codMeta);
				}

				if (isTGMFCT) {
					queryTGMFCT.resetSqlBuf();
					queryTGMFCT.executeUpdate(" DELETE TGMFCT WHERE CODMETA = " + codMeta);
				}
			}
		} finally {
			NativeSql.releaseResources(queryTGFPMO);
			NativeSql.releaseResources(queryTGMSLO);
			NativeSql.releaseResources(queryTGMFCT);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@SuppressWarnings("deprecation")
	private void validaConfigEstrutura(DynamicVO configMetaVO) throws Exception {
		// An empty selection is refused before anything is written into the VO.
		Collection<String> camposSignificativos = getListaCamposSignificativos(configMetaVO);
		if (camposSignificativos.size() == 0) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02913",
					new BusinessException(I18nServerSideBundle.getString("msgNaoCamposLista", ConfiguracaoMetasListener.class) + "."));
		}

		// DATA stores how many fields are selected; for example, three selected fields give 3.
		configMetaVO.setProperty("DATA", new BigDecimal(camposSignificativos.size()));
		// Substring test: a TIPVLR of L or M forces INCCOMP to N.
		if ("L-M".indexOf(configMetaVO.asString("TIPVLR")) > -1) {
			configMetaVO.setProperty("INCCOMP", "N");
		}

		// Single-interval records may not use TIPOMSG S, and TIPMETA decides which TIPODATA values
		// and selected fields they may use.
		if (ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)) {
			if ("S".equals(configMetaVO.asString("TIPOMSG"))) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02914", new BusinessException(
						I18nServerSideBundle.getString("msgPeriodoIntervUnicNaExige", ConfiguracaoMetasListener.class) + "."));
			}

			if ("F".equals(configMetaVO.asString("TIPMETA"))) {
				if ("N-E-L".indexOf(configMetaVO.asString("TIPODATA")) < 0) {
					throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02916",
							new BusinessException(I18nServerSideBundle.getString("msgTipDtSoPodeNegocMovim", ConfiguracaoMetasListener.class) + "."));
				}

				for (String campo : camposSignificativos) {
					// A field passes when its name occurs in the joined string, so DATA or
					// NATUREZA pass while GRUPONAT, for instance, is refused.
					if ("DATA-NATUREZA".indexOf(campo) < 0) {
						throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02917", new BusinessException(
								I18nServerSideBundle.getString("msgTipFinInterUniNatureza", ConfiguracaoMetasListener.class) + "."));
					}
				}
			} else if ("C".equals(configMetaVO.asString("TIPMETA"))) {
				for (String campo : camposSignificativos) {
					// Commercial single-interval records pass with fields such as PRODUTO, MARCA
					// or GRUPO, again matched as substrings of the joined list.
					if ("DATA-PRODUTO-MARCA-NATUREZA-GRUPO".indexOf(campo) < 0) {
						throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02915", new BusinessException(
								I18nServerSideBundle.getString("msgTipComercialPodecampos", ConfiguracaoMetasListener.class) + "."));
					}
				}
			}
		}

		// TIPODATA E is accepted only when the parameter mge.utiliza.orcamento.dt.entrega.saida is
		// true.
		if (!MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida") && "E".equals(configMetaVO.asString("TIPODATA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02918",
					new Exception(I18nServerSideBundle.getString("msgTituloParam", ConfiguracaoMetasListener.class) + "."));
		}

		// Commercial records (TIPMETA C) cannot be investment goals and need TIPODATA N, E or L,
		// checked as a substring of N-E-L.
		if ("C".equals(configMetaVO.asString("TIPMETA"))) {
			if (configMetaVO.asBoolean("INVESTIMENTO")) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02919",
						new BusinessException(I18nServerSideBundle.getString("msgInvestiMeta", ConfiguracaoMetasListener.class) + "."));
			}
			if ("N-E-L".indexOf(configMetaVO.asString("TIPODATA")) < 0) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02920",
						new BusinessException(I18nServerSideBundle.getString("msgTipoDtInvaMeta", ConfiguracaoMetasListener.class) + "."));
			}
		}

		if (camposSignificativos.contains("NATUREZA") && camposSignificativos.contains("GRUPONAT")) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02921",
					new BusinessException(I18nServerSideBundle.getString("msgMetaNatureGrupo", ConfiguracaoMetasListener.class) + "."));
		}

		// count is a running total across three groups, and each check sees the total so far:
		// VENDITEM and EXECUTANTE together give 2 and fail, and either one alongside VENDEDOR
		// gives 1 and fails.
		int count = 0;
		if (camposSignificativos.contains("VENDITEM")) {
			count++;
		}

		if (camposSignificativos.contains("EXECUTANTE")) {
			count++;
		}

		if ((count == 1 && camposSignificativos.contains("VENDEDOR")) || count > 1) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02922",
					new BusinessException(I18nServerSideBundle.getString("msgMetaVendItemExecutante", ConfiguracaoMetasListener.class) + "."));
		}

		// CONTROLE and LOCAL join the total, so any of these four fields rules out
		// single-interval; LOCAL alone gives 1 and fails when ehIntervaloUnico is true.
		if (camposSignificativos.contains("CONTROLE")) {
			count++;
		}

		if (camposSignificativos.contains("LOCAL")) {
			count++;
		}

		if (count > 0 && ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02923",
					new BusinessException(I18nServerSideBundle.getString("msgIntervaloNaoUsa", ConfiguracaoMetasListener.class) + "."));
		}

		if (camposSignificativos.contains("PRODUTO")) {
			count++;
		}

		if (camposSignificativos.contains("MARCA")) {
			count++;
		}

		if (camposSignificativos.contains("GRUPO")) {
			count++;
		}

		// After PRODUTO, MARCA and GRUPO are added, escolheuTGFITE is true when any of the seven
		// counted fields is selected, and such records must be commercial with TIPODATA N.
		boolean escolheuTGFITE = count > 0;
		if (escolheuTGFITE) {
			if (!"C".equals(configMetaVO.asString("TIPMETA"))) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02924",
						new BusinessException(I18nServerSideBundle.getString("msgCamposUsadosCom", ConfiguracaoMetasListener.class) + "."));
			}

			if (!"N".equals(configMetaVO.asString("TIPODATA"))) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02925",
						new BusinessException(I18nServerSideBundle.getString("msgCamposExigTipoNegoc", ConfiguracaoMetasListener.class) + "."));

			}
		}

		// When TIPOMSG is not I, records with counted fields need PERIODO 10, TIPODATA B is
		// refused and TIPVLR must be V.
		if (!"I".equals(configMetaVO.asString("TIPOMSG"))) {
			if (escolheuTGFITE && !BigDecimal.TEN.equals(configMetaVO.asBigDecimal("PERIODO"))) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02926",
						new BusinessException(I18nServerSideBundle.getString("msgCampoUsadoTipoNaoAvisa", ConfiguracaoMetasListener.class) + "."));
			}

			if ("B".equals(configMetaVO.asString("TIPODATA"))) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02927",
						new BusinessException(I18nServerSideBundle.getString("msgdataBaixaComTipoNaoAvisa", ConfiguracaoMetasListener.class) + "."));
			}

			if (!"V".equals(configMetaVO.asString("TIPVLR"))) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02928",
						new BusinessException(I18nServerSideBundle.getString("msgPodeValorVenda", ConfiguracaoMetasListener.class) + "."));
			}
		}

		// VALORBRUTO requires TIPVLR V whatever TIPOMSG holds.
		if (configMetaVO.asBoolean("VALORBRUTO") && !"V".equals(configMetaVO.asString("TIPVLR"))) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02929",
					new BusinessException(I18nServerSideBundle.getString("msgVlBrutoValorVenda", ConfiguracaoMetasListener.class) + "."));
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Dialect code 0 is what isOracle tests; under any other dialect VALORBRUTO is accepted
		// only for TIPMETA C.
		boolean isOracle = (dwfFacade.getJdbcWrapper().getDialect() == 0);
		if (!isOracle && configMetaVO.asBoolean("VALORBRUTO") && !"C".equals(configMetaVO.asString("TIPMETA"))) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02930",
					new BusinessException(I18nServerSideBundle.getString("msgVlBrutoComercial", ConfiguracaoMetasListener.class) + "."));
		}
	}

	/**
	 * Keeps the camposDisponiveis order and each field whose integer value is above zero; values
	 * 1, 0, 2 for the first three fields give the first and third.
	 */
	private Collection<String> getListaCamposSignificativos(DynamicVO configMetaVO) {
		Collection<String> campos = new ArrayList<String>();
		for (int i = 0; i < ConfiguracaoMetasUtils.camposDisponiveis.length; i++) {
			if (configMetaVO.asInt(ConfiguracaoMetasUtils.camposDisponiveis[i]) > 0) {
				campos.add(ConfiguracaoMetasUtils.camposDisponiveis[i]);
			}
		}
		return campos;
	}
}
