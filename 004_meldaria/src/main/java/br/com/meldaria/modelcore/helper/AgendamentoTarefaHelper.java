/*
 * Computes when a scheduled-task record should next fire and stores that time on the record, and
 * turns the record's CONFIG text into a JDOM element. agendaProximoDisparo loads the
 * AgendamentoTarefa entity, asks getProximoDisparo for the next trigger after the current moment,
 * and writes DHPROXEXEC and DHEXECUCAO back through the entity. getProximoDisparo builds a
 * TimeUtils.Schedule from the record's comma-separated day, weekday, hour and month fields. Every
 * method is static and keeps no state between calls.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.Timestamp;

import org.jdom.Element;
import org.jdom.input.JDOMParseException;

public class AgendamentoTarefaHelper {
    public static final String AGENDAMENTO_LEADTIME_COMPRA = "";
    public static final String AGENDAMENTO_REAJUSTE_CONTRATO = "";
    public static final String AGENDAMENTO_FATURAMENTO_CONTRATO = "";
    public static final String AGENDAMENTO_MATRIZ_ANALISE_GIRO = "";
    public static final String AGENDAMENTO_CONTABILIZACAO = "";
    public static final String AGENDAMENTO_LIVRO = "";
    public static final String AGENDAMENTO_PLAN_ORCAMENTARIO_CONTABIL = "";
    public static final String AGENDAMENTO_PROCESSAMENTO_XML = "";
    public static final String AGENDAMENTO_REALIZADO = "";
    public static final String AGENDAMENTO_EDI_COMERCIAL = "";
    public static final String AGENDAMENTO_FATURAMENTO_PEDIDO = "";
    public static final String AGENDAMENTO_MARCAR_PEDIDO_NAO_PENDENTE = "";
    public static final String AGENDAMENTO_RECALCULO_CUSTO = "";
    public static final String AGENDAMENTO_ENVIO_MDFE = "";
    public static final String AGENDAMENTO_ENVIO_NFE = "";
    public static final String AGENDAMENTO_JUNCAO_VENDA = "";
    public static final String AGENDAMENTO_CONFIRMACAO_PEDIDO = "";
    public static final String AGENDAMENTO_AGRUPADOR_PROGRAMACAO = "";
    public static final String AGENDAMENTO_RESSUPRIMENTO_FILIAIS = "RES";
    public static final String AGENDAMENTO_IBPT = "";
    public static final String AGENDAMENTO_NOTIFICA_CONTRATOS_PENDENTES_REAJUSTE = "";
    public static final String GERACAO_ISS_AGENDAMENTO = "";
    public static final String AGENDADOR_BAIXA_CONCILICAO_VENDA_MAIS = "";

    public AgendamentoTarefaHelper() {
    }

    /**
     * The entity is found by a three-part key in the order number, type, sequence, with the
     * sequence fixed at 1, so only the sequence-1 row of a schedule is updated here.
     */
    public static void agendaProximoDisparo(BigDecimal nuAgendamento, String tipoAge) throws Exception {
        PersistentLocalEntity agendamentoTarefaEntity = null;
        DynamicVO agendamentoTarefaVO = null;
        BigDecimal sequencia = BigDecimalUtil.valueOf(1L);
        agendamentoTarefaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{nuAgendamento, tipoAge, sequencia});
        agendamentoTarefaVO = (DynamicVO)agendamentoTarefaEntity.getValueObject();
        Timestamp dhUltExec = agendamentoTarefaVO.asTimestamp("DHULTEXEC");
        // The next trigger is counted from the current system time rather than from the last run
        // time.
        Timestamp dhProxExec = getProximoDisparo(agendamentoTarefaVO, new Timestamp(System.currentTimeMillis()));
        // When both times exist, the last run time replaces the computed one if it is earlier, or
        // if it is less than 120000 ms (two minutes) past the computed time once both pass through
        // TimeUtils.clear with field 13. Example: last run 10:00 and computed 10:30 gives 10:00 <
        // 10:30, so DHPROXEXEC becomes 10:00. If either time is null the computed value is kept.
        if (dhUltExec != null && dhProxExec != null && (dhUltExec.getTime() < dhProxExec.getTime() || TimeUtils.clear(dhUltExec.getTime(), 13) < TimeUtils.clear(dhProxExec.getTime(), 13) + 120000L)) {
            dhProxExec = dhUltExec;
        }

        agendamentoTarefaVO.setProperty("DHPROXEXEC", dhProxExec);
        agendamentoTarefaVO.setProperty("DHEXECUCAO", TimeUtils.getNow());
        // Both property changes are made on the value object only, and reach the entity through
        // this setValueObject call.
        agendamentoTarefaEntity.setValueObject((EntityVO)agendamentoTarefaVO);
    }

    /**
     * Returns null when CONFIG is null. Otherwise the text is parsed as XML first. A
     * JDOMParseException, thrown directly or found in another exception's cause chain, makes it
     * parse the text as JSON and convert it to an element named config. Any other failure
     * URL-decodes the text as UTF-8 and parses it as XML again. Errors from a fallback parse reach
     * the caller.
     */
    public static Element getConfigAgendamento(DynamicVO agendamentoTarefaVO) throws Exception {
        char[] xmlChar = (char[])((char[])agendamentoTarefaVO.getProperty("CONFIG"));
        if (xmlChar == null) {
            return null;
        } else {
            String config = new String(xmlChar);

            try {
                return XMLUtils.buildDocumentFromString(config).getRootElement();
            } catch (JDOMParseException e) {
                JsonObject jsonObject = JsonUtils.convertStringToJsonObject(config);
                return Json2XMLParser.jsonToElement("config", jsonObject);
            } catch (Exception e) {
                if (ExceptionIterator.isCausedBy(e, JDOMParseException.class)) {
                    JsonObject jsonObject = JsonUtils.convertStringToJsonObject(config);
                    return Json2XMLParser.jsonToElement("config", jsonObject);
                } else {
                    config = URLDecoder.decode(config, "UTF-8");
                    return XMLUtils.buildDocumentFromString(config).getRootElement();
                }
            }
        }
    }

    /**
     * Picks the schedule type from which fields are filled. With neither DIAMES nor DIASEMANA set,
     * it uses type 0. With DIASEMANA set, it uses type 1 with those weekdays, even if DIAMES is
     * also set. Otherwise it uses type 2 with the days of the month. Hours and months are added
     * for every type when present.
     */
    public static Timestamp getProximoDisparo(DynamicVO agendamentoTarefaVO, Timestamp dtBase) throws Exception {
        TimeUtils.Schedule sc = new TimeUtils.Schedule();
        Boolean todoDia = false;
        if (StringUtils.getEmptyAsNull((String)agendamentoTarefaVO.getProperty("DIAMES")) == null && StringUtils.getEmptyAsNull((String)agendamentoTarefaVO.getProperty("DIASEMANA")) == null) {
            todoDia = true;
        }

        String diasMes = StringUtils.getEmptyAsNull((String)agendamentoTarefaVO.getProperty("DIAMES"));
        String diasSemana = StringUtils.getEmptyAsNull((String)agendamentoTarefaVO.getProperty("DIASEMANA"));
        String horarios = StringUtils.getEmptyAsNull((String)agendamentoTarefaVO.getProperty("HORARIO"));
        String meses = StringUtils.getEmptyAsNull((String)agendamentoTarefaVO.getProperty(""));
        String[] aDiasMes = null;
        if (diasMes != null) {
            // Entries are split on commas without trimming, so each must be a bare integer: "1, 3"
            // makes Integer.parseInt throw NumberFormatException on " 3".
            aDiasMes = diasMes.split(",");
        }

        String[] aDiasSemana = null;
        if (diasSemana != null) {
            aDiasSemana = diasSemana.split(",");
        }

        String[] aHorarios = null;
        if (horarios != null) {
            aHorarios = horarios.split(",");
        }

        String[] aMeses = null;
        if (meses != null) {
            aMeses = meses.split(",");
        }

        int i;
        if (todoDia) {
            sc.setType(0);
        } else if (diasSemana != null) {
            sc.setType(1);

            for(i = 0; i < aDiasSemana.length; ++i) {
                sc.addDayOfWeek(Integer.parseInt(aDiasSemana[i]));
            }
        } else if (diasMes != null) {
            sc.setType(2);

            for(i = 0; i < aDiasMes.length; ++i) {
                sc.addDayOfMonth(Integer.parseInt(aDiasMes[i]));
            }
        }

        if (aHorarios != null) {
            for(i = 0; i < aHorarios.length; ++i) {
                // Colons are stripped before parsing, so "08:30,14:00" becomes the hour values 830
                // and 1400.
                sc.addHourOfDay(Integer.parseInt(aHorarios[i].replaceAll(":", "")));
            }
        }

        if (aMeses != null) {
            for(i = 0; i < aMeses.length; ++i) {
                sc.addMonth(Integer.parseInt(aMeses[i]));
            }
        }

        return sc.getNextTimeout(dtBase);
    }
}
