/*
 * Holds one command's aggregated execution statistics and merges them into a stored row.
 * getInstance fills an instance from a list of ConsolidateStatisticsDB records, and convertToVO
 * writes a filled instance onto a DynamicVO. On insert it also sets the identifying columns, and
 * on every call it combines the counters, extreme times and averages with the values already in
 * the row. The command passed to convertToVO must first be filled by getInstance or by the full
 * constructor, because convertToVO unboxes and dereferences fields that the default constructor
 * leaves null. The props map is filled only through addProp and is never written to the row.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comando consolidado a partir de estatísticas de execução, pronto para ser gravado em um {@link DynamicVO}.
 */
public class CommandToConsolid {

	/**
	 * Used only when halving the merged averages. Dividing by 2 always terminates, so rounding
	 * applies only past 16 significant digits: 12345678901234567 / 2 = 6172839450617283.5, which
	 * HALF_UP rounds to 6172839450617284.
	 */
	private final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);

	/**
	 * convertToVO stores this text as bytes in COMANDO by calling getBytes on it, so it must be
	 * non-null when inserting.
	 */
	private String command;
	/**
	 * Determina se é uma chamada DML ou não
	 */
	private String typeCommand;
	/**
	 * Conexão do usuário no momento do comando
	 */
	private int sid;
	/**
	 * On insert this value is written to both the MD5 and the UNIQUEID columns.
	 */
	private String md5;
	private String origin;
	private String executorName;
	/**
	 * Nome do usuário do banco que fez a consulta
	 */
	private String dbUserName;
	private String threadName;
	/**
	 * GlobalID do comando
	 */
	private String token;
	private byte[] stacktrace;
	/**
	 * This field and the five Float statistics below stay null after the default constructor.
	 * updateNumericalAttributes and calculateAverages unbox them, so a null value throws
	 * NullPointerException there.
	 */
	private Long amountOfTimes;

	private Float longerTime;

	private Float shorterTime;

	private Float average;

	private Float averageWithoutLongestAndShortestTime;

	private Float sumTime;

	/**
	 * Holds the day of the snapshot start, truncated to local midnight by removeTime, and is
	 * written to DATA on insert.
	 */
	private Date date;

	private Float score;

	/**
	 * This class has no setter for this field, so only the full constructor or getInstance sets
	 * it. convertToVO calls getTime on it, so it must be non-null.
	 */
	private Date dtCommand;

	private BigDecimal userId;

	private String callID;

	/**
	 * Atributos adicionais do comando.
	 */
	private Map<String, Object> props = null;

	/**
	 * Leaves every object field null and sid at 0; fill the instance with getInstance before
	 * passing it to convertToVO.
	 */
	public CommandToConsolid() {
	}

	/**
	 * Copies every statistic as given; stacktrace and props stay null.
	 */
	public CommandToConsolid(String command, String typeCommand, int sid, String md5, String origin, String executorName,
			String dbUserName, String threadName, String token, Long amountOfTimes, Float longerTime, Float shorterTime, Float average,
			Float averageWithoutLongestAndShortestTime, Float sumTime, Date date, Float score, Date dtCommand, BigDecimal userId, String callID) {
		this.command = command;
		this.typeCommand = typeCommand;
		this.sid = sid;
		this.md5 = md5;
		this.origin = origin;
		this.executorName = executorName;
		this.dbUserName = dbUserName;
		this.threadName = threadName;
		this.token = token;
		this.amountOfTimes = amountOfTimes;
		this.longerTime = longerTime;
		this.shorterTime = shorterTime;
		this.average = average;
		this.averageWithoutLongestAndShortestTime = averageWithoutLongestAndShortestTime;
		this.sumTime = sumTime;
		this.date = date;
		this.score = score;
		this.dtCommand = dtCommand;
		this.userId = userId;
		this.callID = callID;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getTypeCommand() {
		return typeCommand;
	}

	public void setTypeCommand(String typeCommand) {
		this.typeCommand = typeCommand;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getExecutorName() {
		return executorName;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public byte[] getStacktrace() {
		return stacktrace;
	}

	public void setSatcktrace(byte[] stacktrace) {
		this.stacktrace = stacktrace;
	}

	public Long getAmountOfTimes() {
		return amountOfTimes;
	}

	public void setAmountOfTimes(Long amountOfTimes) {
		this.amountOfTimes = amountOfTimes;
	}

	public Float getLongerTime() {
		return longerTime;
	}

	public void setLongerTime(Float longerTime) {
		this.longerTime = longerTime;
	}

	public Float getShorterTime() {
		return shorterTime;
	}

	public void setShorterTime(Float shorterTime) {
		this.shorterTime = shorterTime;
	}

	public Float getAverage() {
		return average;
	}

	public void setAverage(Float average) {
		this.average = average;
	}

	public Float getAverageWithoutLongestAndShortestTime() {
		return averageWithoutLongestAndShortestTime;
	}

	public void setAverageWithoutLongestAndShortestTime(Float averageWithoutLongestAndShortestTime) {
		this.averageWithoutLongestAndShortestTime = averageWithoutLongestAndShortestTime;
	}

	public Float getSumTime() {
		return sumTime;
	}

	public void setSumTime(Float sumTime) {
		this.sumTime = sumTime;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Float getScore() {
		return score;
	}

	public void setScore(Float score) {
		this.score = score;
	}

	public Map<String, Object> getProps() {
		return props;
	}

	/**
	 * Creates the map on first use, so getProps returns null until this runs. A repeated key
	 * replaces its old value, and returning this lets calls be chained.
	 */
	public CommandToConsolid addProp(String key, Object value) {
		if (props == null) {
			props = new HashMap<String, Object>();
		}
		props.put(key, value);
		return this;
	}

	public Date getDtCommand() {
        return dtCommand;
    }

    public BigDecimal getUserId() {
        return userId;
    }

    public void setUserId(BigDecimal userId) {
        this.userId = userId;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    /**
     * Sets the six numeric statistics to zero; getInstance calls it only when the payload list is
     * not empty.
     */
    private void initNumericalAttributes() {
		amountOfTimes = 0L;
		longerTime = 0f;
		shorterTime = 0f;
		average = 0f;
		averageWithoutLongestAndShortestTime = 0f;
		sumTime = 0f;
	}

	/**
	 * Cria uma instância padrão, especializada para o ConsolidateRepository.
	 * <p>
	 * Parâmetro a ser passado será preenchido com o valor vindo do BD
	 * 
	 * <pre>
	 * {@code
	 * 	ConsolidateStatisticsDB statistics = (ConsolidateStatisticsDB) results.get(0);
	 * }
	 * </pre>
	 * 
	 * @param payloads
	 * @return esta instância
	 */
	public CommandToConsolid getInstance(List<ConsolidateStatisticsDB> payloads) {

		// An empty list leaves every field as it was and still returns this; a null list throws
		// NullPointerException here.
		if (!payloads.isEmpty()) {
			initNumericalAttributes();
			// Each pass assigns the six statistics, so after the loop they hold the last payload's
			// values: with max times of 80 and then 50, longerTime ends as 50.
			for (ConsolidateStatisticsDB payload : payloads) {
				longerTime = payload.getMaxTime().floatValue();
				shorterTime = payload.getMinTime().floatValue();
				amountOfTimes = payload.getCount();
				sumTime = (float) payload.getTotalTime();
				// getAverage returns a boxed Long that stays null unless setAverage was called,
				// and floatValue on a null throws NullPointerException.
				average = payload.getAverage().floatValue();
				averageWithoutLongestAndShortestTime = payload.getAverageWithoutMaxMin().floatValue();
			}

			// The descriptive fields are likewise taken from the last payload only.
			int posEnd = payloads.size() - 1;
			ConsolidateStatisticsDB endPayload = payloads.get(posEnd);
			command = endPayload.getCommand();
			// 'D' marks a DML command and 'Q' marks any other command.
			typeCommand = endPayload.isDML() ? "D" : "Q";// DML = Data Manipulation Language
			sid = endPayload.getSid();
			md5 = endPayload.getMd5();
			origin = endPayload.getExecutorType() != null ? endPayload.getExecutorType() : null;
			executorName = endPayload.getExecutorName() != null ? endPayload.getExecutorName() : null;
			dbUserName = endPayload.getDbUserName();
			threadName = endPayload.getThreadName();
			token = endPayload.getGlobalID();
			// The stack trace string is encoded with the platform default charset; a null value
			// stays null.
			stacktrace = endPayload.getStackTraceWhenCreated() != null ? endPayload.getStackTraceWhenCreated().getBytes() : null;
			// new Date unboxes the Long from getSnapshotStart, so a payload without a snapshot
			// start throws NullPointerException. The new Date is then truncated in place.
			date = removeTime(new Date(endPayload.getSnapshotStart()));

			dtCommand = endPayload.getDtCommand();
			userId = endPayload.getUserId();

			callID = endPayload.getCallID();
		}

		return this;
	}

	/**
	 * Joins the string form of each non-empty element, each one preceded by a tab and a newline,
	 * so elements A and B give tab, newline, A, tab, newline, B. The result is encoded with the
	 * platform default charset, and the method returns null when StringUtils.isNotEmpty rejects
	 * the array.
	 */
	private byte[] getStacktraceFromThread(StackTraceElement[] stackTraceFromThread) {
		String stackTrace = "";
		byte[] stackFromBytes = null;
		if (StringUtils.isNotEmpty(stackTraceFromThread)) {
			for (StackTraceElement elem : stackTraceFromThread) {
				if (!elem.toString().equals("")) {
					stackTrace += "\t\n";
					stackTrace += elem.toString();
				}
			}
			stackFromBytes = stackTrace.getBytes();
		}

		return stackFromBytes;
	}

	/**
	 * Writes the command argument, not this instance, onto the VO. The merges read the VO's
	 * current values, so on an update the VO must hold the stored row; where a column reads null,
	 * the command's value is written unchanged. With isInsert false, the identifying columns keep
	 * their stored values.
	 */
	public void convertToVO(CommandToConsolid command, DynamicVO consolidateEventsFVO, boolean isInsert) {
		if (isInsert) {
			consolidateEventsFVO.setProperty("MD5", command.getMd5());
			// getDate must be set. getInstance truncates it to the day, so every run on the same
			// day produces the same DATA value.
			consolidateEventsFVO.setProperty("DATA", new Timestamp((command.getDate().getTime())));// valor truncado para diário.
			// The command text is stored as bytes in the platform default charset.
			consolidateEventsFVO.setProperty("COMANDO", command.getCommand().getBytes());
			consolidateEventsFVO.setProperty("TIPOCOMANDO", command.getTypeCommand());
			consolidateEventsFVO.setProperty("SID", BigDecimal.valueOf(command.getSid()));
			// UNIQUEID receives the same MD5 value as the MD5 column.
			consolidateEventsFVO.setProperty("UNIQUEID", command.getMd5());
			consolidateEventsFVO.setProperty("ORIGEM", command.getOrigin());
			consolidateEventsFVO.setProperty("NMEXECUTOR", command.getExecutorName());
			consolidateEventsFVO.setProperty("DBUSERNAME", command.getDbUserName());
			consolidateEventsFVO.setProperty("NMTHREAD", command.getThreadName());
			consolidateEventsFVO.setProperty("STACKTRACE", command.getStacktrace());
			consolidateEventsFVO.setProperty("USERID", command.getUserId());
		}

		// CALLID is overwritten on both insert and update, so the row keeps the latest call's ID.
		consolidateEventsFVO.setProperty("CALLID", command.getCallID());
		// Atualizando Atributos Numéricos
		updateNumericalAttributes(consolidateEventsFVO, command);
		// Calculando médias
		calculateAverages(consolidateEventsFVO, command);
		// DTCOMMAND is also replaced on every call. Because this step comes last, a null dtCommand
		// throws only after the counters and averages are already set on the VO.
		consolidateEventsFVO.setProperty("DTCOMMAND", new Timestamp((command.getDtCommand().getTime())));
	}

	/**
	 * Sums QTDVEZES and TOTALIZADORTEMPO. MAIORTEMPO keeps the larger and MENORTEMPO the smaller
	 * of the stored and new values, and a null stored column takes the command's value.
	 */
	public void updateNumericalAttributes(DynamicVO consolidateEventsFVO, CommandToConsolid command) {

		// QTDVEZES
		BigDecimal amountOfTimes = consolidateEventsFVO.asBigDecimal("QTDVEZES");
		// A stored 10 plus a command count of 3 writes 13; a null count in the command throws when
		// it is unboxed.
		if (amountOfTimes != null) {
			consolidateEventsFVO.setProperty("QTDVEZES", amountOfTimes.add(BigDecimal.valueOf(command.getAmountOfTimes())));
		} else {
			consolidateEventsFVO.setProperty("QTDVEZES", BigDecimal.valueOf(command.getAmountOfTimes()));
		}

		// MAIORTEMPO
		BigDecimal longerTime = consolidateEventsFVO.asBigDecimal("MAIORTEMPO");
		// The stored maximum is kept only if it is strictly greater: stored 120 against a new 90
		// keeps 120, while stored 80 becomes 90. BigDecimal.valueOf widens the Float to double, so
		// a time of 0.1f is written as 0.10000000149011612.
		if (longerTime != null && longerTime.compareTo(BigDecimal.valueOf(command.getLongerTime())) > 0) {
			consolidateEventsFVO.setProperty("MAIORTEMPO", longerTime);
		} else {
			consolidateEventsFVO.setProperty("MAIORTEMPO", BigDecimal.valueOf(command.getLongerTime()));
		}

		// MENORTEMPO
		BigDecimal shorterTime = consolidateEventsFVO.asBigDecimal("MENORTEMPO");
		// Works like the maximum in reverse: stored 40 against a new 55 keeps 40, while stored 60
		// becomes 55.
		if (shorterTime != null && shorterTime.compareTo(BigDecimal.valueOf(command.getShorterTime())) < 0) {
			consolidateEventsFVO.setProperty("MENORTEMPO", shorterTime);
		} else {
			consolidateEventsFVO.setProperty("MENORTEMPO", BigDecimal.valueOf(command.getShorterTime()));
		}

		// TOTALIZADORTEMPO
		BigDecimal sumTime = consolidateEventsFVO.asBigDecimal("TOTALIZADORTEMPO");
		// Totals add up like the count: a stored 1500 plus 250 writes 1750.
		if (sumTime != null) {
			consolidateEventsFVO.setProperty("TOTALIZADORTEMPO", sumTime.add(BigDecimal.valueOf(command.getSumTime())));
		} else {
			consolidateEventsFVO.setProperty("TOTALIZADORTEMPO", BigDecimal.valueOf(command.getSumTime()));
		}

	}

	/**
	 * Each average is merged as the plain mean of the stored and new values, whatever the
	 * execution counts behind them: stored 10 and new 20 give 15, and a further 40 then gives
	 * 27.5.
	 */
	private void calculateAverages(DynamicVO consolidateEventsFVO, CommandToConsolid command) {
		// MEDIA
		BigDecimal average = consolidateEventsFVO.asBigDecimal("MEDIA");
		if (average != null) {
			BigDecimal averageAdjusted = average.add(BigDecimal.valueOf(command.getAverage())).divide(new BigDecimal(2), MATH_CTX);
			consolidateEventsFVO.setProperty("MEDIA", averageAdjusted);
		} else {
			consolidateEventsFVO.setProperty("MEDIA", BigDecimal.valueOf(command.getAverage()));
		}

		// MEDIASEMMAIORMENORTEMPO
		BigDecimal averageWithoutLongestAndShortestTime = consolidateEventsFVO.asBigDecimal("MEDIASEMMAIORMENORTEMPO");
		// The average without the extreme times follows the same halving rule; a null stored value
		// takes the command's value unchanged.
		if (averageWithoutLongestAndShortestTime != null) {
			BigDecimal averageWithoutLongestAndShortestTimeAdjusted = averageWithoutLongestAndShortestTime
					.add(BigDecimal.valueOf(command.getAverageWithoutLongestAndShortestTime())).divide(new BigDecimal(2), MATH_CTX);
			consolidateEventsFVO.setProperty("MEDIASEMMAIORMENORTEMPO", averageWithoutLongestAndShortestTimeAdjusted);
		} else {
			consolidateEventsFVO.setProperty("MEDIASEMMAIORMENORTEMPO",
					BigDecimal.valueOf(command.getAverageWithoutLongestAndShortestTime()));
		}
	}

	/**
	 * Sets hour, minute, second and millisecond to zero in the default time zone and writes the
	 * result back into the given Date, then returns that same object: 14:35:12.250 becomes
	 * 00:00:00.000 of the same day. getInstance passes a newly created Date, so no other reference
	 * sees the change.
	 */
	private Date removeTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);// definindo para 00
		cal.set(Calendar.MINUTE, 0);// definindo para 00
		cal.set(Calendar.SECOND, 0);// definindo para 00
		cal.set(Calendar.MILLISECOND, 0);// definindo para 0
		date.setTime(cal.getTimeInMillis());
		return date;
	}

	/**
	 * Returns local midnight of the day 30 calendar days before now. The time of day is cleared
	 * after the shift, so every call made during the same day returns the same instant.
	 */
	public static Timestamp dateLessOrEqualThirtyDays() {
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_MONTH, -30);
		cal.set(Calendar.HOUR_OF_DAY, 0);// definindo para 00
		cal.set(Calendar.MINUTE, 0);// definindo para 00
		cal.set(Calendar.SECOND, 0);// definindo para 00
		cal.set(Calendar.MILLISECOND, 0);// definindo para 00
		return new Timestamp(cal.getTimeInMillis());
	}
}
