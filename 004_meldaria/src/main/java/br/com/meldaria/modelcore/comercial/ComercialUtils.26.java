package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.ejb.FinderException;

public class ComercialUtils {
    /**
     * Valida um volume através do código do produto passado. Se o volume não existir para o produto, então lança
     * uma exception. Procura em TGFPRO e em TGFVOA.
     *
     * @param jdbc
     * @param codProd
     * @param codVol
     * @throws Exception
     */
    public static void validarVolumeProduto(JdbcWrapper jdbc, BigDecimal codProd, String codVol, String controle, int validarAtivo) throws Exception {
        NativeSql queValidaVolume = new NativeSql(jdbc);

        queValidaVolume.setReuseStatements(true);
        queValidaVolume.setIdStatementFromCache("ComercialUtils.validarVolumeProduto.query");
        queValidaVolume.appendSql(" SELECT  ");
        queValidaVolume.appendSql(" 1 FROM TGFPRO P ");
        queValidaVolume.appendSql(" WHERE ");
        queValidaVolume.appendSql(" P.CODPROD = :CODPROD ");
        queValidaVolume.appendSql(" AND P.CODVOL = :CODVOL ");
        // Either branch returning any row validates the volume. UNION ALL allows duplicates, and
        // only the presence of a first row is checked.
        queValidaVolume.appendSql(" UNION ALL ");
        queValidaVolume.appendSql(" SELECT 1  ");
        queValidaVolume.appendSql(" FROM TGFVOA V ");
        queValidaVolume.appendSql(" WHERE ");
        queValidaVolume.appendSql(" V.CODPROD = :CODPROD ");
        queValidaVolume.appendSql(" AND V.CODVOL = :CODVOL ");
        // Only level 2 (ValidaVolumeControleAtivo) requires an exact CONTROLE match. Lower levels
        // also accept an alternate volume registered with a blank control.
        if (validarAtivo > TipoValidacaoEnum.ValidaVolumeAtivo.getValue()) {
            queValidaVolume.appendSql(" AND V.CONTROLE = :CONTROLE ");
        } else {
            // aceita o volume sem controle (' ') ou com o controle informado
            queValidaVolume.appendSql(" AND (V.CONTROLE = ' ' OR V.CONTROLE = :CONTROLE) ");
        }
        // The active flag is checked only on TGFVOA rows. A match on the product's own volume in
        // TGFPRO is never filtered by ATIVO or CONTROLE.
        if (validarAtivo > TipoValidacaoEnum.NaoValida.getValue()) {
            queValidaVolume.appendSql(" AND V.ATIVO = 'S'");
        }
        queValidaVolume.setNamedParameter("CODVOL", codVol);
        queValidaVolume.setNamedParameter("CODPROD", codProd);
        // A null or empty control binds as a single blank, so it matches the blank-control rows
        // above.
        queValidaVolume.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(controle) != null ? trimControleEstoque(controle) : " ");

