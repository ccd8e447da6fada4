/*
 * Static functions exposed to formula expressions, each tagged with @MethodInfo carrying a
 * description, argument names and a category. Some read per-thread state that the caller places in
 * ThreadProperties: filter variables by position or by name, and the note number that valorImposto
 * requires. Others open a JapeSession or a JdbcWrapper for one lookup and release it in a finally
 * block before returning. The rest are pure conversions of dates, strings and CMC7 bands; ctod and
 * dtoc share the dd/MM/yyyy pattern and fall back to TimeUtils.buildData(1, 0, 1900) for null or
 * unusable input.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.helper.CMC7Helper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
     * Thread-property keys: a positional Collection of filter values, a name-to-value Map of
     * filter values, and the BigDecimal note number read by valorImposto.
     */
    public static final String VARIAVEIS_FILTRO = "VARIAVEIS_FILTRO";
    public static final String VARIAVEIS_POR_NOME_FILTRO = "VARIAVEIS_POR_NOME_FILTRO";
    public static final String NUNOTA_PARA_IMPOSTO = "NUNOTA_PARA_IMPOSTO";

    @MethodInfo(
            name = "",
            description = "Busca <chave> na TSIPAR.",
            arguments = {"chave"},
            category = "Outra"
    )
    public static Object buscaTSIPAR(String chave) throws Exception {
        JapeSession.SessionHandle hnd = null;
        Object paramValue = null;

        try {
            ParametroSistemaVO vo = null;
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal userCode = BigDecimal.ZERO;

            // With no authenticated user the code stays zero, so the first lookup already targets
            // the user-zero row.
            if (AuthenticationInfo.getCurrentOrNull() != null) {
                userCode = AuthenticationInfo.getCurrent().getUserID();
            }

            hnd = JapeSession.open();

            try {
                vo = (ParametroSistemaVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{chave, userCode}, ParametroSistemaVO.class);
            } catch (FinderException e) {
                vo = (ParametroSistemaVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{chave, BigDecimal.ZERO}, ParametroSistemaVO.class);
            }

            String tipo = vo.getTIPO();
            if ("L".equals(tipo)) {
                paramValue = vo.getLOGICO();
            } else if (!"I".equals(tipo) && !"C".equals(tipo)) {
                if ("D".equals(tipo)) {
                    paramValue = vo.getDATA();
                } else if ("T".equals(tipo)) {
                    paramValue = vo.getTEXTO();
                } else if ("F".equals(tipo)) {
                    paramValue = vo.getNUMDEC().doubleValue();
                }
            } else {
                paramValue = vo.getINTEIRO();
            }
        } catch (Exception e) {
            // Any failure, including a missing fallback row, is registered under CORE_E05186 and
            // rethrown as IllegalStateException with the original exception attached as its cause.
            IllegalStateException error = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05186", new IllegalStateException("Erro ao buscar parametro '" + chave + "'."));
            error.initCause(e);
            throw error;
        } finally {
            // Runs on success and on failure alike, so the session opened above is always closed.
            JapeSession.close(hnd);
        }

        return paramValue;
    }

    /**
     * Returns the element at zero-based position i in the iteration order of the VARIAVEIS_FILTRO
     * collection. A Timestamp is formatted through TimeUtils.formataDDMMYYYY and any other value
     * through toString; when the property is absent the result is "".
     */
    @MethodInfo(
            name = "",
            description = "Busca o valor da variável (i) do filtro.",
            arguments = {"i"},
            category = "Outra"
    )
    public static String variavel(int i) throws Exception {
        Object propertyValue = ThreadProperties.getThreadProperty("VARIAVEIS_FILTRO");
        String strResult = "";
        if (propertyValue != null) {
            Collection variaveisFiltro = (Collection)propertyValue;
            Object result = variaveisFiltro.toArray()[i];
            if (result instanceof Timestamp) {
                strResult = TimeUtils.formataDDMMYYYY(result);
            } else {
                strResult = result.toString();
            }
        }

        return strResult;
    }

    /**
     * Same formatting rules as variavel, but keyed by name; a missing map or a missing key both
     * yield "".
     */
    @MethodInfo(
            name = "",
            description = "Busca o valor da variável (nome) do filtro.",
            arguments = {"nome"},
            category = "Outra"
    )
    public static String variavelPorNome(String variavelName) throws Exception {
        Object propertyValue = ThreadProperties.getThreadProperty("VARIAVEIS_POR_NOME_FILTRO");
        String strResult = "";
        if (propertyValue != null) {
            Map<String, Object> variaveisPorNome = (Map)propertyValue;
            Object result = variaveisPorNome.get(variavelName);
            if (result != null) {
                if (result instanceof Timestamp) {
                    strResult = TimeUtils.formataDDMMYYYY(result);
                } else {
                    strResult = result.toString();
                }
            }
        }

        return strResult;
    }

    /**
     * Parses with dd/MM/yyyy. A default SimpleDateFormat is lenient, so "32/01/2020" rolls over to
     * the 1st of February, and text after a valid date prefix is ignored. Null or unparsable input
     * returns the TimeUtils.buildData(1, 0, 1900) fallback instead of throwing.
     */
    @MethodInfo(
            name = "",
            description = "Converte texto para data.",
            arguments = {"texto"},
            category = "Outra"
    )
    public static Timestamp ctod(Object texto) throws Exception {
        if (texto == null) {
            return TimeUtils.buildData(1, 0, 1900);
        } else {
            // A new formatter is built on each call, so no formatter instance is shared between
            // threads calling this static method.
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy");

            try {
                Date parsedDate = format.parse(texto.toString());
                return new Timestamp(parsedDate.getTime());
            } catch (ParseException e) {
                return TimeUtils.buildData(1, 0, 1900);
            }
        }
    }

    @MethodInfo(
            name = "",
            description = "Converte data para texto.",
            arguments = {"data"},
            category = "Outra"
    )
    public static String dtoc(Timestamp data) throws Exception {
        // Null uses the same fallback that ctod returns, so dtoc(ctod(null)) still yields a
        // formatted string.
        if (data == null) {
            data = TimeUtils.buildData(1, 0, 1900);
        }

        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(data);
    }

    @MethodInfo(
            name = "",
            description = "Retorna o mes.",
            arguments = {"data"},
            category = "Outra"
    )
    public static int mes(Object data) throws Exception {
        // Strings go through TimeUtils.buildTimestamp; any value that is still not a Timestamp,
        // including a plain java.util.Date, yields 0.
        if (data instanceof String) {
            data = TimeUtils.buildTimestamp((String)data);
        }

        if (data instanceof Timestamp) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(((Timestamp)data).getTime());
            // Field 2 is Calendar.MONTH, which counts from zero, so March reads as 2 and is
            // returned as 3.
            return cal.get(2) + 1;
        } else {
            return 0;
        }
    }

    @MethodInfo(
            name = "",
            description = "Retorna o ano.",
            arguments = {"data"},
            category = "Outra"
    )
    public static int ano(Object data) throws Exception {
        if (data instanceof String) {
            data = TimeUtils.buildTimestamp((String)data);
        }

        if (data instanceof Timestamp) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(((Timestamp)data).getTime());
            // Field 1 is Calendar.YEAR.
            return cal.get(1);
        } else {
            return 0;
        }
    }

    @MethodInfo(
            name = "",
            description = "Retorna o dia.",
            arguments = {"data"},
            category = "Outra"
    )
    public static int dia(Object data) throws Exception {
        if (data instanceof String) {
            data = TimeUtils.buildTimestamp((String)data);
        }

        if (data instanceof Timestamp) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(((Timestamp)data).getTime());
            // Field 5 is Calendar.DAY_OF_MONTH.
            return cal.get(5);
        } else {
            return 0;
        }
    }

    @MethodInfo(
            name = "",
            description = "Soma dias a uma data",
            arguments = {"data", "nº dias"},
            category = "Data & Hora"
    )
    public static String somaData(Object data, int dias) throws Exception {
        DateFormat sdfddMMyy = new SimpleDateFormat("ddMMyy");
        DateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
        DateFormat sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
        int lengthDate = 0;
        // The output format follows the input length. A six-character string without slashes is
        // read as ddMMyy and returned as ddMMyy. Any other string, whether eight digits or a
        // slashed dd/MM/yyyy, and any Timestamp come back as ddMMyyyy without slashes. Other types
        // are returned unchanged through String.valueOf.
        if (data instanceof String) {
            lengthDate = ((String)data).length();
            if (StringUtils.countChars((String)data, '/') == 0) {
                if (lengthDate == 6) {
                    data = sdfstrddMMyyyy.format(sdfddMMyy.parse((String)data));
                } else {
                    data = sdfstrddMMyyyy.format(sdfddMMyyyy.parse((String)data));
                }
            }

            data = TimeUtils.buildTimestamp((String)data);
        }

        if (data instanceof Timestamp) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(((Timestamp)data).getTime());
            // Adds to DAY_OF_MONTH with rollover, so adding 3 to the 30th of a 31-day month gives
            // the 2nd of the next month; a negative dias subtracts.
            cal.add(5, dias);
            data = lengthDate == 6 ? sdfddMMyy.format(cal.getTime()) : sdfddMMyyyy.format(cal.getTime());
        }

        return String.valueOf(data);
    }

    @MethodInfo(
            name = "",
            description = "Retorna o dígito C1 do CMC7.",
            arguments = {"CMC7"},
            category = "Outra"
    )
    public static int getC1(Object cmc7) {
        // Non-digits are stripped first, so a band typed with separators still validates. An
        // invalid band makes this method and getC2 and getC3 return -1.
        String cmc7Str = String.valueOf(cmc7).replaceAll("\\D", "");
        if (CMC7Helper.ehBandaValida(cmc7Str)) {
            String banco = StringUtils.copy(cmc7Str, 1, 3);
            String agencia = StringUtils.copy(cmc7Str, 4, 4);
            String comp = StringUtils.copy(cmc7Str, 9, 3);
            // The C1 check digit is the modulo-11 digit of compensation, bank and agency
            // concatenated in that order.
            return CMC7Helper.getDVModulo11(comp + banco + agencia);
        } else {
            return -1;
        }
    }

    @MethodInfo(
            name = "",
            description = "Retorna o dígito C2 do CMC7.",
            arguments = {"CMC7"},
            category = "Outra"
    )
    public static int getC2(Object cmc7) {
        String cmc7Str = String.valueOf(cmc7).replaceAll("\\D", "");
        if (CMC7Helper.ehBandaValida(cmc7Str)) {
            String conta = StringUtils.copy(cmc7Str, 20, 10);
            return CMC7Helper.getDVModulo11(conta);
        } else {
            return -1;
        }
    }

    @MethodInfo(
            name = "",
            description = "Retorna o dígito C3 do CMC7.",
            arguments = {"CMC7"},
            category = "Outra"
    )
    public static int getC3(Object cmc7) {
        String cmc7Str = String.valueOf(cmc7).replaceAll("\\D", "");
        if (CMC7Helper.ehBandaValida(cmc7Str)) {
            String cheque = StringUtils.copy(cmc7Str, 12, 6);
            return CMC7Helper.getDVModulo11(cheque);
        } else {
            return -1;
        }
    }

    @MethodInfo(
            name = "",
            description = "Cód.Imp, tipo X (B=Base|A=Aliq|V=Valor)",
            arguments = {"codImp", "tipo"},
            category = "Outra"
    )
    public static double valorImposto(int codImp, String tipo) throws Exception {
        // The note number must have been stored as a BigDecimal by the caller. Without it the
        // function fails with a registered CORE_E05187 error.
        BigDecimal nuNotaParaImposto = (BigDecimal)ThreadProperties.getThreadProperty("NUNOTA_PARA_IMPOSTO");
        if (nuNotaParaImposto == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05187", new Exception("A função 'valorImposto' foi utilizada fora de contexto."));
        } else {
            JdbcWrapper jdbc = null;

            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql queImn = new NativeSql(jdbc);
                queImn.appendSql(" SELECT SUM(N.VALOR) AS VALOR, ");
                queImn.appendSql("    SUM(N.BASE) AS BASE, ");
                // ALIQUOTA is derived from the sums, so a total VALOR of 18 over a total BASE of
                // 100 gives 18.
                queImn.appendSql("    SUM(N.VALOR) / SUM(N.BASE) * 100 AS ALIQUOTA ");
                queImn.appendSql(" FROM TGFIMN N ");
                queImn.appendSql(" WHERE N.NUNOTA = :NUNOTA ");
                queImn.appendSql(" AND N.CODIMP = :CODIMP ");
                queImn.setNamedParameter("NUNOTA", nuNotaParaImposto);
                queImn.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
                ResultSet rset = null;

                try {
                    rset = queImn.executeQuery();
                    // An aggregate query without GROUP BY returns one row even when nothing
                    // matches; its SQL NULL sums read as 0.0 through getDouble.
                    if (rset.next()) {
                        // The tipo code is case-sensitive: B returns BASE, A returns ALIQUOTA, V
                        // returns VALOR, and any other code returns 0.0.
                        if ("B".equals(tipo)) {
                            double base = rset.getDouble("BASE");
                            return base;
                        }

                        if ("A".equals(tipo)) {
                            double aliquota = rset.getDouble("ALIQUOTA");
                            return aliquota;
                        }

                        if (!"V".equals(tipo)) {
                            double tipoDesconhecido = 0.0;
                            return tipoDesconhecido;
                        }

                        double valor = rset.getDouble("VALOR");
                        return valor;
                    }
                } finally {
                    // The result set is closed here, before the outer finally closes the JDBC
                    // session.
                    JdbcUtils.closeResultSet(rset);
                }

                double semResultado = 0.0;
                return semResultado;
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    @MethodInfo(
            name = "",
            description = "Converte string para letras minúsculas",
            arguments = {"x"},
            category = "Outra"
    )
    public static String lower(String x) throws Exception {
        return x == null ? null : x.toLowerCase();
    }

    @MethodInfo(
            name = "",
            description = "Converte uma string para letras maiúsculas",
            arguments = {"x"},
            category = "Outra"
    )
    public static String upper(String x) throws Exception {
        return x == null ? null : x.toUpperCase();
    }

    /**
     * Resolves the price table's unique number valid at data, then reads the product price from it
     * through obtemPreco3. Number arguments are truncated by intValue, so a codProd of 12.9
     * queries product 12.
     */
    @MethodInfo(
            name = "",
            description = "CodTab, CodProd, Data, CodLocal, Controle",
            arguments = {"codTab", "codProd", "data", "codLocal", "controle"},
            category = "Outra"
    )
    public static double preco(Number codTab, Number codProd, Timestamp data, Number codLocal, String controle) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(jdbc, data, BigDecimal.valueOf(codTab.intValue()));
            BigDecimal preco = ComercialUtils.obtemPreco3(jdbc, nuTab, BigDecimal.valueOf(codProd.intValue()), BigDecimal.valueOf(codLocal.intValue()), data, controle);
            return preco.doubleValue();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @MethodInfo(
            name = "",
            description = "CodTab, CodProd, Data, CodLocal",
            arguments = {"codTab", "codProd", "data", "codLocal"},
            category = "Outra"
    )
    public static double preco(Number codTab, Number codProd, Timestamp data, Number codLocal) throws Exception {
        // The shorter overloads fill in defaults: controle as a single space, codLocal as 0, and
        // data as TimeUtils.getNow().
        return preco(codTab, codProd, data, codLocal, " ");
    }

    @MethodInfo(
            name = "",
            description = "CodTab, CodProd, Data",
            arguments = {"codTab", "codProd", "data"},
            category = "Outra"
    )
    public static double preco(Number codTab, Number codProd, Timestamp data) throws Exception {
        return preco(codTab, codProd, data, 0, " ");
    }

    @MethodInfo(
            name = "",
            description = "CodTab, CodProd",
            arguments = {"codTab", "codProd"},
            category = "Outra"
    )
    public static double preco(Number codTab, Number codProd) throws Exception {
        return preco(codTab, codProd, TimeUtils.getNow(), 0, " ");
    }

    @MethodInfo(
            name = "",
            description = "Retira os caracteres especiais de uma string",
            arguments = {"texto"},
            category = "Outra"
    )
    public static String fTiraCar(String texto) throws Exception {
        if (texto != null) {
            // Each character outside ASCII letters and digits becomes a space rather than being
            // removed, so the length is preserved and "São" becomes "S o".
            texto = texto.replaceAll("[^a-zA-Z0-9]", " ");
        }

        return texto;
    }

    @MethodInfo(
            name = "",
            description = "Substitui stringToFind em source por stringToReplace",
            arguments = {"source", "stringToFind", "stringToReplace"},
            category = "Outra"
    )
    public static String SUBSTITUI(String source, String stringToFind, String stringToReplace) {
        // Matches literal text, not a regex. For example, "aaa" with find "a" and replace "ab"
        // matches at 0, 2 and 4 and yields "ababab".
        StringBuffer buf = new StringBuffer(source);

        int startSearch;
        int foundIndex;
        // continua a busca depois do texto inserido, para nao substituir de novo o que ja foi trocado
        for(startSearch = 0; (foundIndex = buf.toString().indexOf(stringToFind, startSearch)) != -1; startSearch = foundIndex + stringToReplace.length()) {
            buf.delete(foundIndex, foundIndex + stringToFind.length());
            buf.insert(foundIndex, stringToReplace);
        }

        return buf.toString();
    }
}
