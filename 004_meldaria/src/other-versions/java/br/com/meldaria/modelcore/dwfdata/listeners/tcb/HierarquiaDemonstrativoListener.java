/*
 * Maintains a tree of rows in TCBDMT whose CODDMT is a dotted code such as "1.2.3". On insert, and
 * on updates touching CODDMT, ANALITICO, ATIVO or AGRUPDLPA, it derives GRAU from the number of
 * segments, builds the parent code from the first GRAU-1 segments, checks that the parent exists
 * and is not analytic, and stores it in CODDMTPAI, with PAI_DE_TODOS marking the root. Deletes,
 * and some updates, are refused while other rows name this one as their parent. Each handler opens
 * a JDBC session into the shared jdbc field and closes it in finally, and the query helpers read
 * that field, so they work only inside a handler. modifingFields is set only by beforeUpdate, and
 * validacoes relies on it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Classe que responsavel por validar a hierarquia dos demonstrativo.
 *
 */
public class HierarquiaDemonstrativoListener extends PersistenceEventAdapter {

    /**
     * Sentinel stored in CODDMTPAI for a row without a parent. buscaAnalitico returns this same
     * constant when no parent applies.
     */
    private final static String PAI_DE_TODOS = "-999999999";
    private final static int DMPL_DLPA = 3;

