/*
 * Helpers for EFD Contribuições register records held as DynamicVO: they prepare a record before
 * it is saved, read fields as display strings, block changes when the parent file is confirmed,
 * and delete child records. Child removal first counts matching rows with native SQL on table
 * TGFEFDC plus the register code. Only then does it delete through a finder on entity
 * EFDContribuicoesReg plus the same code. Both steps filter by CODEMP, DTREF and extra columns
 * described by ParamsBean entries. The nested interfaces hold the type codes, block letters and
 * register codes used with these methods.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesUtil {

    /**
     * Table-name prefix; the register code is appended directly, so registro "C100" queries table
     * TGFEFDCC100.
     */
    public static final String TABELA_PAI = "TGFEFDC";
    /**
     * Entity-name prefix joined the same way, so registro "C100" removes through entity
     * EFDContribuicoesRegC100.
     */
    public static final String ENTIDADE_PAI = "EFDContribuicoesReg";
    /**
     * Added to the number of map entries to size the finder argument array in
     * removerRegistroFilho; with the default single-entry map the array gets 3 + 1 = 4 slots.
     */
    public static final int QTD_PK_REGISTRO_NIVEL_1 = 3;

    /**
     * Passes null values, so the CHAVE property is not touched.
     */
    public static void preencherRegistroEFDContribuicoes(DynamicVO efdContribuicoesRegistroVO, String registro, JdbcWrapper jdbc) throws Exception {
        preencherRegistroEFDContribuicoes(efdContribuicoesRegistroVO, registro, jdbc, null);
    }

    /**
     * The order matters: validation runs first, so a confirmed file throws before anything is set.
     * REGISTRO is filled only when empty, so a code already on the VO is kept. CHAVE is built only
     * when values has at least one element.
     */
    public static void preencherRegistroEFDContribuicoes(DynamicVO efdContribuicoesRegistroVO, String registro, JdbcWrapper jdbc, String[] values) throws Exception {
        resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegistroVO);

        if (StringUtils.isEmpty(efdContribuicoesRegistroVO.asString("REGISTRO"))) {
            efdContribuicoesRegistroVO.setProperty("REGISTRO", registro);
        }

        if (values != null && values.length > 0) {
            populaCampoChave(efdContribuicoesRegistroVO, values);
        }
    }

    /**
     * Joins the values with ";" and drops the separator the loop leaves at the end. For example,
     * {"1", "A"} becomes "1;A;" and then "1;A". A null element is concatenated as the text "null".
     */
    private static void populaCampoChave(DynamicVO efdContribuicoesRegistroVO, String[] values) {
        String chave = "";
        for (int i = 0; i < values.length; i++) {
            chave += values[i] + ";";
        }

        if (StringUtils.isEmpty(chave)) {
            return;
        }

        // With one or more elements the string always ends in ";", so removing the last character
        // removes exactly that separator.
        chave = chave.substring(0, chave.length() - 1);

        efdContribuicoesRegistroVO.setProperty("CHAVE", chave);
    }

    /**
     * Calls validarArquivoConfirmado before changing anything. It then marks the record as typed
     * (DIGITADO = "S") unless that flag is already "S" or the VO carries a PROCESSADO property, in
     * which case DIGITADO keeps its current value.
     */
    public static void resolverEdicaoRegistroEFDContribuicoes(DynamicVO efdContribuicoesRegistroVO) throws Exception {
        validarArquivoConfirmado(efdContribuicoesRegistroVO);

        if (!"S".equals(efdContribuicoesRegistroVO.asString("DIGITADO")) && !efdContribuicoesRegistroVO.containsProperty("PROCESSADO")) {
            efdContribuicoesRegistroVO.setProperty("DIGITADO", "S");
        }
    }

    /**
     * Returns the timestamp formatted with the pattern dd/MM/yyyy, or an empty string when the
     * field is null; the getter is called twice.
     */
    public static String getStringValueFromTimestampField(DynamicVO newVO, String fieldName) throws Exception {
        return newVO.asTimestamp(fieldName) != null ? StringUtils.formatTimestamp(newVO.asTimestamp(fieldName), "dd/MM/yyyy") : "";
    }

    /**
     * Returns the field's string value passed through StringUtils.getNullAsEmpty.
     */
    public static String getStringValue(DynamicVO newVO, String fieldName) throws Exception {
        return StringUtils.getNullAsEmpty(newVO.asString(fieldName));
    }

    /**
     * Returns an empty string for null; otherwise BigDecimal.toString, which can give scientific
     * notation for some scales (for example 1E+3).
     */
    public static String getStringValueFromBigDecimalField(DynamicVO newVO, String fieldName) throws Exception {
        return newVO.asBigDecimal(fieldName) != null ? newVO.asBigDecimal(fieldName).toString() : "";
    }

    /**
     * Loads the parent EFDContribuicoes entity by its primary key (CODEMP, DTREF from the register
     * VO). If ARQCONFIRMADO is "S", it registers error CORE_E06475 through SKError and throws it,
     * which blocks any insert, edit or delete.
     */
    public static void validarArquivoConfirmado(DynamicVO efdContribuicoesRegistroVO) throws Exception {
        DynamicVO efdContribuicoesVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EFDContribuicoes", new Object[]{efdContribuicoesRegistroVO.asBigDecimal("CODEMP"), efdContribuicoesRegistroVO.asTimestamp("DTREF")});
        if ("S".equals(efdContribuicoesVO.asString("ARQCONFIRMADO")))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06475", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo como confirmado em Outras Opções"));

    }

    /**
     * Default filter for child rows: the child column REGNIV1 must equal the parent's REGISTRO,
     * read as a string. It goes in the map under key 1.
     */
    public static void removerRegistroFilho(JdbcWrapper jdbc, DynamicVO efdContribuicoesRegVO, String registro) throws Exception {
        ParamsBean paramRegNiv1 = new ParamsBean();
        paramRegNiv1.fieldNameOrigem = "REGISTRO";
        paramRegNiv1.fieldNameDestino = "REGNIV1";
        paramRegNiv1.typeFieldName = TipoDados.STRING;

        Map<Integer, ParamsBean> mapParametros = new HashMap<>();
        mapParametros.put(1, paramRegNiv1);

        removerRegistroFilho(jdbc, efdContribuicoesRegVO, registro, mapParametros);
    }

    /**
     * Deletes only after existeFilho finds at least one row, so removeByCriteria is skipped when
     * there is nothing to remove. The finder repeats the count's filters, but with the "this."
     * prefix and positional "?" markers. The order of the markers and the values in objParams is
     * kept in step because setFinderParametros adds both in the same loop.
     */
    public static void removerRegistroFilho(JdbcWrapper jdbc, DynamicVO efdContribuicoesRegVO, String registro, Map<Integer, ParamsBean> mapParametros) throws Exception {
        if (!existeFilho(jdbc, efdContribuicoesRegVO, registro, mapParametros)) {
            return;
        }

        StringBuilder where = new StringBuilder();
        where.append("this.CODEMP = ? ");
        where.append("\tAND this.DTREF = ? ");

        // Two slots hold CODEMP and DTREF. Each map entry fills one more slot, starting at index
        // 2.
        Object[] objParams = new Object[QTD_PK_REGISTRO_NIVEL_1 + (mapParametros == null ? 0 : mapParametros.size())];

        setFinderParametros(efdContribuicoesRegVO, mapParametros, where, objParams);

        // The entity name is the prefix plus registro, for example EFDContribuicoesRegC170 for
        // "C170".
        FinderWrapper finderForRemove = new FinderWrapper(ENTIDADE_PAI + registro, where.toString());
        finderForRemove.setFinderArguments(objParams);

        EntityFacadeFactory.getDWFFacade().removeByCriteria(finderForRemove);
    }

    /**
     * Counts rows in TGFEFDC plus registro that match CODEMP, DTREF and every map entry. It
     * returns true only when the count row exists and QTD is above zero.
     */
    public static boolean existeFilho(JdbcWrapper jdbc, DynamicVO efdContribuicoesRegVO, String registro, Map<Integer, ParamsBean> mapParametros) throws Exception {
        boolean existeFilho = false;

        NativeSql queExisteFilho = null;
        ResultSet rsetExisteFilho = null;

        try {
            queExisteFilho = new NativeSql(jdbc);

            queExisteFilho.appendSql("SELECT COUNT(1) AS QTD ");
            queExisteFilho.appendSql("FROM " + TABELA_PAI + registro + " ");
            queExisteFilho.appendSql("WHERE CODEMP = :CODEMP ");
            queExisteFilho.appendSql("\t  AND DTREF = :DTREF ");

            // Appends one AND clause per map entry to the SQL built above and binds all named
            // parameters, so it must run before executeQuery.
            setNativeSqlParametros(efdContribuicoesRegVO, mapParametros, queExisteFilho);

            rsetExisteFilho = queExisteFilho.executeQuery();
            // For example, QTD 0 gives false and QTD 3 gives true; an empty result set also gives
            // false without reading QTD.
            existeFilho = rsetExisteFilho.next() && (rsetExisteFilho.getBigDecimal("QTD").compareTo(BigDecimal.ZERO) > 0);
        } finally {
            // Runs in the finally block, so the query and the result set are released even when
            // the query or the binding throws.
            NativeSql.releaseResources(queExisteFilho);
            JdbcUtils.closeResultSet(rsetExisteFilho);
        }


        return existeFilho;
    }

    /**
     * Binds CODEMP and DTREF, then adds one clause per entry. Each clause uses a named parameter
     * called after the destination column, and its value is read from the origin field with the
     * getter chosen by typeFieldName. The default entry gives "AND REGNIV1 = :REGNIV1", bound to
     * asString("REGISTRO").
     */
    private static void setNativeSqlParametros(DynamicVO efdContribuicoesRegVO, Map<Integer, ParamsBean> mapParametros, NativeSql query) {
        query.setNamedParameter("CODEMP", efdContribuicoesRegVO.asBigDecimal("CODEMP"));
        query.setNamedParameter("DTREF", efdContribuicoesRegVO.asTimestamp("DTREF"));

        for (Map.Entry<Integer, ParamsBean> map : mapParametros.entrySet()) {
            ParamsBean params = map.getValue();
            query.appendSql("\t  AND " + params.fieldNameDestino + " = :" + params.fieldNameDestino + " ");

            switch (params.typeFieldName) {
                case TipoDados.STRING:
                    query.setNamedParameter(params.fieldNameDestino, efdContribuicoesRegVO.asString(params.fieldNameOrigem));
                    break;
                case TipoDados.BIGDECIMAL:
                    query.setNamedParameter(params.fieldNameDestino, efdContribuicoesRegVO.asBigDecimal(params.fieldNameOrigem));
                    break;
                case TipoDados.TIMESTAMP:
                    query.setNamedParameter(params.fieldNameDestino, efdContribuicoesRegVO.asTimestamp(params.fieldNameOrigem));
                    break;
                default:
                    // An unknown type code registers error CORE_E06476 and throws; the clause for
                    // that entry has already been appended by then.
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06476", new IllegalArgumentException("Tipo de parâmetro inválido. Verifique!"));
            }
        }
    }

    /**
     * Positional counterpart of setNativeSqlParametros. The where clause and objParams are filled
     * side by side, so the n-th "?" after DTREF matches objParams[n + 1]. With the default map,
     * REGNIV1 goes to index 2.
     */
    private static void setFinderParametros(DynamicVO efdContribuicoesRegVO, Map<Integer, ParamsBean> mapParametros, StringBuilder where, Object[] objParams) throws Exception {
        objParams[0] = efdContribuicoesRegVO.asBigDecimal("CODEMP");
        objParams[1] = efdContribuicoesRegVO.asTimestamp("DTREF");

        int nextIndice = 2;

        for (Map.Entry<Integer, ParamsBean> map : mapParametros.entrySet()) {
            ParamsBean params = map.getValue();
            where.append("\t  AND this." + params.fieldNameDestino + " = ? ");


            switch (params.typeFieldName) {
                case TipoDados.STRING:
                    objParams[nextIndice] = efdContribuicoesRegVO.asString(params.fieldNameOrigem);
                    break;
                case TipoDados.BIGDECIMAL:
                    objParams[nextIndice] = efdContribuicoesRegVO.asBigDecimal(params.fieldNameOrigem);
                    break;
                case TipoDados.TIMESTAMP:
                    objParams[nextIndice] = efdContribuicoesRegVO.asTimestamp(params.fieldNameOrigem);
                    break;
                default:
                    // An unknown type code registers error CORE_E06477 and throws.
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06477", new IllegalArgumentException("Tipo de parâmetro inválido. Verifique!"));
            }
            // Advances once per entry, so each entry's value lands right after the previous one.
            nextIndice++;
        }
    }

    /**
     * One extra child filter: fieldNameOrigem is read from the parent VO, fieldNameDestino is the
     * column compared in the child table, and typeFieldName must be one of the TipoDados codes or
     * binding throws.
     */
    public static class ParamsBean {
        public String fieldNameOrigem;
        public String fieldNameDestino;
        public int typeFieldName;
    }

    /**
     * Type codes used by the switches to pick asString, asBigDecimal or asTimestamp for a
     * ParamsBean.
     */
    public interface TipoDados {
        int STRING = 0;
        int BIGDECIMAL = 1;
        int TIMESTAMP = 2;
    }

    /**
     * Block letters kept as one-character strings.
     */
    public interface EFDContribuicoesBloco {
        String BLOCO_0 = "0";
        String BLOCO_1 = "1";
        String BLOCO_9 = "9";
        String BLOCO_A = "A";
        String BLOCO_C = "C";
        String BLOCO_D = "D";
        String BLOCO_F = "F";
        String BLOCO_M = "M";
        String BLOCO_P = "P";

    }

    /**
     * Four-character register codes, each named R plus its code. Passed as registro, any of them
     * forms a table and entity suffix; for example, RC170 gives TGFEFDCC170.
     */
    public interface EFDContribuicoesRegistro {
        String R0000 = "0000";
        String R0001 = "0001";
        String R0035 = "0035";
        String R0100 = "0100";
        String R0110 = "0110";
        String R0111 = "0111";
        String R0120 = "0120";
        String R0140 = "0140";
        String R0145 = "0145";
        String R0150 = "0150";
        String R0190 = "0190";
        String R0200 = "0200";
        String R0205 = "0205";
        String R0206 = "0206";
        String R0208 = "0208";
        String R0400 = "0400";
        String R0450 = "0450";
        String R0500 = "0500";
        String R0600 = "0600";
        String R0900 = "0900";
        String R0990 = "0990";
        String R1001 = "1001";
        String R1010 = "1010";
        String R1011 = "1011";
        String R1020 = "1020";
        String R1100 = "1100";
        String R1300 = "1300";
        String R1500 = "1500";
        String R1700 = "1700";
        String R1900 = "1900";
        String R1990 = "1990";
        String R9001 = "9001";
        String R9900 = "9900";
        String R9990 = "9990";
        String R9999 = "9999";
        String RA001 = "A001";
        String RA010 = "A010";
        String RA100 = "A100";
        String RA110 = "A110";
        String RA111 = "A111";
        String RA120 = "A120";
        String RA170 = "A170";
        String RA990 = "A990";
        String RC001 = "C001";
        String RC010 = "C010";
        String RC100 = "C100";
        String RC110 = "C110";
        String RC111 = "C111";
        String RC120 = "C120";
        String RC170 = "C170";
        String RC175 = "C175";
        String RC180 = "C180";
        String RC181 = "C181";
        String RC185 = "C185";
        String RC188 = "C188";
        String RC190 = "C190";
        String RC191 = "C191";
        String RC195 = "C195";
        String RC198 = "C198";
        String RC199 = "C199";
        String RC380 = "C380";
        String RC381 = "C381";
        String RC385 = "C385";
        String RC395 = "C395";
        String RC396 = "C396";
        String RC400 = "C400";
        String RC405 = "C405";
        String RC481 = "C481";
        String RC485 = "C485";
        String RC489 = "C489";
        String RC490 = "C490";
        String RC491 = "C491";
        String RC495 = "C495";
        String RC499 = "C499";
        String RC500 = "C500";
        String RC501 = "C501";
        String RC505 = "C505";
        String RC509 = "C509";
        String RC600 = "C600";
        String RC601 = "C601";
        String RC605 = "C605";
        String RC609 = "C609";
        String RC860 = "C860";
        String RC870 = "C870";
        String RC990 = "C990";
        String RD001 = "D001";
        String RD010 = "D010";
        String RD100 = "D100";
        String RD101 = "D101";
        String RD105 = "D105";
        String RD111 = "D111";
        String RD200 = "D200";
        String RD201 = "D201";
        String RD205 = "D205";
        String RD209 = "D209";
        String RD500 = "D500";
        String RD501 = "D501";
        String RD505 = "D505";
        String RD509 = "D509";
        String RD600 = "D600";
        String RD601 = "D601";
        String RD605 = "D605";
        String RD990 = "D990";
        String RF001 = "F001";
        String RF010 = "F010";
        String RF100 = "F100";
        String RF111 = "F111";
        String RF120 = "F120";
        String RF129 = "F129";
        String RF130 = "F130";
        String RF139 = "F139";
        String RF200 = "F200";
        String RF205 = "F205";
        String RF210 = "F210";
        String RF500 = "F500";
        String RF509 = "F509";
        String RF510 = "F510";
        String RF525 = "F525";
        String RF550 = "F550";
        String RF559 = "F559";
        String RF560 = "F560";
        String RF600 = "F600";
        String RF990 = "F990";
        String RM001 = "M001";
        String RM100 = "M100";
        String RM110 = "M110";
        String RM115 = "M115";
        String RM200 = "M200";
        String RM400 = "M400";
        String RM410 = "M410";
        String RM500 = "M500";
        String RM510 = "M510";
        String RM515 = "M515";
        String RM600 = "M600";
        String RM800 = "M800";
        String RM810 = "M810";
        String RM990 = "M990";
        String RP001 = "P001";
        String RP010 = "P010";
        String RP100 = "P100";
        String RP199 = "P199";
        String RP200 = "P200";
        String RP990 = "P990";
    }
}
