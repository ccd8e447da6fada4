/*
 * Keeps a user's release limit for event 23 in step with the bonus-limit row being saved, and
 * refuses changes once a note has drawn on that bonus limit. Insert and update first run
 * validacoes, which checks the amount range, checks that no TSILIB row with a positive VLRLIBERADO
 * carries the row's NULBO, and checks that DTINICIAL is not after DTFINAL. They then copy
 * VLRLIMITE into LIMITE of the LimiteLiberacao entity keyed by CODUSU, group zero and event 23. On
 * insert that entity is created when the lookup fails. Delete runs only the usage check.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Mantém o limite de liberação do evento 23 do usuário conforme o limite de bonificação.
 *
 * @see LimiteLiberacao
 * @see TSILIB
 */
public class LimiteLiberacaoBonificacaoListener extends PersistenceEventAdapter {

    /**
     * Verifica essas condições antes da inclusão.
     * <p>- Valor do limite não é maior que 999999999999.99
     * <p>- Valor do limite é maior que zero
     * <p>- Data inicial não é maior que a final
     */
    @Override
    public void beforeInsert(PersistenceEvent persistenceEvent) throws Exception {
        DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
        // Validation runs before any release-limit write, so a rejected row leaves LimiteLiberacao
        // untouched.
        validacoes(persistenceEvent, vo);

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO limiteLiberacaoVo = null;
        PersistentLocalEntity limiteLiberacaoEntity = null;
        try {
            // The composite key is user, group zero and event 23. Any exception from this lookup
            // is taken to mean that no record exists yet.
            limiteLiberacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("LimiteLiberacao", new Object[]{
                    vo.asBigDecimal("CODUSU"),
                    BigDecimal.ZERO,
                    BigDecimalUtil.valueOf(23L)
            });
            limiteLiberacaoVo = (DynamicVO) limiteLiberacaoEntity.getValueObject();
        } catch (Exception ignored) {
            // The entity stays null on this path, so this default VO is later passed to
            // createEntity instead of setValueObject.
            limiteLiberacaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LimiteLiberacao");
        }
        // The key fields are set even when the record was found, so a newly created record gets
        // the same key that the lookup used.
        limiteLiberacaoVo.setProperty("CODUSU", vo.asBigDecimal("CODUSU"));
        limiteLiberacaoVo.setProperty("CODGRU", BigDecimal.ZERO);
        limiteLiberacaoVo.setProperty("EVENTO", BigDecimalUtil.valueOf(23L));
        limiteLiberacaoVo.setProperty("TIPOEVENTO", "V");
        // LIMITE copies VLRLIMITE, so a bonus limit of 5000.00 gives the user an event-23 limit of
        // 5000.00.
        limiteLiberacaoVo.setProperty("LIMITE", vo.asBigDecimal("VLRLIMITE"));
        limiteLiberacaoVo.setProperty("TIPOLIMITE", "M");

        // A non-null entity means the lookup succeeded, so the existing row is overwritten and no
        // second row is created.
        if (limiteLiberacaoEntity != null) {
            limiteLiberacaoEntity.setValueObject((EntityVO) limiteLiberacaoVo);
        } else {
            dwfEntityFacade.createEntity("LimiteLiberacao", (EntityVO) limiteLiberacaoVo);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent persistenceEvent) throws Exception {

        DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
        validacoes(persistenceEvent, vo);

        // Rejects the change if any TSILIB row with this NULBO has a released value above zero.
        if (usouBonificacao(persistenceEvent, ((DynamicVO) persistenceEvent.getVo()).asBigDecimal("NULBO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03733", new PersistenceException("Não é possivel alterar este registro porque existe nota usando este limite de bonificação."));
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Unlike beforeInsert, there is no catch and no create path here. Any failure of this
        // lookup propagates and aborts the update.
        PersistentLocalEntity limiteLiberacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("LimiteLiberacao", new Object[]{
                vo.asBigDecimal("CODUSU"),
                BigDecimal.ZERO,
                BigDecimalUtil.valueOf(23L)
        });

        DynamicVO limiteLiberacaoVo = (DynamicVO) limiteLiberacaoEntity.getValueObject();
        limiteLiberacaoVo.setProperty("CODUSU", vo.asBigDecimal("CODUSU"));
        limiteLiberacaoVo.setProperty("CODGRU", BigDecimal.ZERO);
        limiteLiberacaoVo.setProperty("EVENTO", BigDecimalUtil.valueOf(23L));
        limiteLiberacaoVo.setProperty("TIPOEVENTO", "V");
        // The key and type fields get the same values the lookup used, so the value this update
        // actually carries over is VLRLIMITE into LIMITE.
        limiteLiberacaoVo.setProperty("LIMITE", vo.asBigDecimal("VLRLIMITE"));
        limiteLiberacaoVo.setProperty("TIPOLIMITE", "M");

        limiteLiberacaoEntity.setValueObject((EntityVO) limiteLiberacaoVo);

    }

    @Override
    public void beforeDelete(PersistenceEvent persistenceEvent) throws Exception {
        // Deletion is refused while a note uses the bonus limit. The release-limit record is not
        // touched on delete.
        if (usouBonificacao(persistenceEvent, ((DynamicVO) persistenceEvent.getVo()).asBigDecimal("NULBO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03734", new PersistenceException("Não pode Excluir porque existe nota usando este limite de bonificação."));
        }
    }

    /**
     * The checks run in a fixed order and throw at the first failure, each registered under its
     * own CORE_E code.
     */
    private void validacoes(PersistenceEvent persistenceEvent, DynamicVO vo) throws Exception {
        // The comparison is done on a double, so 999999999999.99 passes and 1000000000000.00
        // fails.
        if (vo.asDouble("VLRLIMITE") > 9.9999999999999E11) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03735", new PersistenceException("Valor do limite muito grande: " + vo.asDouble("VLRLIMITE")));
        }

        // Zero and negative amounts are rejected; for example, 0.00 throws CORE_E03736.
        if (vo.asDouble("VLRLIMITE") <= 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03736", new PersistenceException("Valor do limite deve ser maior que zero."));
        }

        if (usouBonificacao(persistenceEvent, vo.asBigDecimal("NULBO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03737", new PersistenceException("Não pode Alterar porque existe nota usando este limite de bonificação."));
        }

        // A start date equal to the end date passes, because after() is strict.
        if (vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03738", new PersistenceException("Data Inicial não pode ser maior que a Data Final."));
        }
    }

    /**
     * Queries through the event's own JDBC wrapper and returns true when at least one matching
     * TSILIB row exists.
     */
    private boolean usouBonificacao(PersistenceEvent persistenceEvent, BigDecimal nulBo) throws Exception {
        NativeSql nativeSqlUsouBonificacao = new NativeSql(persistenceEvent.getJdbcWrapper());
        nativeSqlUsouBonificacao.appendSql("SELECT 1 FROM TSILIB WHERE NULBO = :NULBO AND VLRLIBERADO > 0");
        nativeSqlUsouBonificacao.setNamedParameter("NULBO", nulBo);
        // next() on the result set is the existence test; the selected value itself is never read.
        boolean usou = (nativeSqlUsouBonificacao.executeQuery().next());
        return usou;
    }
}
