/*
 * Keeps ICMS rate-exception rows consistent. Before an insert it clears IDALIQ, defaults SEQUENCIA
 * to 1 and CALCMVAAJUSTADO to "N", and refuses a restriction-type pair already stored in reverse
 * order. It then runs four field validations and, when the duplicate-rate parameter is on, may
 * raise SEQUENCIA past the highest one already stored. Before an update, each validation runs only
 * when the fields it reads change. After a delete it removes the PrioridadeRestricaoIcms rows for
 * the deleted pair of restriction types, unless another rate row still uses that pair.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AliquotaICMSListener extends PersistenceEventAdapter {
	/** Verificação do "Calcula ST extra nota com base em MVA" */
	private static final Map<Integer, Object> CODTRIB_PROIBIDO_ST_EXTRA_NOTA = new HashMap<>();
	static {
		// The map is used as a set: only containsKey is consulted, so the null values carry
		// nothing. CALCSTEXTRANOTA is refused for CODTRIB 10, 20 or 70.
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(10, null);
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(20, null);
		CODTRIB_PROIBIDO_ST_EXTRA_NOTA.put(70, null);
	}
	/** Verificação da permissão na tributação para o "COD.Mot. Desoneração ICMS" */
	private static final Map<Integer, Object> CODTRIB_PERMITIDO_DESONERACAO_ICMS = new HashMap<>();
	static {
		// This is also a key-only set. A non-zero CODMOTDESONERAICMS is accepted only when CODTRIB
		// is one of these seven codes, the same ones listed in the error message.
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(20, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(30, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(40, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(41, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(50, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(70, null);
		CODTRIB_PERMITIDO_DESONERACAO_ICMS.put(90, null);
	}
	
	public AliquotaICMSListener() {
	}

	@Override
	public void afterDelete(final PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO)event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		//localizando registros referentes a exceção deletada
		Collection<?> prioridades = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("PrioridadeRestricaoIcms", "this.TIPRESTRICAO1 = ? and this.TIPRESTRICAO2 = ?", new Object[] { aliquotaVO.asString("TIPRESTRICAO"), aliquotaVO.asString("TIPRESTRICAO2") } ));
		
		// Priority rows are found by the deleted row's TIPRESTRICAO/TIPRESTRICAO2 pair; when none
		// exist, the method does nothing more.
		if (!prioridades.isEmpty()) {
			//verificando se alguma outra exceção possui os mesmos tipos de restrição
			Collection<?> outrasAliquotasMesmaRestricao = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("AliquotaICMS", "this.TIPRESTRICAO = ? and this.TIPRESTRICAO2 = ? and (this.UFORIG <> ? or this.UFDEST <> ? or this.CODRESTRICAO <> ? or this.CODRESTRICAO2 <> ?)", new Object[] { aliquotaVO.asString("TIPRESTRICAO"), aliquotaVO.asString("TIPRESTRICAO2"), aliquotaVO.asBigDecimal("UFORIG"), aliquotaVO.asBigDecimal("UFDEST"), aliquotaVO.asBigDecimal("CODRESTRICAO"), aliquotaVO.asBigDecimal("CODRESTRICAO2")  } ));
			
			//excluindo registros de prioridadeRestricaoICMS 
			if (outrasAliquotasMesmaRestricao.isEmpty()) {
				// Removal happens only when no other rate row shares the pair. The second finder
				// skips rows whose UFORIG, UFDEST, CODRESTRICAO and CODRESTRICAO2 all equal the
				// deleted row's values. For example, a row with the same types but a different
				// UFDEST keeps the priorities.
				for (Iterator<?> iterator = prioridades.iterator(); iterator.hasNext();) {
					PersistentLocalEntity prioridadeEntity = (PersistentLocalEntity) iterator.next();
					prioridadeEntity.remove();
				}
			}
		}
	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		//limpando id da aliquota
		aliquotaVO.setProperty("IDALIQ", null);

		//validando valor da sequencia
		if (aliquotaVO.asBigDecimalOrZero("SEQUENCIA").intValue() == 0) {
			// A missing or zero SEQUENCIA becomes 1. Because intValue truncates, a value such as
			// 0.5 also counts as zero.
			aliquotaVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		}

		if (StringUtils.isEmpty(aliquotaVO.asString("CALCMVAAJUSTADO"))) {
			aliquotaVO.setProperty("CALCMVAAJUSTADO", "N");
		}

		// Regra de negócio: Uma aliquota não pode ser inserida se houver uma excessão 
		// já cadastrada com os mesmos tipos de restrição, porém, invertidos
		Collection tipRestricoes = entityFacade.findByDynamicFinder(new FinderWrapper(
				"AliquotaICMS",
				"this.TIPRESTRICAO = ? AND this.TIPRESTRICAO2 = ? AND this.TIPRESTRICAO <> this.TIPRESTRICAO2",
				new Object[] { aliquotaVO.getProperty("TIPRESTRICAO2"), aliquotaVO.getProperty("TIPRESTRICAO") }));

		// The parameters are swapped on purpose. A new row with types (A,B) looks for stored rows
		// with TIPRESTRICAO B and TIPRESTRICAO2 A. A pair like (A,A) never matches, because of the
		// TIPRESTRICAO <> TIPRESTRICAO2 clause.
		if (tipRestricoes.size() != 0) {
			throw new Exception("Inverta os seus tipos de exceção, pois eles foram usados invertidos anteriormente.");
		}
		
		// Each validation throws on the first rule broken, so an invalid row is rejected before
		// SEQUENCIA is recomputed.
		validaCalcSTExtraNota(aliquotaVO);
		
		validaMotivoDesoneracaoIcms(aliquotaVO);
		
		validaRepasseCliente(aliquotaVO);
		
		validaPercBaseICMSRepasse(aliquotaVO);
		
		boolean paramPermiteDuplicarAliqICMS = MGECoreParameter.getParameterAsBoolean("com.permite.duplicar.aliquota.icms");
		// The previous key values are read from the aliquotaICMS.old.* session properties. When
		// those are absent, the defaults 0 and "" are compared instead.
		if (paramPermiteDuplicarAliqICMS) {
			resolveCampoSequencia(entityFacade, aliquotaVO);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		// CODTRIB is watched by two checks, because both the ST-extra rule and the desoneração
		// rule read it.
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
	}
	
	
	private void validaCalcSTExtraNota(DynamicVO aliquotaVO) throws Exception {
		// Both conditions must hold to throw. For example, a checked box with CODTRIB 20 throws,
		// while a checked box with CODTRIB 0 passes.
		if (aliquotaVO.asBoolean("CALCSTEXTRANOTA") && CODTRIB_PROIBIDO_ST_EXTRA_NOTA.containsKey(aliquotaVO.asInt("CODTRIB"))) {
			throw new PersistenceException("Campo \"Calcula ST extra nota com base em MVA\" não pode ser marcado para essa tributação.");
		}
	}
	
	private void validaMotivoDesoneracaoIcms(DynamicVO aliquotaVO) throws Exception {
		if (aliquotaVO.asInt("CODMOTDESONERAICMS") != 0) {
			
			if (!CODTRIB_PERMITIDO_DESONERACAO_ICMS.containsKey(aliquotaVO.asInt("CODTRIB"))) {
				throw new PersistenceException("\"Cód.Mot.Desoneração ICMS\" só pode ser informado se o campo \"Tributação\" for:\n" +
							" \"20-Com redução de base de cálculo\",\n" +
							" \"30-Isenta ou nåo tribut.e c/cobrança por subst.\",\n" +
							" \"40-Isenta\",\n" +
							" \"41-Nåo tributada\",\n" +
							" \"50-Suspensåo\",\n" +
							" \"70-Com redução da base de cálc. e cobrança por subst.\",\n" +
							" \"90-Outras\".");
			}
			
			// Besides an allowed CODTRIB, the motive needs REPICMS or REPREDBASE checked;
			// REPREDBASE2 alone does not satisfy this rule.
			if (!aliquotaVO.asBoolean("REPICMS") && !aliquotaVO.asBoolean("REPREDBASE")) {
				throw new PersistenceException("\"Cód.Mot.Desoneração ICMS\" só pode ser informado se o campo \"Repassar para o cliente\" for \"Redução do imposto\" ou \"ICMS\".");
			}
		}
	}
	
	private void validaRepasseCliente(DynamicVO aliquotaVO) throws Exception {
		// Valida o check REPICMS, REPREDBASE, REPREDBASE2 e REPPERCBASEICMS
		int contRepasse = 0;
		if (aliquotaVO.asBoolean("REPICMS")) {
			++contRepasse;
		}
		if (aliquotaVO.asBoolean("REPREDBASE")) {
			++contRepasse;
		}
		if (aliquotaVO.asBoolean("REPREDBASE2")) {
			++contRepasse;
		}
		if (aliquotaVO.asBigDecimalOrZero("REPPERCBASEICMS").doubleValue() != 0) {
			++contRepasse;
		}
		// Counts the options set: three flags plus a non-zero REPPERCBASEICMS. For example,
		// REPICMS checked with REPPERCBASEICMS 50 counts 2 and throws, while zero or one option
		// passes.
		if (contRepasse > 1) {
			throw new PersistenceException("Campo \"Repassar para o cliente\" não pode ter mais de uma opção marcada");
		}
	}
	
	/**
	 * Accepts REPPERCBASEICMS from 0 to 100 inclusive. For example, 100 passes, while -1 or 100.5
	 * throws.
	 */
	private void validaPercBaseICMSRepasse(DynamicVO aliquotaVO) throws Exception {
		// Valida valor do REPPERCBASEICMS
		if (aliquotaVO.asDouble("REPPERCBASEICMS") < 0 || aliquotaVO.asDouble("REPPERCBASEICMS") > 100) {
			throw new PersistenceException("O valor do campo \"% da Base ICMS\" deve ser vazio ou estar entre 0 e 100.");
		}
	}
	
	/**
	 * SEQUENCIA changes only when all six key fields of the new row equal the old values stored in
	 * the session. It is then set to the highest stored sequence for that key plus one, so a
	 * maximum of 3 gives 4. Otherwise the value set earlier in beforeInsert stays.
	 */
	private void resolveCampoSequencia(EntityFacade entityFacade, DynamicVO aliquotaVO) throws Exception {
		BigDecimal oldUFOrig = BigDecimalUtil.valueOf((String)JapeSession.getProperty("aliquotaICMS.old.uforig", "0"));
		BigDecimal oldUFDest = BigDecimalUtil.valueOf((String)JapeSession.getProperty("aliquotaICMS.old.ufdest", "0"));
		String oldTipRestricao = StringUtils.getNullAsEmpty((String)JapeSession.getProperty("aliquotaICMS.old.tiprestricao", ""));
		BigDecimal oldCodRestricao = BigDecimalUtil.valueOf((String)JapeSession.getProperty("aliquotaICMS.old.codrestricao", "0"));
		String oldTipRestricao2 = StringUtils.getNullAsEmpty((String)JapeSession.getProperty("aliquotaICMS.old.tiprestricao2", ""));
		BigDecimal oldCodRestricao2 = BigDecimalUtil.valueOf((String)JapeSession.getProperty("aliquotaICMS.old.codrestricao2", "0"));
		// Numbers are compared by intValue and strings with equals. A null TIPRESTRICAO or
		// TIPRESTRICAO2 on the row never equals the stored string, so SEQUENCIA is then left
		// unchanged.
		if (oldUFOrig.intValue() == aliquotaVO.asBigDecimalOrZero("UFORIG").intValue() &&
				oldUFDest.intValue() == aliquotaVO.asBigDecimalOrZero("UFDEST").intValue() &&
				oldTipRestricao.equals(aliquotaVO.asString("TIPRESTRICAO")) &&
				oldCodRestricao.intValue() == aliquotaVO.asBigDecimalOrZero("CODRESTRICAO").intValue() &&
				oldTipRestricao2.equals(aliquotaVO.asString("TIPRESTRICAO2")) &&
				oldCodRestricao2.intValue() == aliquotaVO.asBigDecimalOrZero("CODRESTRICAO2").intValue()) {
			aliquotaVO.setProperty("SEQUENCIA",
					getMaxSequencia(entityFacade, oldUFOrig, oldUFDest, oldTipRestricao, oldCodRestricao,
							oldTipRestricao2, oldCodRestricao2).add(BigDecimal.ONE));
		}
	}
	
	/**
	 * Runs queMaxSequenciaTGFICM.sql, loaded relative to this class, with the six key values as
	 * named parameters. It reads SEQUENCIA from the first result row. An empty result or a null
	 * column yields 0, so the caller then stores 1.
	 */
	private BigDecimal getMaxSequencia(EntityFacade entityFacade, BigDecimal oldUFOrig, BigDecimal oldUFDest, String oldTipRestricao,
			BigDecimal oldCodRestricao, String oldTipRestricao2, BigDecimal oldCodRestricao2) throws Exception {
		BigDecimal maxSequencia = BigDecimal.ZERO;
		
		JdbcWrapper jdbc = null;
		NativeSql sqlMaxSequencia = null;
		ResultSet rsetMaxSequencia = null;
		
		try {
			jdbc = entityFacade.getJdbcWrapper();
			sqlMaxSequencia = new NativeSql(jdbc);
			sqlMaxSequencia.loadSql(getClass(), "queMaxSequenciaTGFICM.sql");
			sqlMaxSequencia.setNamedParameter("UFORIG", oldUFOrig);
			sqlMaxSequencia.setNamedParameter("UFDEST", oldUFDest);
			sqlMaxSequencia.setNamedParameter("TIPRESTRICAO", oldTipRestricao);
			sqlMaxSequencia.setNamedParameter("CODRESTRICAO", oldCodRestricao);
			sqlMaxSequencia.setNamedParameter("TIPRESTRICAO2", oldTipRestricao2);
			sqlMaxSequencia.setNamedParameter("CODRESTRICAO2", oldCodRestricao2);
			rsetMaxSequencia = sqlMaxSequencia.executeQuery();
			if (rsetMaxSequencia.next()) {
				maxSequencia = BigDecimalUtil.getValueOrZero(rsetMaxSequencia.getBigDecimal("SEQUENCIA"));
			}
		} finally {
			// The result set is closed even when the query throws.
			JdbcUtils.closeResultSet(rsetMaxSequencia);
		}
		
		return maxSequencia;
	}
}