        ResultSet rs = null;
        try {
            rs = queValidaVolume.executeQuery();
            if (!rs.next()) {
                StringBuilder msg = new StringBuilder();
                msg.append("O volume informado '").append(codVol).append(I18nServerSideBundle.getString("naoEValidoParaProd", ComercialUtils.class)).append(codProd)
                        .append("' e controle '").append(controle).append("'.");
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02742", new PersistenceException(msg.toString()));
            }
        } finally {
            // The result set is closed before the statement is released.
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queValidaVolume);
        }
    }

    public static void validarRespSeguro(DynamicVO topVO, DynamicVO segVO) throws Exception {
        String respSeg = segVO.asString("RESPSEG");
        // The check applies only to CODMODDOC 67 (Conhecimento_Transp_Eletronico_Outros_Servicos)
        // with TIPSERVCTE 7 and TIPMODALCTE "1". RESPSEG must then be "4" or "5", or the method
        // throws.
        if (topVO.asInt("CODMODDOC") == 67 && topVO.asInt("TIPSERVCTE") == 7 && "1".equals(topVO.asString("TIPMODALCTE")) && !"4".equals(respSeg) && !"5".equals(respSeg)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02743", new Exception(I18nServerSideBundle.getString("respSegDeveSerEmitOuTomador", ComercialUtils.class)));
        }
    }

    /**
     * Retorna a aliquota interna (forne por uma empresa)
     *
     * @param codEmp
     * @return
     * @throws Exception
     */
    public static BigDecimal getAliquotaInterna(BigDecimal codEmp) throws Exception {
        // The method returns zero when codEmp is null, when no row matches, or when ALIQUOTA is
        // null. Only the first row is read.
        BigDecimal aliquota = BigDecimal.ZERO;
        if (codEmp != null) {
            JdbcWrapper jdbc = null;
            NativeSql sqlAliquota = null;
            ResultSet rsetAliquota = null;
            try {
                // It opens its own connection, and the session is closed in finally.
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                sqlAliquota = new NativeSql(jdbc);
                sqlAliquota.appendSql("SELECT ALIQUOTA ");
                sqlAliquota.appendSql("FROM TGFICM ICM ");
                sqlAliquota.appendSql("   , (SELECT CID.UF AS UFEMP ");
                sqlAliquota.appendSql("\t\t FROM TSIEMP IEMP ");
                sqlAliquota.appendSql("\t\t\t INNER JOIN TSICID CID ON CID.CODCID = IEMP.CODCID ");
                sqlAliquota.appendSql("\t\t WHERE IEMP.CODEMP = :CODEMP) UF ");
                // Origin and destination are both the company's own UF, which selects the internal
                // rate.
                sqlAliquota.appendSql("WHERE ICM.UFORIG = UF.UFEMP ");
                sqlAliquota.appendSql("\t   AND ICM.UFDEST = UF.UFEMP ");
                sqlAliquota.appendSql("\t   AND ICM.TIPRESTRICAO = 'S' ");
                sqlAliquota.appendSql("\t   AND ICM.TIPRESTRICAO2 = 'S' ");

                sqlAliquota.setNamedParameter("CODEMP", codEmp);

                rsetAliquota = sqlAliquota.executeQuery();

                if (rsetAliquota.next()) {
                    aliquota = BigDecimalUtil.getValueOrZero(rsetAliquota.getBigDecimal("ALIQUOTA"));
                }
            } finally {
                NativeSql.releaseResources(sqlAliquota);
                JdbcUtils.closeResultSet(rsetAliquota);
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return aliquota;
    }

    public static boolean usaControleAdicionalEstoquePorEmpresa() throws Exception {
        return (Boolean) MGECoreParameter.getParameter("com.controle.adicional.empresa");
    }

    /**
     * Recupera o tipo de controle de estoque: primeiro em TGFPEM, quando o parametro
     * com.controle.adicional.empresa esta habilitado, e depois em TGFPRO.
     *
     * @throws Exception
     */
    public static String getTipoControleEstoque(BigDecimal codEmp, BigDecimal codProd) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String tipoControleEstoque = null;
        // The result is cached per company and product in the current JapeSession. Without a
        // session every call queries again.
        String cacheKey = "ComercialUtils:getTipoControleEstoque@" + codEmp + "@" + codProd;

        if (JapeSession.hasCurrentSession()) {
            tipoControleEstoque = (String) JapeSession.getProperty(cacheKey);
        }

        // A null cached value cannot be told apart from a miss, so a product whose TIPCONTEST is
        // null is looked up again on each call.
        if (tipoControleEstoque == null) {
            if (usaControleAdicionalEstoquePorEmpresa()) {
                try {
                    // If the company row is missing (FinderException) or its TIPCONTEST is null,
                    // the product's own TIPCONTEST is used.
                    tipoControleEstoque = getTipoControleEstoquePorEmpresaNativeSqlTuning(dwfEntityFacade, codEmp, codProd);
                } catch (FinderException e) {
                    // não faz nada, está ok: não existe o cadastro de estoque por empresa.
                }
            }

            if (tipoControleEstoque == null) {
                try {
                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                    tipoControleEstoque = prodVO.asString("TIPCONTEST");
                } catch (FinderException pException) {
                    // An unknown product surfaces as IllegalArgumentException, not
                    // FinderException.
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05747", new IllegalArgumentException("O produto " + codProd + I18nServerSideBundle.getString("naoExiste", ComercialUtils.class)));
                }
            }

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, tipoControleEstoque);
            }
        }

        return tipoControleEstoque;
    }

    /**
     *
     * @param dwfEntityFacade
     * @param codEmp
     * @param codProd
     * @return
     * @throws Exception
     */
    private static String getTipoControleEstoquePorEmpresaNativeSqlTuning(EntityFacade dwfEntityFacade, BigDecimal codEmp, BigDecimal codProd) throws Exception {
        String tipoControleEstoque = null;

        // The wrapper comes from the facade and is not closed here. Only the statement and result
        // set are released.
        NativeSql ns = new NativeSql(dwfEntityFacade.getJdbcWrapper());
        ResultSet rs = null;
        try {
            rs = ns.executeQuery(" SELECT TIPCONTEST FROM TGFPEM WHERE CODEMP = ? AND CODPROD = ?", Arrays.asList(codEmp, codProd));
            // Absence is reported as FinderException so getTipoControleEstoque can fall back to
            // TGFPRO.
            if (!rs.next()) {
                throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E06939", new FinderException("Empresa(codEmp = " + codEmp + ") produto(codProd = " + codProd + ") imposto não existe."));
            }
            tipoControleEstoque = rs.getString("TIPCONTEST");
        } finally {
            NativeSql.releaseResources(ns);
            JdbcUtils.closeResultSet(rs);
        }

        return tipoControleEstoque;
    }

    /**
     * Calcula o valor do imposto arredondando para 2 casas decimais
     * @param vlrBase Valor base do imposto
     * @param aliquota Aliquota do imposto
     * @return valor do imposto calculado de acordo com a aliquota especificada
     */
    public static double getValorImposto(double vlrBase, double aliquota) {
        // aliquota is a percentage, and rounding happens after the double product. Example: 33.33
        // * 7 / 100 = 2.3331 -> 2.33.
        return BigDecimalUtil.getRounded(vlrBase * aliquota / 100, 2).doubleValue();
    }

    /**
     * Callers compare these values with ">", so each level includes the checks of the levels below
     * it. New levels must keep that numeric order.
     */
    public enum TipoValidacaoEnum {
        NaoValida(0), ValidaVolumeAtivo(1), ValidaVolumeControleAtivo(2);

        private int tipMov;

        private TipoValidacaoEnum(int tipMov) {
            this.tipMov = tipMov;
        }

        public int getValue() {
            return tipMov;
        }
    }

    public enum TipoMovimentoEnum {
        Financeiro("I"), Venda("V"), PedidoVenda("P");

        private String tipMov;

        private TipoMovimentoEnum(String tipMov) {
            this.tipMov = tipMov;
        }

        public String getValue() {
            return tipMov;
        }
    }

    public enum ModeloDocumentoEnum {
        Conhecimento_Transp_Rod_de_Cargas(8), Conhecimento_Transp_Rodo_Eletronico(57), Conhecimento_Transp_Eletronico_Outros_Servicos(67);

        private int codModDoc;

        private ModeloDocumentoEnum(int codModDoc) {
            this.codModDoc = codModDoc;
        }

        public int getValue() {
            return codModDoc;
        }
    }

    public enum TipoAliquotaImposto {
        /**
         * Lookups use codImposto, not ordinal, so declaration order does not matter. Each code
         * must stay unique.
         */
        OUTROS(0), ICMS(1), GILRAT(10), SENAR(11), ST(2), IPI(3), ISS(4), INSS(5), PIS(6), COFINS(7), IRF(8), CSLL(9);

        private int codImposto;

        private TipoAliquotaImposto(int codImposto) {
            this.codImposto = codImposto;
        }

        public int getCodImposto() {
            return codImposto;
        }

        /**
         * Matching is against the constant name, exact and case-sensitive, e.g. "ICMS". Unknown
         * text returns null, and a null argument throws NullPointerException.
         */
        public static TipoAliquotaImposto getTipoAliquotaImposto(String descrImposto) throws Exception {
            TipoAliquotaImposto result = null;
            descrImposto = descrImposto.toString();

            if (descrImposto.equals(OUTROS.toString())) {
                result = OUTROS;
            } else if (descrImposto.equals(ICMS.toString())) {
                result = ICMS;
            } else if (descrImposto.equals(GILRAT.toString())) {
                result = GILRAT;
            } else if (descrImposto.equals(SENAR.toString())) {
                result = SENAR;
            } else if (descrImposto.equals(ST.toString())) {
                result = ST;
            } else if (descrImposto.equals(IPI.toString())) {
                result = IPI;
            } else if (descrImposto.equals(ISS.toString())) {
                result = ISS;
            } else if (descrImposto.equals(INSS.toString())) {
                result = INSS;
            } else if (descrImposto.equals(PIS.toString())) {
                result = PIS;
            } else if (descrImposto.equals(COFINS.toString())) {
                result = COFINS;
            } else if (descrImposto.equals(IRF.toString())) {
                result = IRF;
            } else if (descrImposto.equals(CSLL.toString())) {
                result = CSLL;
            }

            return result;
        }

        /**
         * An unknown code returns an empty string, not null.
         */
        public static String getNomeTipoAliquotaImposto(int codImposto) throws Exception {
            String result = "";

            if (codImposto == OUTROS.getCodImposto()) {
                result = OUTROS.toString();
            } else if (codImposto == ICMS.getCodImposto()) {
                result = ICMS.toString();
            } else if (codImposto == GILRAT.getCodImposto()) {
                result = GILRAT.toString();
            } else if (codImposto == SENAR.getCodImposto()) {
                result = SENAR.toString();
            } else if (codImposto == ST.getCodImposto()) {
                result = ST.toString();
            } else if (codImposto == IPI.getCodImposto()) {
                result = IPI.toString();
            } else if (codImposto == ISS.getCodImposto()) {
                result = ISS.toString();
            } else if (codImposto == INSS.getCodImposto()) {
                result = INSS.toString();
            } else if (codImposto == PIS.getCodImposto()) {
                result = PIS.toString();
            } else if (codImposto == COFINS.getCodImposto()) {
                result = COFINS.toString();
            } else if (codImposto == IRF.getCodImposto()) {
                result = IRF.toString();
            } else if (codImposto == CSLL.getCodImposto()) {
                result = CSLL.toString();
            }

            return result;
        }

    }

    /**
     * Valida se o parceiro de uma nota de código especificado é um parceiro Suframa que exige PIS e Cofins.
     *
     * @param notaVO a nota a ser vaidada
     * @param validaValor se deve ser válido apenas se tiver valor de PIS e Cofins
     * @return <code>true</code> se o parceiro for um parceiro Suframa que exige PIS e Cofins
     */
    public static boolean ehParceiroSuframaPisCofins(DynamicVO notaVO, boolean validaValor) {
        if (notaVO != null) {
            final DynamicVO complementoParcVO = notaVO.asDymamicVO("Parceiro.ComplementoParc");
            // With validaValor, VALORDESONPISCOFINS must be greater than zero, and null counts as
            // zero. A missing complement record gives false.
            return (complementoParcVO != null) && complementoParcVO.asBoolean("TEMSUFRAMAPISCOF") && (!validaValor || (notaVO.asBigDecimalOrZero("VALORDESONPISCOFINS").compareTo(BigDecimal.ZERO) > 0));
        } else {
            return false;
        }
    }

    /**
     * Verifica se deve ser controlado estoque por origem do produto.
     *
     * @param empVO
     * @return <code>true</code> se deve ser controlado estoque por origem do produto
     * @throws Exception
     */
    public static boolean isControlaEstoquePorOrigemProduto(DynamicVO empVO, BigDecimal codProduto) throws Exception {
        // A null CONESTORIGPROD gives false. 0 gives true for every product. 1 gives true only
        // when the product's own CONESTORIGPROD is "S", and TGFPRO is read only in that case. Any
        // other value gives false.
        return ((empVO.asBigDecimal("CONESTORIGPROD") != null) && ((empVO.asInt("CONESTORIGPROD") == 0) || ((empVO.asInt("CONESTORIGPROD") == 1) && "S".equals(NativeSql.getString("CONESTORIGPROD", "TGFPRO", "CODPROD = ?", new Object[]{codProduto})))));
    }

    /**
     * Arredonda o valor
     */
    public static BigDecimal aliqICMS(double value) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        // Values are snapped to fixed bands. Examples: 3.456 -> 3.46, 8 -> 7.0, 13.2 -> 12.0, 17.5
        // -> 17.5, 18.95 -> 19.0. Values outside every band, such as 5.4, 10.5 or anything <= 0,
        // fall to Math.round: 5.4 -> 5, 10.5 -> 11, 0 -> 0.
        if ((value > 0 && value < 4)) {
            result = BigDecimalUtil.getRounded(value, 2);
        } else if (value >= 6 && value <= 10) {
            result = BigDecimal.valueOf(7.0);
        } else if (value >= 11 && value <= 15) {
            result = BigDecimal.valueOf(12.0);
        } else if (value > 15 && value <= 17.4) {
            result = BigDecimal.valueOf(17.0);
        } else if (value > 17.4 && value <= 17.6) {
            result = BigDecimal.valueOf(17.5);
        } else if (value > 17.6 && value < 18.9) {
            result = BigDecimal.valueOf(18.0);
        } else if (value >= 18.9 && value < 19.9) {
            result = BigDecimal.valueOf(19.0);
        } else if (value >= 19.9 && value < 20.9) {
            result = BigDecimal.valueOf(20.0);
        } else {
            // Math.round gives a scale-0 result such as "5", while the bands above give scale 1
            // such as "7.0". Compare results with compareTo, not equals.
            result = BigDecimal.valueOf(Math.round(value));
        }

        return result;
    }

    /**
     * Indica se o documento fiscal de saida é um documento da comunicação ou telecomunicação que gera registros no livro fiscal de acordo com o modelo e o parametro de envolvido no livro
     *
     * @param topVO ... TOP
     * @return true quando deve atualizar livro fiscal
     */
    public static boolean ehModeloDocumentoFiscalComunicacaoTelecomunicacaoSaida(DynamicVO topVO) {
        // Both conditions are needed: ATUALLIVFIS must be "S" and the model must be 21, 22 or 62.
        // Model 62 is also the one isNfcom accepts.
        return "S".equals(topVO.asString("ATUALLIVFIS")) && (topVO.asInt("CODMODDOC") == 21 || topVO.asInt("CODMODDOC") == 22 || topVO.asInt("CODMODDOC") == 62);
    }

    /**
     * Imprime o stack trace o chamador no console.
     *
     * @param logInfo informação extra sobre o log.
     */
    public static void printStackTraceLog(String logInfo) {
        System.out.println("");
        System.out.println("INICIO " + logInfo + "\n");
        // The trace's first frames are getStackTrace and this method itself. Output goes to
        // standard out, not to a logger.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ste.length; i++) {
            String s = ste[i].toString();
            buf.append(s).append("\n");
        }

        System.out.println(buf);
        System.out.println("FIM "+ logInfo + "\n");
    }

    /**
     * @param cstEnt CST IPI entrada
     * @param cstSai CST IPI saida
     * @throws Exception caso não esteja OK
     */
    public static void validaCstIpiInformada(BigDecimal cstEnt, BigDecimal cstSai) throws Exception {
        // Entrada is checked first, so when both values are null only the entrada error is raised.
        if (cstEnt == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05029", new Exception("Código Sit.Trib.IPI Entrada deve ser informado."));
        }

        if (cstSai == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05030", new Exception("Código Sit.Trib.IPI Saída deve ser informado."));
        }
    }

    private static boolean isDesconsideraCstIcmsBcPisCofins(String desCstbcpiscf, BigDecimal codTrib) {
        if (StringUtils.isNotEmpty(desCstbcpiscf) && (codTrib != null)) {
            // Whitespace is stripped and the list is split on commas, so "0, 20" becomes
            // ["0","20"].
            List<String> csts = Arrays.asList(desCstbcpiscf.replaceAll("\\s", "").split(","));

            // CST 0 and 2 match with or without a leading zero. Other codes must match
            // codTrib.toString() exactly, so codTrib 20 matches "20", but a scaled 20.0 would only
            // match "20.0".
            if (BigDecimalUtil.getValueOrZero(codTrib).compareTo(BigDecimal.ZERO) == 0) {
                return csts.contains("0") || csts.contains("00");
            } else if (BigDecimalUtil.getValueOrZero(codTrib).compareTo(new BigDecimal(2)) == 0) {
                return csts.contains("2") || csts.contains("02");
            } else {
                return csts.contains(codTrib.toString());
            }
        } else {
            return false;
        }
    }

    public interface ImpressaoNotaLivroFiscal {

        /**
         * Configura para imprimir somente o KIT(Produto principal) no livro fiscal.
         */
        int KIT = 0;

        /**
         * Configura para imprimir somente o COMPONENTE no livro fiscal.
         */
        int COMPONENTE = 1;

        /**
         * Configura para imprimir o KIT e os COMPONENTES no livro fiscal.
         */
        int KIT_E_COMPONENTE = 2;

    }

    /**
     * Método necessário para recuperar o cod tabpre, caso o mesmo já tenha sido recuperado por
     * outro método.
     */
    public interface RecuperaCodTab {
        BigDecimal getNuTab() throws Exception;
    }

    public static boolean isNfcom(int codModDoc) {
        return codModDoc == 62;
    }

    private interface SubTipoNegociacao {
        /**
         * <i>1 = À Vista </i>
         */
        static final String A_VISTA = "1";

        /**
         * <i>2 = A Prazo </i>
         */
        static final String A_PRAZO = "2";
    }

    private interface IndicadorPagamento {
        /**
         * <i>0 = Pagamento à Vista </i>
         */
        static final String A_VISTA = "0";

        /**
         * <i>1 = Pagamento à Prazo </i>
         */
        static final String A_PRAZO = "1";

        /**
         * <i>2 = Outros </i>
         */
        static final String OUTROS = "2";

        /**
         * <i>9 = Sem Pagamento </i>
         */
        static final String SEM_PAGAMENTO = "9";
    }

}
