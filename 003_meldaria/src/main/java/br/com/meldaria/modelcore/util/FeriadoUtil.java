package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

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

/**
 * Per-thread cache of holidays and partner locations. Each thread loads table TSIFER once, on
 * first use, and then reads only from memory.
 */
public class FeriadoUtil implements Serializable
{
	/**
	 * Holds a map with two keys: "feriados" maps "MM/yyyy" to a map of "dd" to Feriado, and
	 * "localidades" maps a partner code to its LocalidadeParceiro.
	 */
	private static ThreadLocal threadLocal = new ThreadLocal();

	public static final String NACIONAL = "N";

	private FeriadoUtil()
	{
	}

	/**
	 * On first use in a thread this loads every holiday row, so table changes made later are not
	 * seen until the cache is reloaded or released.
	 */
	public static Map getMapFeriados() throws Exception
	{
		Map feriadoParceiro = (Map)threadLocal.get();
		if (feriadoParceiro == null)
		{
			inicializaFeriados();
			feriadoParceiro = (Map) threadLocal.get();
		}
	
		Map feriados = (Map)feriadoParceiro.get("feriados");
		return feriados;
	}

	public static void reinicializarFeriados() throws Exception
	{
		// A new ThreadLocal drops the cached maps of every thread, not only the current one. Other
		// threads reload on their next lookup.
		threadLocal = new ThreadLocal();
		inicializaFeriados();
	}

	/**
	 * Verifica se a data não cai em sábado/domingo nem em feriado da cidade informada.
	 */
	private static boolean isDiaUtil(GregorianCalendar cal, BigDecimal codCID) throws Exception
	{
		return !TimeUtils.isWeekend(cal.getTimeInMillis()) && !isFeriado(new Timestamp(cal.getTimeInMillis()), codCID);
	}

	/**
	 * Avança uma data até o próximo dia útil, considerando a localidade da cidade
	 * 
	 * @see #getProximoDiaUtil(java.util.GregorianCalendar, java.math.BigDecimal, int)
	 * @param cal              - Representação da data base
	 * @param localidade       - Fornecedor de localidade (Chave TSICID)
	 * @throws Exception
	 */
	public static void getProximoDiaUtil(GregorianCalendar cal, BigDecimal localidade) throws Exception
	{
		getProximoDiaUtil(cal, localidade, 1);
	}

	/**
	 * Avança uma data até o próximo dia útil, seguindo um incremento passado como parâmetro.
	 * 
	 * @param cal			- Representação da data base
	 * @param localidade	- Fornecedor de localidade (Chave TSICID)
	 * @param incremento	- Incremento, utilizado para que seja possível a geração do dia anterior 
	 *                        e não apenas o próximo dia útil.
	 * @throws Exception
	 */
	public static void getProximoDiaUtil(GregorianCalendar cal, BigDecimal localidade, int incremento) throws Exception
	{
		// Changes cal in place. A zero incremento never moves the date, so the loop only ends if
		// the start date is already a business day. A negative value walks backwards.
		while (!isDiaUtil(cal, localidade))
		{
			cal.add(GregorianCalendar.DAY_OF_MONTH, incremento);
		}
	}

	/**
	 * Loads every TSIFER row into a fresh cache for the current thread.
	 */
	public static void inicializaFeriados() throws Exception
	{
		
		Map feriados = new HashMap();
		Map locParceiros = new HashMap();
		Map feriadoParceiro = new HashMap();;
		feriadoParceiro.put("feriados", feriados);
		feriadoParceiro.put("localidades", locParceiros);
		// The maps are registered before the query runs and are filled in place, so rows read
		// before an exception stay cached.
		threadLocal.set(feriadoParceiro);

		JdbcWrapper jdbcWrapper = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
	
			PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT FER.DTFERIADO, FER.DESCRFERIADO, FER.OBRIGATORIO, " +
					"FER.NACIONAL, FER.CODPAIS, FER.CODUF, FER.CODCID, FER.RECORRENTE FROM TSIFER FER");
			ResultSet rs = ps.executeQuery();
			
