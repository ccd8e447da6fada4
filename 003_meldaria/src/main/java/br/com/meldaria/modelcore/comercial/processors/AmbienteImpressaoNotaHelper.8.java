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

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper
{
    /**
     * Divisions in this class pass this context so that non-terminating quotients are rounded to
     * 64 digits instead of throwing ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final String VAZIO_02 = StringUtils.padr("",2);
    private static final String VAZIO_10 = StringUtils.padr("",10);
    private static final String VAZIO_11 = StringUtils.padr("",11);
    private static final String VAZIO_20 = StringUtils.padr("",20);
    private static final String VAZIO_16 = StringUtils.padr("",16);
    private static String ENDERECO_VAZIO = "";

    private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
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
     * Rate and base reduction as percentages; redBase is divided by 100 where used.
     */
    private class DadosAliquota
    {
        BigDecimal aliq;
        BigDecimal redBase;
    }

    /**
     * Per-item running totals, all starting at zero.
     */
    private class TotalItem
    {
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

    private void variaveisCustoCompra(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totalItem) throws Exception
    {
        // The price table is chosen by company, partner, seller, sale type, origin local and
        // negotiation date. A null result means the table price is zero.
        BigDecimal nuTab = (ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimalOrZero("CODEMP"), cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODVEND"),
            cabVO.asBigDecimalOrZero("CODTIPVENDA"), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")), cabVO.asTimestamp("DTNEG")));
        
        BigDecimal precoTabela;
        if (nuTab == null)
        {
            precoTabela = BigDecimal.ZERO;
        }
        else
        {
            precoTabela = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco3(nuTab, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")),
                cabVO.asTimestamp("DTNEG"), rsItem.getString("CONTROLE")));
        }

        // This call also fills tcus01/vcus01 and adds the item's total cost to totalItem.totcus.
        // Calling it more than once per item would count that cost again.
        BigDecimal cusGerencial = variaveisCustoGerencial(campoItem, rsItem, totalItem);

        DadosAliquota dadosAliquota = getAliquota(rsItem);
        // Effective output ICMS is the rate scaled by the non-reduced share of the base. For
        // example, aliq 18 with redBase 33.33 gives 18 × 0.6667 = 12.0006.
        BigDecimal icmsSaida = dadosAliquota.aliq.multiply(BigDecimalUtil.valueOf(1L).subtract(dadosAliquota.redBase.divide(BigDecimalUtil.valueOf(100L), mathCtx)));
        BigDecimal prazoMedio = BigDecimalUtil.valueOf(ComercialUtils.prazoMedio(cabVO, EntityFacadeFactory.getDWFFacade()));
        // Scales the interest rate by the average term in 30-day units. For example, taxaJuro 2
        // with prazoMedio 45 gives 2 × 1.5 = 3.
        BigDecimal taxaDef = taxaJuro.multiply(prazoMedio.divide(BigDecimalUtil.valueOf(30L), mathCtx));
        BigDecimal vlrSug = BigDecimalUtil.ZERO_VALUE;

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

        try
        {
            if (rsItem.getDouble("VLRSUBST") > 0)
            {
                // Any exception in the suggested-price formulas is swallowed and leaves vlrSug at
                // zero. That includes a zero divisor, a missing product record or an unset rate. A
                // zero vlrSug then makes vtas01 print blank.
                vlrSug = BigDecimalUtil.getRounded(
                    cusGerencial.divide(BigDecimal.valueOf(-1L).subtract(percCusFixo.add(produtoVO.asBigDecimalOrZero("MARGLUCRO")).divide(BigDecimal.valueOf(100L), mathCtx)), mathCtx).multiply(
                        BigDecimal.valueOf(1L).add(taxaFinCpa.divide(BigDecimal.valueOf(100L), mathCtx))), 2);
            }
            else
            {
                // Unlike the substitution branch, this divisor also includes icmsSaida. Items
                // without substitution tax (VLRSUBST not above zero) fall here.
                vlrSug = BigDecimalUtil.getRounded(cusGerencial
                    .divide(BigDecimal.valueOf(-1L).subtract(icmsSaida.add(percCusFixo.add(produtoVO.asBigDecimalOrZero("MARGLUCRO")).divide(BigDecimal.valueOf(100L), mathCtx))), mathCtx).multiply(
                        BigDecimal.valueOf(1L).add(taxaFinCpa.divide(BigDecimal.valueOf(100L), mathCtx))),2);
            }
        }
        catch (Exception e)
        {
        }

        BigDecimal vlrLur = BigDecimalUtil.ZERO_VALUE;
        // The price is zero when no price table was found. Skipping here avoids dividing by zero,
        // and vlrLur stays at zero.
        if (precoTabela.doubleValue() != 0)
        {
            // Dividing taxaFinCpa by 100 always gives a terminating decimal, so it needs no
            // MathContext. The outer divisions use mathCtx and can be non-terminating.
            vlrLur = BigDecimalUtil.getRounded(
                BigDecimal.valueOf(1L).subtract(cusGerencial.divide(precoTabela.divide(BigDecimal.valueOf(1L).add(taxaFinCpa.divide(BigDecimal.valueOf(100L))), mathCtx), mathCtx)).subtract(percCusFixo.add(icmsSaida)),2);
        }

        campoItem.put("vtab01", StringUtils.formatNumeric("#####,##0.00", precoTabela));
        campoItem.put("vsug01", StringUtils.formatNumeric("#####,##0.00", vlrSug));
        campoItem.put("vlur01", StringUtils.formatNumeric("#####,##0.00", vlrLur));
        campoItem.put("taxfin",StringUtils.formatNumeric("##0.00", taxaDef));
        campoItem.put("icmsai", StringUtils.formatNumeric("##0.00", icmsSaida));

        // vtas01 divides by vlrSug, so it is computed only for a positive suggested price.
        // Otherwise it prints a single blank.
        if (vlrSug.doubleValue() > 0)
        {
            campoItem.put("vtas01", StringUtils.formatNumeric("##0.00", BigDecimalUtil.getRounded(BigDecimal.valueOf(1L).subtract(precoTabela.divide(vlrSug, mathCtx)).multiply(BigDecimal.valueOf(100L)),2)));
        }
        else
        {
            campoItem.put("vtas01", " ");
        }
    }

    private BigDecimal variaveisCustoGerencial(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception
    {
        BigDecimal custoGerencial = BigDecimalUtil.ZERO_VALUE;
        JdbcWrapper jdbc = null;
        try
        {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT *");
            buf.append(" FROM TGFCUS CUS");
            buf.append(" WHERE CUS.CODPROD = :CODPROD");
            buf.append(" AND CUS.CODEMP = :CODEMP");
            buf.append(" AND CUS.CODLOCAL = :CODLOCAL");
            buf.append(" AND CUS.CONTROLE = :CONTROLE");
            // Picks the latest cost record on or before the cost date. The subquery repeats every
            // filter so that MAX is taken within the same product, company, local and control.
            buf.append(" AND CUS.DTATUAL <= :DTATUAL");
            buf.append(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)");
            buf.append(" FROM TGFCUS CN");
            buf.append(" WHERE CN.CODPROD = :CODPROD");
            buf.append(" AND CN.CODEMP = :CODEMP");
            buf.append(" AND CN.CODLOCAL = :CODLOCAL");
            buf.append(" AND CN.CONTROLE = :CONTROLE");
            buf.append(" AND CN.DTATUAL <= :DTATUAL)");

            // Costs are read from company 1 unless costs are kept per company.
            BigDecimal codEmpresaCusto = BigDecimalUtil.valueOf(1L);            
            if (ehCustoPorEmpresa)
            	codEmpresaCusto = cabVO.asBigDecimalOrZero("CODEMP");
            
            sql.setNamedParameter("CODEMP", codEmpresaCusto);
            sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
            // Local 0 is used when costs are not kept per local.
            BigDecimal codLocal = BigDecimalUtil.ZERO_VALUE;
            if (usaLocalCusto)
            {
                codLocal = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"));
            }

            sql.setNamedParameter("CODLOCAL", codLocal);

            String controle;
            
            // Without control-based costing, or when the item has no control, the lookup matches
            // the record whose CONTROLE is a single space.
            if (usaControleCusto && (!StringUtils.getNullAsEmpty(rsItem.getString("CONTROLE")).equals("")))
            {
                controle = rsItem.getString("CONTROLE");
            }
            else
            {
                controle = " ";
            }
            sql.setNamedParameter("CONTROLE", controle);

            sql.setNamedParameter("DTATUAL", getDataAtualizacaoCusto());

            ResultSet rset = sql.executeQuery(buf);

            // No cost record leaves the cost at zero. The zero still flows into the displayed
            // fields and the total.
            if (rset.next())
            {
                custoGerencial = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CUSGER"));
            }

            int decCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
            String mascDecCusto;
            // With zero cost decimals the mask has no decimal point. Otherwise a point and the
            // zero digits are appended to the integer mask used by both cost fields.
            if (decCusto == 0)
            {
                mascDecCusto = "";
            } else
            {
                StringBuilder stringBuffer = new StringBuilder().append(".");
                stringBuffer.append(StringUtils.stringZero("0", decCusto));
                mascDecCusto = stringBuffer.toString();
            }            

            BigDecimal custoGerProduto = custoGerencial.multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")));

            // Real costs are printed only for movement types C or O when the layout loads costs.
            // Otherwise both fields print a formatted zero, but totcus below is still accumulated
            // with the real cost.
            if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1 && pTextPlain.getCarregaCusto())
            {
                String strCustoProduto = "#####,##0".concat(mascDecCusto);
                campoItem.put("tcus01", StringUtils.formatNumeric(strCustoProduto, custoGerProduto));

                String strCusto = "#####,##0".concat(mascDecCusto);
                campoItem.put("vcus01", StringUtils.formatNumeric(strCusto, custoGerencial));
            }
            else
            {
                String strCustoProduto = "#####,##0".concat(mascDecCusto);
                campoItem.put("tcus01", StringUtils.formatNumeric(strCustoProduto, "0"));

                String strCusto = "#####,##0".concat(mascDecCusto);
                campoItem.put("vcus01", StringUtils.formatNumeric(strCusto, "0"));
            }

            totItem.totcus = totItem.totcus.add(custoGerProduto);
        }
        finally
        {
            // The session is closed in finally so it is released even when the query or formatting
            // throws.
            if (jdbc != null)
            {
                jdbc.closeSession();
            }
        }
        return custoGerencial;
    }

    private void variaveisDescontoItem() throws Exception
    {
        BigDecimal descServico = BigDecimalUtil.ZERO_VALUE;
        BigDecimal descProduto = BigDecimalUtil.ZERO_VALUE;

        // Both discount variables are always set, as formatted zero when item discounts are not
        // loaded.
        if (pTextPlain.getCarregaDescontoItem())
        {
            JdbcWrapper jdbc = null;
            try
            {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbc);

                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT USOPROD, SUM(VLRDESC) AS VLRDESC");
                buf.append(" FROM TGFITE");
                buf.append(" WHERE NUNOTA = :NUNOTA");
                // Only rows with positive SEQUENCIA and a usage other than 'D' count. Usage 'S'
                // goes to services, every other usage to products.
                buf.append(" AND SEQUENCIA > 0");
                buf.append(" AND USOPROD <> 'D'");
                buf.append(" GROUP BY USOPROD");

                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

                ResultSet rset = sql.executeQuery(buf);
                while (rset.next())
                {
                    if ("S".equals(rset.getString("USOPROD")))
                    {
                        descServico = descServico.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    }
                    else
                    {
                        descProduto = descProduto.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    }
                }

                env.putVariable("desiteprod", StringUtils.formatNumeric("#####,##0.00", descProduto));
                env.putVariable("desiteserv", StringUtils.formatNumeric("#####,##0.00", descServico));
            }
            finally
            {
                if (jdbc != null)
                {
                    jdbc.closeSession();
                }
            }
        }
        else
        {
            env.putVariable("desiteprod", StringUtils.formatNumeric("#####,##0.00", descProduto));
            env.putVariable("desiteserv", StringUtils.formatNumeric("#####,##0.00", descServico));
        }
    }

    private void variaveisDistancia() throws Exception
    {
        double distancia = 0.0D;
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT DISTANCIA");
            buf.append(" FROM TSIDIS DIS");
            buf.append(" , TSIEMP EMP");
            // Distance is looked up from the partner of the note's company to the note's partner.
            // When no row exists, it prints as 0.00.
            buf.append(" WHERE DIS.CODPARCORIG = EMP.CODPARC");
            buf.append(" AND DIS.CODPARCDEST = :CODPARC");
            buf.append(" AND EMP.CODEMP = :CODEMP");
            sql.setNamedParameter("CODPARC", cabVO.asBigDecimalOrZero("CODPARC"));
            sql.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));

            ResultSet rset = sql.executeQuery(buf);

            if (rset.next())
            {
                distancia = rset.getDouble("DISTANCIA");
            }

            env.putVariable("distancia", StringUtils.formatNumeric("###0.00", Double.valueOf(distancia)));

        }
        finally
        {
            if (jdbc != null)
            {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Fills the customer variables, with the given suffix, from a company record instead of a
     * partner. Fields with no company source (contat, identi, codsuf) get fixed-width blanks.
     */
    private void variaveisEmpresaDestino(int codEmp, String sufixo) throws Exception
    {
        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.valueOf(codEmp));

        env.putVariable("codcli" + sufixo, StringUtils.padr(String.valueOf(codEmp), 6));
        env.putVariable("nomcli" + sufixo, StringUtils.padr(empVO.asString("NOMEFANTASIA"), 36));
        env.putVariable("razcli" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("razcli4" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 40));
        env.putVariable("emailc" + sufixo, StringUtils.padr(empVO.asString("EMAIL"), 40));
        env.putVariable("loctra" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("contat" + sufixo, VAZIO_20);

        env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(empVO.asString("CGC")));
        // insest and insjur both come from the same state registration.
        env.putVariable("insest" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));
        env.putVariable("insjur" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));
        env.putVariable("identi" + sufixo, VAZIO_16);

        env.putVariable("telcli" + sufixo, StringUtils.formataTelefone(empVO.asString("TELEFONE")));
        env.putVariable("numfax" + sufixo, StringUtils.formataTelefone(empVO.asString("FAX")));

        env.putVariable("codsuf" + sufixo, VAZIO_11);

        env.putVariable("endcli" + sufixo, formataEndereco(empVO.asString("Endereco.TIPO"), empVO.asString("Endereco.NOMEEND"), empVO.asString("NUMEND"), empVO.asString("COMPLEMENTO")));
        env.putVariable("cidcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
        env.putVariable("estcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.UnidadeFederativa.UF"), 2));
        env.putVariable("baicli" + sufixo, StringUtils.padr(empVO.asString("Bairro.NOMEBAI"), 20));
        env.putVariable("cepcli" + sufixo, StringUtils.formataCep(empVO.asString("CEP")));

        // The billing and delivery address fields take the given blank of matching width as their
        // fallback value.
        env.putVariable("endrec" + sufixo, formataDadosEndereco("endrec" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cidrec" + sufixo, formataDadosEndereco("cidrec" + sufixo, VAZIO_20));
        env.putVariable("estrec" + sufixo, formataDadosEndereco("estrec" + sufixo, VAZIO_02));
        env.putVariable("bairec" + sufixo, formataDadosEndereco("bairec" + sufixo, VAZIO_20));
        env.putVariable("ceprec" + sufixo, formataDadosEndereco("ceprec" + sufixo, VAZIO_10));

        env.putVariable("endent" + sufixo, formataDadosEndereco("endent" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cident" + sufixo, formataDadosEndereco("cident" + sufixo, VAZIO_20));
        env.putVariable("estent" + sufixo, formataDadosEndereco("estent" + sufixo, VAZIO_02));
        env.putVariable("baient" + sufixo, formataDadosEndereco("baient" + sufixo, VAZIO_20));
        env.putVariable("cepent" + sufixo, formataDadosEndereco("cepent" + sufixo, VAZIO_10));

        // Width is the address description size plus 24; with tamDescricaoEndereco unchanged from
        // 0 this is 24 spaces.
        env.putVariable("locent" + sufixo, StringUtils.padr("", tamDescricaoEndereco + 24));
    }
}
