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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class UnidadeProdutoUtils {
    /**
     * Divisions use 64 digits with HALF_UP so quotients that never end, such as 7000 / 12, round
     * instead of throwing ArithmeticException.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Multiplica ou divide a quantidade passada como parâmetro pela quantidade
     * do VolumeAlternativo de acordo com <code>codVolNovo</code>.
     * <ul>
     * <li>Se codVolAtual é null, usa o volume padrão
     * <li>Se codVolnovo é null, usa o volume padrão
     * <li>Se codVolAtual e codVolNovo são iguais, apenas retorna a quantidade
     * passada como parâmetro
     * <li>Se codVolNovo corresponde ao volume padrão, multiplica ou divide a
     * quantidade passada como parâmetro pela quantidade do volume existente em
     * codVolAtual.
     * <li>Se codVolAtual corresponde ao volume padrão, multiplica ou divide a
     * quantidade passada como parâmetro pela quantidade do volume existente em
     * codVolNovo.
     * <li>Caso nenhuma das condições anteriores seja atendida, então codVolNovo
     * e codVolAtual correspondem a volumes alternativos, e portanto a
     * quantidade passada como parâmetro é multiplicada ou dividida pela
     * quantidade do volume alternativo codVolAtual para obter a quantidade no
     * volume padrão (Cadastro), depois o processo é invertido pegando a
     * quantidade de acordo com o volume alternativo.
     * </ul>
     * <p>
     * Exemplo:<br>
     * Vamos supor que o produto de código <code>id</code> tem como volume
     * padrão <code>UN</code> e possui um volume alternativo <code>MIL</code>
     * que corresponde a quantidade 1000 (ou seja, 1 <code>MIL</code> =
     * 1000 <code>UN</code>). Vamos supor que o parâmetro
     * <code>quantidade</code> vale 7. Portanto:
     * <ul>
     * <li>A chamada ao método passando "UN" tanto em codVolAtual quanto em
     * codVolNovo retorna 7 (não houve conversão).
     * <li>A chamada ao método passando "UN" em codVolAtual e "MIL" em
     * codVolNovo retorna 0,007 (foi dividido pela quantidade 1000).
     * <li>A chamada ao método passando "MIL" em codVolAtual e "UN" em
     * codVolNovo retorna 7000 (foi multiplicado pela quantidade 1000).
     * <li>Vamos supor que existam vários volumes alternativos possíveis para o
     * mesmo produto. Vamos supor que "UN" corresponda a 1, "MIL" corresponda a
     * 1000 e "DUZIA" corresponda a 12. Neste cenário é possível passar "MIL" em
     * codVolAtual e "DUZIA" em codVolNovo e neste caso a quantidade 7 é
     * inicialmente multiplicada por 1000 para obter a quantidade pelo volume
     * padrão, e depois dividida por 12 para obter a quantidade pela "DUZIA"
     * (ou seja, a resposta seria 583,33...).
     * </ul>
     *
     * @param produtoVO    VO com o registro referente ao produto que contém o volume. É
     *                     preciso que ele tenha o campo CODVOL, CODPROD
     * @param quantidade   a quantidade para a conversão
     * @param controle     o número de controle, ou null
     * @param codVolAtual  o código do volume atual do produto, ou null, que caso
     *                     seja null será considerado o volume atual padrão do cadastro.
     * @param codVolNovo   o código do volume para o qual se deseja converter a
     *                     quantidade do parâmetro <code>quantidade</code>, ou null, que
     *                     caso seja null será considerado o volume atual padrão do
     *                     cadastro.
     * @return a quantidade convertida para o volume <code>codVolNovo</code>
     * @throws Exception
     */
    public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String controle,
                                                                String codVolAtual, String codVolNovo) throws Exception {
        // Blank codes are treated like null, so either side falls back to the product's CODVOL.
        codVolNovo = StringUtils.getEmptyAsNull(codVolNovo);
        codVolAtual = StringUtils.getEmptyAsNull(codVolAtual);

        if (codVolNovo == null) {
            codVolNovo = produtoVO.asString("CODVOL");
        }

        if (codVolAtual == null) {
            codVolAtual = produtoVO.asString("CODVOL");
        }

        // Equal codes return the same quantity unchanged, with no volume lookup.
        if (codVolAtual.equals(codVolNovo)) {
            return quantidade;
        }

        DynamicVO volumeAlternativoVO = null;
        boolean novoEhCadastro = codVolNovo.equals(produtoVO.asString("CODVOL"));
        boolean atualEhCadastro = codVolAtual.equals(produtoVO.asString("CODVOL"));
        boolean ambosSaoAlternativos = !novoEhCadastro && !atualEhCadastro;

        BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");

        // Two alternative volumes go through the registration unit. With MIL = 1000 and DUZIA =
        // 12, neither "D": 7 MIL gives 7000 UN, then 7000 / 12 = 583.33...
        if (ambosSaoAlternativos) {
            // Validation is on, so a code with no VolumeAlternativo row that is not the product's
            // standard volume throws instead of returning null.
            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolAtual, controle, true);
            quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);

            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolNovo, controle, true);
            quantidade = getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);
        } else if (novoEhCadastro) {
            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolAtual, controle, true);
            quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);
        } else if (atualEhCadastro) {
            volumeAlternativoVO = getVolumeAlternativo(codProd, codVolNovo, controle, true);
            quantidade = getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);
        } else {
            // Both flags true means both codes equal CODVOL, which already returned above, so this
            // branch is not reached.
            throw new IllegalStateException("converteQuantidadePorUnidadeVolume: situação não conhecida.");
        }

        return quantidade;
    }

    public static void converterUNAlternativaParaUNPadrao(DynamicVO itemVO) throws Exception {
        // Converter campos QTDNEG e VLRUNIT, para refletir em unidade padrão
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        conversor.configurarPeloItemVO(itemVO);
        // The true flag converts from the alternative unit to the standard unit; the method below
        // passes false for the opposite direction.
        conversor.converteCamposVo(itemVO,
                new String[]{"QTDNEG"}, // exemplo: QTD esta em UNIDADE ALTERNATIVA
                new String[]{"VLRUNIT"}, // exemplo: VALOR UNITARIO ainda esta como informado pelo usuario
                true);
    }

    public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO) throws Exception {
        // Converter campos QTDNEG e VLRUNIT
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        conversor.configurarPeloItemVO(itemVO);
        conversor.converteCamposVo(itemVO, new String[]{"QTDNEG"}, new String[]{"VLRUNIT"}, false);
    }

    /**
     * Calcula a quantidade de acordo com o volume passado como parâmetro.
     *
     * @param qtdCadastro a quantidade considerando a UN padrão de Cadastro
     * @param voa         o volume alternativo
     * @return a quantidade de acordo com o volume alternativo
     * @throws Exception
     */
    public static BigDecimal getQuantidadeVolumeAlternativo(BigDecimal qtdCadastro, DynamicVO voa) throws Exception {
        // This is the inverse of getQuantidadeVolumeCadastro: "D" multiplies here. With QUANTIDADE
        // 1000 and no "D", 7 becomes 0.007. The result is not rounded to getDecimaisVOA, and a
        // zero QUANTIDADE makes the division throw.
        if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
            return qtdCadastro.multiply(voa.asBigDecimal("QUANTIDADE"));
        } else {
            return qtdCadastro.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx);
        }

    }

    /**
     * Calcula o valor unitário de acordo com o volume alternativo passado como parâmetro.
     *
     * @param valor o valor unitário considerando a UN padrão de Cadastro
     * @param voa   o volume alternativo
     * @return o valor unitário de acordo com o volume alternativo
     * @throws Exception
     */
    public static BigDecimal getValorVolumeAlternativo(BigDecimal valor, DynamicVO voa) throws Exception {
        // Value moves opposite to quantity. With QUANTIDADE 1000 and no "D", a price of 2.00 per
        // UN becomes 2000 per the alternative unit. A QUANTIDADE of exactly 1 returns the value
        // untouched.
        if (voa.asDouble("QUANTIDADE") != 1) {
            if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
                return valor.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx);
            } else {
                return valor.multiply(voa.asBigDecimal("QUANTIDADE"));
            }
        }
        return valor;

    }

    /**
     * Calcula a quantidade de acordo com o volume utilizado originalmente no
     * cadastro do produto.
     *
     * @param qtdVoa a quantidade considerando o volume alternativo, ou null
     * @param voa    o volume alternativo
     * @return a quantidade de acordo com o volume utilizado originalmente no
     * cadastro do produto.
     * @throws Exception
     */
    public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal qtdVoa, DynamicVO voa) throws Exception {
        // A null quantity passes through as null, before the VOA is read.
        if (qtdVoa == null) return null;

        if (voa.asDouble("QUANTIDADE") != 1) {
            if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
                // Results in the standard unit are rounded to getDecimaisVOA places.
                return BigDecimalUtil.getRounded(qtdVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
            } else {
                return BigDecimalUtil.getRounded(qtdVoa.multiply(voa.asBigDecimal("QUANTIDADE")), getDecimaisVOA());
            }
        } else {
            return qtdVoa;
        }
    }

    /**
     * Retorna a quantidade de casas decimais para uso no VOA.
     *
     * @return a quantidade de casas decimais
     * @throws Exception
     */
    public static int getDecimaisVOA() throws Exception {
        // A parameter value of 0 means unset, and 9 places is used.
        int decVOA = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();
        if (decVOA == 0) {
            decVOA = 9; // Default
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // On SQL Server the places are capped at the scale of ItemNota's VLRUNIT column.
        boolean isMSSql = ((JdbcWrapper) dwfFacade.getJdbcWrapper()).getDialect() == 1;
        if (isMSSql) {
            JapeSession.SessionHandle hnd = null;
            try {
                // The metadata read needs an open JapeSession, and the finally block always closes
                // it.
                hnd = JapeSession.open();
                EntityDAO iteDAO = dwfFacade.getDAOInstance("ItemNota");
                EntityPropertyDescriptor epd = (EntityPropertyDescriptor) iteDAO.getSQLProvider().getPersistentFieldsByName().get("VLRUNIT");
                // Types 6 and 8 are java.sql.Types FLOAT and DOUBLE, which have no fixed scale, so
                // they impose no cap.
                if (epd.getColumnMetadata().getSqlDataType() != 6 && epd.getColumnMetadata().getSqlDataType() != 8) {
                    int decDig = epd.getColumnMetadata().getDecimalDigits();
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
     * Calcula o valor unitário de acordo com o volume utilizado originalmente no
     * cadastro do produto.
     *
     * @param vlrVoa o valor unitário considerando o volume alternativo
     * @param voa    o volume alternativo
     * @return o valor unitário de acordo com o volume utilizado originalmente
     * no cadastro do produto.
     * @throws Exception
     */
    public static BigDecimal getValorVolumeCadastro(BigDecimal vlrVoa, DynamicVO voa) throws Exception {
        if (voa.asDouble("QUANTIDADE") != 1) {
            if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
                // This is the inverse of getValorVolumeAlternativo: "D" multiplies here. With
                // QUANTIDADE 1000 and no "D", 2000 becomes 2.
                return BigDecimalUtil.getRounded(vlrVoa.multiply(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
            } else {
                return BigDecimalUtil.getRounded(vlrVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
            }
        } else {
            return vlrVoa;
        }
    }

    /**
     * Retorna o VolumeAlternativo do produto <code>codProd</code>, com o volume
     * de código <code>codVol</code> e número de controle <code>controle</code>.
     * <p>
     * Atenção: <code>codVol</code> e <code>controle</code> não precisam ser
     * obrigatoriamente respectivamente o campo CODVOL e CONTROLE do VO do
     * produto, podem ser os campos de outra Entidade que tenha sido utilizada
     * para descobrir o volume. Exemplo: se está salvando um "Terceiro",
     * precisamos de campos CODVOL e CONTROLE não do produto, mas
     * respectivamente de CODVOLTERC e CONTROLETERC.
     *
     * @param codProd  o <code>Produto</code> referente ao volume
     * @param codVol   o código do volume
     * @param controle o número de controle, ou null
     * @return o VO do VolumeAlternativo, nulo se não existe volume
     * @throws Exception
     */
    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
        return getVolumeAlternativo(codProd, codVol, controle, false);
    }

    /**
     * Retorna o VolumeAlternativo do produto <code>codProd</code>, com o volume
     * de código <code>codVol</code> e número de controle <code>controle</code>.
     * <p>
     * Atenção: <code>codVol</code> e <code>controle</code> não precisam ser
     * obrigatoriamente respectivamente o campo CODVOL e CONTROLE do VO do
     * produto, podem ser os campos de outra Entidade que tenha sido utilizada
     * para descobrir o volume. Exemplo: se está salvando um "Terceiro",
     * precisamos de campos CODVOL e CONTROLE não do produto, mas
     * respectivamente de CODVOLTERC e CONTROLETERC.
     *
     * @param codProd                o <code>Produto</code> referente ao volume
     * @param codVol                 o código do volume
     * @param controle               o número de controle, ou null
     * @param validaExistenciaVolume se true, valida a existencia do volume de acordo com o parâmetro <code>codVol</code> e o volume padrão
     *                               cadastrado no produto
     * @throws Exception Lançara uma excessão caso o volume <code>codVol</code>
     *                   não esteja cadastrado em volumes alternativos e não for o
     *                   volume padrão declarado no produto.
     * @return o VO do VolumeAlternativo
     */
    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle,
                                                 boolean validaExistenciaVolume) throws Exception {
        return getVolumeAlternativo(codProd, codVol, controle, validaExistenciaVolume, null);
    }

    /**
     * Retorna o VolumeAlternativo do produto <code>codProd</code>, com o volume
     * de código <code>codVol</code> e número de controle <code>controle</code>.
     * <p>
     * Atenção: <code>codVol</code> e <code>controle</code> não precisam ser
     * obrigatoriamente respectivamente o campo CODVOL e CONTROLE do VO do
     * produto, podem ser os campos de outra Entidade que tenha sido utilizada
     * para descobrir o volume. Exemplo: se está salvando um "Terceiro",
     * precisamos de campos CODVOL e CONTROLE não do produto, mas
     * respectivamente de CODVOLTERC e CONTROLETERC.
     *
     * @param codProd  o <code>Produto</code> referente ao volume
     * @param codVol   o código do volume
     * @param controle o número de controle, ou null
     * @param tipMov   o tipo de movimento, ou null
     * @throws Exception
     * @return o VO do VolumeAlternativo
     */
    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, String tipMov)
            throws Exception {
        return getVolumeAlternativo(codProd, codVol, controle, false, tipMov);
    }

    public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle,
                                                 boolean validaExistenciaVolume, String tipMov) throws Exception {
        DynamicVO result = null;

        // A null codVol returns null without touching the cache or the database.
        if (codVol != null) {
            controle = StringUtils.getEmptyAsNull(controle);
            if (controle == null) {
                // A blank or null controle becomes a single space, the generic controle, so
                // lookups and cache keys use the same value.
                controle = " ";
            }

            // The cache lives in JapeSession properties, so it is per session. Only found rows are
            // stored, so misses query the database again on every call.
            if (CacheVolumeAlternativoProdutoVO.containsInCache(codProd, codVol, controle)) {
                return CacheVolumeAlternativoProdutoVO.getFromCache(codProd, codVol, controle);
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            try {
                result = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo",
                        new Object[]{codProd, codVol, controle}));
            } catch (FinderException e) {
                // If no row exists for the given controle, the row with the generic " " controle
                // is tried.
                if (StringUtils.getEmptyAsNull(controle) != null) {
                    try {
                        // Caso não exista volume para o controle informado, tenta
                        // com espaço em branco para ver se não foi
                        // informado um controle genérico
                        result = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo",
                                new Object[]{codProd, codVol, " "});
                    } catch (FinderException e1) {
                    }
                }
            }

            // A missing row is an error only when codVol is not the product's standard volume. The
            // standard volume without a row returns null.
            if (validaExistenciaVolume && result == null) {
                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        new Object[]{codProd});
                if (!codVol.equals(prodVO.asString("CODVOL"))) {
                    throw new Exception("Erro interno: o volume \"" + codVol
                            + "\" não existe para o produto \"" + codProd + " - "
                            + prodVO.asString("DESCRPROD") + "\"" + " com o controle \""
                            + controle + "\".");
                }
            }

            if (result != null) {
                boolean paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter
                        .getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
                // MULTIPVLR becomes 1 when it is null or not positive. It also becomes 1 when the
                // parameter limits it to sales and tipMov is not a sale.
                if (result.asBigDecimal("MULTIPVLR") == null
                        || (result.asDouble("MULTIPVLR") <= 0)
                        || ((tipMov != null)
                        && (paramUsaMultiplicadorDeValorSoEmVendas)
                        && (!ComercialUtils.ehVenda(tipMov)))) {
                    result.setProperty("MULTIPVLR", BigDecimal.ONE);
                }
                // The row is cached after the MULTIPVLR change, so later hits in this session
                // return the changed VO.
                CacheVolumeAlternativoProdutoVO.putOnCache(codProd, codVol, controle, result);
            }
        }

        return result;
    }

    /**
     * Converte o volume alternativo em unidade de venda existente no item da
     * composição do produto
     *
     * @throws Exception
     */
    public static void converterVolumeAlternativoItemComposicaoProduto(DynamicVO itemComposicaoProdutoVO,
                                                                       boolean ehInsertOrUpdate) throws Exception {
        if (itemComposicaoProdutoVO != null) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Buscar produto do item para obter CODVOL
            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
                    new Object[]{itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA")});

            boolean volumeIgual = itemComposicaoProdutoVO.asString("CODVOL")
                    .equals(prodVO.asString("CODVOL"));

            DynamicVO volAltVO = null;
            // When the item is already in the raw material's standard volume, QTDMISTURA is left
            // as is and not rounded.
            if (!volumeIgual) {
                volAltVO = getVolumeAlternativo(itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA"),
                        itemComposicaoProdutoVO.asString("CODVOL"),
                        itemComposicaoProdutoVO.asString("CONTROLE"));
            }

            if (volAltVO != null) {
                BigDecimal qtdMistura = converterVolumeAlternativoItemComposicaoProduto(volAltVO,
                        itemComposicaoProdutoVO.asBigDecimal("QTDMISTURA"), ehInsertOrUpdate);

                // The helper already rounds to getDecimaisVOA; this caps the stored value at 9
                // places.
                itemComposicaoProdutoVO.setProperty("QTDMISTURA", BigDecimalUtil.getRounded(qtdMistura, 9));
            }
        }
    }

    /**
     * Retornar o volume alternativo em unidade padrão existente no item da
     * composição do produto
     */
    private static BigDecimal converterVolumeAlternativoItemComposicaoProduto(DynamicVO volAltVO, BigDecimal qtd,
                                                                              boolean ehInsertOrUpdate) {
        qtd = BigDecimalUtil.getValueOrZero(qtd);

        if (volAltVO != null) {
            // On insert or update, "D" divides; otherwise the direction is reversed. With
            // QUANTIDADE 12 and no "D", 24 is stored as 288 and read back as 24.
            boolean divide = ehInsertOrUpdate ? "D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))
                    : ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA")) ? false : true);

            try {
                if (divide) {
                    qtd = BigDecimalUtil.getRounded(qtd.divide(BigDecimalUtil.getValueOrZero(volAltVO
                            .asBigDecimal("QUANTIDADE")), mathCtx), getDecimaisVOA());
                } else {
                    qtd = BigDecimalUtil.getRounded(qtd.multiply(BigDecimalUtil.getValueOrZero(volAltVO
                            .asBigDecimal("QUANTIDADE")), mathCtx), getDecimaisVOA());
                }
            } catch (Exception e) {
            }
        }

        return qtd;
    }

    /**
     * @return o CODVOL como cadastrado em TGFVOL, caso seja SQL Server e o
     * volume exista, ou o próprio codVol nos demais casos
     * @throws Exception
     */
    public static String getUnidadeVolume(String codVol, JdbcWrapper jdbc) throws Exception {
        // Only SQL Server does the case-insensitive lookup, which returns the code as stored in
        // TGFVOL. If nothing matches, or on other dialects, codVol is returned as given.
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

    private static class CacheVolumeAlternativoProdutoVO {
        private static final String KEY = "UnidadeProdutoUtils.volume.alternativo.por.produto";

        private static DynamicVO getFromCache(BigDecimal codProd, String codVol, String controle) {
            return (DynamicVO) JapeSession.getProperty(buildCacheKey(codProd, codVol, controle));
        }

        private static boolean containsInCache(BigDecimal codProd, String codVol, String controle) {
            return JapeSession.getProperties().containsKey(buildCacheKey(codProd, codVol, controle));
        }

        private static String buildCacheKey(BigDecimal codProd, String codVol, String controle) {
            // A key looks like "...:10:MIL: " for the generic controle. BigDecimal.toString keeps
            // the scale, so codProd 10 and 10.0 give different keys.
            return new StringBuilder(KEY).append(":").append(codProd).append(":").append(StringUtils.getNullAsEmpty(codVol))
                    .append(":").append(controle).toString();
        }

        private static void putOnCache(BigDecimal codProd, String codVol, String controle, DynamicVO vo) {
            JapeSession.putProperty(buildCacheKey(codProd, codVol, controle), vo);
        }
    }
}
