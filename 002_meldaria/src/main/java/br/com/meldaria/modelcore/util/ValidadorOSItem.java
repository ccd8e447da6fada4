/*
 * Validates service-order items before they are saved: it guards closed orders, checks reason and
 * status codes against each service's include/exclude lists, and works out time spent and end of
 * execution from the entered hours. It also rejects items whose execution hours or planned
 * schedule overlap other items of the same user, and rejects users or services outside a project
 * stage. Most checks throw an exception registered through SKError.registry under a CORE_E code.
 * validarAtualizarHorarioItem feeds an OSAnalisarConflito into validarConflitoTempoExecucao, and
 * validarConflitoTempoPrevisto takes one filled by the caller. Methods that open their own
 * JdbcWrapper session close it in a finally block; the others use the caller's session.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.ejb.FinderException;

public class ValidadorOSItem {
    /**
     * Minutes in a day (24 × 60), added to the end time when an item's hours run past midnight.
     */
    private static final int MINUTOS_DIA = 1440;

    /**
     * True when the user has at least one RelacionamentoUsuario row of TIPO 'F';
     * validarConflitoTempoPrevisto skips its schedule check for such users.
     */
    public static boolean ehUmaFila(BigDecimal codUsu) throws Exception {
        FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = \'F\'", new Object[]{codUsu});

        return !EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).isEmpty();
    }

    /**
     * Runs the same five overlap cases as validarConflitoTempoExecucao on fixed values and prints
     * the result. Here existing [900,1200] against new [900,1600] fails cases 1 to 4, but case 5
     * holds (same start, later end), so the error line is printed.
     */
    public static void main(String args[]) throws Exception {
        int hrInicialExistente = 900;
        int hrFinalExistente = 1200;
        int hrInicial = 900;
        int hrFinal = 1600;
        boolean caso1 = hrInicial <= hrInicialExistente && hrFinal > hrInicialExistente && hrFinal <= hrFinalExistente;
        boolean caso2 = hrInicial > hrInicialExistente && hrInicial < hrFinalExistente && hrFinal >= hrFinalExistente;
        boolean caso3 = hrInicial > hrInicialExistente && hrFinal < hrFinalExistente;
        boolean caso4 = hrInicial < hrInicialExistente && hrFinal > hrFinalExistente;
        boolean caso5 = hrInicial == hrInicialExistente && hrFinal > hrFinalExistente;

        // Back-to-back intervals pass all five cases: new [1200,1400] against existing [900,1200]
        // fails case 2 because 1200 < 1200 is false.
        if (caso1 || caso2 || caso3 || caso4 || caso5) {
            System.out.println("Erro : [" + hrInicialExistente + "," + hrFinalExistente + "]" + " [" + hrInicial + "," +
                hrFinal + "]");
        } else {
            System.out.println("Blz!!!");
        }
    }

    /**
     * Called with the order's VO; any SITUACAO other than "F", including null, lets the change
     * through.
     */
    public static void validaAlteracaoOSFechada(DynamicVO vo) {
        if ("F".equals(vo.getProperty("SITUACAO"))) {
            // registry is given the new exception, and its return value is cast back and thrown so
            // the error is logged under its code.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01449",
                new IllegalStateException("Ordem de Serviço fechada. Não pode ser alterada!"));
        }
    }

    /**
     * Uses the caller's JdbcWrapper and opens or closes no session itself. The product's
     * MOTIVOINCEXC decides the rule: 'I' means the reason must be listed for the service in
     * TCSSEM, and 'E' means it must not be. Null, empty or any other value skips the check.
     */
    public static void validaMotivosServico(BigDecimal codServico, BigDecimal codMotivo, JdbcWrapper jdbcWrapper)
        throws Exception {
        PreparedStatement pstm = null;
        ResultSet rset = null;

        // Both codes are checked before any query runs, so a missing argument is reported as an
        // internal error, not as an unknown service.
        if (codServico == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01450",
                new IllegalArgumentException("Erro interno: Código do serviço deve ser informado."));
        }

        if (codMotivo == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01451",
                new IllegalArgumentException("Erro interno: Código do motivo deve ser informado."));
        }

        pstm = jdbcWrapper.getPreparedStatement(
                "SELECT PRO.MOTIVOINCEXC FROM TGFPRO PRO  WHERE  PRO.CODPROD = ?");
        pstm.setBigDecimal(1, codServico);

        rset = pstm.executeQuery();

        if (rset.next()) {
            String incExc = rset.getString(1);
            // Empty is turned into null so that a blank column behaves like an unset one and
            // imposes no restriction.
            incExc = com.meldaria.util.StringUtils.getEmptyAsNull(incExc);

            if (incExc != null) {
                // Verifica a condição do motivo
                pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSSEM WHERE CODPROD = ? AND CODOCOROS = ?");
                pstm.setBigDecimal(1, codServico);
                pstm.setBigDecimal(2, codMotivo);
                rset = pstm.executeQuery();

                // No matching row: only an include list ('I') fails. A matching row: only an
                // exclude list ('E') fails. For example, with 'E' and the reason listed, the
                // relation is rejected.
                if (!rset.next()) {
                    if ("I".equals(incExc)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01453",
                            new IllegalStateException("Relação Motivo x Serviço inválida."));
                    }
                } else {
                    if ("E".equals(incExc)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01453",
                            new IllegalStateException("Relação Motivo x Serviço inválida."));
                    }
                }
            }
        } else {
            // Raised when the service code has no TGFPRO row, even if its reason rules would have
            // been empty.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01452",
                new IllegalArgumentException("Serviço não encontrado: " + codServico));
        }
    }

    /**
     * Works like validaMotivosServico, but reads STATUSINCEXC and checks the sub-order status code
     * against TCSSES.CODSIT with the same 'I'/'E' rule. The status is checked for null before the
     * service here.
     */
    public static void validaStatusServico(BigDecimal codServico, BigDecimal codStatus, JdbcWrapper jdbcWrapper)
        throws Exception {
        PreparedStatement pstm = null;
        ResultSet rset = null;

        if (codStatus == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01454",
                new IllegalArgumentException("Erro interno: Código do Status da SubOS deve ser informado."));
        }

        if (codServico == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01455",
                new IllegalArgumentException("Erro interno: Código do serviço da SubOS deve ser informado."));
        }

        pstm = jdbcWrapper.getPreparedStatement(
                "SELECT PRO.STATUSINCEXC FROM TGFPRO PRO  WHERE  PRO.CODPROD = ?");
        pstm.setBigDecimal(1, codServico);

        rset = pstm.executeQuery();

        if (rset.next()) {
            String incExc = rset.getString(1);
            incExc = com.meldaria.util.StringUtils.getEmptyAsNull(incExc);

            if (incExc != null) {
                // Verifica a condição do Status
                pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSSES WHERE CODPROD = ? AND CODSIT = ?");
                pstm.setBigDecimal(1, codServico);
                pstm.setBigDecimal(2, codStatus);
                rset = pstm.executeQuery();

                // 'I' requires the status to be listed for the service and 'E' forbids it; with
                // both codes listed and mode 'E', the exception is thrown.
                if (!rset.next()) {
                    if ("I".equals(incExc)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01457",
                            new IllegalStateException("Relação Status Sub-Os x Serviço inválida."));
                    }
                } else {
                    if ("E".equals(incExc)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01457",
                            new IllegalStateException("Relação Status Sub-Os x Serviço inválida."));
                    }
                }
            }
        } else {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01456",
                new IllegalArgumentException("Serviço não encontrado: " + codServico));
        }
    }

    /**
     * Recomputes TEMPGASTO and TERMEXEC on the item VO from HRINICIAL, HRFINAL and INTERVALO, and
     * writes them only when they differ. When HRFINAL is null, both fields are cleared instead.
     * Along the way it enforces start and date presence, the interval bound and the
     * retroactive-date limit, and it runs the execution-overlap check.
     */
    public static void validarAtualizarHorarioItem(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
    	BigDecimal hrInicio = (BigDecimal) vo.getProperty("HRINICIAL");
        BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");
        BigDecimal interv = (BigDecimal) vo.getProperty("INTERVALO");
        BigDecimal oldTempoGasto = (BigDecimal) vo.getProperty("TEMPGASTO");
        Timestamp inicioExec = (Timestamp) vo.getProperty("INICEXEC");
        BigDecimal newTempoGasto = null;
        boolean temTempoGasto = false;
        int diasRetroativo;

        // A missing interval counts as zero, so time spent is then just end minus start.
        if (interv == null) {
            interv = BigDecimalUtil.ZERO_VALUE;
        }

        // Everything that sets TEMPGASTO and TERMEXEC depends on a final hour; without one,
        // control falls through to the clearing block at the end.
        if (hrFinal != null) {
            if (hrInicio == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01458",
                    new IllegalArgumentException("Hora inicial deve ser informada."));
            }

            if (inicioExec == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01459",
                    new IllegalArgumentException("Data da execução deve ser informada."));
            }

            // Arithmetic from here on works in minutes as returned by TimeUtils.time2Minutes. The
            // midnight comparison below still uses the raw hour values.
            int inicioMinutos = TimeUtils.time2Minutes(hrInicio).intValue();
            int finalMinutos = TimeUtils.time2Minutes(hrFinal).intValue();
            int intervMinutos = TimeUtils.time2Minutes(interv).intValue();

            boolean aceitaHoraFinalMenorInicial = (Boolean) MGECoreParameter.getParameter(
                    "os.permitir.hora.final.menor.inicial");

            // An end before the start is read as crossing midnight. For example, start 1320 and
            // end 120 in minutes become end 1560, giving 240 minutes. The parameter decides
            // whether this is allowed at all.
            if (hrFinal.intValue() < hrInicio.intValue()) {
                if (!aceitaHoraFinalMenorInicial) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01460",
                        new IllegalArgumentException("Hora inicial deve ser menor que a final."));
                }

                finalMinutos += MINUTOS_DIA;
            }

            // The break may not exceed the elapsed time. With 480 to 540 minutes and a 90-minute
            // interval, 60 < 90, so the item is rejected.
            if ((finalMinutos - inicioMinutos) < intervMinutos) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01461",
                    new IllegalArgumentException("Intervalo maior que tempo gasto."));
            }

            if ("S".equals(vo.getProperty("COBRAR"))) {
                if ("N".equals(vo.getProperty("RETRABALHO"))) {
                }
            }

            // The parent order is loaded only to read its TIPO, which picks the retroactive-days
            // parameter. Type "A" uses the plano.acao variant.
            DynamicVO osVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                                            .findEntityByPrimaryKeyAsVO("OrdemServico",
                    (BigDecimal) vo.asBigDecimal("NUMOS"));

            if (!("A".equals(osVO.asString("TIPO")))) {
                diasRetroativo = ((BigDecimal) MGECoreParameter.getParameter("os.dias.lcto.retroativo")).intValue();
            } else {
                diasRetroativo = ((BigDecimal) MGECoreParameter.getParameter(
                            "os.dias.lcto.retroativo.plano.acao")).intValue();
            }

            // Zero or a negative value turns off the date limit. With 5 days, any execution date
            // before today minus 5 days is rejected and the error shows that date as dd/MM/yyyy.
            if (diasRetroativo > 0) {
                Timestamp dataMinima = new Timestamp(TimeUtils.add(TimeUtils.getToday(), -diasRetroativo, Calendar.DATE));

                // Verifica se a data de execução não é anterior à data mínima permitida
                if (inicioExec.before(dataMinima)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01462", new IllegalArgumentException(
                            "A data mínima para lançamentos é " + new SimpleDateFormat("dd/MM/yyyy").format(dataMinima)));
                }
            }

            // Time spent excludes the interval: 480 to 720 minutes with a 60-minute break gives
            // 180.
            newTempoGasto = BigDecimalUtil.valueOf(finalMinutos - inicioMinutos - intervMinutos);

            // Overlap is checked only when some time was actually spent. The raw HRINICIAL and
            // HRFINAL from the VO are passed on, not the minute values.
            if (newTempoGasto.intValue() > 0) {
                OSAnalisarConflito osAnalisarConflito = new OSAnalisarConflito();

                osAnalisarConflito.setNumOS((BigDecimal) vo.getProperty("NUMOS"));
                osAnalisarConflito.setNumItem((BigDecimal) vo.getProperty("NUMITEM"));
                osAnalisarConflito.setHrInicial((BigDecimal) vo.getProperty("HRINICIAL"));
                osAnalisarConflito.setHrFinal((BigDecimal) vo.getProperty("HRFINAL"));
                osAnalisarConflito.setInicExec((Timestamp) vo.getProperty("INICEXEC"));
                osAnalisarConflito.setCodUsuExec((BigDecimal) vo.getProperty("CODUSU"));

                validarConflitoTempoExecucao(osAnalisarConflito);
            }

            // Setting only on change avoids marking the VO field as modified when the value is the
            // same.
            if (!newTempoGasto.equals(oldTempoGasto)) {
                vo.setProperty("TEMPGASTO", newTempoGasto);
            }

            // TERMEXEC is INICEXEC plus start minutes plus time spent. With start 480 and 180
            // spent, 660 minutes are added, which is 60 minutes short of the 720-minute end when
            // the break is 60.
            int tempoTotal = TimeUtils.time2Minutes(hrInicio).intValue() + newTempoGasto.intValue();
            Timestamp termExec = new Timestamp(TimeUtils.add(((Timestamp) vo.getProperty("INICEXEC")).getTime(),
                        tempoTotal, Calendar.MINUTE));

            if (!termExec.equals(vo.getProperty("TERMEXEC"))) {
                vo.setProperty("TERMEXEC", termExec);
            }

            temTempoGasto = true;
        }

        // Only reached with temTempoGasto false, that is, when HRFINAL was null. Any earlier
        // failure throws before this point.
        if (!temTempoGasto) {
            if (vo.getProperty("TEMPGASTO") != null) {
                vo.setProperty("TEMPGASTO", null);
            }

            if (vo.getProperty("TERMEXEC") != null) {
                vo.setProperty("TERMEXEC", null);
            }
        }
    }

    /**
     * Rejects an item whose hour range overlaps another item with the same execution date and
     * user, provided that item has a final hour and positive time spent. The parameter must be on
     * and the order and item numbers set, otherwise it returns without touching the database. It
     * opens and closes its own session.
     */
    public static void validarConflitoTempoExecucao(OSAnalisarConflito os)
        throws Exception {
        JdbcWrapper jdbc = null;

        try {
            // Verifica se o parametro mgeos.checar.horario.execucao.item.os foi marcado.
            boolean paramChecarHorarioExecucaoItemOS = MGECoreParameter.getParameterAsBoolean(
                    "mgeos.checar.horario.execucao.item.os");

            if (!paramChecarHorarioExecucaoItemOS || (os.getNumOS() == null) ||
                    (os.getNumItem() == null)) {
                // Se o parametro não estiver sido marcado ou for nulo[NUMOS/NUMITEM], sai fora.
                return;
            }

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.setTranslateMacros(true);
            // Macro translation is turned on before the session opens so the native SQL below is
            // run through it.
            jdbc.openSession();

            int numOS = os.getNumOS().intValue();
            int numItem = os.getNumItem().intValue();

            /**
             * Pesquisa qual a OS que o item está vinculado.
             */
            StringBuffer buf = new StringBuffer();
            // For orders of TIPO 'P' the partner is read from CODPAP, otherwise from CODPARC; it
            // is used below when grouping by partner.
            buf.append(" SELECT");
            buf.append(" CASE");
            buf.append(" \tWHEN TIPO = 'P'");
            buf.append(" \t\tTHEN CODPAP");
            buf.append(" \tELSE CODPARC");
            buf.append(" END AS CODPARC,");
            buf.append(" TIPO");
            buf.append(" FROM TCSOSE ");
            buf.append(" WHERE NUMOS = ?");

            PreparedStatement pstm = jdbc.getPreparedStatementForSearch(buf.toString());
            pstm.setInt(1, numOS);

            ResultSet rset = pstm.executeQuery();

            BigDecimal codParc = null;
            String tipoOS = null;

            if (rset.next()) {
                codParc = rset.getBigDecimal(1);
                tipoOS = rset.getString(2);
            } else {
                // The order must exist; an item pointing to a missing order stops validation here.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01463",
                    new IllegalStateException("Não foi encontrada Ordem de Serviço (" + numOS
                        + ") ligada à este item: " + numItem));
            }

            buf = new StringBuffer();
            buf.append(" SELECT");
            buf.append(" \tITE.NUMOS,");
            buf.append(" \tITE.NUMITEM,");
            buf.append(" \tITE.HRINICIAL , ");
            buf.append(" \tITE.HRFINAL ");
            buf.append(" FROM ");
            buf.append(" \tTCSITE ITE");
            buf.append(" WHERE");

            // Data de execução deve ser igual a deste item
            buf.append(" \tITE.INICEXEC = ? AND");

            // Usuário executante deve ser igual ao do item
            buf.append(" \tITE.CODUSU = ? AND");

            // Somente itens que têm tempo gasto e hora final preenchidas podem ser verificados
            buf.append(" \tITE.TEMPGASTO IS NOT NULL AND");
            buf.append(" \tITE.HRFINAL IS NOT NULL AND");
            buf.append(" \tITE.TEMPGASTO > 0 AND");

            //Verifica se os itens estão ligados a OS que o parceiro é o executante ou o mesmo grupo
            buf.append(" \tITE.NUMOS IN(");
            buf.append("\t    SELECT OSE.NUMOS");
            buf.append("\t\tFROM TCSOSE OSE");
            buf.append("\t\tWHERE");
            buf.append("\t\tOSE.NUMOS = ITE.NUMOS ");

            boolean validaPorExecutante = (Boolean) MGECoreParameter.getParameter("os.valida.datahora.execucao");

            // With the parameter off, only orders of the same partner, read from CODPAP or CODPARC
            // by order type, are compared.
            if (!validaPorExecutante) {
                //Se o parametro "Validar conflito de datas e Horas de acordo com o executante:" estiver desmarcado/false
                //verifica por Grupo, se não verifica por executante

                if ("P".equalsIgnoreCase(tipoOS)) {
                    buf.append(" AND OSE.CODPAP = ?");
                } else {
                    buf.append(" AND OSE.CODPARC = ?");
                }
            }

            // This closes the IN list whether or not the partner filter was appended, so the
            // statement stays well formed in both branches.
            buf.append("\t)");

            pstm = jdbc.getPreparedStatementForSearch(buf.toString());
            pstm.setTimestamp(1, os.getInicExec());
            pstm.setBigDecimal(2, os.getCodUsuExec());

            // The third placeholder exists only when the partner filter was added. Binding it in
            // any other case would fail on an unknown parameter index.
            if (!validaPorExecutante) {
                pstm.setBigDecimal(3, codParc);
            }

            rset = pstm.executeQuery();

            // Without both hours on the item being checked, rows are fetched but none is compared,
            // so no conflict is raised.
            if ((os.getHrInicial() != null) && (os.getHrFinal() != null)) {
                int hrInicial = os.getHrInicial().intValue();
                int hrFinal = os.getHrFinal().intValue();

                /*
                * Se encontrar itens:
                * - Se o mesmo item que estiver sido informado for encontrado, pula para o próximo.
                * - Verifica se a hora inicial e/ou hora final do resultado geral conflitam com o novo item específico.
                * */
                while (rset.next()) {
                    int numOSExistente = rset.getInt(1);
                    int numItemExistente = rset.getInt(2);

                    // The item being saved is already in the table, so it is skipped and not
                    // reported as clashing with itself.
                    if ((numOS == numOSExistente) && (numItem == numItemExistente)) {
                        continue;
                    }

                    int hrInicialExistente = rset.getInt(3);
                    int hrFinalExistente = rset.getInt(4);

                    // The cases cover: new range ending inside the existing one, starting inside
                    // and ending at or after its end, fully inside, fully enclosing, and same
                    // start with a later end. Identical ranges match case 1, while ranges that
                    // only touch at an end match none.
                    boolean caso1 = (hrInicial <= hrInicialExistente) && (hrFinal > hrInicialExistente) && (hrFinal <= hrFinalExistente);
                    boolean caso2 = (hrInicial > hrInicialExistente) && (hrInicial < hrFinalExistente) && (hrFinal >= hrFinalExistente);
                    boolean caso3 = (hrInicial > hrInicialExistente) && (hrFinal < hrFinalExistente);
                    boolean caso4 = (hrInicial < hrInicialExistente) && (hrFinal > hrFinalExistente);
                    boolean caso5 = (hrInicial == hrInicialExistente) && (hrFinal > hrFinalExistente);

                    if (caso1 || caso2 || caso3 || caso4 || caso5) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01464",
                            new IllegalStateException("Conflito de horários com a Ordem de Serviço " + numOSExistente + "/" +
                                numItemExistente + ": [" + hrInicialExistente + "," + hrFinalExistente + "]" + " [" +
                                hrInicial + "," + hrFinal + "]."));
                    }
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Checks planned scheduling: other items of the same user planned on the same date must not
     * overlap this item's window, from dhPrevista's hour to tempoPrevisto's hour. Users with a
     * TIPO 'F' relationship are exempt. It opens and closes its own session.
     */
    public static void validarConflitoTempoPrevisto(OSAnalisarConflito os) throws Exception {
        if (ehUmaFila(os.codUsuExec)) {
            return;
        }

        JdbcWrapper jdbcWrapper = null;

        try {
            // getHora falls back to 2359 when tempoPrevisto is null, so an item without a planned
            // end is treated as running to that value.
            BigDecimal horaFinalDestaOS = getHora(os.tempoPrevisto);
            BigDecimal horaInicialDestaOS = getHora(os.dhPrevista);

            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            jdbcWrapper.setTranslateMacros(true);

            StringBuffer buf = new StringBuffer();
            buf.append("SELECT");

            buf.append("  ITE.NUMOS,");
            buf.append("  ITE.NUMITEM,");

            //Temp. Previsto
            buf.append("  ITE.DHPREVISTA,");
            buf.append("  ITE.TEMPPREVISTO ");
            buf.append("FROM TCSITE ITE ");
            buf.append("WHERE ITE.CODUSU = ? ");

            // onlydate is a macro; it relies on setTranslateMacros(true) above and compares
            // calendar dates only, ignoring time of day.
            buf.append("      AND onlydate(ITE.DHPREVISTA) = onlydate(?)");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
            pstm.setBigDecimal(1, os.getCodUsuExec());

            pstm.setTimestamp(2, os.getDhPrevista());

            ResultSet rs = pstm.executeQuery();

            BigDecimal horaInicial;
            BigDecimal horaFinal;
            String message;
            Timestamp dhPrevista;

            while (rs.next()) {
                BigDecimal numOs = rs.getBigDecimal("NUMOS");
                BigDecimal numItem = rs.getBigDecimal("NUMITEM");

                // The same item is skipped only when this item has a number. For an item not yet
                // numbered, every row of the same order is compared.
                if ((numOs.intValue() == os.numOS.intValue()) &&
                        ((os.numItem != null) && (numItem.intValue() == os.numItem.intValue()))) {
                    continue;
                }

                message = null;

                dhPrevista = rs.getTimestamp("DHPREVISTA");
                horaInicial = getHora(dhPrevista);
                horaFinal = getHora(rs.getTimestamp("TEMPPREVISTO"));

                // Four overlap tests follow, and any match sets message; all of them produce the
                // same text for the row. This first one covers this item starting earlier and
                // ending after the other item's end.
                if (os.dhPrevista.before(dhPrevista) && (horaFinalDestaOS.intValue() > horaFinal.intValue())) {
                    message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
                }

                // Starting earlier and ending within the other window counts, inclusively. An end
                // hour equal to the other item's start hour is already a conflict here.
                if (os.dhPrevista.before(dhPrevista) && (horaFinalDestaOS.intValue() >= horaInicial.intValue()) &&
                        (horaFinalDestaOS.intValue() <= horaFinal.intValue())) {
                    message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
                }

                // Starting at or after the other item's start and ending no later than its end,
                // that is, planned inside its window.
                if ((os.dhPrevista.after(dhPrevista) || os.dhPrevista.equals(dhPrevista)) &&
                        (horaFinalDestaOS.intValue() <= horaFinal.intValue())) {
                    message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
                }

                // Starting at or after the other item's start and no later than its end, but
                // ending past it. Example: other window 900 to 1000 and this one 930 to 1100, a
                // later timestamp, so 930 ≤ 1000 and 1100 > 1000 and the row conflicts.
                if ((os.dhPrevista.after(dhPrevista) || os.dhPrevista.equals(dhPrevista)) &&
                        (horaInicialDestaOS.intValue() <= horaFinal.intValue()) &&
                        (horaFinalDestaOS.intValue() > horaFinal.intValue())) {
                    message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
                }

                // Only the first conflicting row is reported, because the exception ends the loop.
                if (message != null) {
                    throw (ConflitoAgendamentoException) SKError.registry(TSLevel.ERROR, "CORE_E01465",
                        new ConflitoAgendamentoException(message));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Requires the user to be on the team of the project stage: either listed directly in TCSFEE
     * or linked through a TCSRUS 'F' relationship whose CODUSUREL is the user. A null project or
     * stage skips the check.
     */
    public static void validarExecutanteEtapaFAP(BigDecimal codFap, BigDecimal codEtapa, BigDecimal codUsu)
        throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            if ((codFap == null) || (codEtapa == null)) {
                return;
            } else {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();

                StringBuilder buf = new StringBuilder();
                buf.append("SELECT 1 ");
                buf.append("FROM TCSFEE FEE ");
                buf.append("     LEFT JOIN TCSRUS RUS ON (FEE.CODUSU = RUS.CODUSU) ");
                buf.append("WHERE NUFAP = ?");
                buf.append("      AND NUMETAPA = ?");
                // codUsu is bound twice, for the direct member test and for the relationship test.
                buf.append("      AND (FEE.CODUSU = ? OR (RUS.TIPO = 'F' AND RUS.CODUSUREL = ?))");

                PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(buf.toString());

                ps.setBigDecimal(1, codFap);
                ps.setBigDecimal(2, codEtapa);
                ps.setBigDecimal(3, codUsu);
                ps.setBigDecimal(4, codUsu);

                ResultSet rs = ps.executeQuery();

                if (!rs.next()) {
                    String descrEtapa = null;

                    // A missing stage does not hide the real error; its description just falls
                    // back to a fixed text. The user lookup below has no such fallback.
                    try {
                        DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto",
                                new Object[]{codFap, codEtapa});
                        descrEtapa = (String) vo.getProperty("DESCRICAO");
                    } catch (FinderException e) {
                        descrEtapa = "Sem descrição";
                    }

                    DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
                            new Object[]{codUsu});

                    StringBuffer msg = new StringBuffer();
                    msg.append("Usuário '");
                    msg.append(codUsu);
                    msg.append(" - ");
                    msg.append(usuarioVO.getProperty("NOMEUSU"));
                    msg.append("' não faz parte da equipe do Projeto '");
                    msg.append(codFap);
                    msg.append("' etapa '");
                    msg.append(codEtapa);
                    msg.append(" - ");
                    msg.append(descrEtapa);
                    msg.append("'.");

                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01466",
                        new IllegalArgumentException(msg.toString()));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Requires the service to be planned for the project stage, either as the stage's own CODPROD
     * in TCSFET or as a row in TCSESA for the same project and stage. Null project or stage skips
     * it.
     */
    public static void validarServicoEtapaFAP(BigDecimal codFap, BigDecimal codEtapa, BigDecimal codServ)
        throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            if ((codFap == null) || (codEtapa == null)) {
                return;
            } else {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();

                NativeSql nativeSQL = new NativeSql(jdbcWrapper);

                StringBuffer sql = new StringBuffer();
                sql.append(" SELECT 1 ");
                sql.append(" FROM ");
                sql.append(" \tTCSFET FET ");
                sql.append(" WHERE ");
                sql.append(" \tFET.NUFAP = ? AND ");
                sql.append(" \tFET.NUMETAPA = ? AND ");
                sql.append(" \t( FET.CODPROD = ? OR EXISTS(SELECT 1 ");
                sql.append(" \t\t\t\t\t\t\t\t\tFROM TCSESA ESA");
                sql.append(" \t\t\t\t\t\t\t\t\tWHERE");
                sql.append(" \t\t\t\t\t\t\t\t\t\tESA.NUFAP = FET.NUFAP AND");
                sql.append(" \t\t\t\t\t\t\t\t\t\tESA.NUMETAPA = FET.NUMETAPA AND");
                sql.append(" \t\t\t\t\t\t\t\t\t\tESA.CODPROD = ?) )");

                // NativeSql binds parameters in the order added, matching the four placeholders:
                // project, stage, service for FET and service for the EXISTS subquery.
                nativeSQL.addParameter(codFap);
                nativeSQL.addParameter(codEtapa);
                nativeSQL.addParameter(codServ);
                nativeSQL.addParameter(codServ);

                ResultSet rs = nativeSQL.executeQuery(sql);

                if (!rs.next()) {
                    // Descrição da etapa para a mensagem de erro
                    String descrEtapa = null;

                    try {
                        DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto",
                                new Object[]{codFap, codEtapa});
                        descrEtapa = (String) vo.getProperty("DESCRICAO");
                    } catch (FinderException e) {
                        descrEtapa = "Sem descrição";
                    }

                    // Descrição do servico na mensagem de erro
                    DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
                            new Object[]{codServ});

                    StringBuffer msg = new StringBuffer();
                    msg.append("O serviço '");
                    msg.append(codServ);
                    msg.append(" - ");
                    msg.append(servicoVO.getProperty("DESCRPROD"));
                    msg.append("' não foi previsto no Projeto '");
                    msg.append(codFap);
                    msg.append("' etapa '");
                    msg.append(codEtapa);
                    msg.append(" - ");
                    msg.append(descrEtapa);
                    msg.append("'.");

                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01467",
                        new IllegalArgumentException(msg.toString()));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * When the parameter is on and a pre-sale methodology code is configured, a service that
     * belongs to that methodology in TCSMOD is refused. With the parameter off or no code set,
     * nothing is queried.
     */
    public static void validarServicoMetodologiaPreVenda(BigDecimal codServ) throws Exception {
        boolean permitirUsarServicoPreVendaTradicional = (Boolean) MGECoreParameter.getParameter(
                "os.bloqueia.servico.metod.prevenda.os.tradicional");

        if (permitirUsarServicoPreVendaTradicional) {
            BigDecimal codModelo = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");

            if (codModelo != null) {
                JdbcWrapper jdbcWrapper = null;

                try {
                    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbcWrapper.openSession();

                    PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(
                            "SELECT 1 FROM TCSMOD MOD WHERE MOD.CODMETOD = ? AND MOD.CODPROD = ?");

                    ps.setBigDecimal(1, codModelo);
                    ps.setBigDecimal(2, codServ);

                    ResultSet rs = ps.executeQuery();

                    // Any matching row means the service is used by the pre-sale methodology, and
                    // it is rejected.
                    if (rs.next()) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01468",
                            new IllegalArgumentException("O serviço " + codServ +
                                " é utilizado na metodologia do Pré-venda e não pode ser usado nesta Ordem de Serviço!"));
                    }
                } finally {
                    JdbcWrapper.closeSession(jdbcWrapper);
                }
            }
        }
    }

    /**
     * Turns a timestamp into its decimal hour through TimeUtils. Null yields 2359, which pushes a
     * missing planned end to that value in the comparisons above.
     */
    private static BigDecimal getHora(Timestamp t) {
        return (t != null) ? TimeUtils.getHoraDecimal(t) : BigDecimalUtil.valueOf("2359");
    }

    /**
     * Builds the schedule-conflict text. Start and end share the same date, taken from the other
     * item's dhPrevista, and the hours are formatted by TimeUtils.getDisplayableTime.
     */
    private static String mensagemConflitoAgendamento(BigDecimal numOS, BigDecimal numItem, Timestamp dhPrevista,
        BigDecimal horaIni, BigDecimal horaFim) {
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

        StringBuilder buf = new StringBuilder();

        buf.append("Conflito de agenda com a Ordem de Serviço ").append(numOS).append("/").append(numItem);

        String data = dtFormat.format(dhPrevista);
        buf.append(" Início: ").append(data).append(" ");
        buf.append(TimeUtils.getDisplayableTime(horaIni));
        buf.append(" Fim: ").append(data).append(" ");
        buf.append(TimeUtils.getDisplayableTime(horaFim));

        return buf.toString();
    }

    /**
     * Carries one item's data into the two conflict checks. The execution check reads numOS,
     * numItem, hrInicial, hrFinal, inicExec and codUsuExec. The planned-schedule check reads
     * codUsuExec, dhPrevista, tempoPrevisto, numOS and numItem, the latter three through the
     * fields directly.
     */
    public static class OSAnalisarConflito {
        private BigDecimal codUsuExec;
        private BigDecimal hrFinal;
        private BigDecimal hrInicial;
        private BigDecimal numItem;
        private BigDecimal numOS;
        private Timestamp dhPrevista;
        private Timestamp inicExec;
        /**
         * A Timestamp whose hour, via getHora, is taken as the planned end of the item's window.
         */
        private Timestamp tempoPrevisto;

        public BigDecimal getCodUsuExec() {
            return codUsuExec;
        }

        public Timestamp getDhPrevista() {
            return dhPrevista;
        }

        public BigDecimal getHrFinal() {
            return hrFinal;
        }

        public BigDecimal getHrInicial() {
            return hrInicial;
        }

        public Timestamp getInicExec() {
            return inicExec;
        }

        public BigDecimal getNumItem() {
            return numItem;
        }

        public BigDecimal getNumOS() {
            return numOS;
        }

        public Timestamp getTempoPrevisto() {
            return tempoPrevisto;
        }

        public void setCodUsuExec(BigDecimal codUsuExec) {
            this.codUsuExec = codUsuExec;
        }

        public void setDhPrevista(Timestamp dhPrevista) {
            this.dhPrevista = dhPrevista;
        }

        public void setHrFinal(BigDecimal hrFinal) {
            this.hrFinal = hrFinal;
        }

        public void setHrInicial(BigDecimal hrInicial) {
            this.hrInicial = hrInicial;
        }

        public void setInicExec(Timestamp inicExec) {
            this.inicExec = inicExec;
        }

        public void setNumItem(BigDecimal numItem) {
            this.numItem = numItem;
        }

        public void setNumOS(BigDecimal numOS) {
            this.numOS = numOS;
        }

        public void setTempoPrevisto(Timestamp tempoPrevisto) {
            this.tempoPrevisto = tempoPrevisto;
        }
    }
}
