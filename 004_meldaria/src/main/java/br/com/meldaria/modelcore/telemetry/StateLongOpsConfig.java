/*
 * Decides whether a monitored operation counts as a long operation worth recording, based on one
 * configuration row. The constructor copies the row's columns and parses its CONFIGS JSON into a
 * map, and isActive then runs a chain of filters over that state. The filters run in order: active
 * flag, elapsed time, time-of-day window, date range, user list, operation type, then a name match
 * for http or job-legacy operations. The first failing filter returns false, and optional keys
 * missing from the map leave their filter open.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.DateUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StateLongOpsConfig {

    static Logger logger = Logger.getLogger(StateLongOpsConfig.class.getName());

    boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetria.log","false"));

    /**
     * Gson needs this captured generic type to build a HashMap of String to Object; with Object
     * values, JSON numbers arrive as Double and strings as String.
     */
    final Type type = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    private BigDecimal id, hrInicial, hrFinal,  codUsu;
    private Boolean ativo;
    private Map<String, Object> configs;

    /**
     * ATIVO counts as active only for S in either case; any other value, null included, gives
     * false because the literal is the receiver.
     */
    public StateLongOpsConfig(DynamicVO vo) {
        this.id = vo.asBigDecimal("CODCFG");
        this.ativo = "S".equalsIgnoreCase(vo.asString("ATIVO"));
        this.codUsu = vo.asBigDecimal("CODUSU");
        this.hrInicial = vo.asBigDecimal("HRINIT");
        this.hrFinal = vo.asBigDecimal("HRFIN");
        this.configs = new Gson().fromJson(String.valueOf(vo.asClob("CONFIGS")), type);
    }

    public BigDecimal getCODCFG() {
        return id;
    }

    public void setCODCFG(BigDecimal id) {
        this.id = id;
    }

    public Boolean getATIVO() {
        return ativo;
    }

    public void setATIVO(Boolean ativo) {
        this.ativo = ativo;
    }

    public BigDecimal getCODUSU() {
        return codUsu;
    }

    public void setCODUSU(BigDecimal codUsu) {
        this.codUsu = codUsu;
    }

    public BigDecimal getHRINI() {
        return hrInicial;
    }

    public void setHRINI(BigDecimal hrInicial) {
        this.hrInicial = hrInicial;
    }

    public BigDecimal getHRFIN() {
        return hrFinal;
    }

    public void setHRFIM(BigDecimal hrFinal) {
        this.hrFinal = hrFinal;
    }

    public Map<String, Object> getCONFIGS() {
        return configs;
    }

    public void setCONFIG(Map<String, Object> configs) {
        this.configs = configs;
    }

    public boolean isActive(SnkFlightRecorder.MonitoredOperation monOp) {
        if(!ativo) return false;

        if(!validElapsedTime(monOp)) return false;

        if(!validTime()) return false;

        if(!validDate()) return false;

        if(!validUser(monOp)) return false;

        // TYPE FILTER
        if(configs.containsKey("typesFilter") && configs.get("typesFilter") != null && StringUtils.isNotEmpty(configs.get("typesFilter"))) {
            List<String> typesToFilter = Arrays.asList(((String) configs.get("typesFilter")).split(","));
            if(typesToFilter.size() != 0 && !typesToFilter.contains(monOp.getType())) return false;
        }

        // For http operations the outcome rests on servicesFilter alone: any entry found as a
        // substring of service-name accepts, and a missing filter or service name rejects.
        if (("http").equals(monOp.getType())) {
            // SERVICE NAME FILTER
            if (configs.containsKey("servicesFilter") && configs.get("servicesFilter") != null && monOp.getOpProperty().containsKey("service-name") && monOp.getOpProperty().get("service-name") != null) {
                List<String> servicesToFilter = Arrays.asList(((String) configs.get("servicesFilter")).split(","));

                String serviceName = monOp.getOpProperty().get("service-name").toString();
                for (String serviceFilter : servicesToFilter) {
                    if (serviceName != null && serviceName.contains(serviceFilter)) return true;
                }
            }
            return false;
        } else if (("job-legacy").equals(monOp.getType())) {
            // JOB NAME FILTER
            if (configs.containsKey("jobsFilter") && configs.get("jobsFilter") != null && monOp.getOpProperty().containsKey("tname") && monOp.getOpProperty().get("tname") != null) {
                List<String> servicesToFilter = Arrays.asList(((String) configs.get("jobsFilter")).split(","));

                String jobName = (String) monOp.getOpProperty().get("tname");
                for (String jobFilter : servicesToFilter) {
                    if (jobName != null && jobName.contains(jobFilter)) return true;
                }
            }
            return false;
        }

        return true;
    }

    private boolean validUser(SnkFlightRecorder.MonitoredOperation mo) {
        if (mo.getOpProperty().containsKey("@op.userid") && mo.getOpProperty().get("@op.userid") != null) {
            String currentUser = mo.getOpProperty().get("@op.userid").toString();
            if (configs.get("users") != null) {
                String[] users = ((String) configs.get("users")).split(",");

                ArrayList<String> usersList = new ArrayList<String>();
                for (String user : users) {
                    usersList.add(user);
                }
                if (!usersList.contains(currentUser)) return false;
            }
        }
        return true;
    }

    /**
     * The clock becomes an HHmm number, e.g. 14:05 gives 1405, which passes when HRINIT <= 1405 <
     * HRFIN, so the end minute is excluded; null bounds make compareTo throw NullPointerException.
     */
    public Boolean validTime(){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String horaStr = formatter.format(new Date());
        horaStr = horaStr.replace(":", "");
        BigDecimal horaDoSistema = new BigDecimal(horaStr);

        return (horaDoSistema.compareTo(hrInicial) == 1 || horaDoSistema.compareTo(hrInicial) == 0) && horaDoSistema.compareTo(hrFinal) == -1;
    }

    /**
     * Restricts only when both dtIni and dtFin are present and non-empty; otherwise every day
     * passes.
     */
    public boolean validDate() {
        if(this.configs.containsKey("dtIni") && this.configs.get("dtIni") != null && StringUtils.isNotEmpty(this.configs.get("dtIni")) && this.configs.containsKey("dtFin") && this.configs.get("dtFin") != null && StringUtils.isNotEmpty(this.configs.get("dtFin"))) {

            String ini = (String) this.configs.get("dtIni");
            String fin = (String) this.configs.get("dtFin");

            Date dtIni = StringUtils.toDate(ini);
            Date dtFin = StringUtils.toDate(fin);

            // Today is formatted as dd/MM/yyyy and parsed back, so only the calendar day is
            // compared with the bounds.
            Calendar calendar = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date today = StringUtils.toDate(formatter.format(calendar.getTime()));

            return DateUtils.checkIfDateIsBetweenTwoDates(dtIni, dtFin, today);
        } else {
            return true;
        }
    }

    public boolean validElapsedTime(SnkFlightRecorder.MonitoredOperation mop) {
        // Milliseconds, measured up to now for a running operation and up to its end time for a
        // finished one.
        long elapsedTime = ((mop.getActive()) ? System.currentTimeMillis() : mop.getEndTime()) - mop.getStartTime();

        // Gson delivers longOpMinTime as a Double, so it is read through toString and truncated,
        // e.g. 1500.0 becomes 1500; when absent the minimum is 0 and every operation passes.
        long longOpMinTime = (this.configs.containsKey("longOpMinTime") && this.configs.get("longOpMinTime") != null) ? Double.valueOf(this.configs.get("longOpMinTime").toString()).longValue() : 0;

        return (elapsedTime >= longOpMinTime);
    }
}
