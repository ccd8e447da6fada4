/*
 * Persistence listener for task schedule records. Before insert and update it checks that the
 * execution end limit is at least two minutes after the start. Inserts also fill the next run time
 * and a default execution type, and updates reject a RES schedule whose configured company already
 * appears as a destination. Session flags turn on copying the current user's filter configurations
 * to a duplicated schedule after insert, and removing them before delete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

public class AgendamentoTarefaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO agendamentoTarefaVO = (DynamicVO) event.getVo();
        verificaDataAgendamento(agendamentoTarefaVO);

        // A preset DHPROXEXEC is kept. Otherwise AgendamentoTarefaHelper computes it from the
        // current time.
        Timestamp dtProxDisparo = (Timestamp) agendamentoTarefaVO.getProperty("DHPROXEXEC");

        if (dtProxDisparo == null) {
            dtProxDisparo = AgendamentoTarefaHelper.getProximoDisparo(agendamentoTarefaVO, new Timestamp(System.currentTimeMillis()));
        }

        agendamentoTarefaVO.setProperty("DHPROXEXEC", dtProxDisparo);

        // A null or empty TIPOEXEC defaults to "A".
        if (StringUtils.getEmptyAsNull(agendamentoTarefaVO.asString("TIPOEXEC")) == null) {
            agendamentoTarefaVO.setProperty("TIPOEXEC", "A");
        }
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        // Runs only when the duplicate flag is in the session. The old schedule number must be a
        // numeric string under "nuagendamento.old", or Integer.valueOf throws.
        if (JapeSession.getProperty("duplicar.agendamento") != null) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            int nuAgendamento = ((DynamicVO) event.getVo()).asInt("NUAGENDAMENTO");
            int nuAgenOld = Integer.valueOf((String) JapeSession.getProperty("nuagendamento.old")).intValue();

            // LIKE pattern of resourceID, then "%" (any text), then "_" (any single character),
            // then the old number. For resourceID "R" and old number 7 the pattern is "R%_7".
            String chave = new StringBuilder("").append((String) JapeSession.getProperty("resourceID")).append("%").append("_").append(nuAgenOld).toString();
            String tipo = "F";
            BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();

            FinderWrapper finder = new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like ? AND this.CODUSU = ? AND TIPO = ?", new Object[]{chave, userID, tipo});

            Collection<?> filtros = entityFacade.findByDynamicFinder(finder);

            Iterator<?> ite = filtros.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity entityConfigOldVO = (PersistentLocalEntity) ite.next();
                DynamicVO configOldVO = (DynamicVO) entityConfigOldVO.getValueObject();
                DynamicVO configVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
                // replaceAll treats the old number as a regex, where digits match literally, and
                // replaces every occurrence in the key. For example, key "R_7" with 7 becoming 12
                // gives "R_12".
                configVO.setProperty("CHAVE", configOldVO.asString("CHAVE").replaceAll(String.valueOf(nuAgenOld), String.valueOf(nuAgendamento)));
                configVO.setProperty("TIPO", tipo);
                configVO.setProperty("CODUSU", userID);
                // Each copy keeps the CONFIG clob but is owned by the current user with type "F".
                configVO.setProperty("CONFIG", configOldVO.asClob("CONFIG"));
                entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configVO);
            }
        }

    }

    public void beforeDelete(PersistenceEvent event)
            throws Exception {

        // Only when the "excluir.filtros" session flag is set, this removes every type "F"
        // configuration of the current user whose key matches the same resourceID pattern built
        // with this schedule's number.
        if (JapeSession.getProperty("excluir.filtros") != null) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal nuAgendamento = ((DynamicVO) event.getVo()).asBigDecimal("NUAGENDAMENTO");
            String chave = new StringBuilder("").append((String) JapeSession.getProperty("resourceID")).append("%").append("_").append(nuAgendamento.toString()).toString();
            BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();

            String tipo = "F";

            entityFacade.removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like ? AND this.CODUSU = ? AND TIPO = ?", new Object[]{chave, userID, tipo}));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        verificaDataAgendamento((DynamicVO) event.getVo());
        validarEmpresaOrigem(event);
    }

    private void verificaDataAgendamento(DynamicVO vo) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:Ss");

        Timestamp dhUltExec = vo.asTimestamp("DHULTEXEC");
        Timestamp dhProxExec = vo.asTimestamp("DHPROXEXEC");

        // DHULTEXEC is the end limit and DHPROXEXEC the start, so an end earlier than the start is
        // rejected with CORE_E01492.
        if ((dhUltExec != null) && (dhProxExec != null) && (dhUltExec.getTime() < dhProxExec.getTime())) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01492", new Exception("Data final de execução (" + df.format(vo.asTimestamp("DHULTEXEC")) + ") não pode ser menor que a data inicial de agendamento(" + df.format(vo.asTimestamp("DHPROXEXEC")) + ")."));
        }

        if ((dhUltExec != null) && (dhProxExec != null) && (dhUltExec.getTime() != dhProxExec.getTime())) {
            // Both times are cleared through TimeUtils at field 13, then the end must be at least
            // 120000 ms after the start. For example, start 10:00 and end 10:01 fails, since 10:01
            // is below 10:02. Equal times skip this check.
            if (TimeUtils.clear(dhUltExec.getTime(), 13) < TimeUtils.clear(dhProxExec.getTime(), 13) + 120000L) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01493", new IllegalArgumentException("Data limite para a execução deve ser superior em 2 minutos a data inicial da execução"));
            }
        }
    }

    private void validarEmpresaOrigem(PersistenceEvent event) throws Exception {
        DynamicVO agendamentoTarefaVO = (DynamicVO) event.getVo();
        JsonParser parser = new JsonParser();

        // Only RES schedules are checked. Their CONFIG holds Base64-encoded JSON, decoded with the
        // platform default charset, whose codEmp is the source company.
        if ("RES".equals(agendamentoTarefaVO.asString("TIPOAGE"))) {
            JsonObject jsonObject = (JsonObject) parser.parse(new String(Base64Impl.decode(agendamentoTarefaVO.asString("CONFIG"))));

            String codEmp = jsonObject.get("codEmp").getAsString();
            BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
            // Counts TGFRFD rows for this schedule whose destination company equals codEmp. A
            // count that BigDecimalUtil.isEmpty does not treat as empty rejects the update with
            // CORE_E07136.
            BigDecimal qtdReg = NativeSql.getBigDecimal("COUNT(*)", "TGFRFD", "CODEMPDEST = ? AND NUAGENDAMENTO = ?", new Object[]{codEmp, nuAgendamento});

            if (!BigDecimalUtil.isEmpty(qtdReg)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07136", new Exception("O campo 'Empresa Origem' deve ser diferente do campo 'Empresa Destino'."));
            }
        }
    }
}
