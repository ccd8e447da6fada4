/*
 * Mirrors a bonus-limit record into a LimiteLiberacao row keyed by the record's CODUSU, group 0
 * and event 23, copying VLRLIMITE into it as a type "V" limit with TIPOLIMITE "M". Both insert and
 * update first check the value range, the date order, and whether NULBO already has a released
 * amount in TSILIB. Updates and deletes are refused when usouBonificacao finds such use. Inserts
 * create the mirror row when the lookup fails, while updates require it to exist.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LimiteLiberacaoBonificacaoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validacoes(event, vo);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO limiteLiberacaoVo = null;
		PersistentLocalEntity limiteLiberacaoEntity = null;

		try {
			// Any exception from the lookup is treated as "row absent", not only a missing key,
			// and leads to a fresh default value object.
			limiteLiberacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("LimiteLiberacao", new Object[] { vo.asBigDecimal("CODUSU"), BigDecimal.ZERO, BigDecimalUtil.valueOf(23) });
			limiteLiberacaoVo = (DynamicVO) limiteLiberacaoEntity.getValueObject();
		} catch (Exception ignored) {
			limiteLiberacaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LimiteLiberacao");
		}

		// The key fields are set even on a found row, so a default object receives the same key
		// that the lookup used.
		limiteLiberacaoVo.setProperty("CODUSU", vo.asBigDecimal("CODUSU"));
		limiteLiberacaoVo.setProperty("CODGRU", BigDecimal.ZERO);
		limiteLiberacaoVo.setProperty("EVENTO", BigDecimalUtil.valueOf(23));
		limiteLiberacaoVo.setProperty("TIPOEVENTO", "V");
		limiteLiberacaoVo.setProperty("LIMITE", vo.asBigDecimal("VLRLIMITE"));
		limiteLiberacaoVo.setProperty("TIPOLIMITE", "M");

		// A non-null entity means the lookup succeeded, so the existing row is overwritten instead
		// of a second one being created.
		if (limiteLiberacaoEntity != null) {
			limiteLiberacaoEntity.setValueObject((EntityVO) limiteLiberacaoVo);
		} else {
			dwfEntityFacade.createEntity("LimiteLiberacao", (EntityVO) limiteLiberacaoVo);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validacoes(event, vo);
		if (usouBonificacao(event, ((DynamicVO) event.getVo()).asBigDecimal("NULBO"))) {
			throw new PersistenceException("Não é possivel alterar este registro porque existe nota usando este limite de bonificação.");
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO limiteLiberacaoVo = null;
		PersistentLocalEntity limiteLiberacaoEntity = null;

		// This has no fallback, unlike beforeInsert: any exception from this lookup propagates and
		// aborts the update.
		limiteLiberacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("LimiteLiberacao", new Object[] { vo.asBigDecimal("CODUSU"), BigDecimal.ZERO, BigDecimalUtil.valueOf(23) });
		limiteLiberacaoVo = (DynamicVO) limiteLiberacaoEntity.getValueObject();

		limiteLiberacaoVo.setProperty("CODUSU", vo.asBigDecimal("CODUSU"));
		limiteLiberacaoVo.setProperty("CODGRU", BigDecimal.ZERO);
		limiteLiberacaoVo.setProperty("EVENTO", BigDecimalUtil.valueOf(23));
		limiteLiberacaoVo.setProperty("TIPOEVENTO", "V");
		limiteLiberacaoVo.setProperty("LIMITE", vo.asBigDecimal("VLRLIMITE"));
		limiteLiberacaoVo.setProperty("TIPOLIMITE", "M");
		limiteLiberacaoEntity.setValueObject((EntityVO) limiteLiberacaoVo);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		if (usouBonificacao(event, ((DynamicVO) event.getVo()).asBigDecimal("NULBO"))) {
			throw new PersistenceException("Não pode Excluir porque existe nota usando este limite de bonificação.");
		}
	}

	private void validacoes(PersistenceEvent event, DynamicVO vo) throws Exception {
		// The upper bound allows at most 12 integer digits; for example, 1000000000000 is rejected
		// while 999999999999.99 passes.
		if (vo.asDouble("VLRLIMITE") > 999999999999.99D) {
			throw new PersistenceException("Valor do limite muito grande: " + vo.asDouble("VLRLIMITE"));
		}

		// Zero and negative values fail here, so only positive values reach the mirrored LIMITE.
		if (vo.asDouble("VLRLIMITE") <= 0.0D) {
			throw new PersistenceException("Valor do limite deve ser maior que zero.");
		}

		if (usouBonificacao(event, vo.asBigDecimal("NULBO"))) {
			throw new PersistenceException("Não pode Alterar porque existe nota usando este limite de bonificação.");
		}

		// Equal start and end timestamps pass; only a start strictly after the end is rejected.
		if (vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL"))) {
			throw new PersistenceException("Data Inicial não pode ser maior que a Data Final.");
		}
	}

	/**
	 * Runs on the event's own JDBC wrapper and returns true as soon as one TSILIB row has this
	 * NULBO with VLRLIBERADO above zero; rows whose released value is zero do not count as use.
	 */
	private boolean usouBonificacao(PersistenceEvent event, BigDecimal nulBo) throws Exception {
		NativeSql nativeSqlUsouBonificacao = new NativeSql(event.getJdbcWrapper());

		nativeSqlUsouBonificacao.appendSql("SELECT 1 FROM TSILIB WHERE NULBO = :NULBO AND VLRLIBERADO > 0");
		nativeSqlUsouBonificacao.setNamedParameter("NULBO", nulBo);

		return (nativeSqlUsouBonificacao.executeQuery().next());
	}

}