    /**
     * Shared by every handler and helper, and replaced at the start of each handler.
     */
    private JdbcWrapper jdbc;
    private ModifingFields modifingFields;


    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        this.jdbc = this.openSessionJdbc();
        try {
            final DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();
            final int grau = this.calculaGrau(hierarquiaDemonsVO.asString("CODDMT"));
            // The level-one uniqueness check applies only to CODTDM 2 and is skipped when the VO
            // carries an EDITARDRE property.
            if (grau == 1 && hierarquiaDemonsVO.asBigDecimal("CODTDM").compareTo(BigDecimal.valueOf(2L)) == 0 && !hierarquiaDemonsVO.containsProperty("EDITARDRE")) {
                this.validaNivelUm(hierarquiaDemonsVO);
            }
            // GRAU must be set before buscaPai, which reads it back from the VO to decide how many
            // segments the parent keeps.
            hierarquiaDemonsVO.setProperty("GRAU", BigDecimal.valueOf(grau));
            final String codDmtPai = this.buscaPai(hierarquiaDemonsVO);
            hierarquiaDemonsVO.setProperty("CODDMTPAI", codDmtPai);
            if (PAI_DE_TODOS.equals(hierarquiaDemonsVO.asString("CODDMTPAI")) && hierarquiaDemonsVO.asInt("GRAU") != 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03895",
                        new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
            }
        } finally {
            JdbcWrapper.closeSession(this.jdbc);
        }
    }


    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        this.jdbc = this.openSessionJdbc();
        try {
            this.modifingFields = event.getModifingFields();
            final DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();
            // Other changes, such as one to DESCRDMT alone, skip all derivation and checks.
            if (this.modifingFields.isModifingAny("CODDMT,ANALITICO,ATIVO,AGRUPDLPA")) {
                // Without a CODDMT change, GRAU keeps its stored value, but the parent is still
                // looked up again and validacoes still runs.
                if (this.modifingFields.isModifing("CODDMT")) {
                    final int grau = this.calculaGrau(hierarquiaDemonsVO.asString("CODDMT"));
                    if (grau == 1 && hierarquiaDemonsVO.asBigDecimal("CODTDM").compareTo(BigDecimal.valueOf(2L)) == 0 && !hierarquiaDemonsVO.containsProperty("EDITARDRE")) {
                        this.validaNivelUm(hierarquiaDemonsVO);
                    }
                    hierarquiaDemonsVO.setProperty("GRAU", BigDecimal.valueOf(grau));
                }
                final String codDmtPai = this.buscaPai(hierarquiaDemonsVO);
                hierarquiaDemonsVO.setProperty("CODDMTPAI", codDmtPai);
                this.validacoes(hierarquiaDemonsVO);
            }
        } finally {
            JdbcWrapper.closeSession(this.jdbc);
        }

    }


    public void beforeDelete(final PersistenceEvent event) throws Exception {
        this.jdbc = this.openSessionJdbc();
        try {
            final DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();
            // Refused while any row of the same CODEMP and CODTDM lists this CODDMT as its parent,
            // so the children must be removed first.
            if (this.temFilhos(hierarquiaDemonsVO)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03896",
                        new Exception(I18nServerSideBundle.getString("errTemFilhos", HierarquiaDemonstrativoListener.class)));
            }
        } finally {
            JdbcWrapper.closeSession(this.jdbc);
        }

    }


    private void validacoes(final DynamicVO vo) throws Exception {
        // An update that also touches AGRUPDLPA or DESCRDMT skips these checks.
        if (!this.modifingFields.isModifingAny("AGRUPDLPA,DESCRDMT")) {
            if (PAI_DE_TODOS.equals(vo.asString("CODDMTPAI")) && vo.asInt("GRAU") != 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03897",
                        new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
            }
            // Reaching here with children means CODDMT, ANALITICO or ATIVO changed on a parent
            // row, and every such update is refused. The message differs only by whether ATIVO was
            // among the changes.
            if (this.temFilhos(vo)) {
                if (this.modifingFields.isModifing("ATIVO")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03899",
                            new Exception(I18nServerSideBundle.getString("errDeveSerAtivo", HierarquiaDemonstrativoListener.class)));
                } else {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03898",
                            new Exception(I18nServerSideBundle.getString("errDeveSerSintetico", HierarquiaDemonstrativoListener.class)));
                }
            }
        }
    }


    /**
     * Counts the dot-separated segments after dropping one trailing dot: "1.2.3." becomes "1.2.3",
     * splits into three parts and gives 3. A code of "1", a null code or an empty code gives 1.
     */
    private int calculaGrau(final String codHierarquia) {
        int grau = 1;
        if (!StringUtils.isEmpty(codHierarquia)) {
            String aux = codHierarquia;
            if (".".equals(codHierarquia.substring(codHierarquia.length() - 1))) {
                aux = codHierarquia.substring(0, codHierarquia.length() - 1);
            }
            final String[] arrCodHierarquia = aux.replace(".", ",").split(",");
            if (arrCodHierarquia.length > 1) {
                grau = arrCodHierarquia.length;
            }
        }
        return grau;
    }


    private String buscaPai(final DynamicVO hierarquiaDemonsVO) throws Exception {

        final String codHierarquia = hierarquiaDemonsVO.asString("CODDMT");
        final int grau = hierarquiaDemonsVO.asInt("GRAU");
        String codigoPes = null;
        // Only levels above one have a parent to search for. At level one codigoPes stays null and
        // buscaAnalitico returns the root sentinel.
        if (!StringUtils.isEmpty(codHierarquia) && (grau > 0) && (grau != 1)) {
            codigoPes = this.sinteticaX(codHierarquia, (grau - 1));
        }

        /*
         * Caso tenha encontrado o pai (considerando o grau), verificamos se este pai é analítico ou sintético
         * e lançamos a exceção caso seja analítico
         */
        final String analitico = this.buscaAnalitico(hierarquiaDemonsVO, codigoPes, grau);
        if (grau == 1 && analitico != PAI_DE_TODOS) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03901", new Exception("Código já existe."));
        }

        return analitico;
    }


    /**
     * Builds the parent pattern that keeps grau segments. The loop blanks the first grau dots only
     * to find the position of the grau-th one; a fresh copy of the original then keeps everything
     * up to that dot and blanks every non-dot character after it. Example: "1.2.3" with grau 2
     * finds the second dot at index 3, blanks index 4 and returns "1.2. ".
     */
    private String sinteticaX(final String campoFormatado, final int grau) {
        int posicao = 0;
        int tam = campoFormatado.length();
        char[] texto = campoFormatado.toCharArray();
        // -> Faz analitica = Sim.
        for (int i = 1; i <= grau; i++) {
            final String strCampoFormatado = String.copyValueOf(texto);
            posicao = strCampoFormatado.indexOf(".");
            if (posicao > -1) {
                texto[posicao] = ' ';
            }
        }

        // When there are fewer than grau dots, the last indexOf returns -1, posicao becomes 0
        // here, and every non-dot character is blanked.
        posicao++; // -> Vai para próximo a direita após o ultimo '.' encontrado.

        // -> Faz a parte restante Analitica = Não.
        texto = campoFormatado.toCharArray();
        tam = campoFormatado.length();
        for (; posicao < tam; posicao++) {
            if (texto[posicao] != '.') {
                texto[posicao] = ' ';
            }
        }

        // -> Converte vetor de caracteres para String.
        return String.copyValueOf(texto);
    }


    private boolean temFilhos(final DynamicVO hierarquiaDemonsVO) throws Exception {
        boolean temFilhos = false;
        final NativeSql nativeSql = new NativeSql(this.jdbc);
        nativeSql.appendSql(" SELECT CODDMTPAI ");
        nativeSql.appendSql(" FROM TCBDMT ");
        nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
        nativeSql.appendSql(" \t\tAND CODTDM = :CODTDM ");
        nativeSql.appendSql("    \tAND CODDMTPAI = :CODIGO");

        nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
        nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
        nativeSql.setNamedParameter("CODIGO", hierarquiaDemonsVO.asString("CODDMT"));
        final ResultSet rs = nativeSql.executeQuery();
        // Only existence matters, so the first matching row answers true.
        if (rs.next()) {
            temFilhos = true;
        }
        return temFilhos;
    }


    /**
     * Returns the parent's CODDMT rather than its ANALITICO flag, or PAI_DE_TODOS when there is no
     * parent. A missing parent above level one throws, and so does a parent whose ANALITICO is
     * "S".
     */
    private String buscaAnalitico(final DynamicVO hierarquiaDemonsVO, final String sintetica, final int grau) throws Exception {
        String analitico = "";
        if ((sintetica != null) && !StringUtils.isEmpty(sintetica)) {
            final NativeSql nativeSql = new NativeSql(this.jdbc);
            nativeSql.appendSql(" SELECT ");
            nativeSql.appendSql("    \tCODDMT AS CODIGO, ");
            nativeSql.appendSql("    \tANALITICO ");
            nativeSql.appendSql(" FROM TCBDMT ");

            nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
            nativeSql.appendSql(" \t\tAND CODTDM = :CODTDM ");
            nativeSql.appendSql("    \tAND CODDMT = :CODIGO");

            nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
            nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
            // The pattern from sinteticaX is trimmed by acertaGrau before matching, so "1.2. " is
            // searched as "1.2".
            nativeSql.setNamedParameter("CODIGO", this.acertaGrau(sintetica));

            final ResultSet rs = nativeSql.executeQuery();
            if (!rs.next()) {
                analitico = PAI_DE_TODOS;
                if (grau > 1) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03902",
                            new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
                }
            } else {
                analitico = rs.getString("CODIGO");
                if ("S".equals(rs.getString("ANALITICO"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03903",
                            new Exception(I18nServerSideBundle.getString("errPaiAnalitico", HierarquiaDemonstrativoListener.class)));
                }
            }
        } else {
            analitico = PAI_DE_TODOS;
            if (grau > 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03902",
                        new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
            }
        }
        return analitico;
    }


    /**
     * Drops one trailing dot from the trimmed text and cuts the untrimmed string to that length.
     * Because sinteticaX pads only at the right, "1.2. " trims to "1.2." and yields its first
     * three characters, "1.2". A blank input yields "".
     */
    private String acertaGrau(final String conta) {
        String result = "";
        final char[] arrConta = conta.trim().toCharArray();
        if ((arrConta.length > 0) && !StringUtils.isEmpty(conta)) {
            if ('.' == arrConta[arrConta.length - 1]) {
                result = conta.substring(0, arrConta.length - 1);
            } else {
                result = conta;
            }
        }
        return result;
    }


    /**
     * Takes the DWF facade's JDBC wrapper and opens its session; each handler pairs this with
     * JdbcWrapper.closeSession in finally.
     */
    private JdbcWrapper openSessionJdbc() throws Exception {
        final JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        return jdbc;
    }


    private void validaNivelUm(final DynamicVO vo) throws Exception {
        final boolean alterarEstruturaDre = MGECoreParameter.getParameterAsBoolean("contab.alterar.estrutura.dre.j150");
        // With this parameter off, any number of level-one rows is allowed.
        if (alterarEstruturaDre) {
            final NativeSql sql = new NativeSql(this.jdbc);
            ResultSet rs = null;
            try {
                // Looks for another level-one row of CODTDM 2 in the same company. Excluding the
                // current CODDMT lets a row be saved again without clashing with itself.
                sql.appendSql(" SELECT 1 ");
                sql.appendSql(" FROM TCBDMT ");
                sql.appendSql(" WHERE CODEMP = :CODEMP");
                sql.appendSql(" AND GRAU = 1");
                sql.appendSql(" AND CODTDM = 2");
                sql.appendSql(" AND CODDMT != :CODDMT");
                sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
                sql.setNamedParameter("CODDMT", vo.asString("CODDMT"));
                rs = sql.executeQuery();
                if (rs.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06989", new Exception("DRE/DRA já possui uma conta de nível 1"));
                }
            } finally {
                // Statement and result set are released in finally, so they are freed even when
                // the error is thrown.
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rs);
            }
        }
    }
}
