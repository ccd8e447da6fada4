/*
 * Computes when a scheduled task fires next and stores that time on its AgendamentoTarefa record.
 * getProximoDisparo turns the record's day, weekday, hour and month fields into a
 * TimeUtils.Schedule and asks it for the next timeout after a base time. agendaProximoDisparo
 * loads the record with sequence 1, calls getProximoDisparo with the current time, and writes
 * DHPROXEXEC, and sometimes DHULTEXEC, back through the entity. getConfigAgendamento parses the
 * record's CONFIG text into an XML root element.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Element;

public class AgendamentoTarefaHelper {

    public static void agendaProximoDisparo(BigDecimal nuAgendamento, String tipoAge) throws Exception {
        PersistentLocalEntity agendamentoTarefaEntity = null;
        DynamicVO agendamentoTarefaVO = null;
        
        // Only the record with sequence 1 for the given number and type is rescheduled.
        BigDecimal sequencia = BigDecimalUtil.valueOf(1L);

        agendamentoTarefaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{nuAgendamento, tipoAge, sequencia});
        agendamentoTarefaVO = (DynamicVO) agendamentoTarefaEntity.getValueObject();

        Timestamp dhUltExec = agendamentoTarefaVO.asTimestamp("DHULTEXEC");

        Timestamp dhProxExec = getProximoDisparo(agendamentoTarefaVO, new Timestamp(System.currentTimeMillis()));

        // When a previous run exists and precedes the new fire time, DHULTEXEC is replaced by the
        // value TimeUtils.add derives from dhProxExec with arguments 2 and 12.
        if (dhUltExec != null && dhProxExec != null && dhUltExec.getTime() < dhProxExec.getTime()) {
            agendamentoTarefaVO.setProperty("DHULTEXEC", new Timestamp(TimeUtils.add(dhProxExec.getTime(), 2, 12)));
        }

        // DHPROXEXEC is set even if the computed time is null, then the updated VO is handed back
        // to the entity with setValueObject.
        agendamentoTarefaVO.setProperty("DHPROXEXEC", dhProxExec);
        agendamentoTarefaEntity.setValueObject((EntityVO) agendamentoTarefaVO);

    }

    public static Element getConfigAgendamento(DynamicVO agendamentoTarefaVO) throws Exception {
        // CONFIG is held as a char array; a missing value yields null instead of an empty
        // document.
        char[] xmlChar = (char[]) agendamentoTarefaVO.getProperty("CONFIG");
        
        if(xmlChar == null){
        	return null;
        }
        
        return XMLUtils.buildDocumentFromString(new String(xmlChar)).getRootElement();
    }

    public static Timestamp getProximoDisparo(DynamicVO agendamentoTarefaVO, Timestamp dtBase) throws Exception {
        TimeUtils.Schedule sc = new TimeUtils.Schedule();

        Boolean todoDia = false;

        // Weekdays take precedence: if both DIASEMANA and DIAMES are filled, the month days are
        // ignored, and with neither the schedule runs every day.
        if (StringUtils.getEmptyAsNull((String) agendamentoTarefaVO.getProperty("DIAMES")) == null && StringUtils.getEmptyAsNull((String) agendamentoTarefaVO.getProperty("DIASEMANA")) == null)  {
            todoDia = true;
        }

        String diasMes = StringUtils.getEmptyAsNull((String) agendamentoTarefaVO.getProperty("DIAMES"));
        String diasSemana = StringUtils.getEmptyAsNull((String) agendamentoTarefaVO.getProperty("DIASEMANA"));
        String horarios = StringUtils.getEmptyAsNull((String) agendamentoTarefaVO.getProperty("HORARIO"));
        String meses = StringUtils.getEmptyAsNull((String) agendamentoTarefaVO.getProperty("MES"));

        // Each list is comma separated and parsed with Integer.parseInt, so "2,4,6" gives 2, 4 and
        // 6, while a space as in "2, 4" throws NumberFormatException.
        String[] aDiasMes = null;
        if (diasMes != null)
            aDiasMes = diasMes.split(",");

        String[] aDiasSemana = null;
        if (diasSemana != null)
            aDiasSemana = diasSemana.split(",");

        String[] aHorarios = null;
        if (horarios != null)
            aHorarios = horarios.split(",");

        String[] aMeses = null;
        if (meses != null)
            aMeses = meses.split(",");

        // tipo 0: todos os dias, 1: dias da semana, 2: dias do mes
        if (todoDia) {
            sc.setType(0);
        } else if (diasSemana != null) {
            sc.setType(1);
            for (int i = 0; i < aDiasSemana.length; i++) {
                sc.addDayOfWeek(Integer.parseInt(aDiasSemana[i]));
            }
        } else if (diasMes != null) {
            sc.setType(2);
            for (int i = 0; i < aDiasMes.length; i++) {
                sc.addDayOfMonth(Integer.parseInt(aDiasMes[i]));
            }
        }

        // Hours and months are added for every schedule type.
        if (aHorarios != null) {
            for (int i = 0; i < aHorarios.length; i++) {
                sc.addHourOfDay(Integer.parseInt(aHorarios[i]));
            }
        }

        if (aMeses != null) {
            for (int i = 0; i < aMeses.length; i++) {
                sc.addMonth(Integer.parseInt(aMeses[i]));
            }
        }

        return sc.getNextTimeout(dtBase);
    }

}
