package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
    private static final Set<String> variaveisVendedor;
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final String VAZIO_02 = StringUtils.padr("", 2);
    private static final String VAZIO_20 = StringUtils.padr("", 20);
    private static final String VAZIO_16 = StringUtils.padr("", 16);
    private static final String VAZIO_15 = StringUtils.padr("", 15);
    private static final String VAZIO_40 = StringUtils.padr("", 40);
    private static String ENDERECO_VAZIO = "";
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private EntityFacade dwfEntityFacade;
    private TextPlainProcessor.PreparedTextPlain pTextPlain;
    private String _mQTD;
    private boolean retornouItens;
    private int tamDescricaoCidade;

    private void variaveisTipoOperacao() throws Exception {
        this.env.putVariable("codtpo", StringUtils.padl(this.cabVO.asInt("CODTIPOPER"), 3));
        this.env.putVariable("destpo", StringUtils.padl(this.cabVO.asString("TipoOperacao.DESCROPER"), 20));
        // ATUALEST "B" prints D, "E" prints C and "R" prints R. Any other value, including null,
        // prints an empty string.
        if ("B".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
            this.env.putVariable("atuest", "D");
        } else if ("E".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
            this.env.putVariable("atuest", "C");
        } else if ("R".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
            this.env.putVariable("atuest", "R");
        } else {
            this.env.putVariable("atuest", "");
        }

    }

    private void variaveisTransportadora() throws Exception {
        // An empty VOLUME prints "VOLUME   ", which has the same 9-character width as the padded
        // value.
        this.env.putVariable("espvol", StringUtils.getNullAsEmpty(this.cabVO.asString("VOLUME")).equals("") ? "VOLUME   " : StringUtils.padr(this.cabVO.asString("VOLUME"), 9));
        this.env.putVariable("marvol", "S/M  ");
        // Without a carrier, fixed-width blanks keep the columns of the text layout aligned.
        if (this.cabVO.asInt("CODPARCTRANSP") == 0) {
            this.env.putVariable("transp", VAZIO_40);
            this.env.putVariable("cgctra", StringUtils.padr("", 18));
            this.env.putVariable("endtra", ENDERECO_VAZIO);
            this.env.putVariable("munici", VAZIO_20);
            this.env.putVariable("esttra", VAZIO_02);
            this.env.putVariable("instra", VAZIO_16);
            this.env.putVariable("teltra", StringUtils.padr("", 9));
        } else {
            this.env.putVariable("transp", StringUtils.padr(this.cabVO.asString("Transportadora.NOMEPARC"), 40));
            this.env.putVariable("cgctra", StringUtils.formataCgcCpf(this.cabVO.asString("Transportadora.CGC_CPF")));
            this.env.putVariable("endtra", this.formataEndereco(this.cabVO.asString("Transportadora.Endereco.TIPO"), this.cabVO.asString("Transportadora.Endereco.NOMEEND"), this.cabVO.asString("Transportadora.NUMEND"), this.cabVO.asString("Transportadora.COMPLEMENTO")));
            this.env.putVariable("munici", StringUtils.padr(this.cabVO.asString("Transportadora.Cidade.NOMECID"), this.tamDescricaoCidade));
            this.env.putVariable("esttra", StringUtils.padr(this.cabVO.asString("Transportadora.Cidade.UnidadeFederativa.UF"), 2));
            this.env.putVariable("instra", StringUtils.padr(this.cabVO.asString("Transportadora.IDENTINSCESTAD"), 16));
            this.env.putVariable("teltra", StringUtils.formataTelefone(this.cabVO.asString("Transportadora.TELEFONE")));
        }

    }

    /**
     * This override always throws. Seller variables are filled only from the note header, through
     * the private variaveisVendedor() below.
     */
    @Override
    public void variaveisVendedor(DynamicVO vendedorVO) throws Exception {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04129", new Exception("Vendedor da nota somente pode ser inicializado ao carregar as variáveis do cabeçalho."));
    }

    private void variaveisVendedor() throws Exception {
        this.env.putVariable("codven", StringUtils.padl(this.cabVO.asInt("CODVEND"), 3));
        if (this.cabVO.asInt("CODVEND") != 0) {
            this.env.putVariable("apelid", StringUtils.padr(this.cabVO.asString("Vendedor.APELIDO"), 15));
        } else {
            this.env.putVariable("apelid", VAZIO_15);
        }

        String sufixo = "ven";
        this.env.putVariable("nom" + sufixo, StringUtils.padr(this.cabVO.asString("Vendedor.Parceiro.NOMEPARC"), 36));
        this.env.putVariable("email" + sufixo, StringUtils.padr(this.cabVO.asString("Vendedor.Parceiro.EMAIL"), 40));
        this.env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(this.cabVO.asString("Vendedor.Parceiro.CGC_CPF")));
        // Concatenation makes this key "telvenven".
        this.env.putVariable("telven" + sufixo, StringUtils.formataTelefone(this.cabVO.asString("Vendedor.Parceiro.TELEFONE")));
    }

    private void variaveisVolAlternativo(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception {
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")), rsItem.getString("CODVOL"), rsItem.getString("CONTROLE"));
        MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
        BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"));
        BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"));
        DynamicVO produtVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});
        DynamicVO volumeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", new Object[]{rsItem.getString("CODVOL")});
        boolean temSubst = rsItem.getDouble("BASESUBSTIT") != (double)0.0F;
        // The description is prefixed with "*" when there is a substitution base and with
        // "DEVOLUÇÃO" when the quantity is negative. A space always separates the prefix from
        // DESCRPROD, even when both markers are absent.
        String descrProd = "" + (temSubst ? "*" : "") + (rsItem.getDouble("QTDNEG") < (double)0.0F ? "DEVOLUÇÃO" : "") + " " + produtVO.asString("DESCRPROD");
        // A QUANTIDADE of exactly 1 needs no conversion. Note that asInt truncates, so a
        // fractional factor such as 0.5 reads as 0 and still converts.
        if (volAltVO != null && volAltVO.asInt("QUANTIDADE") != 1) {
            // "D" multiplies the quantity and divides the unit value; any other value does the
            // reverse, so quantity times unit value stays about the same. For example, QTDNEG 2,
            // VLRUNIT 60 and QUANTIDADE 12 with "D" give 24 at 5. A QUANTIDADE of zero makes the
            // divide throw, and the exception leaves this method.
            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));
            } else {
                qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);
            }

            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                vlrUnit = vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);
            } else {
                vlrUnit = vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));
            }

            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                campoItem.put("vnov01", StringUtils.padr(descrProd + " / " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));
            } else {
                campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));
            }
        } else {
            campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + qtdNeg, 45));
        }

        campoItem.put("vvod01", StringUtils.padr(volumeVO.asString("DESCRVOL"), 15));
        campoItem.put("vvol01", StringUtils.padr(rsItem.getString("CODVOL"), 2));
        campoItem.put("vvoa01", StringUtils.padr(produtVO.asString("CODVOL"), 2));
        // vqta01 and vqt601 use the converted quantity. vqtd01 and vqtm01 below use the raw
        // QTDNEG.
        campoItem.put("vqta01", StringUtils.formatNumeric(this._mQTD, qtdNeg, 10));
        campoItem.put("vqt601", StringUtils.formatNumeric("###,##0.000000", qtdNeg));
        campoItem.put("vvla01", StringUtils.formatNumeric("###,##0.00", vlrUnit));

        // A QTDVOL of zero makes the divide throw.
        try {
            campoItem.put("vqtdd01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")).divide(this.cabVO.asBigDecimalOrZero("QTDVOL"), mathCtx), 10));
        } catch (Exception igException) {
            // Without a usable volume count, the plain quantity is printed
            campoItem.put("vqtdd01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
        }

        campoItem.put("vqtd01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
        campoItem.put("vqtEx01", PrintModelFunctions.extenso(qtdNeg));
        campoItem.put("vqtm01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 6));
        // When DECVLR is above zero, the pattern is built from it. Otherwise two decimals are
        // used.
        if (produtVO.asDouble("DECVLR") > (double)0.0F) {
            campoItem.put("vvlx01", StringUtils.padr(StringUtils.formatNumeric("###,##0." + StringUtils.stringZero("0", produtVO.asInt("DECVLR")), vlrUnit), 10));
        } else {
            campoItem.put("vvlx01", StringUtils.formatNumeric("###,##0.00", vlrUnit));
        }

        BigDecimal desIte = BigDecimalUtil.ZERO_VALUE;
        if (rsItem.getDouble("VLRDESC") == (double)0.0F) {
            campoItem.put("vdes01", " 0.00");
            campoItem.put("vpde01", " %");
        } else {
            // Both fields hold VLRDESC over VLRTOT rounded to two places, not scaled by 100. For
            // example, 10 over 200 gives 0.05. A VLRTOT of zero throws and is not caught here.
            campoItem.put("vdes01", StringUtils.formatNumeric("#0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2)));
            campoItem.put("vpde01", StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2)) + "%");
            // This is the discount per converted unit. For example, VLRDESC 10 over a quantity of
            // 4 gives 2.50, which vlrUnit loses below. A zero quantity throws.
            desIte = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(qtdNeg, mathCtx), 2);
        }

        campoItem.put("vvlda01", StringUtils.formatNumeric("###,###,##0.00", vlrUnit.subtract(desIte)));
        campoItem.put("vvl3a01", StringUtils.formatNumeric("###,###,##0.000", vlrUnit.subtract(desIte)));
        // The total accumulates the converted quantity, not QTDNEG.
        totItem.acuqtd = totItem.acuqtd.add(qtdNeg);
    }

    private void variavelNomeUsuLogado() throws Exception {
        // The session must carry the logged user as a BigDecimal. Otherwise the cast fails.
        BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
        this.env.putVariable("codusu", StringUtils.padl(codUsuLogado.intValue(), 3));
        DynamicVO usuarioVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLogado});
        this.env.putVariable("nomusu", usuarioVO.asString("NOMEUSU"));
    }

    private void variveisDescontoGeral(Map<String, Object> campoItem, ResultSet rsItem) {
        // vpdg01 is (VLRCUS - (VLRTOT + VLRIPI + VLRSUBST - VLRDESC) * INDITENS / QTDNEG) /
        // (VLRCUS * 100). A zero QTDNEG or VLRCUS, or any other failure, falls back to " 0.00 ".
        if (this.pTextPlain.getCalculaPercDescGeral()) {
            try {
                BigDecimal somaVlrTotal = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")).add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));
                BigDecimal vpdg01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).subtract(somaVlrTotal.multiply(this.getINDITENS()).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx)).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).multiply(BigDecimalUtil.valueOf(100L)), mathCtx);
                String formatVpdg01 = StringUtils.formatNumeric("#0.00", BigDecimalUtil.getRounded(vpdg01, 2));
                // A zero result ends with a space instead of "%", so the field keeps the same
                // width.
                if (vpdg01.doubleValue() == (double)0.0F) {
                    campoItem.put("vpdg01", formatVpdg01 + " ");
                } else {
                    campoItem.put("vpdg01", formatVpdg01 + "%");
                }
            } catch (Exception e) {
                campoItem.put("vpdg01", " 0.00 ");
            }
        } else {
            campoItem.put("vpdg01", " 0.00 ");
        }

    }

    public boolean getRetornouItens() {
        return this.retornouItens;
    }

    private static class Aliquota {
        BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
        BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
        BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
        boolean temSubst = false;
    }

    private class DadosAliquota {
        BigDecimal aliq;
        BigDecimal redBase;
    }

    private class TotalItem {
        BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
        BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
        boolean temIse = false;
        boolean temRed = false;
    }

    private boolean temLeiTrasparencia() throws Exception {
        boolean result = false;
        DynamicVO parceiroVO = this.cabVO.asDymamicVO("Parceiro");
        String tipoAplicLeiTranspNaTop = this.topVO.asString("APLICLEITRANSP");
        // The law applies only to sales ("V") whose operation type is not marked "N". A null
        // operation value matches neither "P" nor "S" and yields false.
        if ("V".equals(this.cabVO.asString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)) {
            if ("P".equals(tipoAplicLeiTranspNaTop)) {
                String classifIcms = parceiroVO.asString("CLASSIFICMS");
                // indexOf is a substring test on "C-P-X". It matches C, P or X, and also values
                // such as "-" or "C-P".
                result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) || !StringUtils.isEmpty(classifIcms) && "C-P-X".indexOf(classifIcms) > -1;
            } else {
                result = "S".equals(tipoAplicLeiTranspNaTop);
            }
        }

        return result;
    }
}
