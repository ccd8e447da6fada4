/*
 * Validates and completes the header record of a period on the persistence events of its entity.
 * An insert must run from the first to the last day of one month and must have a Tipo de Apuração.
 * Missing S/N flags are set to "N". Once ARQCONFIRMADO is "S", edits and deletes are refused.
 * Layout version and finality changes are copied into the period's 0000 register. A custom filter,
 * when set, must run inside the purchase-notes query before the record is saved.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Calendar;

public class PortariaCat42Listener extends PersistenceEventAdapter {


    /**
     * Value written into empty flag fields on insert; each flag defaults to "N".
     */
    public static final String NO_DEFAULT_VALUE = "N";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO cat42VO = (DynamicVO) event.getVo();
        // Runs before the month checks so that an end date earlier than the start gets its own
        // error. Only the date part is compared, so equal days with different times pass.
        if (TimeUtils.compareOnlyDates(cat42VO.asTimestamp("DTFINAL"), cat42VO.asTimestamp("DTINICIAL")) < 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05242", new Exception("A Dt. Final não pode ser menor que a Dt. Inicial."));
        }
        // Order matters here: validarDtFinal computes the expected end from DTINICIAL, which has
        // just been checked to fall on day 1.
        validarDtInicial(cat42VO);
        validarDtFinal(cat42VO);
        // The type of apuration is the only field that is required here; the flags below are
        // filled in instead of being rejected.
        if (cat42VO.asBigDecimal("TIPAPUR") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05572", new Exception("O campo Tipo de Apuração é obrigatório."));
        }
        putDefaultValueWhenNull(cat42VO, "USAVLRORIGSALDEV", NO_DEFAULT_VALUE);
        putDefaultValueWhenNull(cat42VO, "TEMDIVERGENCIA", NO_DEFAULT_VALUE);
        putDefaultValueWhenNull(cat42VO, "CONSFILTRONATIVO", NO_DEFAULT_VALUE);
        putDefaultValueWhenNull(cat42VO, "CONSMARCPROD", NO_DEFAULT_VALUE);
        putDefaultValueWhenNull(cat42VO, "CONSMARCGRUPROD", NO_DEFAULT_VALUE);


        // The filter is tested only when one is given; a null or empty filter skips the query.
        if (StringUtils.isNotEmpty(cat42VO.asString("FILPERSONALIZADO"))) {
            this.validarExecucaoQuery(cat42VO, event.getJdbcWrapper(), cat42VO.asString("FILPERSONALIZADO"));
        }

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO cat42VO = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();
        // A confirmed record may still be saved when the update itself changes ARQCONFIRMADO,
        // which lets the flag be toggled; any other edit of a confirmed record fails.
        if ("S".equals(cat42VO.asString("ARQCONFIRMADO")) && !modifingFields.isModifing("ARQCONFIRMADO")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05243", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível editá-lo."));
        }
        // Either of the two fields changing triggers the copy into the 0000 register.
        if (modifingFields.isModifingAny("FINAPRESENTACAO,VERSAOLAYOUT")) {
            this.ajustarRegistro0000(cat42VO);
        }

        // Unlike insert, the filter is rerun only when FILPERSONALIZADO is among the changed
        // fields.
        if (modifingFields.isModifing("FILPERSONALIZADO") && StringUtils.isNotEmpty(cat42VO.asString("FILPERSONALIZADO"))) {
            this.validarExecucaoQuery(cat42VO, event.getJdbcWrapper(), cat42VO.asString("FILPERSONALIZADO"));
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO cat42VO = (DynamicVO) event.getVo();
        if ("S".equals(cat42VO.asString("ARQCONFIRMADO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05244", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível deletá-lo."));
        }
    }

    /**
     * Finds the 0000 register by company, start date, end date and register code "0000". It writes
     * VERSAOLAYOUT into CODVER and FINAPRESENTACAO into CODFIN, using zero when a field is null.
     * Any exception is swallowed, so a period without a 0000 register still updates.
     */
    private void ajustarRegistro0000(DynamicVO cat42VO) throws Exception {
        try {
            PersistentLocalEntity cat42R0000Entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("PortariaCat42R0000", new Object[]{cat42VO.asBigDecimal("CODEMP"), (cat42VO.asTimestamp("DTINICIAL")), cat42VO.asTimestamp("DTFINAL"), "0000"});
            DynamicVO cat42R0000VO = (DynamicVO) cat42R0000Entity.getValueObject();
            cat42R0000VO.setProperty("CODVER", cat42VO.asBigDecimalOrZero("VERSAOLAYOUT"));
            cat42R0000VO.setProperty("CODFIN", cat42VO.asBigDecimalOrZero("FINAPRESENTACAO"));
            cat42R0000Entity.setValueObject((EntityVO) cat42R0000VO);
        } catch (Exception ignored) {
            //ignorar registro inexistente.
        }
    }

    private void validarDtInicial(DynamicVO cat42VO) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(cat42VO.asTimestamp("DTINICIAL"));
        // The day of month is read in the JVM's default time zone. A start on day 15 is rejected,
        // and one on day 1 passes.
        if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05245", new Exception("A \"Dt. Inicial\" deve possuir o primeiro dia do mês."));
        }
    }

    private void validarDtFinal(DynamicVO cat42VO) throws Exception {
        // The expected end is the last day of DTINICIAL's month: for a month of 30 days, only day
        // 30 passes, and day 29 or day 31 fails.
        if (TimeUtils.compareOnlyDates(cat42VO.asTimestamp("DTFINAL"), TimeUtils.getFinalPeriodo(cat42VO.asTimestamp("DTINICIAL"), TimeUtils.TipoPeriodo.MES)) != 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05246", new Exception("A \"Dt. Final\" deve ser o último dia do mês."));
        }
    }

    private void putDefaultValueWhenNull(final DynamicVO cat42VO, final String fieldName, final String defaultValue) throws Exception {
        // Null and empty values both count as missing; a value already present is kept.
        if (StringUtils.isEmpty(cat42VO.asString(fieldName))) {
            cat42VO.setProperty(fieldName, defaultValue);
        }
    }

    private void validarExecucaoQuery(final DynamicVO cat42VO, final JdbcWrapper jdbc, final String filtroPersonalizado) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.loadSql(this.getClass(), "queNotasCompra.sql");
            sql.setNamedParameter("CODEMP", cat42VO.asBigDecimal("CODEMP"));
            sql.setNamedParameter("DTINICIAL", cat42VO.asTimestamp("DTINICIAL"));
            sql.setNamedParameter("DTFINAL", cat42VO.asTimestamp("DTFINAL"));
            // The replacement is a plain text substitution into the SQL buffer, so the filter
            // becomes part of the statement itself.
            StringUtils.replaceString("/*FILTRO_PERSONALIZADO*/", filtroPersonalizado, sql.getSqlBuf(), true);
            sql.executeQuery();
        } catch (Exception e) {
            e.printStackTrace();
            Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05573", new Exception("Erro ao executar a query com o Filtro Personalizado utilizado.\nErro encontrado: " + e.getMessage() + "."));
            ex.initCause(e);
            throw ex;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

}
