package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

/**
 * Fills the note print environment with CFOP, ISS and cost-center variables taken from cabVO.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
    /**
     * Division needs a MathContext, because without one BigDecimal.divide throws on
     * non-terminating quotients such as 1/3.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * These blank widths match the padded widths of cenres and descre, so an empty cost center
     * keeps the print layout aligned.
     */
    private static final String VAZIO_15 = StringUtils.padr("", 15);
    private static final String VAZIO_50 = StringUtils.padr("", 50);

    private DynamicVO cabVO;
    private TextPlainProcessor.PreparedTextPlain pTextPlain;
    private String mascCenCus;

    // -------------------------------------------------------------------------
    // Variáveis de CFOP
    // -------------------------------------------------------------------------

    /**
     * Diversas variáveis de CFOP
     */
    private void variaveisCFOP() throws Exception
    {
        // These defaults are set before anything is loaded, so the template still has fixed-width
        // values when neither CFOP flag is on or the note has no matching items.
        env.putVariable("ecodcfo", StringUtils.padr("", 5));              //CFOP
        env.putVariable("codcfo", StringUtils.padr("", 5));               //CFOP
        env.putVariable("descfo", StringUtils.padr("", 30));              //Descrição CFOP

        for (int i = 1; i <= 10; i++)
        {
            String indice = StringUtils.stringZero(i, 2);
            env.putVariable("vcfo_c" + indice, StringUtils.stringZero("0", 5));     //CFOP
            env.putVariable("vdcf_c" + indice, StringUtils.padr("", 30));                     //Descrição CFOP
        }

        if ( pTextPlain.getCarregaCodCFOP() || pTextPlain.getCarregaDescCFOP() )
        {
            if ( "S".equals( cabVO.asString("TipoOperacao.COMPLEMENTO") ) )
            {
                ImpostosHelpper impostoHelper = new ImpostosHelpper();
                impostoHelper.carregarNota( cabVO );
                int codCFO = impostoHelper.getCFONota();

                // Codes of 1000 or more use the #-### mask, and shorter codes use ##-##.
                if (codCFO >= 1000)
                {
                    env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", codCFO)); //CFOP
                    env.putVariable("codcfo", StringUtils.formataCfop("#-###", codCFO));  //CFOP
                }
                else
                {
                    env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", codCFO)); //CFOP
                    env.putVariable("codcfo", StringUtils.formataCfop("##-##", codCFO));  //CFOP
                }


                // For a complement note, the CFOP comes from ImpostosHelpper instead of the items,
                // so the ten vcfo_c and vdcf_c slots keep their defaults.
                if (pTextPlain.getCarregaDescCFOP())
                {
                    DynamicVO CFOPVO = (DynamicVO)  EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[]{BigDecimalUtil.valueOf(codCFO)});
                    env.putVariable("descfo", StringUtils.padr(CFOPVO.asString("DESCRCFO"), 30));          //Descrição CFOP
                }
            }
            // caso contrario deve-se carregar os codcfo que estão na nota.
            else
            {
                JdbcWrapper jdbc = null;
                try
                {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    NativeSql sql = new NativeSql(jdbc);
                    StringBuffer buf = new StringBuffer();
                    buf.append(" SELECT DISTINCT");
                    buf.append(" ITE.CODCFO");
                    buf.append(" /*inicio*/ ,CFO.DESCRCFO /*fim*/");
                    buf.append(" FROM");
                    buf.append(" TGFITE ITE");
                    buf.append(" /*inicio*/ ,TGFCFO CFO /*fim*/");
                    buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
                    buf.append(" AND ITE.SEQUENCIA > 0");
                    buf.append(" AND ITE.CODCFO <> 0");
                    buf.append(" /*inicio*/ AND CFO.CODCFO = ITE.CODCFO /*fim*/");
                    buf.append(" ORDER BY 1");
                    if(pTextPlain.getCarregaDescCFOP())
                    {
                        StringUtils.replaceString(" /* ", "/*inicio*/", buf, true);
                        StringUtils.replaceString(" */ ", "/*fim*/", buf, true);
                    }
                    else
                    {
                        StringUtils.replaceString("/*inicio*/", " /* ", buf, true);
                        StringUtils.replaceString("/*fim*/", " */ ", buf, true);
                    }

                    sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
                    ResultSet rset = sql.executeQuery(buf);
                    boolean hasRegister = rset.next();
                    // Each pass of this loop sets ecodcfo, codcfo and descfo from the current row,
                    // then the inner loop walks up to ten rows into slots c01 to c10. With more
                    // than ten distinct CFOPs the outer loop runs again, and the next batch
                    // overwrites those variables starting at c01.
                    while (hasRegister)
                    {
                        if (rset.getInt("CODCFO") >= 1000)
                        {
                            env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO"))); //CFOP
                            env.putVariable("codcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));  //CFOP
                        }
                        else
                        {
                            env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO"))); //CFOP
                            env.putVariable("codcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));  //CFOP
                        }

                        if (pTextPlain.getCarregaDescCFOP())
                        {
                            env.putVariable("descfo", StringUtils.padr(rset.getString("DESCRCFO"), 30));         //Descrição CFOP
                        }

                        for (int i = 1; i <= 10; i++)
                        {
                            String indice = StringUtils.stringZero(i, 2);

                            if (rset.getInt("CODCFO") >= 1000)
                            {
                                env.putVariable("vcfo_c" + indice, StringUtils.formataCfop("#-###", rset.getInt("CODCFO"))); //CFOP
                            }
                            else
                            {
                                env.putVariable("vcfo_c" + indice, StringUtils.formataCfop("##-##", rset.getInt("CODCFO"))); //CFOP
                            }
                            if (pTextPlain.getCarregaDescCFOP())
                            {
                                env.putVariable("vdcf_c" + indice, StringUtils.padr(rset.getString("DESCRCFO"), 30));   //Descrição CFOP
                            }

                            // Advancing the cursor here is the only thing that moves both loops
                            // forward. Once the rows run out, the break and the while condition
                            // end both loops together.
                            hasRegister = rset.next();
                            if (hasRegister == false) break;
                        }
                    }
                }
                finally
                {
                    // Closing in finally releases the session even when the query throws.
                    if (jdbc != null) jdbc.closeSession();
                }
            }
        }
    }


    // -------------------------------------------------------------------------
    // Variáveis de ISS
    // -------------------------------------------------------------------------

    /**
     * Soma dos itens de serviço da nota (quantidade * valor unitário - desconto)
     *
     * @return BigDecimal totServico
     */
    private BigDecimal getTotServico() throws Exception
    {
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT SUM((QTDNEG * VLRUNIT) - VLRDESC) as TOTSERV");
            buf.append(" FROM TGFITE ITE");
            buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
            buf.append(" AND ITE.SEQUENCIA > 0");
            buf.append(" AND ITE.USOPROD = 'S'");

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(buf);
            if (rset.next())
            {
                // SUM over no matching rows yields SQL NULL, which is returned as zero.
                return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTSERV"));
            }
        }
        finally
        {
            if (jdbc != null) jdbc.closeSession();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Métodos de Variáveis do ISS
     *
     * @param cidOrigem
     * @param dobDescServ
     */
    private void variaveisIss(int cidOrigem, double dobDescServ) throws Exception
    {
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            // The first SELECT covers items that have their own ISS row for the city. The second
            // covers TEMISS products with no such row, using the city's CODPROD 0 rate. The two
            // sets do not overlap.
            buf.append(" SELECT ISS.PERCINSS");
            buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
            buf.append(" FROM TGFITE ITE");
            buf.append(" , TGFISS ISS");
            buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
            buf.append(" AND ITE.SEQUENCIA > 0");
            buf.append(" AND ITE.USOPROD = 'S'");
            buf.append(" AND ITE.CODPROD = ISS.CODPROD");
            buf.append(" AND ISS.CODCID = :CODCID");
            buf.append(" GROUP BY ISS.PERCINSS");
            buf.append(" union all");
            buf.append(" SELECT ISS.PERCINSS");
            buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
            buf.append(" FROM TGFITE ITE");
            buf.append(" , TGFISS ISS");
            buf.append(" , TGFPRO PRO");
            buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
            buf.append(" AND ITE.SEQUENCIA > 0");
            buf.append(" AND ITE.USOPROD = 'S'");
            buf.append(" AND ISS.CODCID = :CODCID");
            buf.append(" AND ISS.CODPROD = 0");
            buf.append(" AND ITE.CODPROD = PRO.CODPROD");
            buf.append(" AND PRO.TEMISS = 'S'");
            buf.append(" AND NOT EXISTS");
            buf.append(" (SELECT 1 FROM TGFISS IS0");
            buf.append(" WHERE IS0.CODCID = :CODCID");
            buf.append(" AND IS0.CODPROD = ITE.CODPROD)");
            buf.append(" GROUP BY ISS.PERCINSS");
            buf.append(" order by 1");

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            sql.setNamedParameter("CODCID", BigDecimal.valueOf(cidOrigem));
            ResultSet rset = sql.executeQuery(buf);
            // At most nine rates are written, matching the vbiss1..vbiss9 defaults. rset.next()
            // runs before the i < 10 test, so a tenth row is read but not used.
            for (int i = 1; (rset.next() && (i < 10)); i++)
            {
                // The base is scaled by the discount factor and rounded to two places. The ISS is
                // that rounded base times PERCINSS / 100. For example, a base of 1000 at 0.75
                // gives 750.00, and at 5% that is 37.50.
                env.putVariable("vbiss" + i, StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEISS")).multiply(BigDecimal.valueOf(dobDescServ)), 2))); //Valor da Base do ISS
                env.putVariable("vviss" + i, StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEISS")).multiply(BigDecimal.valueOf(dobDescServ)), 2).multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS"))).divide(BigDecimal.valueOf(100), mathCtx))); //Valor do ISS
                env.putVariable("vpiss" + i, StringUtils.formatNumeric("#0.0", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS"))));
            }
        }
        finally
        {
            if (jdbc != null) jdbc.closeSession();
        }
    }


    /**
     * Variáveis da aliquota do Iss
     */
    private void variaveisAliquotaIss() throws Exception
    {
        //Distribuindo o iss nas variaveis (vbiss, vviss, vpiss)
        for (int n = 1; n <= 9; n++)
        {
            // All nine ISS slots are reset to zero first, because the branches below fill only the
            // slots they need.
            env.putVariable("vbiss" + n, StringUtils.formatNumeric("###,###,##0.00", 0)); //Valor da Base do ISS
            env.putVariable("vviss" + n, StringUtils.formatNumeric("###,###,##0.00", 0)); //Valor do ISS
            env.putVariable("vpiss" + n, " 0.0"); //Aliquota do ISS
        }

        // When there is no ISS base, only the zeroed slots are printed.
        if (cabVO.asDouble("BASEISS") > 0)
        {
            if (cabVO.asInt("NUMCONTRATO") != 0)
            {
                // BASEISS is known to be positive here, so the division is safe. For example,
                // VLRISS 24 on BASEISS 1000 gives 2.4.
                BigDecimal curAliq = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimalOrZero("BASEISS"), mathCtx).multiply(BigDecimal.valueOf(100)), 1);
                // The rate is rounded to one decimal first, so comparing it exactly with 2.4 is
                // reliable.
                if (curAliq.doubleValue() == 2.4d)
                {
                    // A 2.4% rate is printed as two bands, 60% of the base at 2% and the rest at
                    // 3%. With base 1000, band 1 is 600.00 with 12.00 of ISS. Band 2 takes the
                    // remainder, 400.00 and 12.00.
                    BigDecimal curBase = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("BASEISS").multiply(BigDecimal.valueOf(.6d)), 2);
                    BigDecimal curValor = BigDecimalUtil.getRounded(curBase.multiply(BigDecimal.valueOf(0.02d)), 2);

                    env.putVariable("vbiss1", StringUtils.formatNumeric("###,###,##0.00", curBase.doubleValue())); //Valor da Base do ISS
                    env.putVariable("vviss1", StringUtils.formatNumeric("###,###,##0.00", curValor.doubleValue())); //Valor do ISS
                    env.putVariable("vpiss1", " 2.0"); //Aliquota do ISS

                    env.putVariable("vbiss2", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("BASEISS") - curBase.doubleValue())); //Valor da Base do ISS
                    env.putVariable("vviss2", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("VLRISS") - curValor.doubleValue())); //Valor do ISS
                    env.putVariable("vpiss2", " 3.0"); //Aliquota do ISS
                }
                else
                {
                    env.putVariable("vbiss1", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("BASEISS"))); //Valor da Base do ISS
                    env.putVariable("vviss1", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("VLRISS"))); //Valor do ISS
                    env.putVariable("vpiss1", StringUtils.formatNumeric("#0.0", curAliq)); //Aliquota do ISS
                }
            }
            else
            {
                //Pega a Porcentagem do Desconto cedido no Servico
                double dobDescServ = 1.0d; 	// Percentual
                if (cabVO.asDouble("VLRDESCSERV") > 0.0d)
                {
                    // This is the fraction of the service total kept after the discount, rounded
                    // to two places. A discount of 50 on 200 gives 1 - 0.25 = 0.75. If no item has
                    // USOPROD 'S', the total is zero and divide throws ArithmeticException.
                    dobDescServ = 1.0d - (BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCSERV").divide(this.getTotServico(), mathCtx), 2).doubleValue()); 	// Percentual
                }

                int cidOrigem = 0;
                // The ISS rate is looked up in the partner's city when the partner retains ISS,
                // otherwise in the company's city.
                if ("S".equals(cabVO.asString("Parceiro.RETEMISS")))
                {
                    cidOrigem = cabVO.asInt("Parceiro.CODCID");
                }
                else
                {
                    cidOrigem = cabVO.asInt("Empresa.CODCID");
                }
                this.variaveisIss(cidOrigem, dobDescServ);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Variáveis de Centro de Resultado
    // -------------------------------------------------------------------------

    private void variaveisCResultado() throws Exception
    {
        // When CODCENCUS is zero, fixed blanks are printed instead of looking up a description or
        // applying the mask.
        env.putVariable("descre",this.cabVO.asLong("CODCENCUS")== 0 ? VAZIO_50 : StringUtils.padr(this.cabVO.asString("CentroResultado.DESCRCENCUS"), 50));
        env.putVariable("cenres", this.cabVO.asLong("CODCENCUS") == 0 ? VAZIO_15 :  MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus), cabVO.asBigDecimalOrZero("CODCENCUS")));
    }

}
