package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Fills the print-environment variables for one nota held in cabVO. Each text value is padded to a
 * fixed width so that plain-text layouts keep their column positions.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
    private static final Set<String> variaveisVendedor;
    /**
     * Uses 64 digits with HALF_UP so a non-terminating division such as 1/3 does not throw. The
     * result is rounded to 2 places afterwards.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final String VAZIO_02 = StringUtils.padr("", 2);
    private static final String VAZIO_08 = StringUtils.padr("", 8);
    private static final String VAZIO_13 = StringUtils.padr("", 13);
    private static final String VAZIO_20 = StringUtils.padr("", 20);
    private static final String VAZIO_16 = StringUtils.padr("", 16);
    private static final String VAZIO_15 = StringUtils.padr("", 15);
    private static final String VAZIO_40 = StringUtils.padr("", 40);
    private static final String VAZIO_50 = StringUtils.padr("", 50);
    private static String ENDERECO_VAZIO = "";
    private DynamicVO cabVO;
    private EntityFacade dwfEntityFacade;
    private TextPlainProcessor.PreparedTextPlain pTextPlain;
    private String mascCenCus;
    private String mascNatureza;
    private String mascProjeto;
    /**
     * Used as the pad width for the transporter's city name, so it stays 0 until something sets
     * it.
     */
    private int tamDescricaoCidade = 0;

    /**
     * Blanks every contact variable to its column width, so a nota without a contact keeps the
     * layout aligned.
     */
    private void variaveisContatoDefault() throws Exception {
        env.putVariable("codcontat", VAZIO_20);
        env.putVariable("contat", VAZIO_40);
        env.putVariable("nomcont", VAZIO_40);
        env.putVariable("apecont", VAZIO_15);
        env.putVariable("telcont", VAZIO_13);
        env.putVariable("faxcont", VAZIO_13);
        env.putVariable("cargo", VAZIO_20);
        env.putVariable("emailcont", VAZIO_20);
        env.putVariable("enderecont", ENDERECO_VAZIO);
        env.putVariable("baicont", VAZIO_20);
        env.putVariable("cidadecont", VAZIO_50);
        env.putVariable("estadocont", VAZIO_02);
        env.putVariable("cepcont", VAZIO_08);
    }

    /**
     * Collects the origin notes linked to this nota through TGFVAR. Self-links are left out by
     * V.NUNOTA <> V.NUNOTAORIG. The grouping yields one row per origin number and date pair, and
     * QTD sums the quantities attended on each.
     */
    private void variaveisPedido() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT C.NUMNOTA, C.DTNEG, C.DTFATUR, SUM(V.QTDATENDIDA) AS QTD");
            buf.append(" FROM TGFVAR V");
            buf.append("  , TGFITE I");
            buf.append(" , TGFCAB C");
            buf.append(" WHERE V.NUNOTA = :NUNOTA");
            buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
            buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
            buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
            buf.append(" AND I.NUNOTA = C.NUNOTA");
            buf.append(" GROUP BY C.NUMNOTA, C.DTNEG, C.DTFATUR");

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            sql.setNamedParameter("NUNOTAORIG", cabVO.asBigDecimalOrZero("NUNOTA"));

            ResultSet rset = sql.executeQuery(buf);
            double qtde = 0;
            StringBuffer bufNumPed = new StringBuffer();        // 20 caracteres
            StringBuffer bufNumPed80 = new StringBuffer();      // 80 caracteres
            StringBuffer bufDatPed = new StringBuffer();        // 50 caracteres
            StringBuffer bufDatFat = new StringBuffer();        // 50 caracteres
            String nunota = "";
            String datPed = "";
            String datFatur = "";
            // Values are joined with commas, and each one is appended only if the total stays
            // under the limit. A value that would overflow is dropped, but a later shorter one can
            // still fit. For example, with "1234567,1234567" (15 chars) for numped, ",123456"
            // would make 22 and is skipped, while ",12" makes 18 and is kept.
            while (rset.next()) {
                nunota = ((bufNumPed.toString().trim().equals("")) ? "" : ",") + rset.getLong("NUMNOTA");
                if ((bufNumPed.toString() + nunota).length() < 20) {
                    bufNumPed.append(nunota);
                }
                if ((bufNumPed80.toString() + nunota).length() < 80) {
                    bufNumPed80.append(nunota);
                }
                datPed = ((bufDatPed.toString().trim().equals("")) ? "" : ",") + TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTNEG"));
                if ((bufDatPed.toString() + datPed).length() < 50) {
                    bufDatPed.append(datPed);
                }
                datFatur = ((datFatur.toString().trim().equals("")) ? "" : ",") + TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTFATUR"));
                if ((bufDatFat.toString() + datFatur).length() < 50) {
                    bufDatFat.append(datFatur);
                }
                qtde += rset.getDouble("QTD");
            }
            // numped and numped80 are always set, even to blanks. datped and datfat are written
            // only when something was collected, so otherwise any earlier value in env stays.
            env.putVariable("numped", StringUtils.padr(bufNumPed.toString(), 20));
            env.putVariable("numped80", StringUtils.padr(bufNumPed80.toString(), 80));
            if (bufDatPed.toString().trim().length() > 0) {
                env.putVariable("datped", StringUtils.padr(bufDatPed.toString(), 50));
            }
            if (bufDatFat.toString().trim().length() > 0) {
                env.putVariable("datfat", StringUtils.padr(bufDatFat.toString(), 50));
            }
            env.putVariable("qtdped", StringUtils.formatNumeric("##0", qtde));
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Always sets vped01 to exactly 6 characters: either the origin order number padded with
     * zeros, or blanks. The lookup runs only when loading is enabled and TIPMOV is found in "V,C".
     * Origin items with USOPROD 'S' are ignored.
     */
    private void variaveisPedidoItem(final Map<String, Object> campoItem, final ResultSet rsItem) throws Exception {
        if (pTextPlain.getCarregaPedidoItem() && (("V,C").indexOf(cabVO.asString("TIPMOV")) > -1)) {
            JdbcWrapper jdbc = null;
            BigDecimal numPedido = BigDecimalUtil.ZERO_VALUE;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT DISTINCT C.NUMNOTA");
                buf.append(" FROM TGFVAR V");
                buf.append(" , TGFITE I");
                buf.append(" , TGFCAB C");
                buf.append(" WHERE V.NUNOTA = :NUNOTA");
                buf.append(" AND V.SEQUENCIA = :SEQUENCIA");
                buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
                buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
                buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
                buf.append(" AND I.USOPROD <> 'S'");
                buf.append(" AND I.NUNOTA = C.NUNOTA");
                sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
                sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));
                ResultSet rset = sql.executeQuery(buf);
                // Only the first row is read. DISTINCT without ORDER BY does not fix which number
                // comes first when there are several.
                if (rset.next()) {
                    numPedido = rset.getBigDecimal("NUMNOTA");
                }
                if (numPedido.intValue() != 0) {
                    campoItem.put("vped01", StringUtils.stringZero(numPedido, 6));
                } else {
                    campoItem.put("vped01", StringUtils.padr("", 6));
                }

            } finally {
                if (jdbc != null) {
                    jdbc.closeSession();
                }
            }
        } else {
            campoItem.put("vped01", StringUtils.padr("", 6));
        }
    }

    /**
     * The "_v" suffix groups the owner variables of the vehicle, and blanks are written when there
     * is no vehicle or no owner.
     */
    private void variaveisPlacaVeiculo() throws Exception {
        int codVeiculo = cabVO.asInt("CODVEICULO");
        // When the nota has both a vehicle and a load order, the vehicle comes from the OrdemCarga
        // (keyed by CODEMP and ORDEMCARGA), not from the nota. A load order with CODVEICULO 0 on
        // the nota is never looked up.
        if (codVeiculo != 0 && cabVO.asInt("ORDEMCARGA") != 0) {
            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { cabVO.asBigDecimalOrZero("CODEMP"), cabVO.asBigDecimalOrZero("ORDEMCARGA") });
            codVeiculo = ordemCargaVO.asInt("CODVEICULO");
        }
        if (codVeiculo == 0) {
            env.putVariable("plavei", StringUtils.padr("", 8));
            env.putVariable("modvei", StringUtils.padr("", 30));
            setVariaveisParceiroVazio("_v");
        } else {
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { BigDecimalUtil.valueOf(codVeiculo) });
            env.putVariable("plavei", StringUtils.padr(veiculoVO.asString("PLACA"), 8));
            env.putVariable("modvei", StringUtils.padr(veiculoVO.asString("MARCAMODELO"), 30));
            if (veiculoVO.asInt("CODPARC") == 0) {
                setVariaveisParceiroVazio("_v");
            } else {
                // A vehicle marked PROPRIO "S" prints the data of the nota's company instead of
                // its partner.
                if ("S".equals(veiculoVO.asString("PROPRIO"))) {
                    variaveisEmpresaDestino(cabVO.asInt("CODEMP"), "_v");
                } else {
                    DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { veiculoVO.asBigDecimal("CODPARC") });
                    variaveisParceiro(parceiroVO, "_v");
                }
            }
        }
    }

    /**
     * A leading "*" marks items with a nonzero substitution base.
     */
    private void variaveisProduto(final Map<String, Object> campoItem, final ResultSet rsItem) throws Exception {
        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                new Object[] {BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});
        boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);

        campoItem.put("vnol01", StringUtils.padr((temSubst ? "*" : "") + produtoVO.asString("DESCRPROD").trim() + " " + StringUtils.getNullAsEmpty(produtoVO.asString("LOCALIZACAO")).trim(), 50));
        // A negative QTDNEG adds "DEVOLUÇÃO". The trim that follows removes the space left when
        // neither prefix applies, so " X" becomes "X".
        String descrProd = (temSubst ? "*" : "") + (rsItem.getDouble("QTDNEG") < 0 ? "DEVOLUÇÃO" : "") + " " + produtoVO.asString("DESCRPROD").trim();
        descrProd = descrProd.trim();
        campoItem.put("vnom01", StringUtils.padr(descrProd, 36));
        campoItem.put("vnoc01", StringUtils.padr(descrProd, 30));
        campoItem.put("vgru01", StringUtils.padr(produtoVO.asString("GrupoProduto.DESCRGRUPOPROD"), 30));
        campoItem.put("vmar01", StringUtils.padr(produtoVO.asString("MARCA"), 10));
        campoItem.put("vcpl01", StringUtils.padr(produtoVO.asString("COMPLDESC"), 40));
        campoItem.put("vref01", StringUtils.padr(produtoVO.asString("REFERENCIA"), 15));
        campoItem.put("vloc01", StringUtils.padr(produtoVO.asString("LOCALIZACAO"), 15));           

        // Serial numbers are filled only for products with TIPCONTEST "E", and are otherwise 84
        // blanks.
        if ("E".equals(produtoVO.asString("TIPCONTEST"))) {
            campoItem.put("vser01", StringUtils.padr(getSeries(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA"))), 84));
        } else {
            campoItem.put("vser01", StringUtils.padr("", 84));
        }               
    }

    private void variaveisProjeto() throws Exception {
        // CODPROJ 0 prints blanks instead of a masked code.
        env.putVariable("codprj", (cabVO.asInt("CODPROJ") == 0) ? VAZIO_15 : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), cabVO.asBigDecimalOrZero("CODPROJ")));
        env.putVariable("desprj", (cabVO.asInt("CODPROJ") == 0) ? VAZIO_40 : StringUtils.padr(cabVO.asString("Projeto.IDENTIFICACAO"), 40));
    }

    /**
     * Builds one map per cost-split row and stores the list under "COTACAO". The list is empty
     * when there are no rows.
     */
    private void variaveisRateio() throws Exception {
        FinderWrapper finder = new FinderWrapper("RateioRecDesp", "this.NUFIN = ? AND this.ORIGEM='E'", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), "E" });
        Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(finder);
        Collection<Map<String, Object>> camposItensRateio = new ArrayList<>();
        Iterator<?> ite = rateios.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity entityRateioVO = (PersistentLocalEntity) ite.next();
            DynamicVO rateioVO = (DynamicVO) entityRateioVO.getValueObject();
            Map<String, Object> campoItemRateio = new HashMap<>();
            campoItemRateio.put("ratcodcr", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus), rateioVO.asBigDecimalOrZero("CODCENCUS")));
            campoItemRateio.put("ratdescr", rateioVO.asString("CentroResultado.DESCRCENCUS"));
            campoItemRateio.put("ratcodnat", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascNatureza), rateioVO.asBigDecimalOrZero("CODNAT")));
            campoItemRateio.put("ratdesnat", rateioVO.asString("Natureza.DESCRNAT"));
            campoItemRateio.put("ratcodproj", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), rateioVO.asBigDecimalOrZero("CODPROJ")));
            campoItemRateio.put("ratdesproj", rateioVO.asString("Projeto.IDENTIFICACAO"));
            campoItemRateio.put("ratperc", StringUtils.formatNumeric("###,##0.00", rateioVO.asBigDecimalOrZero("PERCRATEIO")));
            // Share of the nota value is VLRNOTA × PERCRATEIO / 100, rounded to 2 places. For
            // example, 1000.00 at 12.5 gives 125.00.
            campoItemRateio.put("ratvlrnota", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA").multiply(rateioVO.asBigDecimalOrZero("PERCRATEIO").divide(BigDecimal.valueOf(100), mathCtx)), 2)));
            DynamicVO siteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Site", new Object[] { rateioVO.asBigDecimalOrZero("CODSITE") });
            campoItemRateio.put("ratsite", StringUtils.stringZero(siteVO.asBigDecimalOrZero("CODSITE"), 6));
            campoItemRateio.put("ratsiteabrev", StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("ABREVIATURA")), 40));
            campoItemRateio.put("ratsitenome", StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("NOMESITE")), 40));
            camposItensRateio.add(campoItemRateio);
        }
        env.putVariable("COTACAO", camposItensRateio);
    }

    private void variaveisTipoNegociacao() throws Exception {
        // Text is added only when a code is set and the text is present. Otherwise the variable is
        // cleared, so a previous nota's text does not carry over.
        if ((cabVO.asInt("TipoNegociacao.CODOBSPADRAO") != 0) && (cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO") != null)) {
            addObservacao(cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO"), "obstn");
        } else {
            clearObservacao("obstn");
        }
        env.putVariable("codtip", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODTIPVENDA")), 2));
        env.putVariable("tipven", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 20));
        env.putVariable("tven36", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 36));
    }

    private void variaveisTipoOperacao() throws Exception {
        env.putVariable("codtpo", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODTIPOPER")), 3));
        env.putVariable("destpo", StringUtils.padl(cabVO.asString("TipoOperacao.DESCROPER"), 20));
        // ATUALEST is mapped B→D, E→C and R→R. Any other value, including null, prints empty.
        if ("B".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            env.putVariable("atuest", "D");
        } else if ("E".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            env.putVariable("atuest", "C");
        } else if ("R".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            env.putVariable("atuest", "R");
        } else {
            env.putVariable("atuest", "");
        }
    }

    private void variaveisTransportadora() throws Exception {
        // An empty VOLUME defaults to "VOLUME" padded to the same 9 characters.
        env.putVariable("espvol", StringUtils.getNullAsEmpty(cabVO.asString("VOLUME")).equals("") ? "VOLUME   " : StringUtils.padr(cabVO.asString("VOLUME"), 9));
        env.putVariable("marvol", "S/M  ");
        // Without a transporter, each field gets blanks of its own column width.
        if (cabVO.asInt("CODPARCTRANSP") == 0) {
            env.putVariable("transp", VAZIO_40);
            env.putVariable("cgctra", StringUtils.padr("", 18));
            env.putVariable("endtra", ENDERECO_VAZIO);
            env.putVariable("munici", VAZIO_20);
            env.putVariable("esttra", VAZIO_02);
            env.putVariable("instra", VAZIO_16);
            env.putVariable("teltra", StringUtils.padr("", 9));
        } else {
            env.putVariable("transp", StringUtils.padr(cabVO.asString("Transportadora.NOMEPARC"), 40));
            env.putVariable("cgctra", StringUtils.formataCgcCpf(cabVO.asString("Transportadora.CGC_CPF")));
            env.putVariable("endtra", formataEndereco(cabVO.asString("Transportadora.Endereco.TIPO"),
                    cabVO.asString("Transportadora.Endereco.NOMEEND"),
                    cabVO.asString("Transportadora.NUMEND"),
                    cabVO.asString("Transportadora.COMPLEMENTO")));
            env.putVariable("munici", StringUtils.padr(cabVO.asString("Transportadora.Cidade.NOMECID"), tamDescricaoCidade));
            env.putVariable("esttra", StringUtils.padr(cabVO.asString("Transportadora.Cidade.UnidadeFederativa.UF"), 2));
            env.putVariable("instra", StringUtils.padr(cabVO.asString("Transportadora.IDENTINSCESTAD"), 16));
            env.putVariable("teltra", StringUtils.formataTelefone(cabVO.asString("Transportadora.TELEFONE")));
        }
    }

    /**
     * As variáveis do vendedor da nota só podem ser inicializadas ao carregar as variáveis do cabeçalho.
     */
    @Override
    public void variaveisVendedor(DynamicVO vendedorVO) throws Exception {
        throw new Exception("Vendedor da nota somente pode ser inicializado ao carregar as variáveis do cabeçalho.");
    }

}
