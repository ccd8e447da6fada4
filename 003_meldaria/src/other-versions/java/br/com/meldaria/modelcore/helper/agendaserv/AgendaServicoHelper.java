/*
 * Builds a service-agenda grid for one company and checks requested appointment times, reading
 * everything through native SQL on a shared JdbcWrapper. getAgendamentos lists executantes with
 * their bookings. It turns each executante's workload (carga horária) into blocked intervals and
 * adds each booking's services, fixed-link flags, debt flag and colour from getConfigAgenda.
 * getStatusAgendamento and validarConflitoHorariosAoFixar test an interval against blocks, other
 * bookings and the workload, then either re-derive the status or throw. Four queries built in the
 * constructor are shared between methods, and setResourceIdAgenda must run before getConfigAgenda
 * for access flags and the executante filter to load.
 */
package br.com.meldaria.modelcore.helper.agendaserv;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Lógica da agenda de serviços.<p>
 * <p>
 * Monta grade do menu: getAgendamentos()<p>
 * <p>
 * Valida conflito de horários: getStatusAgendamento()<p>
 *
 */

public class AgendaServicoHelper {
    /**
     * Connection wrapper passed to every NativeSql built here; nothing in this class closes it.
     */
    private JdbcWrapper jdbc;
    /**
     * Company code bound as CODEMP in the config, executante, debt, overlap and block queries.
     */
    private BigDecimal codEmp;
    /**
     * Shared booking query: getAgendamentos appends its status and date filters, rebinds CODEXEC
     * for each executante before executing, and releases it at the end.
     */
    private NativeSql queAgendamentos;
    /**
     * Shared query for a booking's service items, rebound with NUAGENDA by getServicos once per
     * booking.
     */
    private NativeSql queItensAgendamento;
    /**
     * Shared overdue-amount query used by clienteEmAtraso; inside the grid its statement stays
     * open across rows and is released once at the end of getAgendamentos.
     */
    private NativeSql queValorAtrasadoParceiro;
    /**
     * Finds any booking that names the given NUAGENDA as its origin, which isFixado reads as this
     * booking being a fixed parent.
     */
    private NativeSql queAgendamentoFixado;
    /**
     * Messages explaining why getStatusAgendamento changed a status; this class only appends to it
     * and hands out the live list.
     */
    private List<String> mensagensStatus;
    /**
     * Resource id used for authorization and for the filter key; while null, getConfigAgenda
     * leaves acessos and filtroExecutantes unset.
     */
    private String resourceIdAgenda;

    /**
     * Authorization names checked by getAcessosAgenda for the context-menu actions.
     */
    private static final String SIGLA_AGENDADOS = "Agendados";
    private static final String SIGLA_ENCAIXAR = "Encaixar";
    private static final String SIGLA_MOVER = "Mover";
    private static final String SIGLA_CANCELAR = "Cancelar";
    private static final String SIGLA_BLOQUEAR = "Bloquear";
    private static final String SIGLA_HISTORICO = "Historico";
    private static final String SIGLA_MODULO = "Modulo";

// Status
    public static final String STATUS_AGENDADO = "0";
    /**
     * Status codes are compared as strings with the STATUS column; getStatusAgendamento returns
     * ATENDIDO and CANCELADO unchanged and may rewrite the others.
     */
    public static final String STATUS_FIXADO = "1";
    public static final String STATUS_BLOQUEADO = "2";
    public static final String STATUS_ENCAIXADO = "3";
    public static final String STATUS_ATENDIDO = "4";
    public static final String STATUS_FATURADO = "5";
    public static final String STATUS_CANCELADO = "6";
// Cores padrão
    private static final String COR_DEFAULT_AGENDADO = "#668CD9";
    /**
     * Fallback colours used by getConfigCores when the matching config column reads 0; CANCELADO
     * has no entry, so a canceled booking gets a null cor.
     */
    private static final String COR_DEFAULT_FIXADO = "#A7A77D";
    private static final String COR_DEFAULT_BLOQUEADO = "#D96666";
    private static final String COR_DEFAULT_ENCAIXADO = "#E0C240";
    private static final String COR_DEFAULT_ATENDIDO = "#4CB052";
    private static final String COR_DEFAULT_FATURADO = "#29527A";

    public static final String TIPO_REPETICAO_TODO_DIA = "0";

    public static final String TIPO_REPETICAO_TODA_SEMANA = "1";

    public static final String TIPO_REPETICAO_SEMANA_ALTERNADA = "2";

    public static final String TIPO_CANCELAMENTO_CLIENTE = "0";

    public static final String TIPO_CANCELAMENTO_USUARIO = "1";

    public static final String TIPO_CANCELAMENTO_FALTA = "2";

    /**
     * View types read by buildCalendarAgenda, which fills a date range only for SEMANAL.
     */
    public static final String SEMANAL = "1";

    public static final String MENSAL = "2";

