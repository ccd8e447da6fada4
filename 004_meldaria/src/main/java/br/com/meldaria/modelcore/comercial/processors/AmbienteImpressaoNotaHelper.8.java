package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Map;

import static com.meldaria.util.BigDecimalUtil.ZERO_VALUE;
import static com.meldaria.util.BigDecimalUtil.getRounded;
import static com.meldaria.util.BigDecimalUtil.getValueOrZero;
import static com.meldaria.util.BigDecimalUtil.valueOf;
import static com.meldaria.util.StringUtils.formatNumeric;
import static com.meldaria.util.StringUtils.getNullAsEmpty;
import static com.meldaria.util.StringUtils.stringZero;
import static java.math.BigDecimal.ZERO;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
    /**
     * Intermediate divisions use 64 digits with HALF_UP, so quotients that never end (such as
     * x/30) do not throw. Rounding to 2 places happens only at the end, in getRounded.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private static final String VAZIO_02 = StringUtils.padr("", 2);
    private static final String VAZIO_10 = StringUtils.padr("", 10);
    private static final String VAZIO_11 = StringUtils.padr("", 11);
    private static final String VAZIO_20 = StringUtils.padr("", 20);
    private static final String VAZIO_16 = StringUtils.padr("", 16);
    private static String ENDERECO_VAZIO = "";

    /**
     * percCusFixo starts at zero. taxaFinCpa and taxaJuro have no default and must be set before
     * variaveisCustoCompra, which uses them directly.
     */
    private BigDecimal percCusFixo = ZERO_VALUE;
    private BigDecimal taxaFinCpa;
    private BigDecimal taxaJuro;

    private DynamicVO cabVO;
    private EntityFacade dwfEntityFacade;

    private TextPlainProcessor.PreparedTextPlain pTextPlain;

    private boolean ehCustoPorEmpresa;
    private boolean usaControleCusto;
    private boolean usaLocalCusto;

    private int tamDescricaoCidade = 0;
    private int tamDescricaoEndereco = 0;

    /**
     * Both values are percentages. redBase is the percentage by which the ICMS base is reduced.
     */
    private class DadosAliquota {
        BigDecimal aliq;
        BigDecimal redBase;
    }

    /**
     * Running totals for the note's items. variaveisCustoGerencial adds each item's cost to
     * totcus.
     */
    private class TotalItem {
        BigDecimal acuqtd = ZERO_VALUE;
        BigDecimal liqser = ZERO_VALUE;
        BigDecimal pesbru = ZERO_VALUE;
        BigDecimal pesliq = ZERO_VALUE;
        BigDecimal subliq = ZERO_VALUE;
        BigDecimal subtot = ZERO_VALUE;
        BigDecimal totSub = ZERO_VALUE;
        BigDecimal totcus = ZERO_VALUE;
        BigDecimal totser = ZERO_VALUE;

        boolean temIse = false;
        boolean temRed = false;
    }

    /**
     * Fills the table price, suggested price, margin, financial rate and output ICMS layout fields
     * for one item. It also triggers the cost lookup, which adds to totcus, so call it once per
     * item.
     */
    private void variaveisCustoCompra(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totalItem) throws Exception {
        BigDecimal precoTabela;
        BigDecimal vlrSug;
        BigDecimal vlrLur;
        BigDecimal taxaDef;

        DynamicVO produtoVO;

        BigDecimal cusGerencial;
        DadosAliquota dadosAliquota;
        BigDecimal icmsSaida;
        BigDecimal prazoMedio;

        // A null result means no price table applies, and the table price is then taken as zero.
        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimalOrZero("CODEMP"),
                cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODVEND"),
                cabVO.asBigDecimalOrZero("CODTIPVENDA"), getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")),
                cabVO.asTimestamp("DTNEG"));

        if (nuTab == null) {
            precoTabela = ZERO;
        } else {
            precoTabela = getValueOrZero(ComercialUtils.obtemPreco3(
                    nuTab, getValueOrZero(rsItem.getBigDecimal("CODPROD")),
                    getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")),
                    cabVO.asTimestamp("DTNEG"),
                    rsItem.getString("CONTROLE")));
        }

        // Besides returning the unit cost, this fills tcus01/vcus01 and adds to totalItem.totcus.
        cusGerencial = variaveisCustoGerencial(campoItem, rsItem, totalItem);

        dadosAliquota = getAliquota(rsItem);

        // Effective ICMS = rate × (1 − reduction/100). For example, 18 with a 50 reduction gives
        // 9.
        icmsSaida = dadosAliquota.aliq.multiply(valueOf(1L).subtract(dadosAliquota.redBase.divide(valueOf(100L), mathCtx)));

        prazoMedio = valueOf(ComercialUtils.prazoMedio(cabVO, EntityFacadeFactory.getDWFFacade()));

        // The monthly rate is prorated by the average term. For example, 2 with a 45-day term
        // gives 3.
        taxaDef = taxaJuro.multiply(prazoMedio.divide(valueOf(30L), mathCtx));

        // If the markup below throws (for example, a zero divisor when the percentages add up to
        // 100, or no product record), vlrSug keeps this zero and vtas01 is printed blank.
        vlrSug = ZERO_VALUE;

        produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                new Object[]{getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

        // Com valor de substituição no item, o ICMS de saída fica fora do cálculo do valor sugerido.
        try {
            if (rsItem.getDouble("VLRSUBST") > 0) {
                // Cost / (1 − (fixed + margin)/100), rounded to 2, then × (1 + taxaFinCpa/100).
                // For example, cost 50, fixed 10, margin 30 and rate 2 give 83.33 × 1.02 = 85.00.
                vlrSug = getRounded(cusGerencial.divide(BigDecimal.ONE.subtract(
                                percCusFixo.add(produtoVO.asBigDecimalOrZero("MARGLUCRO"))
                                        .divide(BigDecimal.valueOf(100), mathCtx)), 2, RoundingMode.HALF_UP)
                                .multiply(BigDecimal.ONE.add(taxaFinCpa.divide(BigDecimal.valueOf(100), mathCtx))),
                        2);
            } else {
                // Same as above, but output ICMS joins the percentages. Cost 50, fixed 10, ICMS
                // 12, margin 30 and rate 2 give 104.17 × 1.02 = 106.25.
                vlrSug = getRounded(cusGerencial.divide(BigDecimal.ONE.subtract(
                                percCusFixo.add(icmsSaida.add(produtoVO.asBigDecimalOrZero("MARGLUCRO")))
                                        .divide(BigDecimal.valueOf(100), mathCtx))
                                , 2, RoundingMode.HALF_UP)
                                .multiply(BigDecimal.ONE.add(taxaFinCpa.divide(BigDecimal.valueOf(100), mathCtx))),
                        2);
            }
        } catch (Exception e) {
        }

        vlrLur = ZERO_VALUE;

        // Only computed for a nonzero table price, since the cost is divided by the price net of
        // the financial rate. For example, price 102 at 2% nets 100.
        if (precoTabela.doubleValue() != 0) {
            vlrLur = getRounded(BigDecimal.valueOf(1)
                            .subtract(cusGerencial.divide(
                                    precoTabela.divide(
                                            BigDecimal.valueOf(1).add(taxaFinCpa.divide(BigDecimal.valueOf(100))), mathCtx), mathCtx))
                            .subtract(percCusFixo.add(icmsSaida)),
                    2);
        }

        campoItem.put("vtab01", formatNumeric("#####,##0.00", precoTabela));
        campoItem.put("vsug01", formatNumeric("#####,##0.00", vlrSug));
        campoItem.put("vlur01", formatNumeric("#####,##0.00", vlrLur));
        campoItem.put("taxfin", formatNumeric("##0.00", taxaDef));
        campoItem.put("icmsai", formatNumeric("##0.00", icmsSaida));

        // Percentage gap between table and suggested price, for example table 85 and suggested 100
        // give 15.00. A single space is printed when there is no positive suggestion, which also
        // avoids dividing by zero.
        if (vlrSug.doubleValue() > 0) {
            campoItem.put("vtas01", formatNumeric("##0.00", getRounded(
                    BigDecimal.valueOf(1)
                            .subtract(precoTabela.divide(vlrSug, mathCtx))
                            .multiply(BigDecimal.valueOf(100)),
                    2)));
        } else {
            campoItem.put("vtas01", " ");
        }
    }

    /**
     * Returns the item's unit managerial cost from the latest cost row at or before the cost
     * update date. Returns zero when no row exists.
     */
    private BigDecimal variaveisCustoGerencial(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception {
        BigDecimal codEmpresaCusto;
        String controle;
        JdbcWrapper jdbc = null;
        BigDecimal codLocal;
        BigDecimal custoGerencial = ZERO_VALUE;
        int decCusto;
        String mascDecCusto;
        BigDecimal custoGerProduto;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT *");
            buf.append(" FROM TGFCUS CUS");
            buf.append(" WHERE CUS.CODPROD = :CODPROD");
            buf.append(" AND CUS.CODEMP = :CODEMP");
            buf.append(" AND CUS.CODLOCAL = :CODLOCAL");
            buf.append(" AND CUS.CONTROLE = :CONTROLE");
            buf.append(" AND CUS.DTATUAL <= :DTATUAL");
            //Buscando a última atualização do custo.
            buf.append(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)");
            buf.append(" FROM TGFCUS CN");
            buf.append(" WHERE CN.CODPROD = :CODPROD");
            buf.append(" AND CN.CODEMP = :CODEMP");
            buf.append(" AND CN.CODLOCAL = :CODLOCAL");
            buf.append(" AND CN.CONTROLE = :CONTROLE");
            buf.append(" AND CN.DTATUAL <= :DTATUAL)");

            // Costs are looked up under company 1 unless they are kept per company.
            codEmpresaCusto = valueOf(1L);

            if (ehCustoPorEmpresa) {
                codEmpresaCusto = cabVO.asBigDecimalOrZero("CODEMP");
            }

            sql.setNamedParameter("CODEMP", codEmpresaCusto);
            sql.setNamedParameter("CODPROD", getValueOrZero(rsItem.getBigDecimal("CODPROD")));
            // Location 0 is the key when costs are not kept per location.
            codLocal = ZERO_VALUE;
            if (usaLocalCusto) {
                codLocal = getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"));
            }
            sql.setNamedParameter("CODLOCAL", codLocal);
            // A single space is the key when control costing is off or the item has no control
            // value.
            controle = " ";
            if ((usaControleCusto) && (!getNullAsEmpty(rsItem.getString("CONTROLE")).equals(""))) {
                controle = rsItem.getString("CONTROLE");
            }
            sql.setNamedParameter("CONTROLE", controle);
            sql.setNamedParameter("DTATUAL", getDataAtualizacaoCusto());

            ResultSet rset = sql.executeQuery(buf);

            // Only the first row is read. Several rows with the same latest date yield whichever
            // the database returns first.
            if (rset.next()) {
                custoGerencial = getValueOrZero(rset.getBigDecimal("CUSGER"));
            }

            decCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
            // The parameter gives the decimal places for cost. For example, 0 gives no decimal
            // part and 3 gives ".000".
            mascDecCusto = decCusto == 0 ? "" : "." + stringZero("0", decCusto);
            custoGerProduto = custoGerencial.multiply(getValueOrZero(rsItem.getBigDecimal("QTDNEG")));

            // This is a substring test, true when TIPMOV is C or O. Otherwise the cost fields
            // print as zero, but the cost still goes into totcus below.
            if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1 && pTextPlain.getCarregaCusto()) {
                campoItem.put("tcus01", formatNumeric("#####,##0" + mascDecCusto, custoGerProduto));
                campoItem.put("vcus01", formatNumeric("#####,##0" + mascDecCusto, custoGerencial));
            } else {
                campoItem.put("tcus01", formatNumeric("#####,##0" + mascDecCusto, "0"));
                campoItem.put("vcus01", formatNumeric("#####,##0" + mascDecCusto, "0"));
            }

            totItem.totcus = totItem.totcus.add(custoGerProduto);
        } finally {
            // The session is closed even when the query or formatting throws.
            if (jdbc != null) jdbc.closeSession();
        }
        return custoGerencial;
    }

    /**
     * Sums item discounts by usage. S counts as service and anything else as product; D rows and
     * rows with sequence 0 or below are left out.
     */
    private void variaveisDescontoItem() throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal descServico = ZERO_VALUE;
        BigDecimal descProduto = ZERO_VALUE;
        // Quando não é solicitado pelo pTextplain, tem de passar zeros pras variaveis do layout
        if (pTextPlain.getCarregaDescontoItem()) {
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);

                //Montando buffer Sql
                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT USOPROD, SUM(VLRDESC) AS VLRDESC");
                buf.append(" FROM TGFITE");
                buf.append(" WHERE NUNOTA = :NUNOTA");
                buf.append(" AND SEQUENCIA > 0");
                buf.append(" AND USOPROD <> 'D'");
                buf.append(" GROUP BY USOPROD");

                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

                ResultSet rset = sql.executeQuery(buf);

                while (rset.next()) {

                    if ("S".equals(rset.getString("USOPROD"))) {
                        descServico = descServico.add(getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    } else {
                        descProduto = descProduto.add(getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    }
                }

                env.putVariable("desiteprod", formatNumeric("#####,##0.00", descProduto));
                env.putVariable("desiteserv", formatNumeric("#####,##0.00", descServico));
            } finally {
                if (jdbc != null) jdbc.closeSession();
            }
        } else {
            // The zero values keep both layout variables defined when the discount is not
            // requested.
            env.putVariable("desiteprod", formatNumeric("#####,##0.00", descProduto));
            env.putVariable("desiteserv", formatNumeric("#####,##0.00", descServico));
        }
    }

    /**
     * Distance from the company's own partner to the note's partner. It prints 0.00 when no
     * distance row exists.
     */
    private void variaveisDistancia() throws Exception {
        JdbcWrapper jdbc = null;
        double distancia = 0;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            //Montando buffer Sql
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT DISTANCIA");
            buf.append(" FROM TSIDIS DIS");
            buf.append(" , TSIEMP EMP");
            buf.append(" WHERE DIS.CODPARCORIG = EMP.CODPARC");
            buf.append(" AND DIS.CODPARCDEST = :CODPARC");
            buf.append(" AND EMP.CODEMP = :CODEMP");

            sql.setNamedParameter("CODPARC", cabVO.asBigDecimalOrZero("CODPARC"));
            sql.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
            ResultSet rset = sql.executeQuery(buf);

            if (rset.next()) {
                distancia = rset.getDouble("DISTANCIA");
            }
            env.putVariable("distancia", formatNumeric("###0.00", Double.valueOf(distancia)));
        } finally {
            if (jdbc != null) jdbc.closeSession();
        }
    }

    /**
     * Fills the client-style variables from a company record. The suffix lets several such sets
     * coexist in the layout.
     */
    private void variaveisEmpresaDestino(int codEmp, String sufixo) throws Exception {
        DynamicVO empVO;

        empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.valueOf(codEmp));

        env.putVariable("codcli" + sufixo, StringUtils.padr(String.valueOf(codEmp), 6));
        env.putVariable("nomcli" + sufixo, StringUtils.padr(empVO.asString("NOMEFANTASIA"), 36));
        env.putVariable("razcli" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("razcli4" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 40));
        env.putVariable("emailc" + sufixo, StringUtils.padr(empVO.asString("EMAIL"), 40));

        env.putVariable("loctra" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        // Fixed-width blanks keep columns aligned where the company record has no matching field.
        env.putVariable("contat" + sufixo, VAZIO_20);

        env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(empVO.asString("CGC")));
        env.putVariable("insest" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));
        env.putVariable("insjur" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));

        env.putVariable("identi" + sufixo, VAZIO_16);

        env.putVariable("telcli" + sufixo, StringUtils.formataTelefone(empVO.asString("TELEFONE")));
        env.putVariable("numfax" + sufixo, StringUtils.formataTelefone(empVO.asString("FAX")));
        env.putVariable("codsuf" + sufixo, VAZIO_11);

        env.putVariable("endcli" + sufixo, formataEndereco(empVO.asString("Endereco.TIPO"),
                empVO.asString("Endereco.NOMEEND"), empVO.asString("NUMEND"), empVO.asString("COMPLEMENTO")));
        // The city width comes from tamDescricaoCidade, which must be set before this call.
        env.putVariable("cidcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
        env.putVariable("estcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.UnidadeFederativa.UF"), 2));
        env.putVariable("baicli" + sufixo, StringUtils.padr(empVO.asString("Bairro.NOMEBAI"), 20));
        env.putVariable("cepcli" + sufixo, StringUtils.formataCep(empVO.asString("CEP")));

        // Endereços de recebimento e entrega com valores padrão
        env.putVariable("endrec" + sufixo, formataDadosEndereco("endrec" + sufixo, ENDERECO_VAZIO));
        // Each default blank matches the field width: 20 for city and district, 2 for state, 10
        // for postal code.
        env.putVariable("cidrec" + sufixo, formataDadosEndereco("cidrec" + sufixo, VAZIO_20));
        env.putVariable("estrec" + sufixo, formataDadosEndereco("estrec" + sufixo, VAZIO_02));
        env.putVariable("bairec" + sufixo, formataDadosEndereco("bairec" + sufixo, VAZIO_20));
        env.putVariable("ceprec" + sufixo, formataDadosEndereco("ceprec" + sufixo, VAZIO_10));

        env.putVariable("endent" + sufixo, formataDadosEndereco("endent" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cident" + sufixo, formataDadosEndereco("cident" + sufixo, VAZIO_20));
        env.putVariable("estent" + sufixo, formataDadosEndereco("estent" + sufixo, VAZIO_02));
        env.putVariable("baient" + sufixo, formataDadosEndereco("baient" + sufixo, VAZIO_20));
        env.putVariable("cepent" + sufixo, formataDadosEndereco("cepent" + sufixo, VAZIO_10));
        // Location field width is the address width plus 24.
        env.putVariable("locent" + sufixo, StringUtils.padr("", tamDescricaoEndereco + 24));
    }
}