			java.text.SimpleDateFormat formatMesAno = new java.text.SimpleDateFormat("MM/yyyy");
			java.text.SimpleDateFormat formatDia = new java.text.SimpleDateFormat("dd");
			while (rs.next()) 
			{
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
					// A row dated day 7 of month 3 of year Y is stored under mesAno "03/Y" and dia
					// "07". Recurring holidays use year 1900, giving "03/1900".
					mesAno = formatMesAno.format(feriado.data);
					dia = formatDia.format(feriado.data);
				} 
				catch (Exception e)
				{
					IllegalArgumentException error = new IllegalArgumentException("Erro ao parsear data: " + feriado.data.toString());
					error.initCause(e);
					throw error;
				}
				Map mapFer = (Map)feriados.get(mesAno);
				if (mapFer == null)
				{
					mapFer = new HashMap();
				}
				// A later row for the same day replaces the earlier one, so only one Feriado is
				// kept per date regardless of its location.
				mapFer.put(dia, feriado);
				feriados.put(mesAno, mapFer);
			}
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
		}
	}

	public static boolean isFeriado(BigDecimal codParc, Timestamp data) throws Exception
	{
		return isFeriado(null, data, codParc);
	}

	public static boolean isFeriado(String tipoFeriado, Timestamp data, BigDecimal codParc) throws Exception
	{
		return isFeriado(tipoFeriado, data, codParc, null);
	}

	/**
	 * Procura o feriado pela data exata e, não encontrando, pelos feriados recorrentes (cadastrados no ano 1900).
	 */
	public static boolean isFeriado(String tipoFeriado, Timestamp data, BigDecimal codParc, BigDecimal codCid) throws Exception
	{
		Map feriados = getMapFeriados();
		java.text.SimpleDateFormat formatMesAno = new java.text.SimpleDateFormat("MM/yyyy");
		java.text.SimpleDateFormat formatMes = new java.text.SimpleDateFormat("MM");
		java.text.SimpleDateFormat formatDia = new java.text.SimpleDateFormat("dd");
		String mes = formatMesAno.format(data);
		String dia = formatDia.format(data);
		
		Map mapFer = (Map)feriados.get(mes);
		Feriado feriado = null;
		
		// An exact-date match returns here even when checarFeriado rejects it, so it hides a
		// recurring holiday on the same day.
		if ((mapFer != null) && ((feriado = (Feriado)mapFer.get(dia)) != null))
		{
			return checarFeriado(tipoFeriado, codParc, codCid, feriado);
		}
		else 
		{
			// For a date in March the recurring key is "03/1900".
			mes = formatMes.format(data)+"/1900";
			mapFer = (Map)feriados.get(mes);
			if ((mapFer != null) && ((feriado = (Feriado)mapFer.get(dia)) != null))
			{
				return checarFeriado(tipoFeriado, codParc, codCid, feriado);
			}
		}

		return false;
	}
	
	/**
	 * Verifica se uma dada data é feriado considerando a localidade da Cidade como base
	 * 
	 * @param data              - Data a ser utilizada na verificação
	 * @param localidade - Fornecedor de localidade (Chave TSICID)
	 * @return                  - true - caso a data seja um feriado
	 *                            false - caso contrário
	 * @throws Exception
	 */
	public static boolean isFeriado(Timestamp data, BigDecimal localidade) throws Exception
	{
		return isFeriado(null, data, null, localidade);
	}
	
	public static boolean isFeriado(Timestamp data) throws Exception {
		
		// Uses the city of company code 1.
		final BigDecimal empresa = BigDecimal.ONE;
		
		DynamicVO empresaVO = 
			(DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"Empresa", 
					new Object [] {empresa});
		
		return isFeriado(data, empresaVO.asBigDecimal("CODCID"));
		
	}

	/**
	 * dayOfWeek follows the Calendar constants: 1 is Sunday and 7 is Saturday. Any other value
	 * throws.
	 */
	public static boolean isFolga(int dayOfWeek) throws Exception
	{
		String nomeParametro;
		switch(dayOfWeek)
		{
			case 1: nomeParametro = "folga.domingo"; break;
			case 2: nomeParametro = "folga.segunda"; break;
			case 3: nomeParametro = "folga.terca"; break;
			case 4: nomeParametro = "folga.quarta"; break;
			case 5: nomeParametro = "folga.quinta"; break;
			case 6: nomeParametro = "folga.sexta"; break;
			case 7: nomeParametro = "folga.sabado"; break;
			default: throw new IllegalArgumentException("Dia da semana inválido!");
		}
		
		// The folga.* parameters must hold Boolean values, and they are read again on every call.
		return ((Boolean)MGECoreParameter.getParameter(nomeParametro)).booleanValue();
	}

	/**
	 * Removes only the current thread's cache. The next lookup in this thread reloads everything
	 * from the database.
	 */
	public static void releaseResources() {
		threadLocal.remove();
	}
	
	/**
	 * Retorna a data acrescida da quantidade de dias úteis, considerando os feriados nacionais e a localidade do parceiro.
	 * @throws Exception 
	 */
	public static Timestamp somaDiasUteis(Timestamp dataInicial, BigDecimal numeroDiasUteis, BigDecimal codigoParceiro) throws Exception {
		// intValue truncates fractions, so 2.7 counts as 2 days. Zero or negative counts return a
		// date equal to dataInicial.
		if ( numeroDiasUteis.intValue() == 0 )
			return dataInicial;
		GregorianCalendar dtIni = new GregorianCalendar();
		dtIni.setTime(dataInicial);
		// Counting starts on the day after dataInicial. Example: with Saturday and Sunday as
		// folga, a Friday plus 1 day gives Monday.
		for ( int diasUteis = numeroDiasUteis.intValue(); diasUteis > 0;) {
			dtIni.add(Calendar.DATE, 1);
			// Only holidays of type "N" or "I" count here, filtered by the partner's location.
			if ( !isFolga(dtIni.get(GregorianCalendar.DAY_OF_WEEK)) && !isFeriado(FeriadoUtil.NACIONAL,new Timestamp(dtIni.getTimeInMillis()), codigoParceiro) ) {
				diasUteis--;
			}
		}
		
		return new Timestamp( dtIni.getTimeInMillis() );
	}
	
	/**
	 * Método responsável pela adequação de vencimentos que caiam em sábado, domingo ou feriado para o próximo dia útil.
	 * 
	 * @param dtVenc Data total com o vencimento a comparar.
	 * @param parceiro Código do parceiro usado para validação do estado.
	 * @param diaUtil Se true, ajusta o vencimento mesmo que o parâmetro com.transf.venc.fimsemfer esteja desligado.
	 * @throws Exception
	 */
	public static Timestamp vencimentoParaSegunda(Timestamp dtVenc, BigDecimal parceiro, boolean diaUtil) throws Exception {
		boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");  
		
		if (!paramTransfVenc && !diaUtil) {return dtVenc;}
		
		Timestamp result = dtVenc;
		
		do 
		{
			// Saturday moves 2 days and Sunday 1 day to reach Monday. This uses the fixed weekend,
			// not the folga parameters.
			switch(TimeUtils.dayOfWeek(result))
			{
				case Calendar.SATURDAY:
					result = new Timestamp(TimeUtils.add(result.getTime(), 2, Calendar.DATE));
					break;
				case Calendar.SUNDAY:
					result = new Timestamp(TimeUtils.add(result.getTime(), 1, Calendar.DATE));
					break;
			}
			// If the date is a holiday, it moves one day and the loop repeats, so a holiday that
			// lands on a Saturday is pushed past the weekend too.
			if (!isFeriado(parceiro, result))
				return result;
			else
				result = new Timestamp(TimeUtils.add(result.getTime(), 1, Calendar.DATE));
		} while (true);
	}
	
	/**
	 * Verifica se uma data é dia útil (não é dia de folga nem feriado, considerando a localidade) 
	 * @param date Data para análise
	 * @param localidade Chave da tabela TSICID
	 * @return    <p><ul><li>true -> Data é dia útil</li><li>false -> Data não é dia útil</li></ul></p>
	 * @throws Exception
	 */
	public static boolean isDiaUtil(Timestamp date, BigDecimal localidade) throws  Exception {
		
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(date.getTime());
		
		return isDiaUtil(cal, localidade);
	}
	
	/**
	 * <p>Verifica se uma data é dia útil (não é dia de folga nem feriado, considerando a localidade)</p>
	 * @param cal          Objeto do tipo {@link java.util.Calendar}, como <code>GregorianCalendar</code>, contendo a data a ser validada
	 * @param localidade   Chave da tabela TSICID
	 * @return             <p><ul><li>true --> Data é dia útil</li><li>false --> Data não é dia útil</li></ul></p>
	 * @throws Exception
	 */
	public static boolean isDiaUtil(Calendar cal, BigDecimal localidade) throws Exception {
		
		// Uses the folga parameters. The GregorianCalendar overload instead checks the fixed
		// weekend, and getProximoDiaUtil resolves to that overload.
		if (!FeriadoUtil.isFolga(cal.get(Calendar.DAY_OF_WEEK)) && !FeriadoUtil.isFeriado(new Timestamp(cal.getTimeInMillis()), localidade) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Consulta o número de dias úteis entre duas datas, incluindo ambas (não considerando dias de folga nem feriados)
	 * @param dataIni    Data inicial
	 * @param dataFin    Data final
	 * @param localidade Fornecedor de localidade (Chave TSICID)
	 * @return           Total de dias úteis entre as datas fornecidas
	 * @throws Exception
	 */
	public static int getDiasUteis(Timestamp dataIni, Timestamp dataFin, BigDecimal localidade) throws Exception {
		
		return getDiasUteis(null, dataIni, dataFin, localidade);
	}
	
	/**
	 * Consulta o número de dias úteis entre duas datas, incluindo ambas (não considerando dias de folga nem feriados)
	 * @param tipoFeriado
	 * @param dataIni    Data inicial
	 * @param dataFin    Data final
	 * @param localidade Fornecedor de localidade (Chave TSICID)
	 * @return           Total de dias úteis entre as datas fornecidas
	 * @throws Exception
	 */
	public static int getDiasUteis(String tipoFeriado, Timestamp dataIni, Timestamp dataFin, BigDecimal localidade) throws Exception {
		Calendar calIni = new GregorianCalendar();
		calIni.setTimeInMillis(dataIni.getTime());
		Calendar calFin = new GregorianCalendar();
		calFin.setTimeInMillis(dataFin.getTime());
		// Moves dataFin to 23:59:59 of its day so that day is counted whatever the time of
		// dataIni. Example: start 10:00 and end 08:00 on the same day count 1.
		calFin.set(Calendar.HOUR_OF_DAY, calFin.getActualMaximum(Calendar.HOUR_OF_DAY));
		calFin.set(Calendar.MINUTE, calFin.getActualMaximum(Calendar.MINUTE));
		calFin.set(Calendar.SECOND, calFin.getActualMaximum(Calendar.SECOND));
		int qtdDias = 0;
		
		// Both ends are inclusive. A dataIni after dataFin returns 0.
		while (calIni.compareTo(calFin) <= 0) {
			
			if (!FeriadoUtil.isFolga(calIni.get(Calendar.DAY_OF_WEEK)) && !FeriadoUtil.isFeriado(tipoFeriado, new Timestamp(calIni.getTimeInMillis()), null, localidade) ) {
				qtdDias++;
			}
			
			calIni.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return qtdDias;
	}
	
	public static int getDiasUteis(Timestamp dataIni, Timestamp dataFin) throws Exception {
		final BigDecimal empresa = BigDecimal.ONE;
		
		DynamicVO empresaVO = 
			(DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"Empresa", 
					new Object [] {empresa});

		return getDiasUteis(dataIni, dataFin, empresaVO.asBigDecimal("CODCID"));
	}
	
	/**
	 * Results are cached per thread, including partners with no matching city. Those get an entry
	 * whose codes are all null, so no query is repeated.
	 */
	private static LocalidadeParceiro getLocalidadeParceiro(BigDecimal codParc) throws Exception
	{
		
		Map localidades = getMapLocalidadeParceiros();
		LocalidadeParceiro locParc = (LocalidadeParceiro)localidades.get(codParc);
		
		if (locParc == null)
		{
			
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
		
				PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(
						"SELECT UFS.CODUF,UFS.CODPAIS,CID.CODCID " +
						"FROM TSIUFS UFS, TSICID CID, TGFPAR PAR " +
						"WHERE PAR.CODPARC = ? " +
						"AND PAR.CODCID = CID.CODCID " +
						"AND CID.UF = UFS.CODUF");
				ps.setBigDecimal(1, codParc);
				ResultSet rsCidade = ps.executeQuery();
				locParc = new LocalidadeParceiro();
				if (rsCidade.next()) {
					locParc.codUf = rsCidade.getBigDecimal("CODUF");
					locParc.codPais = rsCidade.getBigDecimal("CODPAIS");
					locParc.codCid = rsCidade.getBigDecimal("CODCID");
				}
				// BigDecimal.equals(null) is false, so a partner without a location matches no
				// holiday by location.
				localidades.put(codParc, locParc);
			} finally {
				if ( jdbcWrapper != null ) {
					jdbcWrapper.closeSession();
				}
			}
			
		}
		
		return locParc;
	}
	
	private static Map getMapLocalidadeParceiros() throws Exception {
		Map feriadoParceiro = (Map)threadLocal.get();
		if ( feriadoParceiro == null ) {
			inicializaFeriados();
			feriadoParceiro = (Map)threadLocal.get();
		}
		Map localidades = (Map)feriadoParceiro.get("localidades");
		return localidades;
	}
	
	private static boolean checarFeriado(String tipoFeriado, BigDecimal codParc, BigDecimal codCid, Feriado feriado) throws Exception {
		
		boolean isFeriado = false;
		
		if (tipoFeriado == null)
		{
			isFeriado = true;
		} else {
			// With type "N", holidays flagged "I" also count. Any other type must equal
			// feriado.nacional exactly.
			if (FeriadoUtil.NACIONAL.endsWith(tipoFeriado))
			{
				isFeriado = "I".equals(feriado.nacional) || FeriadoUtil.NACIONAL.equals(feriado.nacional);
			} else {
				isFeriado = tipoFeriado.equals(feriado.nacional);
			}
		}
		
		if (isFeriado) {
			
			// Se a localidade de cálculo não for informada, assumir o tratamento legado, ou seja, validar o feriado com
			// base na localidade do Parceiro
			if (codCid == null) {
				LocalidadeParceiro locParc = getLocalidadeParceiro(codParc);
				// The holiday applies if the country, the state or the city matches, whichever
				// comes first.
				isFeriado = (feriado.codPais.equals(locParc.codPais) || feriado.codUf.equals(locParc.codUf) || feriado.codCid.equals(locParc.codCid));
			} else {
				
				// A holiday with country, state and city codes all zero applies to any given city.
				// The partner-based branch above has no such rule.
				if (feriado.codPais.equals( BigDecimal.ZERO ) && feriado.codUf.equals( BigDecimal.ZERO ) && feriado.codCid.equals( BigDecimal.ZERO )) {
					isFeriado = true;
				} else {
					// The city is looked up on every check and is not cached.
					DynamicVO cidadeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
							"Cidade", 
							new Object [] {codCid});
					
					// A city without a UnidadeFederativa never has a holiday.
					if (cidadeVO.asDymamicVO("UnidadeFederativa") != null) {
						isFeriado = (feriado.codPais.equals(cidadeVO.asDymamicVO("UnidadeFederativa").asBigDecimal("CODPAIS")) || 
								     feriado.codUf.equals(cidadeVO.asBigDecimal("UF")) || 
								     feriado.codCid.equals(cidadeVO.asBigDecimal("CODCID")));
					} else {
						isFeriado = false;
					}
				}
			}
		}
		return isFeriado;
	}

	private static class LocalidadeParceiro
	{
		BigDecimal codCid;
		BigDecimal codPais;
		BigDecimal codUf;
	}

	private static class Feriado implements Serializable
	{
		BigDecimal codCid;
		BigDecimal codPais;
		BigDecimal codUf;
		
		String nacional;
		String obrigatorio;
		String recorrente;
		Timestamp data;
	}
}