    /**
     * Builds the four shared queries once; the first three use SQL named after this class, such as
     * AgendaServicoHelper_queAgendamentos.sql, and setReuseStatements keeps their statements for
     * repeated runs until releaseResources is called.
     */
    public AgendaServicoHelper(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
        this.jdbc = jdbc;
        this.codEmp = codEmp;

        mensagensStatus = new ArrayList<>();

        queAgendamentos = new NativeSql(jdbc, getClass(), AgendaServicoHelper.class.getSimpleName() + "_queAgendamentos.sql");
        queAgendamentos.setReuseStatements(true);

        queItensAgendamento = new NativeSql(jdbc, getClass(), AgendaServicoHelper.class.getSimpleName() + "_queItensAgendamento.sql");
        queItensAgendamento.setReuseStatements(true);

        queValorAtrasadoParceiro = new NativeSql(jdbc, getClass(), AgendaServicoHelper.class.getSimpleName() + "_queValorAtrasadoParceiro.sql");
        queValorAtrasadoParceiro.setReuseStatements(true);

        queAgendamentoFixado = new NativeSql(jdbc);
        queAgendamentoFixado.appendSql("SELECT 1 FROM TGFCAS WHERE NUAGENDAORIGEM = :NUAGENDA");
        queAgendamentoFixado.setReuseStatements(true);
    }

    /**
     * Reads the config row for codEmp and returns null when there is none. horaInicial and
     * horaFinal are hours that getAgendamentosFromTurnos multiplies by 100 to reach the HHMM
     * scale, e.g. 8 becomes 800.
     */
    public ConfigAgenda getConfigAgenda() throws Exception {
        ConfigAgenda config = null;
        NativeSql queConfigAgenda = new NativeSql(jdbc, getClass(), AgendaServicoHelper.class.getSimpleName() + "_queConfigAgenda.sql");
        queConfigAgenda.setNamedParameter("CODEMP", codEmp);
        ResultSet rsConfig = queConfigAgenda.executeQuery();

        if (rsConfig.next()) {
            config = new ConfigAgenda();
            // Only the exact value "S" makes CPF/CNPJ mandatory; null or any other value leaves it
            // false.
            config.cpfObrigatorio = "S".equals(rsConfig.getString("VALIDACPFCNPJ"));
            config.horaInicial = rsConfig.getBigDecimal("HORAINICIAL");
            config.horaFinal = rsConfig.getBigDecimal("HORAFINAL");
            config.minutosModulo = rsConfig.getBigDecimal("INTERVALO");
            config.codEmp = codEmp;
            config.modeloNuNota = rsConfig.getBigDecimal("NOTAMODELODAGENDA");
            // QTDLIMITEMES is stored in qtdDiasHistorico and exposed through getMesesHistorico.
            config.qtdDiasHistorico = rsConfig.getInt("QTDLIMITEMES");
            config.codTipParc = rsConfig.getBigDecimal("CODTIPPARC");
            config.cores = getConfigCores(rsConfig);

            // Access flags and the filter both need the resource id, so setResourceIdAgenda has to
            // run before this call for them to be filled.
            if (resourceIdAgenda != null) {
                config.acessos = getAcessosAgenda();
                config.filtroExecutantes = getFiltroExecutantes();
            }
        }

        return config;
    }

