/*
 * Static helpers that formulas can call: a system-parameter lookup, filter-variable readers, date
 * conversion and date-part extraction, CMC7 check digits, and a tax total for one note. Filter
 * variables and the note number are not passed in as arguments. Callers must place them in
 * ThreadProperties under the keys declared here before a formula runs, and valorImposto throws if
 * its key is missing. Date text uses the dd/MM/yyyy pattern both ways.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.helper.CMC7Helper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ThreadProperties;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.ejb.FinderException;

public class FuncoesImplementadas {

	/**
	 * Thread-property key for a Collection of filter values that variavel reads by position.
	 */
	public static final String VARIAVEIS_FILTRO = "VARIAVEIS_FILTRO";
	/**
	 * Thread-property key for a Map of filter values that variavelPorNome reads by name.
	 */
	public static final String VARIAVEIS_POR_NOME_FILTRO = "VARIAVEIS_POR_NOME_FILTRO";
	/**
	 * Thread-property key for the BigDecimal note number that valorImposto queries.
	 */
	public static final String NUNOTA_PARA_IMPOSTO = "NUNOTA_PARA_IMPOSTO";


	@MethodInfo(name = "", description = "Busca <chave> na TSIPAR.", arguments = { "chave" }, category = "Outra")
	public static Object buscaTSIPAR(String chave) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Object paramValue = null;
		try {

			ParametroSistemaVO vo = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal userCode = BigDecimal.ZERO;

			// Without a current authentication, the lookup uses user code zero.
			if (AuthenticationInfo.getCurrentOrNull() != null) {
				userCode = AuthenticationInfo.getCurrent().getUserID();
			}

			hnd = JapeSession.open();

			try {

				// A user-specific parameter row is tried first. When none exists, the
				// FinderException falls back to the shared row keyed by user zero.
				vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
						new Object[] { chave, userCode }, ParametroSistemaVO.class);

			} catch (FinderException e) {

				vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
						new Object[] { chave, BigDecimal.ZERO }, ParametroSistemaVO.class);

			}

			String tipo = vo.getTIPO();
			if ("L".equals(tipo)) {
				paramValue = vo.getLOGICO();
			} else if ("I".equals(tipo) || "C".equals(tipo)) {
				paramValue = vo.getINTEIRO();
			} else if ("D".equals(tipo)) {
				paramValue = vo.getDATA();
			} else if ("T".equals(tipo)) {
				paramValue = vo.getTEXTO();
			} else if ("F".equals(tipo)) {
				paramValue = vo.getNUMDEC().doubleValue();
			}

		} catch (Exception e) {

			// Every failure, including a parameter missing from both lookups, is rethrown as an
			// IllegalStateException that names the key and carries the original cause.
			IllegalStateException error = new IllegalStateException(
					new StringBuilder("Erro ao buscar parametro '").append(chave).append("'.").toString());
			error.initCause(e);
			throw error;

		}finally {
			// Runs whether the lookup succeeds or fails, so the session handle is released on both
			// paths.
			JapeSession.close(hnd);
		}
		
		return paramValue;
	}


	@MethodInfo(name = "", description = "Busca o valor da variável (i) do filtro.", arguments = { "i" }, category = "Outra")
	public static String variavel(int i) throws Exception {

		Object propertyValue = ThreadProperties.getThreadProperty(VARIAVEIS_FILTRO);

		// Empty text is returned when no filter collection is set for this thread.
		String strResult = "";

		if (propertyValue != null) {
			@SuppressWarnings("unchecked")
			Collection<Object> variaveisFiltro = (Collection<Object>) propertyValue;

			// i is zero-based in the collection's iteration order. An index outside the collection
			// throws instead of returning empty text.
			Object result = variaveisFiltro.toArray()[i];

			if (result instanceof Timestamp) {
				strResult = TimeUtils.formataDDMMYYYY(result);
			} else {
				strResult = result.toString();
			}
		}

		return strResult;
	}

	@MethodInfo(name = "", description = "Busca o valor da variável (nome) do filtro.", arguments = { "nome" }, category = "Outra")
	public static String variavelPorNome(String variavelName) throws Exception {

		Object propertyValue = ThreadProperties.getThreadProperty(VARIAVEIS_POR_NOME_FILTRO);

		String strResult = "";
		
		if(propertyValue != null) {
		
			@SuppressWarnings("unchecked")
			Map<String, Object> variaveisPorNome = (Map<String, Object>) propertyValue;

			Object result = variaveisPorNome.get(variavelName);
			
			// A missing name or a null value yields empty text. Timestamps are formatted by
			// TimeUtils and everything else through toString.
			if(result != null) {
				if (result instanceof Timestamp) {
					strResult = TimeUtils.formataDDMMYYYY(result);
				} else {
					strResult = result.toString();
				}
			}
		}
			
		return strResult;
	}

	@MethodInfo(name = "", description = "Converte texto para data.", arguments = { "texto" }, category = "Outra")
	public static Timestamp ctod(Object texto) throws Exception {
		if (texto == null) {
			// Null text and unparsable text both map to the fallback built by
			// TimeUtils.buildData(1, 0, 1900).
			return TimeUtils.buildData(1, 0, 1900);
		}
		// SimpleDateFormat is lenient by default and parses only a leading match, so a day of 32
		// in January rolls into February and trailing text is ignored.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		try {
			Date pData = df.parse(texto.toString());

			return new Timestamp(pData.getTime());
		} catch (ParseException pe) {

			return TimeUtils.buildData(1, 0, 1900);
		}
	}

	@MethodInfo(name = "", description = "Converte data para texto.", arguments = { "data" }, category = "Outra")
	public static String dtoc(Timestamp data) throws Exception {
		if (data == null) {
			// A null date is formatted as the same fallback that ctod returns.
			data = TimeUtils.buildData(1, 0, 1900);
		}
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		return df.format(data);
	}

	@MethodInfo(name = "", description = "Retorna o mes.", arguments = { "data" }, category = "Outra")
	public static int mes(Object data) throws Exception {
		// Text is first turned into a Timestamp by TimeUtils. Any other argument that is not a
		// Timestamp, null included, returns 0.
		if ((data instanceof String)) {
			data = TimeUtils.buildTimestamp((String) data);
		}
		if ((data instanceof Timestamp)) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(((Timestamp) data).getTime());
			// Field 2 is Calendar.MONTH, which counts from 0, hence the +1: a March date gives 2 +
			// 1 = 3.
			return cal.get(2) + 1;
		}
		return 0;
	}

	@MethodInfo(name = "", description = "Retorna o ano.", arguments = { "data" }, category = "Outra")
	public static int ano(Object data) throws Exception {
		if ((data instanceof String)) {
			data = TimeUtils.buildTimestamp((String) data);
		}
		if ((data instanceof Timestamp)) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(((Timestamp) data).getTime());
			// Field 1 is Calendar.YEAR.
			return cal.get(1);
		}
		return 0;
	}

	@MethodInfo(name = "", description = "Retorna o dia.", arguments = { "data" }, category = "Outra")
	public static int dia(Object data) throws Exception {
		if ((data instanceof String)) {
			data = TimeUtils.buildTimestamp((String) data);
		}
		if ((data instanceof Timestamp)) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(((Timestamp) data).getTime());
			// Field 5 is Calendar.DAY_OF_MONTH.
			return cal.get(5);
		}
		return 0;
	}

	@MethodInfo(name = "", description = "Retorna o dígito C1 do CMC7.", arguments = { "CMC7" }, category = "Outra")
	public static int getC1(Object cmc7) {
		// Every non-digit is stripped before validation, so separators in the band make no
		// difference. An invalid band returns -1.
		String cmc7Str = String.valueOf(cmc7).replaceAll("\\D", "");
		if (CMC7Helper.ehBandaValida(cmc7Str)) {
			String banco = StringUtils.copy(cmc7Str, 1, 3);
			String agencia = StringUtils.copy(cmc7Str, 4, 4);
			String comp = StringUtils.copy(cmc7Str, 9, 3);

			// The check digit is computed over comp, then banco, then agencia. This differs from
			// their order in the band, where comp is copied from the later offset.
			return CMC7Helper.getDVModulo11(new StringBuilder(String.valueOf(comp)).append(banco).append(agencia).toString());
		}
		return -1;
	}

	@MethodInfo(name = "", description = "Retorna o dígito C2 do CMC7.", arguments = { "CMC7" }, category = "Outra")
	public static int getC2(Object cmc7) {

		String cmc7Str = String.valueOf(cmc7).replaceAll("\\D", "");

		if (CMC7Helper.ehBandaValida(cmc7Str)) {
			String conta = StringUtils.copy(cmc7Str, 20, 10);

			return CMC7Helper.getDVModulo11(conta);
		}
		return -1;
	}

	@MethodInfo(name = "", description = "Retorna o dígito C3 do CMC7.", arguments = { "CMC7" }, category = "Outra")
	public static int getC3(Object cmc7) {
		String cmc7Str = String.valueOf(cmc7).replaceAll("\\D", "");
		if (CMC7Helper.ehBandaValida(cmc7Str)) {
			String cheque = StringUtils.copy(cmc7Str, 12, 6);

			return CMC7Helper.getDVModulo11(cheque);
		}
		return -1;
	}

	@MethodInfo(name = "", description = "Cód.Imp, tipo X (B=Base|A=Aliq|V=Valor)", arguments = { "codImp", "tipo" }, category = "Outra")
	public static double valorImposto(int codImp, String tipo) throws Exception {
		
		// The note number comes only from the thread property; codImp and tipo choose the tax and
		// which figure to return.
		BigDecimal nuNotaParaImposto = (BigDecimal) ThreadProperties.getThreadProperty(FuncoesImplementadas.NUNOTA_PARA_IMPOSTO);
		
		if(nuNotaParaImposto == null) {
			throw new Exception("A função 'valorImposto' foi utilizada fora de contexto."); 
		}
		
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queImn = new NativeSql(jdbc);
			queImn.appendSql(" SELECT SUM(N.VALOR) AS VALOR, ");
			queImn.appendSql("    SUM(N.BASE) AS BASE, ");
			// The rate is derived from the two sums: a VALOR of 18 over a BASE of 100, times 100,
			// gives 18.
			queImn.appendSql("    SUM(N.VALOR) / SUM(N.BASE) * 100 AS ALIQUOTA ");
			queImn.appendSql(" FROM TGFIMN N ");
			queImn.appendSql(" WHERE N.NUNOTA = :NUNOTA ");
			queImn.appendSql(" AND N.CODIMP = :CODIMP ");
			queImn.setNamedParameter("NUNOTA", nuNotaParaImposto);
			queImn.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));

			ResultSet rset = null;
			try {
				rset = queImn.executeQuery();

				// An aggregate without GROUP BY returns one row even when nothing matches. Its
				// NULL sums are then read as 0.0 through getDouble.
				if (rset.next()) {
					if ("B".equals(tipo))
						return rset.getDouble("BASE");
					if ("A".equals(tipo))
						return rset.getDouble("ALIQUOTA");
					if ("V".equals(tipo)) {
						return rset.getDouble("VALOR");
					}
					// Any tipo other than B, A or V returns 0.0 rather than failing.
					double valorTipoDesconhecido = 0.0D;
					return valorTipoDesconhecido;
				}
			} finally {

				// The result set is closed in this inner finally, before the outer finally closes
				// the JDBC session.
				JdbcUtils.closeResultSet(rset);
			}
			return 0.0D;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
