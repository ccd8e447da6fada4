/*
 * Guards the ICMS rate entity through persistence events. It validates and normalizes rates before
 * insert and update, and records a history row before insert, update and delete. On insert it sets
 * defaults and rejects an inverted pair of restriction types. It then runs the field rules and,
 * depending on a system parameter, either assigns the next sequence or rejects a duplicate key.
 * Last it clears rate fields that the tax code does not use. On update only the rules tied to
 * changed fields run, plus a few that run every time. After a delete it removes restriction
 * priorities once no other rate uses that pair of restriction types. The static code tables are
 * the only shared state and are never changed after class load.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AliquotaICMSListener extends PersistenceEventAdapter {
	
	/**
	 * Used as a set (values are null, only containsKey is read): tax codes for which
	 * CALCSTEXTRANOTA must be "N".
	 */
	private static final Map<Integer, Object> CODTRIB_PROIBIDO_ST_EXTRA_NOTA = new HashMap<Integer, Object>();

	static {
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(10, null);
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(30, null);
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(70, null);
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(60, null);
	}

	/**
	 * Tax codes for which a non-zero CODMOTDESONERAICMS is accepted by
	 * validaMotivoDesoneracaoIcms.
	 */
	private static final Map<Integer, Object> CODTRIB_PERMITIDO_DESONERACAO_ICMS = new HashMap<Integer, Object>();

	static {
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(20, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(30, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(40, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(41, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(50, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(70, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(90, null);
	}

	/**
	 * Tax codes for which CALCREPREDST may be "S" in validaMotivoDesoneracaoIcmsSt.
	 */
	private static final Map<Integer, Object> CODTRIB_PERMITIDO_CALC_DESON_NT = new HashMap<Integer, Object>();

	static {
		CODTRIB_PERMITIDO_CALC_DESON_NT.put(10, null);
		CODTRIB_PERMITIDO_CALC_DESON_NT.put(70, null);
		CODTRIB_PERMITIDO_CALC_DESON_NT.put(90, null);
	}

	/**
	 * Tax codes allowed when TIPCALCSTESPEC is 17.
	 */
	private static final Map<Integer, Object> CODTRIB_PERMITIDO_CALC_ST_PE = new HashMap<Integer, Object>();

	static {
		CODTRIB_PERMITIDO_CALC_ST_PE.put(0, null);
		CODTRIB_PERMITIDO_CALC_ST_PE.put(10, null);
		CODTRIB_PERMITIDO_CALC_ST_PE.put(20, null);
		CODTRIB_PERMITIDO_CALC_ST_PE.put(30, null);
		CODTRIB_PERMITIDO_CALC_ST_PE.put(70, null);
	}

	/**
	 * Finds the priority records keyed by the deleted rate's two restriction types. It then checks
	 * for other rates with the same type pair that differ in origin UF, destination UF or one of
	 * the two restriction codes. Priorities are removed only when no such rate remains.
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> prioridades = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("PrioridadeRestricaoIcms", "this.TIPRESTRICAO1 = ? and this.TIPRESTRICAO2 = ?",//$NON-NLS-1$ //$NON-NLS-2$
						new Object[] { aliquotaVO.asString("TIPRESTRICAO"), aliquotaVO.asString("TIPRESTRICAO2") }));
		
		if (!prioridades.isEmpty()) {
			Collection<?> outrasAliquotasMesmaRestricao = dwfEntityFacade
					.findByDynamicFinder(
							new FinderWrapper("AliquotaICMS", "this.TIPRESTRICAO = ? and this.TIPRESTRICAO2 = ? and (this.UFORIG <> ? or this.UFDEST <> ? or this.CODRESTRICAO <> ? or this.CODRESTRICAO2 <> ?)",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
									new Object[] { aliquotaVO.asString("TIPRESTRICAO"), aliquotaVO.asString("TIPRESTRICAO2"), //$NON-NLS-1$ //$NON-NLS-2$
											aliquotaVO.asBigDecimal("UFORIG"), aliquotaVO.asBigDecimal("UFDEST"), //$NON-NLS-1$ //$NON-NLS-2$
											aliquotaVO.asBigDecimal("CODRESTRICAO"), aliquotaVO.asBigDecimal("CODRESTRICAO2") }));//$NON-NLS-1$ //$NON-NLS-2$
			// No other rate uses this type pair, so every priority row found for it is deleted one
			// by one.
			if (outrasAliquotasMesmaRestricao.isEmpty()) {
				for (Iterator<?> iterator = prioridades.iterator(); iterator.hasNext();) {
					PersistentLocalEntity prioridadeEntity = (PersistentLocalEntity) iterator.next();
					prioridadeEntity.remove();
				}
			}
		}

	}

	/**
	 * The order matters: defaults first, then the inversion check, then the field rules, then the
	 * duplicate or sequence handling, and the field clearing and history last. The history row
	 * therefore stores the values as they will be saved.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Any incoming IDALIQ is discarded, so a copied record cannot carry its id into the new
		// row.
		aliquotaVO.setProperty("IDALIQ", null);
		// A missing or zero SEQUENCIA becomes 1. resolveCampoSequencia may later replace it with
		// max + 1.
		if (aliquotaVO.asBigDecimalOrZero("SEQUENCIA").intValue() == 0) {
			aliquotaVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		}
		
		// A null or empty CALCMVAAJUSTADO defaults to "N".
		if (StringUtils.isEmpty(aliquotaVO.asString("CALCMVAAJUSTADO"))) {
			aliquotaVO.setProperty("CALCMVAAJUSTADO", "N");
		}
		//Verifico se existe uma restricao invertida.
		Collection tipRestricoes = entityFacade.findByDynamicFinder(new FinderWrapper(
			"AliquotaICMS", "this.TIPRESTRICAO = ? AND this.TIPRESTRICAO2 = ? AND this.TIPRESTRICAO <> this.TIPRESTRICAO2",
			new Object[] {aliquotaVO.getProperty("TIPRESTRICAO2"), aliquotaVO.getProperty("TIPRESTRICAO")}));
		// The finder receives the new record's types swapped. For example, an existing (P, E) row
		// matches a new (E, P) insert and blocks it. A new (E, E) never matches, because the query
		// requires the stored types to differ.
		if (tipRestricoes.size() != 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02107", new Exception("Inverta os seus tipos de exceção, pois eles foram usados invertidos anteriormente."));
		}

		validaMotivoDesoneracaoIcmsSt(aliquotaVO);

		validaCalcSTExtraNota(aliquotaVO);

		validaMotivoDesoneracaoIcms(aliquotaVO);

		validaRepasseCliente(aliquotaVO);

		validaPercBaseICMSRepasse(aliquotaVO);

		validaCamposCat40(aliquotaVO);

		// With the parameter on, duplicate keys are allowed and are told apart by SEQUENCIA. With
		// it off, an insert whose key already exists is rejected.
		boolean paramPermiteDuplicarAliqICMS = MGECoreParameter.getParameterAsBoolean("com.permite.duplicar.aliquota.icms");
		if (paramPermiteDuplicarAliqICMS) {
			//Criar lógica de sequência.
			resolveCampoSequencia(entityFacade, aliquotaVO);
		} else {
			//Não faço a inclusão, pois já existe essa aliquota cadastrada.
			if (existeAliquotaCadastrada(event.getJdbcWrapper(), aliquotaVO)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02108", new Exception("Alíquota já cadastrada. Só é possível incluir uma alíquota com os dados já existentes se o parâmetro \"PODEDUPALIQICMS\" estiver ligado."));
			}
		}

		// The field-clearing steps come after validation, so the rules above see the fields as the
		// user sent them.
		validaALIQADREMICMS(aliquotaVO);

		validaALIQICMSEFET(aliquotaVO);
		
		validaConfiguracaoST(aliquotaVO);
		validaConfiguracaoStPe(aliquotaVO);

		// Records the rate exactly as it is about to be inserted.
		gerarHistoricoIcms(aliquotaVO);

	}

	/**
	 * For tax codes 2, 15, 53 and 61 only ALIQADREMICMS is kept and ALIQUOTA is cleared. For any
	 * other code ALIQADREMICMS is cleared, so at most one of the two survives. Codes are compared
	 * as strings.
	 */
	private void validaALIQADREMICMS(DynamicVO aliquotaVO) {
		if (aliquotaVO.getProperty("ALIQUOTA") != null
				&& Arrays.asList("2", "15", "53", "61").contains(aliquotaVO.getProperty("CODTRIB").toString())) {
			aliquotaVO.setProperty("ALIQUOTA", null);
		}

		if (aliquotaVO.getProperty("ALIQADREMICMS") != null
				&& !Arrays.asList("2", "15", "53", "61").contains(aliquotaVO.getProperty("CODTRIB").toString())) {
			aliquotaVO.setProperty("ALIQADREMICMS", null);
		}
	}

	/**
	 * Clears ALIQICMSEFET for the same four tax codes that drop ALIQUOTA.
	 */
	private void validaALIQICMSEFET(DynamicVO aliquotaVO) {

		if (aliquotaVO.getProperty("ALIQICMSEFET") != null && Arrays.asList("2", "15", "53", "61")
				.contains(aliquotaVO.getProperty("CODTRIB").toString())) {
			aliquotaVO.setProperty("ALIQICMSEFET", null);
		}
	}

	/**
	 * TIPCALCSTESPEC 17 is rejected unless CODTRIB is one of 0, 10, 20, 30 or 70.
	 */
	private void validaConfiguracaoStPe(DynamicVO aliquotaVO) throws PersistenceException {
		if (aliquotaVO.asInt("TIPCALCSTESPEC") == 17 && !CODTRIB_PERMITIDO_CALC_ST_PE.containsKey(aliquotaVO.asInt("CODTRIB"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06604", new PersistenceException("\"O campo \"Tipo de Cálculo de ST Específico, conforme Lei nº 15730/PE \" só pode ser selecionado quando a \"Tributação\" for 0, 10, 20, 30 ou 70."));
		}
	}


	/**
	 * Applies only when TIPCALCSTESPEC is 5 and origin and destination UF are equal. In that case
	 * MVASIMPLIFICADO "S" or any PERCCARGATRIBMEDIA above zero is rejected.
	 */
	private void validaConfiguracaoST(DynamicVO aliquotaVO) throws PersistenceException {
		if (aliquotaVO.asInt("TIPCALCSTESPEC") == 5 && aliquotaVO.asInt("UFORIG") == aliquotaVO.asInt("UFDEST")) {
			if ("S".equals(aliquotaVO.asString("MVASIMPLIFICADO")) || aliquotaVO.asDouble("PERCCARGATRIBMEDIA") > 0) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02109", new PersistenceException("Configuração incompatível para operações internas . Os campos MVA Simplificado e Percentual Carga Trib. Média, não devem ser preenchidos"));
			}
		}
	}

	/**
	 * Each conditional rule runs only when one of its listed fields changes. The ST configuration,
	 * the ST exemption rule and the CSOSN check run on every update. The duplicate and sequence
	 * logic from insert is not applied here.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		if (modFields.isModifingAny("CALCSTEXTRANOTA,CODTRIB")) {
			validaCalcSTExtraNota(aliquotaVO);
		}
		if (modFields.isModifingAny("CODMOTDESONERAICMS,CODTRIB,REPICMS,REPREDBASE,REPREDBASE2")) {
			validaMotivoDesoneracaoIcms(aliquotaVO);
		}
		if (modFields.isModifingAny("REPICMS,REPREDBASE,REPREDBASE2,REPPERCBASEICMS")) {
			validaRepasseCliente(aliquotaVO);
		}
		if (modFields.isModifing("REPPERCBASEICMS")) {
			validaPercBaseICMSRepasse(aliquotaVO);
		}
		if (modFields.isModifingAny("CODMOTDESONERAST,CALCREPREDST")) {
			validaMotivoDesoneracaoIcmsSt(aliquotaVO);
		}
		if (modFields.isModifingAny("CODTABSTPMPF,CODTABSTFARPOP")) {
			validaCamposCat40(aliquotaVO);
		}
		validaConfiguracaoST(aliquotaVO);
		validaMotivoDesoneracaoIcmsSt(aliquotaVO);		
		validarCSOSN(event.getJdbcWrapper(), aliquotaVO);

		// The history row is built from the old VO, so it keeps the state from before this update.
		gerarHistoricoIcms((DynamicVO) event.getOldVO());		
	}

	/**
	 * Records the rate being deleted, before it is removed.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		gerarHistoricoIcms((DynamicVO) event.getVo());		
	}

	/**
	 * Rejected only when both table codes are greater than zero. A null value counts as zero, so
	 * either field alone is accepted.
	 */
	private void validaCamposCat40(DynamicVO aliquotaVO) throws Exception {
		if (aliquotaVO.asBigDecimalOrZero("CODTABSTPMPF").compareTo(BigDecimal.ZERO) > 0
				&& aliquotaVO.asBigDecimalOrZero("CODTABSTFARPOP").compareTo(BigDecimal.ZERO) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06605", new Exception("Campos \"Tabela p/ Base ST - PMPF\" e \"Tabela p/ Base ST - Farmácia Popular\" não podem estar preenchidos ao mesmo tempo"));
		}
	}

	/**
	 * Any value other than "N", including null, fails for tax codes 10, 30, 60 and 70. For
	 * example, CALCSTEXTRANOTA null with CODTRIB 60 throws CORE_E02110.
	 */
	private void validaCalcSTExtraNota(DynamicVO aliquotaVO) throws Exception {
		if (!"N".equals(aliquotaVO.asString("CALCSTEXTRANOTA"))
				&& CODTRIB_PROIBIDO_ST_EXTRA_NOTA.containsKey(aliquotaVO.asInt("CODTRIB"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02110", new PersistenceException("Campo \"Calcula ST extra nota com base em MVA na VENDA (Não utilizar em compras)\" deve ser igual a Não se aplica para as CSTs 10, 30, 60 e 70."));
		}
	}

	/**
	 * Two rules are checked in order. First, an ST exemption motive needs CALCREPREDST set to
	 * something other than empty or "N". Second, CALCREPREDST "S" needs CODTRIB 10, 70 or 90. For
	 * example, CALCREPREDST "S" with CODTRIB 20 fails the second rule.
	 */
	private void validaMotivoDesoneracaoIcmsSt(DynamicVO aliquotaVO) throws Exception {
		if ((StringUtils.isEmpty(aliquotaVO.asString("CALCREPREDST")) || "N".equals(aliquotaVO.asString("CALCREPREDST")))
				&& !BigDecimalUtil.isEmpty(aliquotaVO.asBigDecimal("CODMOTDESONERAST"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06607", new PersistenceException("\"O motivo da Desoneração do ICMS ST\" só pode ser informado se o campo \"Cálculo de Desoneração ICMS/ST por Dentro, conforme Resolução SEFAZ nº 13/2019\" estiver assinalado."));
		} else if (!CODTRIB_PERMITIDO_CALC_DESON_NT.containsKey(aliquotaVO.asInt("CODTRIB"))
				&& "S".equals(StringUtils.getNullAsEmpty(aliquotaVO.asString("CALCREPREDST")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06606", new PersistenceException("\"O campo \"Cálculo de Desoneração ICMS/ST por Dentro, conforme Resolução SEFAZ nº 13/2019\" só pode ser assinalado quando a \"Tributação\" for 10, 70 ou 90."));
		}

	}

	/**
	 * Runs only when a motive code is set (non-zero). The tax code must be in
	 * CODTRIB_PERMITIDO_DESONERACAO_ICMS, and REPICMS or REPREDBASE must be on. REPREDBASE2 alone
	 * does not satisfy the second check.
	 */
	private void validaMotivoDesoneracaoIcms(DynamicVO aliquotaVO) throws Exception {
		if (aliquotaVO.asInt("CODMOTDESONERAICMS") != 0) {
			if (!CODTRIB_PERMITIDO_DESONERACAO_ICMS.containsKey(aliquotaVO.asInt("CODTRIB"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02111", new PersistenceException(
						"\"Cód.Mot.Desoneração ICMS\" só pode ser informado se o campo \"Tributação\" for:\n \"20-Com redução de base de cálculo\",\n "
								+ "\"30-Isenta ou n\u00e5o tribut.e c/cobrança por subst.\",\n \"40-Isenta\",\n \"41-N\u00e5o tributada\",\n \"50-Suspens\u00e5o\",\n "
								+ "\"70-Com redução da base de cálc. e cobrança por subst.\",\n \"90-Outras\"."));
			} else if (!aliquotaVO.asBoolean("REPICMS") && !aliquotaVO.asBoolean("REPREDBASE")) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02112", new PersistenceException(
						"\"Cód.Mot.Desoneração ICMS\" só pode ser informado se o campo \"Repassar para o cliente\" for \"Redução do imposto\" ou \"ICMS\"."));
			}
		}
	}

	/**
	 * Counts the pass-on options that are marked and rejects more than one. A non-zero
	 * REPPERCBASEICMS counts as an option only while the alternative-forms parameter is off. For
	 * example, REPICMS on with REPPERCBASEICMS 50 counts 2 and fails when the parameter is off,
	 * but counts 1 and passes when it is on.
	 */
	private void validaRepasseCliente(DynamicVO aliquotaVO) throws Exception {
		int contRepasse = 0;
		
		if (aliquotaVO.asBoolean("REPICMS")) {
			contRepasse++;
		}
		if (aliquotaVO.asBoolean("REPREDBASE")) {
			contRepasse++;
		}
		if (aliquotaVO.asBoolean("REPREDBASE2")) {
			contRepasse++;
		}

		// When this parameter is on, a percentage of base can sit alongside one of the flag
		// options.
		boolean paramHabilitarFormasRepRed = MGECoreParameter.getParameterAsBoolean("habilitar.formas.alternativas.repasse.icms");
		if (!paramHabilitarFormasRepRed) {
			if (aliquotaVO.asBigDecimalOrZero("REPPERCBASEICMS").doubleValue() != 0) {
				contRepasse++;
			}
		}

		if (contRepasse > 1) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02113", new PersistenceException(
					"Campo \"Repassar para o cliente\" não pode ter mais de uma opção marcada"));
		}
	}

	private void validaPercBaseICMSRepasse(DynamicVO aliquotaVO) throws Exception {
		// Both ends are inclusive, so 0 and 100 pass and 100.01 fails.
		if (aliquotaVO.asDouble("REPPERCBASEICMS") < 0 || aliquotaVO.asDouble("REPPERCBASEICMS") > 100) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02114",
					new PersistenceException("O valor do campo \"% da Base ICMS\" deve ser vazio ou estar entre 0 e 100."));
		}
	}

	/**
	 * Key fields are normalized (null UF and codes become zero, null types become empty), the same
	 * way as in existeAliquotaCadastrada.
	 */
	private void resolveCampoSequencia(EntityFacade entityFacade, DynamicVO aliquotaVO) throws Exception {
		BigDecimal ufOrig = aliquotaVO.asBigDecimalOrZero("UFORIG");
		BigDecimal ufDest = aliquotaVO.asBigDecimalOrZero("UFDEST");
		String tipRestricao =  StringUtils.getNullAsEmpty(aliquotaVO.asString("TIPRESTRICAO"));
		BigDecimal codRestricao = aliquotaVO.asBigDecimalOrZero("CODRESTRICAO");
		String tipRestricao2 =  StringUtils.getNullAsEmpty(aliquotaVO.asString("TIPRESTRICAO2"));
		BigDecimal codRestricao2 = aliquotaVO.asBigDecimalOrZero("CODRESTRICAO2");
		
		BigDecimal maxSequencia = getMaxSequencia(entityFacade, ufOrig, ufDest, tipRestricao, codRestricao, tipRestricao2, codRestricao2);
				
		// With no existing row the value set in beforeInsert is kept. For example, a stored
		// maximum of 3 gives the new row SEQUENCIA 4.
		if (maxSequencia != null) {
			//Se chegar aqui, é porque há uma sequencia maior.
			aliquotaVO.setProperty("SEQUENCIA", maxSequencia.add(BigDecimal.ONE));
		}
	}
	
	/**
	 * Runs the bundled queMaxSequenciaTGFICM.sql with the six key values and returns SEQUENCIA
	 * from the first row, or null if no row comes back. Only the result set and statement are
	 * released in the finally block. The JDBC wrapper comes from the facade and is left open.
	 */
	private BigDecimal getMaxSequencia(EntityFacade entityFacade, BigDecimal oldUFOrig, BigDecimal oldUFDest, String oldTipRestricao, BigDecimal oldCodRestricao, String oldTipRestricao2, BigDecimal oldCodRestricao2) throws Exception {
		BigDecimal maxSequencia = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlMaxSequencia = null;
		ResultSet rsetMaxSequencia = null;
		
		try {
			jdbc = entityFacade.getJdbcWrapper();
			
			sqlMaxSequencia = new NativeSql(jdbc);
			sqlMaxSequencia.loadSql(this.getClass(), "queMaxSequenciaTGFICM.sql");
			sqlMaxSequencia.setNamedParameter("UFORIG", oldUFOrig);
			sqlMaxSequencia.setNamedParameter("UFDEST", oldUFDest);
			sqlMaxSequencia.setNamedParameter("TIPRESTRICAO", oldTipRestricao);
			sqlMaxSequencia.setNamedParameter("CODRESTRICAO", oldCodRestricao);
			sqlMaxSequencia.setNamedParameter("TIPRESTRICAO2", oldTipRestricao2);
			sqlMaxSequencia.setNamedParameter("CODRESTRICAO2", oldCodRestricao2);
			rsetMaxSequencia = sqlMaxSequencia.executeQuery();
			if (rsetMaxSequencia.next()) {
				maxSequencia  = rsetMaxSequencia.getBigDecimal("SEQUENCIA");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetMaxSequencia);
			NativeSql.releaseResources(sqlMaxSequencia);
		}
		
		return maxSequencia;
	}
	
	/**
	 * Returns true as soon as queExisteAliquotaCadastrada.sql yields any row for the normalized
	 * key. Only the existence of a row matters; no column is read.
	 */
	private boolean existeAliquotaCadastrada(JdbcWrapper jdbc, DynamicVO aliquotaVO) throws Exception {
		boolean existeAliquotaCadastrada = false;
		NativeSql sqlExisteAliquotaCadastrada = null;
		ResultSet rsetExisteAliquotaCadastrada = null;
		
		try {			
			sqlExisteAliquotaCadastrada = new NativeSql(jdbc);
			sqlExisteAliquotaCadastrada.loadSql(this.getClass(), "queExisteAliquotaCadastrada.sql");
			
			//(UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2)
			sqlExisteAliquotaCadastrada.setNamedParameter("UFORIG", aliquotaVO.asBigDecimalOrZero("UFORIG"));
			sqlExisteAliquotaCadastrada.setNamedParameter("UFDEST", aliquotaVO.asBigDecimalOrZero("UFDEST"));
			sqlExisteAliquotaCadastrada.setNamedParameter("TIPRESTRICAO", StringUtils.getNullAsEmpty(aliquotaVO.asString("TIPRESTRICAO")));
			sqlExisteAliquotaCadastrada.setNamedParameter("CODRESTRICAO", aliquotaVO.asBigDecimalOrZero("CODRESTRICAO"));
			sqlExisteAliquotaCadastrada.setNamedParameter("TIPRESTRICAO2", StringUtils.getNullAsEmpty(aliquotaVO.asString("TIPRESTRICAO2")));
			sqlExisteAliquotaCadastrada.setNamedParameter("CODRESTRICAO2", aliquotaVO.asBigDecimalOrZero("CODRESTRICAO2"));
			rsetExisteAliquotaCadastrada = sqlExisteAliquotaCadastrada.executeQuery();
			existeAliquotaCadastrada = rsetExisteAliquotaCadastrada.next();
		} finally {
			NativeSql.releaseResources(sqlExisteAliquotaCadastrada);
			JdbcUtils.closeResultSet(rsetExisteAliquotaCadastrada);
		}
		
		return existeAliquotaCadastrada;
	}

	/**
	 * Applies only when CSOSN is null. The query is given the origin and destination UF, and a
	 * SIMPLESNAC value above zero blocks the update. A null SIMPLESNAC is read as zero and passes.
	 */
	private void validarCSOSN(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
		if (vo.asBigDecimal("CSOSN") == null) {
			NativeSql sql = null;
			ResultSet sqlResult = null;
			try {
				sql = new NativeSql(jdbc);
				sql.loadSql(this.getClass(), "verificaSeUfOrigemEUfDestinoEstaoNoSimplesNacional.sql");
				sql.setNamedParameter("CODUFORIG", vo.asBigDecimal("UFORIG"));
				sql.setNamedParameter("CODUFDEST", vo.asBigDecimal("UFDEST"));
				sqlResult = sql.executeQuery();
				if (sqlResult.next()) {
					BigDecimal contRow = BigDecimalUtil.getValueOrZero(sqlResult.getBigDecimal("SIMPLESNAC"));
					if (contRow.compareTo(BigDecimal.ZERO) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06608", new Exception(
								"Existe empresa do Simples Nacional cadastrada no sistema e o campo CSOSN não foi configurado."));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(sqlResult);
				NativeSql.releaseResources(sql);
			}
		}
	}

	/**
	 * Looks up the logged-in user's name and copies the given VO into a history VO. It stamps the
	 * current time and the user name, then creates the history entity. DHALTER and USUARIO are set
	 * after the copy, so values from the source never override them.
	 */
	private void gerarHistoricoIcms(DynamicVO cloneVO) throws Exception {

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { AuthenticationInfo.getCurrent().getUserID() });

		DynamicVO histVO = converterParaHistoricoAliquota(cloneVO);
		histVO.setProperty("DHALTER", TimeUtils.getNow());
		histVO.setProperty("USUARIO", usuVO.asString("NOMEUSU"));
		entityFacade.createEntity("HistoricoAliquotaIcms", (EntityVO) histVO);
	}

	/**
	 * Starts from the history entity's default VO and copies only the properties whose names also
	 * exist there. Source fields the history lacks are dropped, and history fields the source
	 * lacks keep their defaults.
	 */
	private DynamicVO converterParaHistoricoAliquota(DynamicVO originalVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("HistoricoAliquotaIcms");

		Iterator<?> ite = originalVO.iterator();
		while (ite.hasNext()) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			if (cloneVO.containsProperty(fieldName)) {
				cloneVO.setProperty(fieldName, voProperty.getValue());
			}
		}

		return cloneVO;

	}

}
