/*
 * Rejects a note whose kit items lack their components or carry the wrong component quantities.
 * The check runs before the header is inserted or updated, and only when kit support is on and
 * independent kit mode is off. A first query lists the note's items whose product is flagged
 * COMPONOBRIG 'S' or 'I' and has composition rows. For each of those, a second query sums the note
 * quantity of every raw material in the composition, and a third falls back to an alternative
 * product when a raw material is absent. Errors are registered through SKError and thrown, so the
 * first failing component stops the whole save.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ValidacaoComponentes extends RegraAdapter
{
    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception
    {
        // Both hooks share this guard, so the check runs only with kit support enabled and
        // independent kit mode off.
        if (KitIndependenteHelper.isKitIndependente() || !SuporteKitHelper.habilitaSuporteKit()) return;
        validarComponente(ctx);
    }
    
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception
    {
        if (KitIndependenteHelper.isKitIndependente() || !SuporteKitHelper.habilitaSuporteKit()) return;
        validarComponente(ctx);
    }
    
    private void validarComponente(ContextoRegra ctx) throws Exception
    {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        String nomeAbaComponentes = (String) MGECoreParameter.getParameter("nome.para.aba.componentes");
        // A missing or empty parameter falls back to "Site", which prefixes every error message.
        nomeAbaComponentes = StringUtils.isEmpty(nomeAbaComponentes) ? "Site" : nomeAbaComponentes;
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        StringBuffer queProdPrincipal = new StringBuffer();
        queProdPrincipal.append("SELECT ITE.SEQUENCIA ");
        queProdPrincipal.append(", ITE.CODPROD ");
        queProdPrincipal.append(", PRO.DESCRPROD ");
        queProdPrincipal.append(", ITE.QTDNEG ");
        queProdPrincipal.append(", PRO.COMPONOBRIG ");
        queProdPrincipal.append("FROM TGFITE ITE ");
        queProdPrincipal.append(", TGFPRO PRO ");
        queProdPrincipal.append("WHERE ITE.NUNOTA = :NUNOTA ");
        // SEQUENCIA is bound to zero below, so this branch selects all items of the note.
        queProdPrincipal.append("AND (:SEQUENCIA = 0 OR ITE.SEQUENCIA = :SEQUENCIA) ");
        queProdPrincipal.append("AND EXISTS (SELECT ICP.CODPROD ");
        queProdPrincipal.append("\t          FROM TGFICP ICP ");
        queProdPrincipal.append("\t          WHERE ICP.CODPROD = ITE.CODPROD ");
        queProdPrincipal.append("\t          AND ICP.CODLOCAL = 0 ");
        queProdPrincipal.append("\t          AND ICP.CONTROLE = ' ' ");
        queProdPrincipal.append("\t          AND ICP.VARIACAO = 30000) ");
        queProdPrincipal.append("\tAND ITE.CODPROD = PRO.CODPROD ");
        queProdPrincipal.append("\tAND PRO.COMPONOBRIG IN ('S','I') ");
        
        // One row per raw material of the composition. The LEFT JOIN keeps raw materials absent
        // from the note; their summed QTDNEG is SQL NULL and reads as 0 through getDouble. An item
        // counts if the composition row has a blank CONTROLE or its CONTROLEMP matches the item's
        // control. When TGFVAR links the note to itself, only items linked to the current main
        // item's sequence are summed.
        StringBuffer queComponentes = new StringBuffer();
        queComponentes.append("SELECT ICP.CODMATPRIMA ");
        queComponentes.append(", MAX(ICP.CODLOCALMP) AS CODLOCALMP ");
        queComponentes.append(", MAX(ICP.CONTROLEMP) AS CONTROLEMP ");
        queComponentes.append(", MAX(ICP.QTDMISTURA) AS QTDMISTURA ");
        queComponentes.append(", MAX(ICP.CODVOL) AS CODVOL ");
        queComponentes.append(", SUM(ITE.QTDNEG) AS QTDNEG ");
        queComponentes.append(" FROM TGFICP ICP ");
        queComponentes.append(" LEFT JOIN TGFITE ITE ON ITE.NUNOTA = :NUNOTA ");
        queComponentes.append(" AND ITE.CODPROD = ICP.CODMATPRIMA ");
        queComponentes.append(" AND (ICP.CONTROLE = ' ' OR ICP.CONTROLEMP = ITE.CONTROLE) ");
        queComponentes.append(" AND (NOT EXISTS (SELECT NUNOTA FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = :NUNOTA) OR ");
        queComponentes.append(" ITE.SEQUENCIA IN (SELECT SEQUENCIA FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = :NUNOTA AND V.SEQUENCIAORIG = :SEQUENCIA)) ");
        queComponentes.append(" WHERE ICP.CODPROD = :CODPROD ");
        queComponentes.append(" AND ICP.CODLOCAL = 0 ");
        queComponentes.append(" AND ICP.CONTROLE = ' ' ");
        queComponentes.append(" AND ICP.VARIACAO = 30000 ");
        queComponentes.append(" GROUP BY ICP.CODMATPRIMA ");
        
        // Items of the note whose product is registered in TGFPAL as an alternative to the
        // component and whose quantity is positive.
        StringBuffer queProdutoAlternativo = new StringBuffer();
        queProdutoAlternativo.append(" SELECT ITE.CODPROD, ITE.QTDNEG ");
        queProdutoAlternativo.append(" FROM TGFPAL PAL, TGFITE ITE ");
        queProdutoAlternativo.append(" WHERE PAL.CODPROD = :CODPROD ");
        queProdutoAlternativo.append(" AND ITE.NUNOTA = :NUNOTA ");
        queProdutoAlternativo.append(" AND ITE.CODPROD = PAL.CODPRODALT ");
        queProdutoAlternativo.append(" AND ITE.QTDNEG > 0 ");
        
        JdbcWrapper jdbcWrapper = null;
        try
        {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql produtoPrincipal = new NativeSql(jdbcWrapper);
            produtoPrincipal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            produtoPrincipal.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
            ResultSet rsProdutoPrincipal = produtoPrincipal.executeQuery(queProdPrincipal);
    
            while (rsProdutoPrincipal.next())
            {
                NativeSql componentes = new NativeSql(jdbcWrapper);
                componentes.setReuseStatements(true);
                componentes.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                // SEQUENCIA here is the main item's sequence, used only in the TGFVAR filter of
                // the component query.
                componentes.setNamedParameter("SEQUENCIA", rsProdutoPrincipal.getBigDecimal("SEQUENCIA"));
                componentes.setNamedParameter("CODPROD", rsProdutoPrincipal.getBigDecimal("CODPROD"));
                ResultSet rsComponentes = componentes.executeQuery(queComponentes);
                
                double qtdNeg = 0.0D;
                while (rsComponentes.next())
                {
                    // The raw material's product is loaded only to put its DESCRPROD in error
                    // messages.
                    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { rsComponentes.getBigDecimal("CODMATPRIMA") });
                    qtdNeg = rsComponentes.getDouble("QTDNEG");
                    if (qtdNeg == 0.0D)
                    {
                        // Componente ausente: considera a quantidade de um produto alternativo
                        NativeSql produtoAlternativo = new NativeSql(jdbcWrapper);
                        produtoAlternativo.setReuseStatements(true);
                        produtoAlternativo.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                        produtoAlternativo.setNamedParameter("CODPROD", rsComponentes.getBigDecimal("CODMATPRIMA"));
                        ResultSet rsProdutoAlternativo = produtoAlternativo.executeQuery(queProdutoAlternativo);
                        // Only the first alternative row is used; with none, the quantity stays 0.
                        if (rsProdutoAlternativo.next()) qtdNeg = rsProdutoAlternativo.getDouble("QTDNEG");
                        rsProdutoAlternativo.close();
                    }
                    
                    // Both quantities are rounded to two decimals before comparing. Example: main
                    // item QTDNEG 3 and QTDMISTURA 0.5 give a required 1.5. A note quantity of 1.5
                    // passes, while 1.0 fails an 'S' product with CORE_E04012.
                    qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 2);
                    double qtdComponente = BigDecimalUtil.getRoundedDouble(
                            rsProdutoPrincipal.getDouble("QTDNEG")
                            * rsComponentes.getDouble("QTDMISTURA"), 2);
                    
                    if ("S".equals(rsProdutoPrincipal.getString("COMPONOBRIG")))
                    {
                        // The zero test comes first, so an absent component reports CORE_E04011
                        // instead of the minimum-quantity message.
                        if (qtdNeg == 0.0D)
                        {
                            throw (Exception) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E04011", new Exception(
                                            nomeAbaComponentes + " '"
                                            + produtoVO.asString("DESCRPROD")
                                            + "' deve ser informada."));
                        }
                        if (qtdNeg < qtdComponente)
                        {
                            throw (Exception) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E04012", new Exception(
                                            nomeAbaComponentes + " '"
                                            + produtoVO.asString("DESCRPROD")
                                            + "' deve ser maior ou igual a "
                                            + qtdComponente + "."));
                        }
                    }
                    // 'I' demands an exact match. With the required 1.5 from the example, both 1.0
                    // and 2.0 fail with CORE_E04013, and a component whose required quantity is
                    // zero passes only when absent.
                    if (("I".equals(rsProdutoPrincipal.getString("COMPONOBRIG")))
                            && (qtdNeg != qtdComponente))
                    {
                        throw (Exception) SKError.registry(
                                TSLevel.ERROR,
                                "CORE_E04013", new Exception(
                                        nomeAbaComponentes + " '"
                                            + produtoVO.asString("DESCRPROD")
                                            + "' deve ser "
                                            + qtdComponente + "."));
                    }
                }
            }
        }
        finally
        {
            // The session is closed even when a validation error is thrown.
            if (jdbcWrapper != null) jdbcWrapper.closeSession();
        }
    }
}