    /**
     * Returns the executantes saved in the filter configuration, keyed by the CODVEND string with
     * APELIDO as value, kept in XML order by the LinkedHashMap. The key is resourceIdAgenda +
     * ".filtro." + codEmp, e.g. "agenda.filtro.1", looked up first for the logged user and then
     * for user 0.
     */
    private Map<String, String> getFiltroExecutantes() throws Exception {
        BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String tipo = "T";
        Map<String, String> executantes = new LinkedHashMap<>();
        Element rootElement = null;
        String resourceId = String.valueOf(resourceIdAgenda) + ".filtro." + codEmp;

        try {
            DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{resourceId, tipo, codUsuLogado});
            // CONFIG is held as a char array and parsed as XML, and its root element is detached
            // for reading.
            Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
            rootElement = doc.detachRootElement();
        } catch (Exception e) {
// Tenta buscar como configuração global
            if (e instanceof PersistenceException || e instanceof FinderException) {
                // The user-0 fallback runs only for lookup exceptions; any other exception, or a
                // failed fallback, leaves rootElement null and the method returns an empty map.
                try {
                    DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{resourceId, tipo, BigDecimal.ZERO});
                    Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
                    rootElement = doc.detachRootElement();
                } catch (PersistenceException ignored) {
                } catch (FinderException ignored) {
                }
            }
        }

        if (rootElement != null) {
            Element executantesElement = rootElement.getChild("executantes");
            if (executantesElement != null) {
// Recupera executantes selecionados
                List<Element> execs = executantesElement.getChildren("executante");
                for (Element exec : execs) {
                    // Each codigo attribute is resolved to its Vendedor to get the APELIDO shown
                    // in the filter.
                    BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(exec, "codigo");
                    DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{codVend});
                    executantes.put(codVend.toString(), vendedorVO.asString("APELIDO"));
                }
                return executantes;
            }
        }
        return executantes;
    }

    /**
     * Builds the permission map for the agenda screen: I, A and E for the toolbar and the SIGLA_*
     * names for the context menu, each checked for the logged user against resourceIdAgenda.
     */
    private Map<String, Boolean> getAcessosAgenda() throws Exception {
        BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        MGEAuthorizationManager.MGEResourceAuthorization auth =
                MGEAuthorizationManager.getMGEResourceAuthorization(resourceIdAgenda, codUsuLogado);

        Map<String, Boolean> acessos = new HashMap<>();
// Menu
        acessos.put("incluir", auth.hasAuthorization("I"));
        acessos.put("alterar", auth.hasAuthorization("A"));
        acessos.put("excluir", auth.hasAuthorization("E"));

// Context Menu
        acessos.put("agendados", auth.hasAuthorization(SIGLA_AGENDADOS));
        acessos.put("encaixar", auth.hasAuthorization(SIGLA_ENCAIXAR));
        acessos.put("mover", auth.hasAuthorization(SIGLA_MOVER));
        acessos.put("cancelar", auth.hasAuthorization(SIGLA_CANCELAR));
        acessos.put("bloquear", auth.hasAuthorization(SIGLA_BLOQUEAR));
        acessos.put("historico", auth.hasAuthorization(SIGLA_HISTORICO));
        acessos.put("modulo", auth.hasAuthorization(SIGLA_MODULO));

        return acessos;
    }

    /**
     * Maps each status code except CANCELADO to a colour string. A stored 0 selects the default;
     * any other integer becomes '#' plus Integer.toHexString, which does not pad, so 255 gives
     * "#ff" and 16711680 gives "#ff0000".
     */
    private Map<String, String> getConfigCores(ResultSet rsConfig) throws Exception {
        Map<String, String> colorFromStatus = new HashMap<>();
        String hashTag = "#";

        if (rsConfig.getInt("CORAGENDADO") == 0) {
            colorFromStatus.put(STATUS_AGENDADO, COR_DEFAULT_AGENDADO);
        } else {
            colorFromStatus.put(STATUS_AGENDADO, hashTag + Integer.toHexString(rsConfig.getInt("CORAGENDADO")));
        }

        if (rsConfig.getInt("CORFIXADO") == 0) {
            colorFromStatus.put(STATUS_FIXADO, COR_DEFAULT_FIXADO);
        } else {
            colorFromStatus.put(STATUS_FIXADO, hashTag + Integer.toHexString(rsConfig.getInt("CORFIXADO")));
        }

        if (rsConfig.getInt("CORBLOQUEADO") == 0) {
            colorFromStatus.put(STATUS_BLOQUEADO, COR_DEFAULT_BLOQUEADO);
        } else {
            colorFromStatus.put(STATUS_BLOQUEADO, hashTag + Integer.toHexString(rsConfig.getInt("CORBLOQUEADO")));
        }

        if (rsConfig.getInt("CORENCAIXADO") == 0) {
            colorFromStatus.put(STATUS_ENCAIXADO, COR_DEFAULT_ENCAIXADO);
        } else {
            colorFromStatus.put(STATUS_ENCAIXADO, hashTag + Integer.toHexString(rsConfig.getInt("CORENCAIXADO")));
        }

        if (rsConfig.getInt("CORATENDIDO") == 0) {
            colorFromStatus.put(STATUS_ATENDIDO, COR_DEFAULT_ATENDIDO);
        } else {
            colorFromStatus.put(STATUS_ATENDIDO, hashTag + Integer.toHexString(rsConfig.getInt("CORATENDIDO")));
        }

        if (rsConfig.getInt("CORFATURADO") == 0) {
            colorFromStatus.put(STATUS_FATURADO, COR_DEFAULT_FATURADO);
        } else {
            colorFromStatus.put(STATUS_FATURADO, hashTag + Integer.toHexString(rsConfig.getInt("CORFATURADO")));
        }

        return colorFromStatus;
    }

    /**
     * Returns the company's executantes ordered by APELIDO, optionally restricted to the
     * comma-separated codes in strExecutantes. Unless somenteExecutantes is true, each one also
     * gets its workload blocks followed by its bookings from dtIni to dtFin, or on dtIni alone
     * when dtFin is null, optionally filtered by status.
     */
    public List<Executante> getAgendamentos(String strExecutantes, String status,
                                            Timestamp dtIni, Timestamp dtFin, boolean somenteExecutantes) throws Exception {
        List<Executante> executantes = new ArrayList<>();
        NativeSql queExecutante = new NativeSql(jdbc, getClass(), AgendaServicoHelper.class.getSimpleName() + "_queExecutantes.sql");
        // Loaded first because each booking's colour comes from its cores map.
        final ConfigAgenda configAgenda = getConfigAgenda();

        queExecutante.setNamedParameter("CODEMP", codEmp);
        if (StringUtils.getEmptyAsNull(strExecutantes) != null) {
            // Aceita apenas códigos numéricos na lista de executantes
            StringBuilder codVends = new StringBuilder();
            // Each code is parsed as a BigDecimal before entering the IN list, so " 1, 02" becomes
            // "1,2" and a non-numeric entry throws NumberFormatException instead of reaching the
            // SQL.
            for (String codVend : strExecutantes.split(",")) {
                if (codVends.length() > 0) {
                    codVends.append(",");
                }
                codVends.append(new BigDecimal(codVend.trim()).toPlainString());
            }
            queExecutante.appendSql(" AND VEN.CODVEND IN (").appendSql(codVends.toString()).appendSql(") ");
        }
        queExecutante.appendSql(" ORDER BY VEN.APELIDO ");
        // The filters go onto the shared queAgendamentos, so they must be appended before the loop
        // below executes it once per executante.
        if (!somenteExecutantes) {
            if (StringUtils.getEmptyAsNull(status) != null) {
                queAgendamentos.appendSql(" AND CAS.STATUS = :STATUS ");
                queAgendamentos.setNamedParameter("STATUS", status);
            }
            // Without an end date the grid covers the single day dtIni; with one it covers the
            // inclusive range.
            if (dtFin == null) {
                queAgendamentos.appendSql(" AND CAS.DTAGENDA = :DTINI ");
                queAgendamentos.setNamedParameter("DTINI", dtIni);
            } else {
                queAgendamentos.appendSql(" AND CAS.DTAGENDA >= :DTINI ");
                queAgendamentos.appendSql(" AND CAS.DTAGENDA <= :DTFIN ");
                queAgendamentos.setNamedParameter("DTINI", dtIni);
                queAgendamentos.setNamedParameter("DTFIN", dtFin);
            }
        }

        ResultSet rsExecutantes = queExecutante.executeQuery();
        while (rsExecutantes.next()) {
            Executante executante = new Executante();
            executante.codExec = rsExecutantes.getBigDecimal("CODVEND");
            executante.nomeExec = rsExecutantes.getString("APELIDO");
            if (!somenteExecutantes) {
                // Workload blocks are added before the real bookings, so the isCargaHoraria
                // entries come first in each list.
                executante.agendamentos = new ArrayList<>();

// Intervalos fora da carga horária do executante
                executante.agendamentos.addAll(getAgendamentosCargaHoraria(rsExecutantes.getBigDecimal("CODCARGAHOR"),
                        configAgenda, dtIni, dtFin));

                // Only CODEXEC changes between iterations; the status and date parameters bound
                // above stay on the reused statement.
                queAgendamentos.setNamedParameter("CODEXEC", rsExecutantes.getBigDecimal("CODVEND"));
                ResultSet rsAgenda = queAgendamentos.executeQuery();
                while (rsAgenda.next()) {
                    Agendamento agenda = new Agendamento();
                    agenda.codParc = rsAgenda.getBigDecimal("CODPARC");
                    agenda.nomeParc = rsAgenda.getString("NOMEPARC");
                    agenda.foneParc = rsAgenda.getString("TELEFONE");
                    agenda.nuAgenda = rsAgenda.getBigDecimal("NUAGENDA");
                    agenda.data = TimeUtils.formataDDMMYYYY(rsAgenda.getTimestamp("DTAGENDA"));
                    // HRAGENDA and HRFINALAGENDA are HHMM integers, turned into text such as 8:30
                    // by getHoraFromNumber.
                    agenda.horaInicial = getHoraFromNumber(rsAgenda.getInt("HRAGENDA"));
                    agenda.horaFinal = getHoraFromNumber(rsAgenda.getInt("HRFINALAGENDA"));
                    agenda.status = rsAgenda.getString("STATUS");
                    agenda.cor = configAgenda.cores.get(agenda.status);
                    // isFixadoPai asks whether another booking points to this one as its origin;
                    // isFixadoFilho is true when this booking has a nonzero origin itself.
                    agenda.isFixadoPai = isFixado(rsAgenda);
                    agenda.isFixadoFilho = rsAgenda.getInt("NUAGENDAORIGEM") != 0;
                    // Passing false keeps the debt query's statement open for the next row; it is
                    // released after the loop.
                    agenda.clienteAtrasado = clienteEmAtraso(rsAgenda.getBigDecimal("CODPARC"), false);
                    agenda.servicos = getServicos(agenda.nuAgenda);
                    agenda.observacao = StringUtils.getNullAsEmpty(rsAgenda.getString("OBSERVACAO"));

                    executante.agendamentos.add(agenda);
                }
                rsAgenda.close();
            }

            executantes.add(executante);
        }

        // Releases the reused statements of the four shared queries once all rows are built.
        NativeSql.releaseResources(queAgendamentoFixado);
        NativeSql.releaseResources(queValorAtrasadoParceiro);
        NativeSql.releaseResources(queItensAgendamento);
        NativeSql.releaseResources(queAgendamentos);

        rsExecutantes.close();
        return executantes;
    }

    /**
     * Turns an executante's workload into blocked intervals for each day from dtIni to dtFin, or
     * for dtIni alone when dtFin is null. A null or zero codCargaHor yields an empty collection.
     * Shifts are cached per DAY_OF_WEEK, so a 14-day range runs getCargaHoraria at most 7 times.
     */
    private Collection<Agendamento> getAgendamentosCargaHoraria(
            BigDecimal codCargaHor, ConfigAgenda configAgenda, Timestamp dtIni, Timestamp dtFin)
            throws Exception {
        Collection<Agendamento> agendamentos = new ArrayList<>();
        if (BigDecimalUtil.getValueOrZero(codCargaHor).intValue() != 0) {
            Calendar calIni = new GregorianCalendar();
            calIni.setTimeInMillis(dtIni.getTime());
            if (dtFin != null) {
                Map<Integer, Collection<Turno>> mapTurnos = new HashMap<>();
                // The loop compares raw milliseconds, so the last day counts only when dtIni's
                // time of day is not after dtFin.
                while (calIni.getTimeInMillis() <= dtFin.getTime()) {

                    int dia = calIni.get(Calendar.DAY_OF_WEEK);
                    Collection<Turno> turnos = mapTurnos.get(dia);
                    if (turnos == null) {
                        turnos = getCargaHoraria(codCargaHor, dia);
                        mapTurnos.put(dia, turnos);
                    }

                    agendamentos.addAll(getAgendamentosFromTurnos(turnos, configAgenda,
                            new Timestamp(calIni.getTimeInMillis())));
                    // Adding to DAY_OF_WEEK moves the calendar forward one day, rolling into the
                    // next month or year as needed.
                    calIni.add(Calendar.DAY_OF_WEEK, 1);
                }
            } else {
                int dia = calIni.get(Calendar.DAY_OF_WEEK);
                Collection<Turno> turnos = getCargaHoraria(codCargaHor, dia);

                agendamentos.addAll(getAgendamentosFromTurnos(turnos, configAgenda,
                        new Timestamp(calIni.getTimeInMillis())));
            }
        }
        return agendamentos;
    }

    /**
     * Emits the gaps around the shifts as blocks: day start to the first entrada, each saida to
     * the next entrada, and the last saida to the day end, all in HHMM. With a day from 8 to 18
     * and shifts 800-1200 and 1300-1800, the first gap is skipped (800 equals 800), 12:00-13:00 is
     * emitted, and the closing block, added without that check, is 18:00-18:00.
     */
    private Collection<Agendamento> getAgendamentosFromTurnos(Collection<Turno> turnos, ConfigAgenda configAgenda,
                                                              Timestamp timestamp) throws Exception {
        Collection<Agendamento> agendamentos = new ArrayList<>();
        int horaInicial = configAgenda.horaInicial.multiply(BigDecimal.valueOf(100L)).intValue();
        int horaFinal = 0;

        // Shifts are walked in the order getCargaHoraria returns them, each gap running from the
        // previous saida to this entrada.
        for (Turno turno : turnos) {
            horaFinal = turno.entrada;
            if (horaInicial != horaFinal) {
                Agendamento agendamento = new Agendamento();
                agendamento.data = TimeUtils.formataDDMMYYYY(timestamp);
                agendamento.isCargaHoraria = true;
                agendamento.horaInicial = getHoraFromNumber(horaInicial);
                agendamento.horaFinal = getHoraFromNumber(horaFinal);
                agendamentos.add(agendamento);
            }

            horaInicial = turno.saida;
        }

        horaFinal = configAgenda.horaFinal.multiply(BigDecimal.valueOf(100L)).intValue();

        Agendamento agendamento = new Agendamento();
        agendamento.isCargaHoraria = true;
        agendamento.data = TimeUtils.formataDDMMYYYY(timestamp);
        agendamento.horaInicial = getHoraFromNumber(horaInicial);
        agendamento.horaFinal = getHoraFromNumber(horaFinal);
        agendamentos.add(agendamento);

        return agendamentos;
    }

    /**
     * Loads one booking's service items through the shared item query; the statement is reused
     * across bookings and released by getAgendamentos.
     */
    private List<Servico> getServicos(BigDecimal nuAgenda) throws Exception {
        queItensAgendamento.setNamedParameter("NUAGENDA", nuAgenda);
        ResultSet rsItens = queItensAgendamento.executeQuery();
        List<Servico> servicos = new ArrayList<>();
        while (rsItens.next()) {
            Servico servico = new Servico();
            servico.codServ = rsItens.getBigDecimal("CODPROD");
            servico.descrServ = rsItens.getString("DESCRPROD");
            servico.qtdModulos = rsItens.getBigDecimal("QTDMODULOS");

            servicos.add(servico);
        }
        rsItens.close();

        return servicos;
    }

    /**
     * Debt check for single calls outside the grid; it releases the shared query's statement
     * afterwards.
     */
    public boolean clienteEmDebito (BigDecimal codParc) throws Exception {
        return clienteEmAtraso(codParc, true);
    }

    /**
     * True when the first column of the first row of the overdue query is above zero, evaluated at
     * the current time; no row means false. fecharConexao decides whether the reused statement is
     * released here or left to the caller.
     */
    private boolean clienteEmAtraso (BigDecimal codParc, boolean fecharConexao) throws Exception {
        boolean emAtraso = false;

        queValorAtrasadoParceiro.setNamedParameter("CODPARC", codParc);
        queValorAtrasadoParceiro.setNamedParameter("DTAGENDA", new Timestamp(System.currentTimeMillis()));
        queValorAtrasadoParceiro.setNamedParameter("CODEMP", codEmp);

        ResultSet rsValorAtrasado = queValorAtrasadoParceiro.executeQuery();
        if (rsValorAtrasado.next()) {
            emAtraso = rsValorAtrasado.getDouble(1) > 0;
        }
        rsValorAtrasado.close();
        if (fecharConexao) {
            NativeSql.releaseResources(queValorAtrasadoParceiro);
        }
        return emAtraso;
    }

    /**
     * True when at least one booking has NUAGENDAORIGEM equal to this row's NUAGENDA.
     */
    private boolean isFixado(ResultSet rsAgenda) throws Exception {
        queAgendamentoFixado.setNamedParameter("NUAGENDA", rsAgenda.getBigDecimal("NUAGENDA"));
        ResultSet rsFixado = queAgendamentoFixado.executeQuery();
        boolean isFixado = rsFixado.next();
        rsFixado.close();
        return isFixado;
    }

    /**
     * Status check for a booking not yet saved: the null nuAgenda excludes no booking from the
     * overlap search, and an ENCAIXADO request skips the overlap and workload checks.
     */
    public String getStatusNovoAgendamento(String status, BigDecimal hrInicial, BigDecimal hrFinal,
                                           BigDecimal codExec, Timestamp dtAgenda, BigDecimal codCargaHor) throws Exception {
        return getStatusAgendamento(status, hrInicial, hrFinal, codExec, dtAgenda, codCargaHor, null);
    }

    /**
     * Works out the status to store for hrInicial-hrFinal on dtAgenda. ATENDIDO and CANCELADO
     * return unchanged, and a blocked interval throws. An overlap with another booking throws for
     * a block or turns the status into ENCAIXADO with a message. An existing booking without
     * overlap gets AGENDADO or FIXADO from its origin, and leaving the workload also forces
     * ENCAIXADO.
     */
    public String getStatusAgendamento(String status, BigDecimal hrInicial, BigDecimal hrFinal,
                                       BigDecimal codExec, Timestamp dtAgenda, BigDecimal codCargaHor, BigDecimal nuAgenda) throws Exception {
        if (STATUS_ATENDIDO.equals(status) || STATUS_CANCELADO.equals(status)) {
            return status;
        }

        if (horarioEstaBloqueado(codExec, dtAgenda, hrInicial, hrFinal)) {
            if (STATUS_BLOQUEADO.equals(status)) {
                throw new Exception("Bloqueio em horário já bloqueado não é permitido.");
            } else {
                throw new Exception("Agendamento em horário bloqueado não é permitido.");
            }
        }

        // A new ENCAIXADO booking skips this section and is checked only against blocks; an
        // existing booking is always re-checked.
        if (!STATUS_ENCAIXADO.equals(status) || nuAgenda != null) {
            NativeSql queAgendamentosHorario = new NativeSql(jdbc, getClass(),
                            AgendaServicoHelper.class.getSimpleName() + "_queAgendamentosPorHorario.sql");
            queAgendamentosHorario.setNamedParameter("HRINICIAL", hrInicial);
            queAgendamentosHorario.setNamedParameter("HRFINAL", hrFinal);
            queAgendamentosHorario.setNamedParameter("DTAGENDA", dtAgenda);
            queAgendamentosHorario.setNamedParameter("CODEMP", codEmp);
            queAgendamentosHorario.setNamedParameter("CODEXEC", codExec);

            if (nuAgenda != null) {
                // Excludes the booking being edited so it does not conflict with its own saved
                // times.
                queAgendamentosHorario.appendSql(" AND CAS.NUAGENDA <> :NUAGENDA");
                queAgendamentosHorario.setNamedParameter("NUAGENDA", nuAgenda);
            }

            ResultSet rs = queAgendamentosHorario.executeQuery();
            if (rs.next()) {
                if (STATUS_BLOQUEADO.equals(status)) {
                    throw new Exception("Bloqueio em horário já agendado não é permitido.");
                } else {
                    status = STATUS_ENCAIXADO;

                    // Only the first overlapping row's NOMEPARC is named in the message.
                    mensagensStatus.add(String.format("Agendamento entrará no horário do '%s'.", rs.getString("NOMEPARC")));
                }
            } else if (nuAgenda != null) {
                // Without overlap an existing booking's status is derived again, whatever status
                // was passed in: no origin gives AGENDADO, any origin gives FIXADO.
                DynamicVO agendaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoAgenda", new Object[]{nuAgenda});

                if (agendaVO.asInt("NUAGENDAORIGEM") == 0) {
                    status = STATUS_AGENDADO;
                } else {
                    status = STATUS_FIXADO;
                }
            }

            // Blocks are exempt from the workload rule; a null or zero codCargaHor means there is
            // no workload to check.
            if (BigDecimalUtil.getValueOrZero(codCargaHor).intValue() != 0 && !STATUS_BLOQUEADO.equals(status) &&
                !horarioEstaDentroCargaHoraria(codCargaHor, dtAgenda, hrInicial, hrFinal)) {
                status = STATUS_ENCAIXADO;

                mensagensStatus.add("Agendamento entrará fora da carga horária do executante.");
            }
        }

        return status;
    }

    /**
     * Returns the accumulated list itself, holding messages from every getStatusAgendamento call
     * on this instance.
     */
    public Collection<String> getMensagensStatus() {
        return mensagensStatus;
    }

    /**
     * Checks a booking being fixed and throws instead of switching it to ENCAIXADO: a blocked
     * interval or one outside the workload fails. The overlap with other bookings is checked only
     * when status is BLOQUEADO, and no NUAGENDA is excluded from that search.
     */
    public void validarConflitoHorariosAoFixar(BigDecimal codCargaHor, BigDecimal codExec, Timestamp dtAgenda,
                                               BigDecimal hrInicial, BigDecimal hrFinal, String status) throws Exception {
        if (horarioEstaBloqueado(codExec, dtAgenda, hrInicial, hrFinal)) {
            if (STATUS_BLOQUEADO.equals(status)) {
                throw new Exception("Bloqueio fixado em horário bloqueado não é permitido.");
            } else {
                throw new Exception("Agendamento fixado em horário bloqueado não é permitido.");
            }
        }

        if (BigDecimalUtil.getValueOrZero(codCargaHor).intValue() != 0 && !STATUS_BLOQUEADO.equals(status) &&
            !horarioEstaDentroCargaHoraria(codCargaHor, dtAgenda, hrInicial, hrFinal)) {
            throw new Exception("Agendamento fixado fora da carga horária do executante não é permitido.");
        }

        if (STATUS_BLOQUEADO.equals(status)) {
            NativeSql queAgendamentosHorario = new NativeSql(jdbc, getClass(),
                            AgendaServicoHelper.class.getSimpleName() + "_queAgendamentosPorHorario.sql");
            queAgendamentosHorario.setNamedParameter("HRINICIAL", hrInicial);
            queAgendamentosHorario.setNamedParameter("HRFINAL", hrFinal);
            queAgendamentosHorario.setNamedParameter("DTAGENDA", dtAgenda);
            queAgendamentosHorario.setNamedParameter("CODEMP", codEmp);
            queAgendamentosHorario.setNamedParameter("CODEXEC", codExec);

            ResultSet rs = queAgendamentosHorario.executeQuery();
            if (rs.next()) {
                throw new Exception("Bloqueio fixado em horário já agendado não é permitido.");
            }
        }
    }

    /**
     * True when the block query returns any row for this executante, date and interval.
     */
    private boolean horarioEstaBloqueado(BigDecimal codExec, Timestamp dtAgenda, BigDecimal hrInicial, BigDecimal hrFinal) throws Exception {
        NativeSql queAgendamentosBloqueado = new NativeSql(jdbc, getClass(),
                        AgendaServicoHelper.class.getSimpleName() + "_queAgendamentoHorarioBloqueado.sql");
        queAgendamentosBloqueado.setNamedParameter("CODEMP", codEmp);
        queAgendamentosBloqueado.setNamedParameter("CODEXEC", codExec);
        queAgendamentosBloqueado.setNamedParameter("DTAGENDA", dtAgenda);
        queAgendamentosBloqueado.setNamedParameter("HRINICIAL", hrInicial);
        queAgendamentosBloqueado.setNamedParameter("HRFINAL", hrFinal);

        ResultSet rsBloqueado = queAgendamentosBloqueado.executeQuery();
        return rsBloqueado.next();
    }

    /**
     * True only when the whole interval fits inside a single shift of that weekday, comparing HHMM
     * integers. With shifts 800-1200 and 1300-1800, 900-1100 fits but 1130-1330 does not, since it
     * spans the break. A weekday with no shifts gives false.
     */
    private boolean horarioEstaDentroCargaHoraria(BigDecimal codCargaHor, Timestamp dtAgenda, BigDecimal hrInicial, BigDecimal hrFinal) throws Exception {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(dtAgenda.getTime());
        // Calendar numbers days from 1 for Sunday to 7 for Saturday, and this value is bound as
        // DIA in the workload query.
        int dia = cal.get(Calendar.DAY_OF_WEEK);

        Collection<Turno> cargaHoraria = getCargaHoraria(codCargaHor, dia);
        boolean dentroDaCargaHoraria = false;
        for (Turno turno : cargaHoraria) {
            if ((hrInicial.intValue() >= turno.entrada) && (hrFinal.intValue() <= turno.saida)) {
                dentroDaCargaHoraria = true;
                break;
            }
        }
        return dentroDaCargaHoraria;
    }

    /**
     * Loads the shifts of one workload for one weekday. Rows whose ENTRADA is not below SAIDA are
     * dropped, so a 2200-600 row or a zero-length row never becomes a Turno.
     */
    private Collection<Turno> getCargaHoraria(BigDecimal codCargaHor, int dia) throws Exception {
        Collection<Turno> turnos = new ArrayList<>();
        NativeSql queCarcaHoraria = new NativeSql(jdbc, getClass(),
                        AgendaServicoHelper.class.getSimpleName() + "_queCargaHoraria.sql");
        queCarcaHoraria.setNamedParameter("DIA", BigDecimal.valueOf(dia));
        queCarcaHoraria.setNamedParameter("CODCARGAHOR", codCargaHor);
        ResultSet rs = queCarcaHoraria.executeQuery();
        while (rs.next()) {
            int entrada = rs.getInt("ENTRADA");
            int saida = rs.getInt("SAIDA");

            if (entrada < saida) {
                turnos.add(new Turno(rs.getInt("TURNO"), entrada, saida));
            }
        }
        return turnos;
    }

    /**
     * Gives display dates for the week containing dtInicial when tipoVisualizacao is SEMANAL; for
     * any other type both dates stay null. The start is the default locale's first day of the
     * week, and the end is set with 7, which is Calendar.SATURDAY.
     */
    public static CalendarAgenda buildCalendarAgenda(Timestamp dtInicial, String tipoVisualizacao) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dtInicial.getTime());

        CalendarAgenda calendarAgenda = new CalendarAgenda();

        if (SEMANAL.equals(tipoVisualizacao)) {
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            calendarAgenda.dtInicial = TimeUtils.formataDDMMYYYY(calendar.getTimeInMillis());
            calendar.set(Calendar.DAY_OF_WEEK, 7);
            calendarAgenda.dtFinal = TimeUtils.formataDDMMYYYY(calendar.getTimeInMillis());
        }

        return calendarAgenda;
    }

    /**
     * Must be called before getConfigAgenda for access flags and the executante filter to be
     * loaded.
     */
    public void setResourceIdAgenda(String resourceID) {
        this.resourceIdAgenda = resourceID;
    }


    /**
     * Formats an HHMM integer as H:MM text: 1430 gives "14:30", 830 gives "8:30", 45 gives "0:45"
     * and 5 gives "0:05". Values of five or more digits come back unformatted.
     */
    public static String getHoraFromNumber(int hora) {
        String strHora = String.valueOf(hora);
        if (strHora.length() == 4) {
            strHora = strHora.substring(0, 2) + ":" + strHora.substring(2);
        } else if (strHora.length() == 3) {
            strHora = strHora.substring(0, 1) + ":" + strHora.substring(1);
        } else if (strHora.length() == 2) {
            strHora = "0:" + strHora.substring(0);
        } else if (strHora.length() == 1) {
            strHora = "0:0" + strHora.substring(0);
        }
        return strHora;
    }

    /**
     * One workload shift with entrada and saida as HHMM integers; entrada is below saida because
     * getCargaHoraria, the only place that builds a Turno, filters out the rest.
     */
    private static class Turno {
        int turno;
        int entrada;
        int saida;

        public Turno(int turno, int entrada, int saida) {
            this.turno = turno;
            this.entrada = entrada;
            this.saida = saida;
        }
    }

    /**
     * DTO
     */
    public static class ConfigAgenda {
        /**
         * Configured hours, multiplied by 100 by getAgendamentosFromTurnos to bound each day's
         * blocks.
         */
        BigDecimal horaInicial;
        BigDecimal horaFinal;
        BigDecimal codEmp;
        BigDecimal minutosModulo;
        BigDecimal modeloNuNota;
        BigDecimal codTipParc;

        /**
         * Filled from QTDLIMITEMES and read and written through the MesesHistorico accessors.
         */
        int qtdDiasHistorico;

        boolean cpfObrigatorio;

        /**
         * Status code to colour, as built by getConfigCores.
         */
        Map<String, String> cores;
        /**
         * acessos and filtroExecutantes stay null unless a resource id was set before the config
         * was loaded.
         */
        Map<String, Boolean> acessos;
        Map<String, String> filtroExecutantes;

        public ConfigAgenda() {
        }

        public BigDecimal getHoraInicial() {
            return horaInicial;
        }

        public void setHoraInicial(BigDecimal horaInicial) {
            this.horaInicial = horaInicial;
        }

        public BigDecimal getHoraFinal() {
            return horaFinal;
        }

        public void setHoraFinal(BigDecimal horaFinal) {
            this.horaFinal = horaFinal;
        }

        public BigDecimal getMinutosModulo() {
            return minutosModulo;
        }

        public void setMinutosModulo(BigDecimal minutosModulo) {
            this.minutosModulo = minutosModulo;
        }

        public int getMesesHistorico() {
            return qtdDiasHistorico;
        }

        public void setMesesHistorico(int mesesHistorico) {
            this.qtdDiasHistorico = mesesHistorico;
        }

        public BigDecimal getModeloNuNota() {
            return modeloNuNota;
        }

        public void setModelNuNota(BigDecimal modeloNuNota) {
            this.modeloNuNota = modeloNuNota;
        }

        public BigDecimal getCodTipParc() {
            return codTipParc;
        }

        public void setCodTipParc(BigDecimal codTipParc) {
            this.codTipParc = codTipParc;
        }

        public boolean isCpfObrigatorio() {
            return cpfObrigatorio;
        }

        public void setCpfObrigatorio(boolean cpfObrigatorio) {
            this.cpfObrigatorio = cpfObrigatorio;
        }

        public Map<String, String> getCores() {
            return cores;
        }

        public void setCores(Map<String, String> cores) {
            this.cores = cores;
        }
    }

    /**
     * Grid row for one executante; agendamentos stays null when getAgendamentos runs with
     * somenteExecutantes.
     */
    public static class Executante {
        BigDecimal codExec;
        String nomeExec;

        List<Agendamento> agendamentos;
    }

    /**
     * One grid entry, either a real booking or a workload block; blocks set only data, the two
     * hours and isCargaHoraria, leaving the other fields at their defaults.
     */
    public static class Agendamento {
        BigDecimal nuAgenda;
        /**
         * Hours are display strings from getHoraFromNumber, not numbers.
         */
        String horaInicial;
        String horaFinal;

        BigDecimal codParc;
        String nomeParc;
        String foneParc;

        /**
         * Date as day-month-year text from TimeUtils.formataDDMMYYYY.
         */
        String data;
        String status;
        String cor;

        List<Servico> servicos;

        boolean clienteAtrasado;
        boolean isFixadoPai;
        boolean isFixadoFilho;
        boolean isCargaHoraria;

        String observacao;

        public Agendamento() {
        }
    }

    /**
     * One service item of a booking, with the number of modules it takes.
     */
    public static class Servico {
        BigDecimal codServ;
        String descrServ;
        BigDecimal qtdModulos;

        public Servico() {
        }
    }

    /**
     * Week range text produced by buildCalendarAgenda; both fields stay null for views other than
     * SEMANAL.
     */
    public static class CalendarAgenda {
        String dtInicial;
        String dtFinal;

        public CalendarAgenda() {
        }
    }
}
