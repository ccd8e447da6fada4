package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Types;

import javax.ejb.FinderException;

public class UnidadeProdutoUtils {

    /**
     * Divisions use 64 significant digits with HALF_UP. Without a MathContext, BigDecimal.divide
     * throws ArithmeticException on non-terminating results such as 1/3.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Converte uma determinada quantidade de uma unidade de volume para outra:
     * converte da unidade de volume atual ({@code codVolAtual}) ou do volume
     * padrão (cadastrado no produto) para a nova unidade ({@code codVolNovo}).
     *
     * @param produtoVO
     *            VO de produto sobre o qual os cálculos dos valores serão
     *            realizados. A instância recebida <strong>não</strong> será
     *            modificada.
     * @param quantidade
     *            Valor original da quantidade.
     * @param controle
     *            Controle considerado na busca de informações do volume
     *            alternativo.
     * @param codVolAtual
     *            Código do volume atual sobre o qual a quantidade original está
     *            representada. Informar <code>nulo</code> indica que o volume
     *            original da quantidade é o volume padrão do produto (cadastrado
     *            no produto).
     * @param codVolNovo
     *            Código do volume para o qual a quantidade deve ser convertida.
     *            Informar <code>nulo</code> indica que a nova quantidade deve ser
     *            representada no volume padrão do produto (cadastrado no
     *            produto).
     * @return Nova quantidade convertida para a unidade de volume indicada.
     *
     * @throws Exception
     *             Quando o volume alternativo não existe para o produto e
     *             controle informados.
     */
    public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String controle, String codVolAtual,
            String codVolNovo) throws Exception {

        // Empty codes are turned into null before the fallback below, so "" and null both mean the
        // product's own unit.
        codVolNovo = StringUtils.getEmptyAsNull(codVolNovo);
        codVolAtual = StringUtils.getEmptyAsNull(codVolAtual);
        if (codVolNovo == null) {
            codVolNovo = produtoVO.asString("CODVOL");
        }
        if (codVolAtual == null) {
            codVolAtual = produtoVO.asString("CODVOL");
        }

        // Equal units return the same quantity instance with no lookup, so a code that does not
        // exist never fails here.
        if (codVolAtual.equals(codVolNovo)) {
            return quantidade;
        }

        DynamicVO volumeAlternativoVO = null;

        boolean novoEhCadastro = codVolNovo.equals(produtoVO.asString("CODVOL"));
        boolean atualEhCadastro = codVolAtual.equals(produtoVO.asString("CODVOL"));
        boolean ambosSaoAlternativos = !novoEhCadastro && !atualEhCadastro;

        BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");

        if (ambosSaoAlternativos) {
            // Ninguém é volume cadastrado. Nesse caso, primeiro converte para
            // volume padrão, e depois para o alternativo.

            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolAtual, controle, true);
            // Two alternative units go through the product unit. The intermediate value is already
            // rounded by getQuantidadeVolumeCadastro, so the final result carries that rounding.
            quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);

            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolNovo, controle, true);
            quantidade = getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);

        } else if (novoEhCadastro) {
            // Volume atual é alternativo: converte para volume padrão.

            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolAtual, controle, true);
            quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);

        } else if (atualEhCadastro) {
            // Volume atual é padrão: converte para alternativo.

            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolNovo, controle, true);
            quantidade = getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);

        } else {
            // The three flags above cover every case once the units differ, so this is only
            // reached if that logic changes.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04523",
                    new IllegalStateException("converteQuantidadePorUnidadeVolume: situação não conhecida."));
        }

        return quantidade;
    }

    public static void converterUNAlternativaParaUNPadrao(DynamicVO itemVO) throws Exception {
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        conversor.configurarPeloItemVO(itemVO);

        // The two methods differ only in the last argument, which selects the direction for QTDNEG
        // and VLRUNIT.
        conversor.converteCamposVo(itemVO, new String[] { "QTDNEG" }, new String[] { "VLRUNIT" }, true);
    }

    public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO) throws Exception {
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        conversor.configurarPeloItemVO(itemVO);

        conversor.converteCamposVo(itemVO, new String[] { "QTDNEG" }, new String[] { "VLRUNIT" }, false);
    }

    /**
     * Converts a quantity in the product unit to the alternative unit, without rounding. With
     * QUANTIDADE 12 and "M", 24 becomes 24/12 = 2; with "D", 2 becomes 2*12 = 24. A null quantity
     * throws NullPointerException, and QUANTIDADE zero with a value other than "D" throws
     * ArithmeticException.
     */
    public static BigDecimal getQuantidadeVolumeAlternativo(BigDecimal qtdCadastro, DynamicVO voa) throws Exception {
        if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
            return qtdCadastro.multiply(voa.asBigDecimal("QUANTIDADE"));
        } else {
            return qtdCadastro.divide(voa.asBigDecimal("QUANTIDADE"), UnidadeProdutoUtils.mathCtx);
        }
    }

    /**
     * No rounding is applied here. With QUANTIDADE 12 and "D", a value of 120 becomes 10.
     */
    public static BigDecimal getValorVolumeAlternativo(BigDecimal valor, DynamicVO voa) throws Exception {
        // O valor segue a operação inversa da quantidade: quando o volume divide,
        // o valor é dividido; quando multiplica, o valor é multiplicado.
        if (voa.asDouble("QUANTIDADE") != 1.0) {
            if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
                return valor.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx);
            } else {
                return valor.multiply(voa.asBigDecimal("QUANTIDADE"));
            }
        } else {
            return valor;
        }
    }

    /**
     * This is the inverse of getQuantidadeVolumeAlternativo, and the result is rounded to
     * getDecimaisVOA(). With QUANTIDADE 12 and "M", 2 becomes 24. A null quantity returns null.
     */
    public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal qtdVoa, DynamicVO voa) throws Exception {
        if (qtdVoa == null) {
            return null;
        }
        // When QUANTIDADE is 1, the input is returned unrounded. This is the same instance, not a
        // copy.
        if (voa.asDouble("QUANTIDADE") != 1.0) {
            if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
                return BigDecimalUtil.getRounded(qtdVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), UnidadeProdutoUtils.getDecimaisVOA());
            } else {
                return BigDecimalUtil.getRounded(qtdVoa.multiply(voa.asBigDecimal("QUANTIDADE")), UnidadeProdutoUtils.getDecimaisVOA());
            }
        } else {
            return qtdVoa;
        }
    }

    /**
     * Retorna o número de decimais a ser considerado nos cálculos de conversão
     * para a unidade padrão, de acordo com o parâmetro
     * <code>com.decimais.calc.volume.alternativo</code>. O retorno desta função
     * é igual ao valor do parâmetro, ou 9 quando o parâmetro estiver como zero.
     * No SQL Server, o valor é limitado ao número de decimais do campo
     * <code>VLRUNIT</code> de ItemNota, quando este não for de ponto flutuante.
     * 
     * @return Número de decimais para ser usado nos cálculos de conversão entre
     *         volume atual e unidade padrão.
     */
    public static int getDecimaisVOA() throws Exception {

        // The parameter is cast to BigDecimal. Zero means "not set" and becomes 9 decimals.
        int decVOA = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();
        if (decVOA == 0) {
            decVOA = 9;
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // Dialeto 1: SQL Server
        boolean isMSSql = dwfFacade.getJdbcWrapper().getDialect() == 1;

        if (isMSSql) {
            JapeSession.SessionHandle hnd = null;
            try {
                // Each call reads the parameter, and on SQL Server it also opens a session and
                // reads column metadata. Callers that round many values repeat this work every
                // time.
                hnd = JapeSession.open();
                EntityDAO iteDAO = dwfFacade.getDAOInstance("ItemNota");

                EntityPropertyDescriptor epd = (EntityPropertyDescriptor) iteDAO.getSQLProvider().getPersistentFieldsByName().get("VLRUNIT");

                // FLOAT and DOUBLE columns have no fixed scale, so only exact numeric columns
                // limit the decimals.
                if (epd.getColumnMetadata().getSqlDataType() != Types.FLOAT && epd.getColumnMetadata().getSqlDataType() != Types.DOUBLE) {
                    // O resultado da conversão, ao ser armazenado em VLRUNIT,
                    // ficaria arredondado. Limita o parâmetro ao número de
                    // decimais de VLRUNIT.
                    int decDig = epd.getColumnMetadata().getDecimalDigits();
                    // The limit only ever lowers the value. For example, a parameter of 0 becomes
                    // 9, and a VLRUNIT column with 4 decimals brings it down to 4.
                    if (decDig < decVOA) {
                        decVOA = decDig;
                    }
                }
            } finally {
                JapeSession.close(hnd);
            }
        }

        return decVOA;
    }

    /**
     * This is the inverse of getValorVolumeAlternativo, rounded to getDecimaisVOA(). With
     * QUANTIDADE 12 and "D", 10 becomes 120. Unlike the quantity method, a null value is not
     * checked: it throws whenever QUANTIDADE is not 1.
     */
    public static BigDecimal getValorVolumeCadastro(BigDecimal vlrVoa, DynamicVO voa) throws Exception {

        if (voa.asDouble("QUANTIDADE") != 1.0) {
            if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
                return BigDecimalUtil.getRounded(vlrVoa.multiply(voa.asBigDecimal("QUANTIDADE"), mathCtx), UnidadeProdutoUtils.getDecimaisVOA());
            } else {
                return BigDecimalUtil.getRounded(vlrVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), UnidadeProdutoUtils.getDecimaisVOA());
            }
        } else {
            return vlrVoa;
        }
    }

    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
        // Defaults to no existence check and no movement type.
        return getVolumeAlternativo(codProd, codVol, controle, false);
    }

    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, boolean validaExistenciaVolume) throws Exception {
        return getVolumeAlternativo(codProd, codVol, controle, validaExistenciaVolume, null);
    }

    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, String tipMov) throws Exception {
        return getVolumeAlternativo(codProd, codVol, controle, false, tipMov);
    }

    /**
     * Obtém o volume alternativo de determinado produto, unidade de volume e
     * controle, em cache de sessão, para evitar múltiplas consultas ao banco de
     * dados no momento em que esta função é invocada por outros métodos de
     * configuração ou validação.
     *
     * @param codProd
     *            código do produto para o volume alternativo.
     * @param codVol
     *            código da unidade de volume para o volume alternativo. Quando
     *            nulo, retorna nulo.
     * @param controle
     *            código do controle para o volume alternativo.
     * @param validaExistenciaVolume
     *            Indica se o volume alternativo é obrigatório ou não. Quando
     *            for <code>true</code> e o volume alternativo não é
     *            encontrado, verifica se o volume informado é o volume
     *            cadastrado no produto. Se forem diferentes, um exception é
     *            lançado indicando que o volume informado não existe. Quando for
     *            <code>false</code> e um volume alternativo não é encontrado,
     *            retorna nulo sem lançar exception.
     * @param tipMov
     *            tipo de movimento; quando informado e o multiplicador de valor
     *            só for usado em vendas, movimentos que não são de venda usam
     *            multiplicador 1.
     *
     * @return {@code DynamicVO} do volume alternativo do produto
     *
     * @throws Exception
     *             Quando o volume procurado não existe para o produto,
     *             <code>validaExistenciaVolume</code> é <code>true</code> e a
     *             unidade informada é diferente da unidade cadastrada no
     *             produto.
     */
    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, boolean validaExistenciaVolume, String tipMov)
            throws Exception {

        DynamicVO result = null;

        // A null unit returns null without touching the cache.
        if (codVol != null) {
            // Controle nulo e vazio são tratados como iguais
            controle = StringUtils.getEmptyAsNull(controle);
            if (controle == null) {
                // A single space is the key value used for "no control", which is the same value
                // the fallback lookup below searches for.
                controle = " ";
            }

            if (CacheVolumeAlternativoProdutoVO.containsInCache(codProd, codVol, controle)) {
                // The cached instance is shared for the whole session, so changes a caller makes
                // to it are seen by every later call.
                return CacheVolumeAlternativoProdutoVO.getFromCache(codProd, codVol, controle);
            } else {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                try {
                    result = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, controle });
                } catch (FinderException e) {
                    // When a specific control has no row, the lookup falls back to the row keyed
                    // by the blank control. A miss there leaves result null.
                    if (StringUtils.getEmptyAsNull(controle) != null) {
                        /*
                         * Tenta novamente com o controle em branco. Falhar nesta busca não deve retornar erro.
                         */
                        try {
                            result = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, " " });
                        } catch (FinderException e2) {
                            // Jamais gera erro aqui
                        }
                    }
                }

                // Quando falta o VO e a busca de volume é exigida, compara o
                // volume informado com o volume cadastrado no produto
                if (validaExistenciaVolume && result == null) {
                    // If the unit is the product's own unit, a null result is accepted and
                    // returned. Callers that validate can therefore still receive null.
                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

                    if (!codVol.equals(prodVO.asString("CODVOL"))) {
                        // Esta situação não deve ocorrer em operações normais do
                        // sistema
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04524", new Exception("Erro interno: o volume \"" + codVol
                                + "\" não existe para o produto \"" + codProd + " - " + prodVO.asString("DESCRPROD") + "\" com o controle \"" + controle
                                + "\"."));
                    }
                }

                // Assegura que o campo MULTIPVLR nunca vai ser nulo nem menor
                // ou igual a zero.
                if (result != null) {
                    boolean paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
                    // A null, zero or negative MULTIPVLR becomes 1. MULTIPVLR also becomes 1 for
                    // movements that are not sales when the parameter limits the multiplier to
                    // sales. This change is made on the VO that is then cached.
                    if (result.asBigDecimal("MULTIPVLR") == null || result.asDouble("MULTIPVLR") <= 0
                            || ((tipMov != null) && paramUsaMultiplicadorDeValorSoEmVendas && !ComercialUtils.ehVenda(tipMov))) {
                        result.setProperty("MULTIPVLR", BigDecimal.ONE);
                    }

                    // Only found rows are cached, so a miss queries the database again on every
                    // call.
                    CacheVolumeAlternativoProdutoVO.putOnCache(codProd, codVol, controle, result);
                }
            }
        }

        return result;
    }

    public static void converterVolumeAlternativoItemComposicaoProduto(DynamicVO itemComposicaoProdutoVO, boolean ehInsertOrUpdate) throws Exception {

        if (itemComposicaoProdutoVO != null && ehInsertOrUpdate) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
                    new Object[] { itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA") });

            DynamicVO volAltVO = null;

            String oldUN = NativeSql.getString("CODVOL", "TGFICP", " CODPROD = ?", new Object[] { itemComposicaoProdutoVO.asBigDecimal("CODPROD") });
            // The quantity is converted only when a stored unit exists and differs from the item's
            // unit, ignoring case. When no row is found, QTDMISTURA is left unchanged.
            if (oldUN != null && !oldUN.equalsIgnoreCase(itemComposicaoProdutoVO.asString("CODVOL"))) {

                boolean volumeIgual = itemComposicaoProdutoVO.asString("CODVOL").equalsIgnoreCase(prodVO.asString("CODVOL"));
                // If the new unit is the raw material's own unit, there is no alternative row and
                // no conversion happens.
                if (!volumeIgual) {
                    volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA"),
                            itemComposicaoProdutoVO.asString("CODVOL"), itemComposicaoProdutoVO.asString("CONTROLE"));
                }

                if (volAltVO != null) {
                    BigDecimal qtdMistura = converterVolumeAlternativoItemComposicaoProduto(volAltVO, itemComposicaoProdutoVO.asBigDecimal("QTDMISTURA"),
                            ehInsertOrUpdate);
                    // The value is rounded first to getDecimaisVOA() and then to 9 decimals.
                    itemComposicaoProdutoVO.setProperty("QTDMISTURA", BigDecimalUtil.getRounded(qtdMistura, 9));
                }
            }
        }
    }

    /**
     * Null qtd is treated as zero. When ehInsertOrUpdate is true, "D" divides; when it is false,
     * the operation is inverted.
     */
    private static BigDecimal converterVolumeAlternativoItemComposicaoProduto(DynamicVO volAltVO, BigDecimal qtd, boolean ehInsertOrUpdate) {
        qtd = BigDecimalUtil.getValueOrZero(qtd);
        if (volAltVO != null) {
            boolean divide = ehInsertOrUpdate ? "D".equals(volAltVO.asString("DIVIDEMULTIPLICA")) : !"D".equals(volAltVO.asString("DIVIDEMULTIPLICA"));
            try {
                if (divide) {
                    // A null or zero QUANTIDADE makes this division throw. The catch below
                    // swallows that, so qtd is returned unconverted.
                    qtd = BigDecimalUtil.getRounded(qtd.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx),
                            UnidadeProdutoUtils.getDecimaisVOA());
                } else {
                    qtd = BigDecimalUtil.getRounded(qtd.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx),
                            UnidadeProdutoUtils.getDecimaisVOA());
                }

            } catch (Exception e) {
            }
        }
        return qtd;
    }

    /**
     * If no row matches, or the dialect is not 1, the input code is returned as given.
     */
    public static String getUnidadeVolume(String codVol, JdbcWrapper jdbc) throws Exception {
        // No SQL Server (dialeto 1), procura a unidade ignorando
        // maiúsculas/minúsculas e retorna o código como está cadastrado em
        // TGFVOL.

        if (jdbc.getDialect() == 1) {
            NativeSql queBuscaVolume = null;
            ResultSet rs = null;
            try {
                queBuscaVolume = new NativeSql(jdbc);
                queBuscaVolume.appendSql("SELECT CODVOL FROM TGFVOL WHERE UPPER(CODVOL) = UPPER(:CODVOL)");
                queBuscaVolume.setNamedParameter("CODVOL", codVol);

                rs = queBuscaVolume.executeQuery();
                if (rs.next()) {
                    return rs.getString("CODVOL");
                }
            } finally {
                NativeSql.releaseResources(queBuscaVolume);
                JdbcUtils.closeResultSet(rs);
            }
        }

        return codVol;
    }

    /**
     * Gerenciador de cache de sessão para volumes alternativos
     */
    private static class CacheVolumeAlternativoProdutoVO {
        /**
         * Entries are JapeSession properties, so they last only as long as the session.
         */
        private static final String KEY = "UnidadeProdutoUtils.volume.alternativo.por.produto";

        private static DynamicVO getFromCache(BigDecimal codProd, String codVol, String controle) {
            return (DynamicVO) JapeSession.getProperty(buildCacheKey(codProd, codVol, controle));
        }

        private static boolean containsInCache(BigDecimal codProd, String codVol, String controle) {
            return JapeSession.getProperties().containsKey(buildCacheKey(codProd, codVol, controle));
        }

        private static String buildCacheKey(BigDecimal codProd, String codVol, String controle) {
            // Example key: "UnidadeProdutoUtils.volume.alternativo.por.produto:10:CX: " for
            // product 10, unit CX and no control.
            return KEY + ":" + codProd + ":" + StringUtils.getNullAsEmpty(codVol) + ":" + controle;
        }

        private static void putOnCache(BigDecimal codProd, String codVol, String controle, DynamicVO vo) {
            JapeSession.putProperty(buildCacheKey(codProd, codVol, controle), vo);
        }
    }
}
