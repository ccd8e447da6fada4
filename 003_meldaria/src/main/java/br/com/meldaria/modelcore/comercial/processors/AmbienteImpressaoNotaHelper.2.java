package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.resources.LoaderSql;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import javax.jms.MessageFormatException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private EntityFacade dwfEntityFacade;
    // Query da TGFSER
    private StringBuffer tgfser;

    // Query da TGFITE com os blocos
    private StringBuffer tgfite;

    // Query original da TGFITE sem os blocos, para regerar sempre que necessário
    private StringBuffer tgfiteOrigem;

    // Query da TGFMP com os blocos
    private StringBuffer tgfmp;

    private StringBuffer tgfiteAgrupaProd;

    private StringBuffer tgfiteLocal;

    private StringBuffer tgfiteControle;

    private TextPlainProcessor.PreparedTextPlain pTextPlain;
    private boolean icmsPanasMps;
    private int tamLinhaObsImpressao = 0;
    private int ordem;

    /**
     * Reads the whole classpath resource into one string and fails with IllegalArgumentException
     * when it is absent. ISO-8859-1 is one byte per character, so decoding each 1024-byte chunk
     * separately cannot split a character across chunks.
     */
    private String loadSql(Class baseClass, String resourcePath) throws Exception {
        InputStream inStream = baseClass.getResourceAsStream(resourcePath);
        StringBuffer sqlBuf = new StringBuffer();

        if (inStream == null) {
            throw new IllegalArgumentException("Arquivo de SQL não encontrado: " + baseClass.getName() + " -> "
                    + resourcePath);
        }

        byte[] buf = new byte[1024];

        int readen = 0;
        // The loop ends when read returns 0 or -1.
        while ((readen = inStream.read(buf)) > 0) {
            sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
        }

        return sqlBuf.toString();
    }

    /**
     * Needs topVO and pTextPlain set beforehand. The kit and MP placeholders are filled the same
     * way in all five item/MP queries, so every listing filters items alike. An empty or "P"
     * TIPOIMPKIT leaves the kit placeholder as loaded.
     */
    private void carregaQuerysOriginais() throws Exception {
        tgfiteOrigem = new StringBuffer(loadSql(LoaderSql.class, "tgfiteOrigem.sql"));

        tgfser = new StringBuffer(loadSql(LoaderSql.class, "tgfser.sql"));

        tgfmp = new StringBuffer(loadSql(LoaderSql.class, "tgfmp.sql"));

        tgfiteAgrupaProd = new StringBuffer(loadSql(LoaderSql.class, "tgfiteAgrupaProd.sql"));

        tgfiteLocal = new StringBuffer(loadSql(LoaderSql.class, "tgfiteLocal.sql"));

        tgfiteControle = new StringBuffer(loadSql(LoaderSql.class, "tgfiteControle.sql"));

        String tipImpKit = topVO.asString("TIPOIMPKIT");

        if (!StringUtils.isEmpty(tipImpKit) && !"P".equals(tipImpKit)) {

            if ("K".equals(tipImpKit)) {

                // Kit mode "K" drops items whose USOPROD is 'D'.
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteOrigem, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteAgrupaProd, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteLocal, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteControle, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfmp, true);

            } else if ("C".equals(tipImpKit)) {

                // Mode "C" drops items that are the origin of a TGFVAR link inside the same note
                // (NUNOTAORIG = NUNOTA).
                StringBuffer strIsKit = new StringBuffer();
                strIsKit.append("AND NOT EXISTS( SELECT 1");
                strIsKit.append(" FROM TGFVAR VAR");
                strIsKit.append(" WHERE VAR.NUNOTA = I.NUNOTA");
                strIsKit.append(" AND VAR.NUNOTAORIG = VAR.NUNOTA");
                strIsKit.append(" AND VAR.SEQUENCIAORIG = I.SEQUENCIA)");

                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteOrigem, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteAgrupaProd, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteLocal, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteControle, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfmp, true);

            } else if ("T".equals(tipImpKit)) {
            }
        }

        // When MP printing is on, items with USOPROD 'M' are left out of the item queries.
        if (pTextPlain.getImprimeMP()) {
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteOrigem, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteAgrupaProd, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteLocal, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteControle, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfmp, true);
        }

        // tgfite starts as a copy taken after the substitutions, so rebuilding it from
        // tgfiteOrigem keeps the kit and MP filters while tgfiteOrigem itself stays unchanged.
        tgfite = new StringBuffer(tgfiteOrigem);
    }

    /**
     * Publishes the columns of each related row under its own namespace. A null key on the header
     * is sent as zero.
     */
    private void carregaVariaveisComNameSpace() throws Exception {
        variaveisComNameSpace("SELECT * FROM TGFCAB WHERE NUNOTA = ?", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA")},
                "TGFCAB");
        variaveisComNameSpace("SELECT * FROM TCSCON WHERE NUMCONTRATO = ?", new Object[]{cabVO
                .asBigDecimalOrZero("NUMCONTRATO")}, "TCSCON");
        variaveisComNameSpace("SELECT * FROM TSIEMP WHERE CODEMP = ?", new Object[]{cabVO.asBigDecimalOrZero("CODEMP")},
                "TSIEMP");
        variaveisComNameSpace("SELECT * FROM TGFFIN WHERE NUNOTA = ?", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA")},
                "TGFFIN");
        variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARC")}, "TGFPAR");
        variaveisComNameSpace("SELECT * FROM TGFCPL WHERE CODPARC = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARC")}, "TGFCPL");
        variaveisComNameSpace("SELECT * FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODCONTATO")}, "TGFCTT");
        variaveisComNameSpace("SELECT * FROM TGFNCT WHERE NUNOTA = ?", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA")},
                "TGFNCT");
        variaveisComNameSpace("SELECT * FROM TGFOBS WHERE CODOBSPADRAO = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODOBSPADRAO")}, "TGFOBS");
        variaveisComNameSpace("SELECT * FROM TSICUS WHERE CODCENCUS = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODCENCUS")}, "TSICUS");
        variaveisComNameSpace("SELECT * FROM TCSPRJ WHERE CODPROJ = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPROJ")}, "TCSPRJ");
        // TGFTOP and TGFTPV are matched on code plus the DHALTER version stored on the header, not
        // on the code alone.
        variaveisComNameSpace("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? AND DHALTER = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER")}, "TGFTOP");
        variaveisComNameSpace("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODTIPVENDA"), cabVO.asTimestamp("DHTIPVENDA")}, "TGFTPV");
        variaveisComNameSpace("SELECT * FROM TGFVEN WHERE CODVEND = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODVEND")}, "TGFVEN");
        // Reads TGFPAR again with the carrier code under "QUETRANSP", so the carrier's fields do
        // not overwrite the partner's "TGFPAR" variables.
        variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARCTRANSP")}, "QUETRANSP");
    }

    /**
     * Sets varObservacao1 through varObservacao12 to a blank string padded to
     * tamLinhaObsImpressao. For example, "OBS" clears OBS1 to OBS12.
     */
    private void clearObservacao(String varObservacao) throws Exception {
        String s = StringUtils.padr("", tamLinhaObsImpressao);

        for (int i = 1; i <= 12; i++) {
            env.putVariable(varObservacao + i, s);
        }

    }

    /**
     * Looks up the ICMS rate and base reduction for the item's product and company. Rows are
     * sorted by P.PRIORIDADE and only the first is used. With no match, both values are zero.
     */
    private DadosAliquota getAliquota(ResultSet rsItem) throws Exception {
        DadosAliquota dadosAliquota = new DadosAliquota();

        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            final DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                    "Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});
            final DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                    "Empresa", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP"))});
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT");
            buf.append(" I.CODTRIB,");
            buf.append(" I.ALIQUOTA AS ALIQ,");
            buf.append(" I.REDBASE,");
            buf.append(" I.ALIQFRETE,");
            buf.append(" I.REDBASEFRETE,");
            buf.append(" I.MARGLUCRO,");
            buf.append(" I.ALIQSUBTRIB,");
            buf.append(" P.PRIORIDADE,");
            buf.append("  I.CODOBSPADRAO AS CODOBS,");
            buf.append(" I.REPREDBASE");

            buf.append(" FROM TGFICM I, TGFPRI P");
            buf.append(" WHERE I.UFORIG = :CODUFORIG");
            buf.append("  AND I.UFDEST = :CODUFDEST");
            buf.append(" AND I.TIPRESTRICAO = P.TIPRESTRICAO1");
            buf.append(" AND I.TIPRESTRICAO2 = P.TIPRESTRICAO2");
            // Each rule pairs two restrictions. Type 'S' accepts any code, and the other types
            // must match the bound value.
            buf.append(" AND ( (I.TIPRESTRICAO = 'P' AND I.CODRESTRICAO = :CODPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'G' AND I.CODRESTRICAO = :CODGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'T' AND I.CODRESTRICAO = :CODTIPPARC) OR");
            buf.append(" (I.TIPRESTRICAO = 'O' AND I.CODRESTRICAO = :CODTIPOPER) OR");
            buf.append(" (I.TIPRESTRICAO = 'C' AND I.CODRESTRICAO = :CIDORIGEM) OR");
            buf.append(" (I.TIPRESTRICAO = 'D' AND I.CODRESTRICAO = :CIDDESTINO) OR");
            buf.append(" (I.TIPRESTRICAO = 'I' AND I.CODRESTRICAO = :GIPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'J' AND I.CODRESTRICAO = :GIGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'R' AND I.CODRESTRICAO = :TARENRO) OR");
            buf.append(" (I.TIPRESTRICAO = 'S') )");
            buf.append(" AND ( (I.TIPRESTRICAO2 = 'P' AND I.CODRESTRICAO2 = :CODPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'G' AND I.CODRESTRICAO2 = :CODGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'T' AND I.CODRESTRICAO2 = :CODTIPPARC) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'O' AND I.CODRESTRICAO2 = :CODTIPOPER) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'C' AND I.CODRESTRICAO2 = :CIDORIGEM) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'D' AND I.CODRESTRICAO2 = :CIDDESTINO) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'I' AND I.CODRESTRICAO2 = :GIPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'J' AND I.CODRESTRICAO2 = :GIGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'R' AND I.CODRESTRICAO2 = :TARENRO) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'S') )");
            buf.append(" ORDER BY P.PRIORIDADE");

            sql.setNamedParameter("CODUFORIG", cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
            sql.setNamedParameter("CODUFDEST", cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
            sql.setNamedParameter("CODPROD", produtoVO.asBigDecimalOrZero("CODPROD"));
            sql.setNamedParameter("CODGRUPOPROD", produtoVO.asBigDecimalOrZero("CODGRUPOPROD"));
            sql.setNamedParameter("GIPROD", produtoVO.asBigDecimalOrZero("GRUPOICMS"));
            sql.setNamedParameter("GIGRUPOPROD", produtoVO.asBigDecimalOrZero("GrupoProduto.GRUPOICMS"));
            // CODTIPPARC, CODTIPOPER and TARENRO are bound to zero, so rules of those types match
            // only when their restriction code is 0.
            sql.setNamedParameter("CODTIPPARC", BigDecimalUtil.ZERO_VALUE);
            sql.setNamedParameter("CODTIPOPER", BigDecimalUtil.ZERO_VALUE);
            sql.setNamedParameter("TARENRO", BigDecimalUtil.ZERO_VALUE);
            sql.setNamedParameter("CIDORIGEM", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));
            sql.setNamedParameter("CIDDESTINO", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));

            ResultSet rset = sql.executeQuery(buf);
            if (rset.next()) {
                dadosAliquota.aliq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ALIQ"));
                dadosAliquota.redBase = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("REDBASE"));
            } else {
                dadosAliquota.aliq = BigDecimal.ZERO;
                dadosAliquota.redBase = BigDecimal.ZERO;
            }
        } finally {
            // The JDBC session is closed even when a lookup or the query throws.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return dadosAliquota;
    }

    /**
     * Starts from the product's own CODIPI, with zero when it is null. When icmsPanasMps is set,
     * it takes the CODIPI of the origin item linked by TGFVAR within the same note instead. Only
     * the first row counts, and with no link the product's value stays.
     */
    private BigDecimal getCodIpi(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) throws Exception {

        JdbcWrapper jdbc = null;

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                new Object[]{codProd});

        BigDecimal codIpi = BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimalOrZero("CODIPI"));

        if (icmsPanasMps) {
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbc);

                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT PRO.CODIPI");
                buf.append(" FROM TGFVAR VAR");
                buf.append(" , TGFITE ITE");
                buf.append(" , TGFPRO PRO");
                buf.append(" WHERE VAR.NUNOTA = :NUNOTA");
                buf.append(" AND VAR.NUNOTAORIG = :NUNOTA");
                buf.append(" AND VAR.SEQUENCIA = :SEQUENCIA");
                buf.append(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA");
                buf.append(" AND ITE.NUNOTA = :NUNOTA");
                buf.append(" AND ITE.CODPROD = PRO.CODPROD");

                sql.setNamedParameter("NUNOTA", nuNota);
                sql.setNamedParameter("SEQUENCIA", sequencia);

                ResultSet rset = sql.executeQuery(buf);

                if (rset.next()) {
                    codIpi = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODIPI"));
                }

            } finally {
                if (jdbc != null) {
                    jdbc.closeSession();
                }
            }
        }

        return codIpi;
    }

    /**
     * Returns the value whose change starts a new group for the chosen ordem. A null value becomes
     * "" so that consecutive rows can be compared without null checks.
     */
    private Object getValorCampoQuebra(ResultSet rs) throws Exception {
        Object obj = null;
        switch (this.ordem) {
            case 2:
                obj = rs.getObject("LOCALIZACAO");
                break;
            case 4:
                // With kit resale, the group is a Boolean: false for 'D' items and true for all
                // others.
                if (temKitRevenda()) {
                    obj = !("D".equals(rs.getString("USOPROD")));
                } else {
                    obj = rs.getObject("CODGRUPOPROD");
                }
                break;
            case 5:
            // Orders 5 and 7 both break on the origin location.
            case 7:
                obj = rs.getObject("CODLOCALORIG");
                break;
            case 6:
                obj = rs.getObject("CODEXEC");
                break;
            case 8:
                obj = rs.getObject("DESCMAX");
                break;
            default:
                // Any other ordem cannot be grouped and aborts the print.
                throw new MessageFormatException(
                        "Para quebrar por grupo é necessário que a ordem escolhida seja 2, 4, 5, 6, 7 ou 8!");
        }
        if (obj == null) {
            obj = "";
        }
        return obj;
    }

    /**
     * Both fields are non-null after getAliquota, with zero standing in for a missing rule or
     * column.
     */
    private class DadosAliquota {
        BigDecimal aliq;
        BigDecimal redBase;
    }

}
