/*
 * Computes the realised amount of accounting goals and stores it on each goal's MetaContabil
 * entity. apurarRealizado reads optional filters from the XML element and selects active goal
 * rows. For each row it derives a date window from the row's periodicity and period limits, sums
 * the matching ledger entries, and writes the sum back through the entity facade. It returns how
 * many goals it updated. The remaining private methods expand a date span into first-of-block
 * reference timestamps for a periodicity, sharing the same Periocidade enum.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Holds no fields, so every value passes through parameters and locals and one instance can serve
 * repeated calls.
 */
public class ApuradorRealPlanejOrcaContabilHelpper {

    /**
     * Each goal row either produces exactly one entity write or ends the call with an exception,
     * so the returned count equals the number of goal rows processed.
     */
    public int apurarRealizado(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Element configElem) throws Exception {
        int qtdRegistroAtualizados = 0;
        final boolean somenteLancComMovimentacao;
        BigDecimal codEmp = null;
        BigDecimal codConfig = null;
        BigDecimal codPeriodo = null;

        // Only the exact value "S" turns the movement filter on; a missing attribute or any other
        // value leaves it off.
        if(configElem.getAttribute("lancComMovimentacao") != null) {
            somenteLancComMovimentacao = "S".equals(configElem.getAttribute("lancComMovimentacao").getValue());
        }else{
            somenteLancComMovimentacao = false;
        }

        // Each filter attribute is optional; when it is absent the variable stays null and its AND
        // clause below is skipped, which widens the goal query.
        if(configElem.getAttribute("codEmp") != null) {
            codEmp = BigDecimalUtil.valueOf(configElem.getAttributeValue("codEmp"));
        }

        if(configElem.getAttribute("codConfig") != null) {
            codConfig = BigDecimalUtil.valueOf(configElem.getAttributeValue("codConfig"));
        }

        if(configElem.getAttribute("codPeriodo") != null) {
            codPeriodo = BigDecimalUtil.valueOf(configElem.getAttributeValue("codPeriodo"));
        }

        // Goal rows come from TCBMET joined to its configuration (TCBCCO) and accounting period
        // (TCBPCT), and only configurations with ATIVO = 'S' are read.
        final NativeSql queTCBMET = new NativeSql(jdbc);
        queTCBMET.appendSql("SELECT MET.CODEMP");
        queTCBMET.appendSql("	, MET.CODCTACTB");
        queTCBMET.appendSql("	, MET.CODPROJ");
        queTCBMET.appendSql("	, MET.CODCENCUS");
        queTCBMET.appendSql("	, MET.DTREF");
        queTCBMET.appendSql("   , MET.RECDESP");
        queTCBMET.appendSql("   , MET.CODCCO");
        queTCBMET.appendSql("   , MET.CODCCO");
        queTCBMET.appendSql("   , MET.NUPERIODOCTB");
        queTCBMET.appendSql("   , CCO.PERIODIC");
        queTCBMET.appendSql("   , PCT.INICIOPERIODO");
        queTCBMET.appendSql("   , PCT.FIMPERIODO");
        queTCBMET.appendSql(" FROM TCBMET MET ");
        queTCBMET.appendSql(" INNER JOIN TCBCCO CCO ON CCO.CODCCO = MET.CODCCO ");
        queTCBMET.appendSql(" INNER JOIN TCBPCT PCT ON PCT.NUPERIODOCTB = MET.NUPERIODOCTB ");
        queTCBMET.appendSql(" WHERE CCO.ATIVO = 'S'");

        if(codEmp != null) {
            queTCBMET.appendSql(" AND MET.CODEMP = :CODEMP");
            queTCBMET.setNamedParameter("CODEMP", codEmp);
        }

        if(codConfig != null) {
            queTCBMET.appendSql(" AND CCO.CODCCO = :CODCCO");
            queTCBMET.setNamedParameter("CODCCO", codConfig);
        }

        if(codPeriodo != null) {
            queTCBMET.appendSql(" AND PCT.NUPERIODOCTB = :NUPERIODO");
            queTCBMET.setNamedParameter("NUPERIODO", codPeriodo);
        }

        final ResultSet rsQueTCBMET = queTCBMET.executeQuery();

        Timestamp inicio;
        Timestamp fim;
        Timestamp inicioPeriodo;
        Timestamp fimPeriodo;
        Timestamp referencia;

        while (rsQueTCBMET.next()) {
            // Fails the whole call with CORE_E01502 when PERIODIC holds a code that getPeriocidade
            // does not map.
            Periocidade periocidade = getPeriocidade(rsQueTCBMET.getString("PERIODIC"));

            inicioPeriodo = rsQueTCBMET.getTimestamp("INICIOPERIODO");
            fimPeriodo = rsQueTCBMET.getTimestamp("FIMPERIODO");
            referencia = rsQueTCBMET.getTimestamp("DTREF");

            // The window starts at the later of the goal's reference date and the period start, so
            // entries before the accounting period are never counted. The three dates are
            // dereferenced directly, so each must be non-null.
            inicio = referencia.getTime() > inicioPeriodo.getTime() ? referencia : inicioPeriodo;

            // The window ends at the earlier of FIMPERIODO and the getMonthEndMax value of DTREF
            // shifted by an offset that grows with the periodicity: 1 for BIMESTRAL, 2 TRIMESTRAL,
            // 3 QUADRIMESTRAL, 5 SEMESTRAL, 11 ANUAL. MENSAL and any other value get no shift.
            if(Periocidade.BIMESTRAL.equals(periocidade)){
                fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 1, 2)) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 1, 2))) : fimPeriodo;
            }else if(Periocidade.TRIMESTRAL.equals(periocidade)){
                fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 2, 2)) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 2, 2))) : fimPeriodo;
            }else if(Periocidade.QUADRIMESTRAL.equals(periocidade)){
                fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 3, 2)) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 3, 2))) : fimPeriodo;
            }else if(Periocidade.SEMESTRAL.equals(periocidade)){
                fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 5, 2)) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 5, 2))) : fimPeriodo;
            }else if(Periocidade.ANUAL.equals(periocidade)){
                fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 11, 2)) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 11, 2))) : fimPeriodo;
            }else {
                fim = TimeUtils.getMonthEndMax(referencia.getTime()) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(referencia.getTime())) : fimPeriodo;
            }

            // A dimension takes part only when its goal code is positive. getDouble returns 0 for
            // SQL NULL, so a null code drops that dimension from the select list, the filters and
            // the grouping alike.
            boolean projetoParticipa = rsQueTCBMET.getDouble("CODPROJ") > 0;
            boolean centroResultadoParticipa = rsQueTCBMET.getDouble("CODCENCUS") > 0;
            boolean contaContabilParticipa = rsQueTCBMET.getDouble("CODCTACTB") > 0;

            // The ledger query is rebuilt for each goal row because its columns, filters and GROUP
            // BY depend on the three flags. Each participating column must appear in both the
            // select list and GROUP BY, or the aggregate query is invalid.
            NativeSql queTCBLAN = new NativeSql(jdbc);
            queTCBLAN.appendSql("SELECT LAN.CODEMP");

            if(projetoParticipa){
                queTCBLAN.appendSql("	, LAN.CODPROJ");
            }

            if(centroResultadoParticipa){
                queTCBLAN.appendSql("	, LAN.CODCENCUS");
            }

            if(contaContabilParticipa){
                queTCBLAN.appendSql("	, LAN.CODCTACTB");
            }

            queTCBLAN.appendSql("	, PLA.RECDESP");
            queTCBLAN.appendSql("	, PLA.CODGRUPOCTA");

            if(contaContabilParticipa){
                // When an account participates, entries of type 'R' are subtracted and all others
                // added, e.g. an entry of 500 and an 'R' of 120 sum to 380. Without an account the
                // raw values are summed.
                queTCBLAN.appendSql("	, SUM(CASE WHEN LAN.TIPLANC = 'R' THEN LAN.VLRLANC * - 1 ELSE LAN.VLRLANC END) AS REALIZADO");
            }else{
                queTCBLAN.appendSql(" , SUM(LAN.VLRLANC) AS REALIZADO");
            }

            queTCBLAN.appendSql(" FROM TCBLAN LAN");
            queTCBLAN.appendSql(" INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = LAN.CODCTACTB ");

            queTCBLAN.appendSql(" WHERE LAN.DTMOV BETWEEN :DTINICIO AND :DTFIM ");

            // The EXISTS keeps only entries that have a TCBINT row matching on CODEMP, REFERENCIA,
            // NUMLOTE, NUMLANC, TIPLANC and SEQUENCIA.
            if(somenteLancComMovimentacao) {
                queTCBLAN.appendSql(" AND EXISTS (SELECT * FROM TCBINT INT WHERE INT.CODEMP = LAN.CODEMP AND INT.REFERENCIA = LAN.REFERENCIA AND INT.NUMLOTE = LAN.NUMLOTE AND INT.NUMLANC = LAN.NUMLANC AND INT.TIPLANC = LAN.TIPLANC AND INT.SEQUENCIA = LAN.SEQUENCIA)");
            }

            queTCBLAN.appendSql(" AND LAN.CODEMP = :CODEMP ");
            queTCBLAN.setNamedParameter("CODEMP", rsQueTCBMET.getBigDecimal("CODEMP"));

            if(projetoParticipa){
                queTCBLAN.appendSql(" AND LAN.CODPROJ = :CODPROJ ");
                queTCBLAN.setNamedParameter("CODPROJ", rsQueTCBMET.getBigDecimal("CODPROJ"));
            }

            if(centroResultadoParticipa){
                queTCBLAN.appendSql(" AND LAN.CODCENCUS = :CODCENCUS ");
                queTCBLAN.setNamedParameter("CODCENCUS", rsQueTCBMET.getBigDecimal("CODCENCUS"));
            }

            if(contaContabilParticipa){
                queTCBLAN.appendSql(" AND LAN.CODCTACTB = :CODCTACTB ");
                queTCBLAN.setNamedParameter("CODCTACTB", rsQueTCBMET.getBigDecimal("CODCTACTB"));
            }

            // When the goal is tied to a project or cost center but not to an account, entries are
            // limited to the entry type equal to the goal's RECDESP.
            if((projetoParticipa || centroResultadoParticipa) && !contaContabilParticipa){
                queTCBLAN.appendSql(" AND LAN.TIPLANC = :TIPLANC ");
                queTCBLAN.setNamedParameter("TIPLANC", rsQueTCBMET.getString("RECDESP"));
            }

            // Grouping also by the chart-of-accounts RECDESP and CODGRUPOCTA can split the sum
            // into several rows, which the loop below recombines.
            queTCBLAN.appendSql(" GROUP BY LAN.CODEMP ");

            if(projetoParticipa){
                queTCBLAN.appendSql("	, LAN.CODPROJ ");
            }

            if(centroResultadoParticipa){
                queTCBLAN.appendSql("	, LAN.CODCENCUS ");
            }

            if(contaContabilParticipa){
                queTCBLAN.appendSql("	, LAN.CODCTACTB ");
            }

            queTCBLAN.appendSql("   , PLA.RECDESP ");
            queTCBLAN.appendSql("   , PLA.CODGRUPOCTA ");

            // The window bounds are bound by name after the SQL text is complete, and BETWEEN
            // includes both ends.
            queTCBLAN.setNamedParameter("DTINICIO", inicio);
            queTCBLAN.setNamedParameter("DTFIM", fim);

            // With no matching entries, realizado stays zero and zero is still written to the
            // goal.
            BigDecimal realizado = BigDecimal.ZERO;
            final ResultSet rsQueTCBLAN = queTCBLAN.executeQuery();

            while (rsQueTCBLAN.next()) {
                BigDecimal multiplicador = BigDecimal.ONE;

                // Rows with CODGRUPOCTA "04" and RECDESP "S" are negated, but only when an account
                // participates. For example, rows of 100 and 30, where the latter is in group "04"
                // with RECDESP "S", give 100 − 30 = 70.
                if(contaContabilParticipa) {
                    if ("04".equals(rsQueTCBLAN.getString("CODGRUPOCTA")) && "S".equals(rsQueTCBLAN.getString("RECDESP"))) {
                        multiplicador = new BigDecimal(-1);
                    }
                }

                realizado = realizado.add((rsQueTCBLAN.getBigDecimal("REALIZADO").multiply(multiplicador)));
            }

            try {
                // The key values must follow this order to match the MetaContabil primary key.
                // DTREF is the goal's own reference date, not the clipped window start.
                final Object[] parametros = new Object[]{
                        rsQueTCBMET.getBigDecimal("CODCCO"),
                        rsQueTCBMET.getBigDecimal("CODEMP"),
                        rsQueTCBMET.getBigDecimal("CODCTACTB"),
                        rsQueTCBMET.getBigDecimal("CODPROJ"),
                        rsQueTCBMET.getBigDecimal("CODCENCUS"),
                        rsQueTCBMET.getString("RECDESP"),
                        rsQueTCBMET.getTimestamp("DTREF")
                };

                final PersistentLocalEntity metaContabilEntity = dwfEntityFacade.findEntityByPrimaryKey("MetaContabil", parametros);
                DynamicVO metaContabilVO = (DynamicVO) metaContabilEntity.getValueObject();
                // Only REALIZADO changes; the value object is passed back through setValueObject
                // so the entity receives the new value.
                metaContabilVO.setProperty("REALIZADO", realizado);
                metaContabilEntity.setValueObject((EntityVO) metaContabilVO);
                qtdRegistroAtualizados += 1;
            } catch (FinderException e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01501", new Exception("Erro ao atualizar realizado, meta contábil não foi encontrada"));
            }
        }

        return qtdRegistroAtualizados;
    }

    /**
     * Maps the one-letter PERIODIC code to a periodicity, accepting only A, B, M, S and T. Null or
     * any other code raises CORE_E01502, so QUADRIMESTRAL and INTERVALO_UNICO are never returned.
     */
    private Periocidade getPeriocidade(String tipoPeriodo) throws Exception {
        Periocidade periocidade = null;

        if("A".equals(tipoPeriodo)){ //Anual
            periocidade = Periocidade.ANUAL;
        }else if("B".equals(tipoPeriodo)){ //Bimestral
            periocidade = Periocidade.BIMESTRAL;
        }else if("M".equals(tipoPeriodo)){ //Mensal
            periocidade = Periocidade.MENSAL;
        }else if("S".equals(tipoPeriodo)){ //Semestral
            periocidade = Periocidade.SEMESTRAL;
        }else if("T".equals(tipoPeriodo)){ //Trimestral
            periocidade = Periocidade.TRIMESTRAL;
        }

        if(periocidade == null){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01502", new Exception("Periocidade da meta não pode ser usado no planejamento."));
        }

        return periocidade;
    }

    /**
     * Expands the span from dtInicio to dtFim into first-of-block reference timestamps, one
     * calendar year at a time. Only the month and year of the two dates are used; days are
     * ignored.
     */
    private List<Timestamp> getReferenciasDoPeriodo(Periocidade periocidade, Timestamp dtInicio, Timestamp dtFim){
        List<Timestamp> referencias = new ArrayList<>();

        //Calculo de numero do meses a considerar
        Calendar calInicial = GregorianCalendar.getInstance();
        // Calendar months are zero-based, so January is 0 and December is 11.
        calInicial.setTimeInMillis(dtInicio.getTime());
        int mesInicial = calInicial.get(Calendar.MONTH);
        int anoInicial = calInicial.get(Calendar.YEAR);

        Calendar calFinal = GregorianCalendar.getInstance();
        calFinal.setTimeInMillis(dtFim.getTime());
        int mesFinal = calFinal.get(Calendar.MONTH);
        int anoFinal = calFinal.get(Calendar.YEAR);

        // The first year starts at the start month and the last year ends at the end month; years
        // in between cover 0 to 11. For example, a span from month 10 of one year to month 1 of
        // the next gives 10..11 and then 0..1. If dtFim's year is before dtInicio's, the loop
        // never runs and the list is empty.
        for (int anoCurrent = anoInicial; anoCurrent <= anoFinal; anoCurrent += 1) {
            int mesInicialAnoCurrent = anoCurrent > anoInicial ? 0 : mesInicial;
            int mesFinalAnoCurrent = anoCurrent < anoFinal ? 11 : mesFinal;

            referencias.addAll(getIntervaloPeriodoContabil(mesInicialAnoCurrent, mesFinalAnoCurrent, anoCurrent, periocidade));
        }

        return referencias;
    }

    /**
     * Returns the first month of every block of qtdMesesIntervalo months, counted from January,
     * that overlaps mesInicial..mesFinal of the given year.
     */
    private List<Timestamp> getIntervaloPeriodoContabil(int mesInicial, int mesFinal, int ano, Periocidade periocidade){
        List<Timestamp> intervalos = new ArrayList<>();
        // MENSAL, ANUAL and INTERVALO_UNICO keep a step of one month, giving one reference per
        // month.
        int qtdMesesIntervalo = 1;//Data da referencia é a mensal por exemplo

        if(Periocidade.BIMESTRAL.equals(periocidade)){
            qtdMesesIntervalo = 2;
        }else if(Periocidade.TRIMESTRAL.equals(periocidade)){
            qtdMesesIntervalo = 3;
        }else if(Periocidade.QUADRIMESTRAL.equals(periocidade)){
            qtdMesesIntervalo = 4;
        }else if(Periocidade.SEMESTRAL.equals(periocidade)){
            qtdMesesIntervalo = 6;
        }

        // Blocks always start at January rather than at mesInicial, so references line up with
        // fixed calendar blocks. The do-while runs at least once; TRIMESTRAL with months 4..8
        // visits 0, 3, 6 and 9 and keeps 3 and 6.
        int mesCurrent = 0;
        do {
            adicionarIntervalo(mesInicial, mesCurrent, mesFinal, ano, intervalos, periocidade, qtdMesesIntervalo);
            mesCurrent += qtdMesesIntervalo;
        }while (mesCurrent <= 11);

        return intervalos;
    }

    private void adicionarIntervalo(int mesInical, int mesCurrent, int mesFinal, int ano, List<Timestamp> referencias, Periocidade periocidade, int qtdMesesIntervalo) {
        // Adds a reference only when the block mesCurrent..mesCurrent+qtdMesesIntervalo-1 overlaps
        // mesInical..mesFinal. With step 3 and range 4..8, block 0..2 fails the first test and
        // block 9..11 fails the second.
        if(mesInical <= mesCurrent + (qtdMesesIntervalo - 1) && mesCurrent <= mesFinal) {
            int mesReferencia = 0;

            // mesCurrent is always a multiple of the step starting at 0, so each branch maps it to
            // itself, the block's first month; under BIMESTRAL, mesCurrent 6 gives 6.
            if(Periocidade.BIMESTRAL.equals(periocidade)){
                if(mesCurrent <= 1){
                    mesReferencia = 0; //Janeiro
                }else if(mesCurrent <= 3){
                    mesReferencia = 2; //Março
                }else if(mesCurrent <= 5){
                    mesReferencia = 4; //Maio
                }else if(mesCurrent <= 7){
                    mesReferencia = 6; //Julho
                }else if(mesCurrent <= 9){
                    mesReferencia = 8; //Setembro
                }else if(mesCurrent <= 11){
                    mesReferencia = 10; //Novembro
                }
            }else if(Periocidade.TRIMESTRAL.equals(periocidade)){
                if(mesCurrent <= 2){
                    mesReferencia = 0; //Janeiro
                }else if(mesCurrent <= 5){
                    mesReferencia = 3; //Abril
                }else if(mesCurrent <= 8){
                    mesReferencia = 6; //Julho
                }else {
                    mesReferencia = 9; //Outubro
                }

            }else if(Periocidade.QUADRIMESTRAL.equals(periocidade)){
                if(mesCurrent <= 3){
                    mesReferencia = 0; //Janeiro
                }else if(mesCurrent <= 7){
                    mesReferencia = 4; //Maio
                }else {
                    mesReferencia = 8; //Setembro
                }

            }else if(Periocidade.SEMESTRAL.equals(periocidade)){
                if(mesCurrent <= 5){
                    mesReferencia = 0; //Janeiro
                }else {
                    mesReferencia = 6; //Julho
                }
            }else {
                mesReferencia = mesCurrent;
            }

            // The java.sql.Date constructor takes the year minus 1900 and a zero-based month,
            // giving local midnight on day 1 of the reference month.
            referencias.add(new Timestamp(new Date(ano-1900, mesReferencia, 1).getTime()));
        }
    }

    /**
     * getPeriocidade produces only MENSAL, BIMESTRAL, TRIMESTRAL, SEMESTRAL and ANUAL. Any value a
     * branch chain does not match falls to that chain's final else or default.
     */
    enum Periocidade{
        MENSAL,
        BIMESTRAL,
        TRIMESTRAL,
        QUADRIMESTRAL,
        SEMESTRAL,
        ANUAL,
        INTERVALO_UNICO
    }
}
