/*
 * Answers holiday and working-day questions from a per-thread cache of the TSIFER holiday table.
 * The first lookup on a thread runs inicializaFeriados, which loads every row into a map keyed by
 * "MM/yyyy" and then by "dd". Alongside it, the same thread entry holds a map of partner
 * localities that is filled lazily. isFeriado finds the row for a date, falling back to year-1900
 * rows, and checarFeriado filters that row by holiday type and by partner or city location. The
 * working-day methods combine this with the folga parameters, or a weekend test, and walk a
 * calendar day by day.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class FeriadoUtil
    implements Serializable
{
    public static final String NACIONAL = "N";
    /**
     * Holds, per thread, a map with the keys "feriados" and "localidades". Readers go through
     * getMapFeriados or getMapLocalidadeParceiros, which load it on first use.
     */
    private static ThreadLocal threadLocal = new ThreadLocal();

    private FeriadoUtil()
    {
    }

    public static Map getMapFeriados()
    throws Exception
    {
        Map feriadoParceiro = (Map)threadLocal.get();
        if(feriadoParceiro == null)
        {
            inicializaFeriados();
            feriadoParceiro = (Map)threadLocal.get();
        }
        Map feriados = (Map)feriadoParceiro.get("feriados");
        return feriados;
    }
    
    public static void reinicializarFeriados() throws Exception
    {
    	// Replacing the static ThreadLocal discards the cached maps of every thread, not just this
    	// one. Other threads reload on their next lookup, while this thread reloads immediately.
    	threadLocal = new ThreadLocal();
    	inicializaFeriados();
    	
    }
    
    public static boolean isDiaUtil(GregorianCalendar cal, BigDecimal codCID)
    throws Exception
    {
          // This overload takes a GregorianCalendar and tests weekends with TimeUtils.isWeekend,
          // unlike the Calendar overload below, which uses the folga parameters. An argument whose
          // static type is GregorianCalendar selects this one.
          return !TimeUtils.isWeekend(cal.getTimeInMillis()) && !isFeriado(new Timestamp(cal.getTimeInMillis()), codCID);
    }

    public static void getProximoDiaUtil(GregorianCalendar cal, BigDecimal codCID)
    throws Exception
    {
        getProximoDiaUtil(cal, codCID, 1);
    }

    public static void getProximoDiaUtil(GregorianCalendar cal, BigDecimal codCID, int increment)
    throws Exception
    {
        // Mutates cal in place, moving by increment days (field 5 is Calendar.DATE) until it
        // reaches a working day. cal is untouched if it already is one, and a negative increment
        // searches backwards.
        while(!isDiaUtil(cal, codCID))
            cal.add(5, increment);
    }

    public static void inicializaFeriados()
    throws Exception
    {
        Map feriados = new HashMap();
        Map locParceiros = new HashMap();
        Map feriadoParceiro = new HashMap();
        feriadoParceiro.put("feriados", feriados);
        feriadoParceiro.put("localidades", locParceiros);
        // The empty maps are attached to the thread before the query runs, and the rows are then
        // added into those same maps.
        threadLocal.set(feriadoParceiro);
        JdbcWrapper jdbcWrapper = null;
        try
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT FER.DTFERIADO, FER.DESCRFERIADO, FER.OBRIGATORIO, FER.NACIONAL, FER.CODPAIS, FER.CODUF, FER.CODCID, FER.RECORRENTE FROM TSIFER FER");
            ResultSet rs = ps.executeQuery();
            SimpleDateFormat formatMesAno = new SimpleDateFormat("MM/yyyy");
            SimpleDateFormat formatDia = new SimpleDateFormat("dd");
            do
            {
            	if(!rs.next()) break;
            	Feriado feriado = new Feriado();
            	feriado.data = rs.getTimestamp("DTFERIADO");
            	feriado.obrigatorio = rs.getString("OBRIGATORIO");
            	feriado.nacional = rs.getString("NACIONAL");
            	feriado.recorrente = rs.getString("RECORRENTE");
            	feriado.codPais = rs.getBigDecimal("CODPAIS");
            	feriado.codUf = rs.getBigDecimal("CODUF");
            	feriado.codCid = rs.getBigDecimal("CODCID");
            	String mesAno = null;
            	String dia = null;
            	try
            	{
            		mesAno = formatMesAno.format(feriado.data);
            		dia = formatDia.format(feriado.data);
            	}
            	catch(Exception e)
            	{
            		// A date that cannot be formatted is rethrown as an IllegalArgumentException
            		// registered with SKError under CORE_E02237, with the original exception kept
            		// as the cause.
            		IllegalArgumentException error = (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02237", new IllegalArgumentException("Erro ao parsear data: " + feriado.data.toString()));
            		error.initCause(e);
            		throw error;
            	}
            	// Rows are grouped by month/year, then by two-digit day, and two rows on the same
            	// date keep only the last one read. Example: a row on day 7 of month 9 lands under
            	// "09/<year>" and then under "07".
            	Map mapFer = (Map)feriados.get(mesAno);
            	if(mapFer == null)
            		mapFer = new HashMap();
            	mapFer.put(dia, feriado);
            	feriados.put(mesAno, mapFer);
            } while(true);
        }
        finally
        {
            // The session is closed whether the load succeeds or throws.
            if(jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    /**
     * Note the argument order, partner first and then date, unlike the other overloads. No type
     * filter is applied.
     */
    public static boolean isFeriado(BigDecimal codParc, Timestamp data)
    throws Exception
    {
        return isFeriado(null, data, codParc);
    }

    public static boolean isFeriado(String tipoFeriado, Timestamp data, BigDecimal codParc)
    throws Exception
    {
        return isFeriado(tipoFeriado, data, codParc, null);
    }

    /**
     * The exact month/year entry wins; the year-1900 map is consulted only when the exact lookup
     * finds no row for that day. Example: for day 25 of month 12, the key "12/<year>" is tried
     * first, then "12/1900".
     */
    public static boolean isFeriado(String tipoFeriado, Timestamp data, BigDecimal codParc, BigDecimal codCid)
    throws Exception
    {
        Map feriados = getMapFeriados();
        SimpleDateFormat formatMesAno = new SimpleDateFormat("MM/yyyy");
        SimpleDateFormat formatMes = new SimpleDateFormat("MM");
        SimpleDateFormat formatDia = new SimpleDateFormat("dd");
        String mes = formatMesAno.format(data);
        String dia = formatDia.format(data);
        Map mapFer = (Map)feriados.get(mes);
        Feriado feriado = null;
        if(mapFer != null && (feriado = (Feriado)mapFer.get(dia)) != null)
        	return checarFeriado(tipoFeriado, codParc, codCid, feriado);
        // fallback to holidays registered with year 1900
        mes = (new StringBuilder()).append(formatMes.format(data)).append("/1900").toString();
        mapFer = (Map)feriados.get(mes);
        if(mapFer != null && (feriado = (Feriado)mapFer.get(dia)) != null)
        	return checarFeriado(tipoFeriado, codParc, codCid, feriado);
        else
            return false;
    }
    
    public static boolean isFeriado(Timestamp data, BigDecimal codCid) throws Exception 
    {
    	return isFeriado(null, data, null, codCid);
    }

    /**
     * Uses the city of the Empresa row whose primary key is 1 as the location.
     */
    public static boolean isFeriado(Timestamp data)
    throws Exception
    {
        BigDecimal empresa = BigDecimal.ONE;
        DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {
            empresa
        });
        return isFeriado(data, empresaVO.asBigDecimal("CODCID"));
    }

    /**
     * dayOfWeek follows Calendar.DAY_OF_WEEK numbering, 1 for domingo through 7 for sabado, and
     * any other value throws. The answer comes from the matching boolean system parameter.
     */
    public static boolean isFolga(int dayOfWeek)
    throws Exception
    {
        String nomeParametro;
        switch(dayOfWeek)
        {
        case 1:
            nomeParametro = "folga.domingo";
            break;

        case 2:
            nomeParametro = "folga.segunda";
            break;

        case 3:
            nomeParametro = "folga.terca";
            break;

        case 4:
            nomeParametro = "folga.quarta";
            break;

        case 5:
            nomeParametro = "folga.quinta";
            break;

        case 6:
            nomeParametro = "folga.sexta";
            break;

        case 7:
            nomeParametro = "folga.sabado";
            break;

        default:
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05643", new IllegalArgumentException("Dia da semana inv\341lido!"));
            
        }
        return ((Boolean)MGECoreParameter.getParameter(nomeParametro)).booleanValue();
    }

    /**
     * Clears only the calling thread's cached maps, so the next lookup on this thread reloads both
     * holidays and partner localities.
     */
    public static void releaseResources()
    {
        threadLocal.remove();
    }

    public static Timestamp somaDiasUteis(Timestamp dataInicial, BigDecimal numeroDiasUteis, BigDecimal codigoParceiro)
    throws Exception
    {
        // intValue truncates any fraction. Zero returns the same instance, and a negative count
        // skips the loop and returns a copy of the start.
        if(numeroDiasUteis.intValue() == 0)
            return dataInicial;
        GregorianCalendar dtIni = new GregorianCalendar();
        dtIni.setTime(dataInicial);
        // Counting starts from the day after dataInicial. Each day that is neither folga nor a
        // type-"N" holiday for the partner consumes one unit. Example: from a Friday with one day
        // to add, and both weekend days configured as folga, Saturday and Sunday are skipped and
        // the result is Monday at the same time of day.
        for(int diasUteis = numeroDiasUteis.intValue(); diasUteis > 0;)
        {
            dtIni.add(5, 1);
            if(!isFolga(dtIni.get(7)) && !isFeriado("N", new Timestamp(dtIni.getTimeInMillis()), codigoParceiro))
                diasUteis--;
        }

        return new Timestamp(dtIni.getTimeInMillis());
    }

    public static Timestamp vencimentoParaSegunda(Timestamp dtVenc, BigDecimal parceiro, boolean diaUtil)
    throws Exception
    {
        // The date is shifted when either the com.transf.venc.fimsemfer parameter is on or diaUtil
        // is true. It is returned untouched only when both are false.
        boolean paramTransfVenc = ((Boolean)MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
        if(!paramTransfVenc && !diaUtil)
            return dtVenc;
        Timestamp result = dtVenc;
        // skip weekends and holidays until a valid due date is found
do
            switch(TimeUtils.dayOfWeek(result))
            {
            // Values 1 and 7 match domingo and sabado in isFolga's numbering. They advance through
            // TimeUtils.add by 1 and 2 with unit 5, the same value used as the day field in this
            // class's Calendar.add calls. Other days pass through unchanged.
            case 1:
                result = new Timestamp(TimeUtils.add(result.getTime(), 1, 5));
                break;

            case 7:
                result = new Timestamp(TimeUtils.add(result.getTime(), 2, 5));
                break;
            }
        while(isFeriado(parceiro, result) && (result = new Timestamp(TimeUtils.add(result.getTime(), 1, 5))) != null);
        return result;
    }
    
    public static boolean isDiaUtil(Timestamp date, BigDecimal codCid)
    throws Exception
    {
        // Declared as Calendar so that the call below resolves to the folga-based overload rather
        // than the GregorianCalendar one.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        return isDiaUtil(cal, codCid);
    }
    
    public static boolean isDiaUtil(Calendar cal, BigDecimal codCid) throws Exception
    {
    	return (!isFolga(cal.get(7)) && !isFeriado(new Timestamp(cal.getTimeInMillis()), codCid));
    }

    public static int getDiasUteis(Timestamp dataIni, Timestamp dataFin, BigDecimal codCid)
    throws Exception
    {
        return getDiasUteis(null, dataIni, dataFin, codCid);
    }

    public static int getDiasUteis(String tipoFeriado, Timestamp dataIni, Timestamp dataFin, BigDecimal codCid)
    throws Exception
    {
        Calendar calIni = new GregorianCalendar();
        calIni.setTimeInMillis(dataIni.getTime());
        Calendar calFin = new GregorianCalendar();
        calFin.setTimeInMillis(dataFin.getTime());
        // calFin is pushed to the last hour, minute and second of its day (fields 11, 12 and 13),
        // so the final day is counted even when dataIni has a later time of day. Example: a start
        // of Monday 10:00 and an end of Wednesday 08:00 counts Monday, Tuesday and Wednesday,
        // giving 3 if none is folga or a holiday.
        calFin.set(11, calFin.getActualMaximum(11));
        calFin.set(12, calFin.getActualMaximum(12));
        calFin.set(13, calFin.getActualMaximum(13));
        int qtdDias = 0;
        // Both ends are inclusive, and a start after the end returns 0. No partner is passed, so
        // location matching relies on codCid.
        for(; calIni.compareTo(calFin) <= 0;)
        {
            if(!isFolga(calIni.get(7)) && !isFeriado(tipoFeriado, new Timestamp(calIni.getTimeInMillis()), null, codCid))
                qtdDias++;
            calIni.add(5, 1);
        }

        return qtdDias;
    }

    public static int getDiasUteis(Timestamp dataIni, Timestamp dataFin)
    throws Exception
    {
        BigDecimal empresa = BigDecimal.ONE;
        DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {
            empresa
        });
        return getDiasUteis(dataIni, dataFin, empresaVO.asBigDecimal("CODCID"));
    }

    private static LocalidadeParceiro getLocalidadeParceiro(BigDecimal codParc)
    throws Exception
    {
        Map localidades = getMapLocalidadeParceiros();
        // On a miss, the partner's state, country and city are queried once and cached. This
        // includes an empty LocalidadeParceiro when no row matches, so unknown partners are not
        // queried again on this thread.
        LocalidadeParceiro locParc = (LocalidadeParceiro)localidades.get(codParc);
        if(locParc == null)
        {
            JdbcWrapper jdbcWrapper = null;
            try
            {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbcWrapper.openSession();
                PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT UFS.CODUF,UFS.CODPAIS,CID.CODCID FROM TSIUFS UFS, TSICID CID, TGFPAR PAR WHERE PAR.CODPARC = ? AND PAR.CODCID = CID.CODCID AND CID.UF = UFS.CODUF");
                ps.setBigDecimal(1, codParc);
                ResultSet rsCidade = ps.executeQuery();
                locParc = new LocalidadeParceiro();
                if(rsCidade.next())
                {
                    locParc.codUf = rsCidade.getBigDecimal("CODUF");
                    locParc.codPais = rsCidade.getBigDecimal("CODPAIS");
                    locParc.codCid = rsCidade.getBigDecimal("CODCID");
                }
                localidades.put(codParc, locParc);
            }
            finally
            {
                if(jdbcWrapper != null)
                    jdbcWrapper.closeSession();
            }
        }
        return locParc;
    }

    private static Map getMapLocalidadeParceiros()
    throws Exception
    {
        Map feriadoParceiro = (Map)threadLocal.get();
        if(feriadoParceiro == null)
        {
            inicializaFeriados();
            feriadoParceiro = (Map)threadLocal.get();
        }
        Map localidades = (Map)feriadoParceiro.get("localidades");
        return localidades;
    }

    /**
     * First filters by type: null accepts any holiday, "N" accepts the nacional flags "I" or "N",
     * and any other type must equal the flag exactly. A holiday that passes is then matched by
     * location. Without a codCid it is compared with the partner's locality. With a codCid, the
     * Cidade entity is read, unless all three of the holiday's codes are zero, in which case the
     * holiday applies everywhere.
     */
    private static boolean checarFeriado(String tipoFeriado, BigDecimal codParc, BigDecimal codCid,	Feriado feriado)
    	throws Exception
    {
        boolean isFeriado = false;
        if(tipoFeriado == null)
            isFeriado = true;
        else if(NACIONAL.endsWith(tipoFeriado))
            isFeriado = "I".equals(feriado.nacional) || NACIONAL.equals(feriado.nacional);
        else
            isFeriado = tipoFeriado.equals(feriado.nacional);
        if(isFeriado)
        {
        	if(codCid == null)
        	{
        		LocalidadeParceiro locParc = getLocalidadeParceiro(codParc);
        		// A match on any one of country, state or city is enough.
        		isFeriado = feriado.codPais.equals(locParc.codPais) || feriado.codUf.equals(locParc.codUf) || feriado.codCid.equals(locParc.codCid);
        	}
        	else
        		if(!feriado.codPais.equals(BigDecimal.ZERO) || !feriado.codUf.equals(BigDecimal.ZERO) || !feriado.codCid.equals(BigDecimal.ZERO))
        		{
        			DynamicVO cidadeVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Cidade", new Object[] {
        					codCid
        			});
        			// A city without a UnidadeFederativa never matches.
        			if(cidadeVO.asDymamicVO("UnidadeFederativa") != null)
        				isFeriado = feriado.codPais.equals(cidadeVO.asDymamicVO("UnidadeFederativa").asBigDecimal("CODPAIS")) || feriado.codUf.equals(cidadeVO.asBigDecimal("UF")) || feriado.codCid.equals(cidadeVO.asBigDecimal("CODCID"));
        			else
        				isFeriado = false;
        		}
        }
        return isFeriado;
    }

    /**
     * One TSIFER row as loaded by inicializaFeriados; checarFeriado reads nacional and the three
     * location codes.
     */
    private static class Feriado
        implements Serializable
    {
        Timestamp data;
        String obrigatorio;
        String recorrente;
        String nacional;
        BigDecimal codPais;
        BigDecimal codUf;
        BigDecimal codCid;

        
        private Feriado()
        {
        }

    }

    /**
     * A partner's location; all three codes stay null when the partner query returns no row.
     */
    private static class LocalidadeParceiro
    {
        BigDecimal codPais;
        BigDecimal codUf;
        BigDecimal codCid;

        private LocalidadeParceiro()
        {
        }

    }

}
