/*
 * Guards each insert, update and delete of a VariacaoDimensaoGrade record, the variations that
 * make up a grade's dimensions. Before insert and update, ABVVAR is upper-cased and
 * validarVariacao rejects reserved characters, a duplicate abbreviation in the same grade, and any
 * pairing with another dimension's variation that would not fit the ItemNota CONTROLE column. When
 * a checkout is installed, validaAlteracao may flag ATUNUVERSAO. Updates that touch ABVVAR or
 * NOMVAR, and all deletes, go through validarMovimentacao. That check fails when TGFITE already
 * holds a CONTROLE carrying the abbreviation for a product of the grade. Each failure is an
 * exception registered through SKError.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class VariacaoDimensaoGradeListener extends PersistenceEventAdapter
{

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (vo.getProperty("ABVVAR") != null)
        {
            // Upper-casing runs before validation, so the duplicate search and the length check
            // see the stored form; 'p' and 'P' count as one abbreviation.
            vo.setProperty("ABVVAR", vo.asString("ABVVAR").toUpperCase());
        }
        validarVariacao(vo);
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc))
        {
            this.validaAlteracao(jdbc, vo, null);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields mf = event.getModifingFields();
        if (vo.getProperty("ABVVAR") != null)
        {
            vo.setProperty("ABVVAR", vo.asString("ABVVAR").toUpperCase());
            // ABVVAR was rewritten in place, so the modified fields are marked for reevaluation.
            mf.setReavaliate(true);
        }
        validarVariacao(vo);
        // Se houve modificação na abreviação ou no nome da variação, a variação anterior não pode ter sido movimentada
        if (mf.isModifingAny("ABVVAR,NOMVAR"))
        {
            // The old VO is checked because TGFITE rows carry the abbreviation as it was before
            // this update.
            validarMovimentacao((DynamicVO) event.getOldVO(), event.getJdbcWrapper());

        }
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc))
        {
            DynamicVO old_vo = (DynamicVO) event.getOldVO();
            this.validaAlteracao(jdbc, vo, old_vo);
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        // A delete checks the row being removed, with the same TGFITE search as an update.
        validarMovimentacao(vo, event.getJdbcWrapper());
    }

    private void validarVariacao(DynamicVO variacaoVO) throws Exception
    {
        // ':' joins a dimension abbreviation to a variation and '/' separates dimensions in the
        // CONTROLE strings built below, for example 'COR:AZ/TAM:P'.
        if (variacaoVO.asString("ABVVAR").contains(":") || variacaoVO.asString("ABVVAR").contains("/"))
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06458", new Exception(
                    "Os caracteres : e / são reservados para o controle das dimensões."));
        }
        Collection parameters = new ArrayList();
        StringBuffer where = new StringBuffer();
        where.append("this.IDGRADE = ?");
        where.append(" AND ABVVAR = ?");
        // A null IDGRADE is searched as grade 0, because asBigDecimalOrZero maps null to zero.
        parameters.add(variacaoVO.asBigDecimalOrZero("IDGRADE"));
        parameters.add(variacaoVO.asString("ABVVAR"));
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> variacoes = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("VariacaoDimensaoGrade", where.toString(), parameters.toArray()));
        // Every row here already shares IDGRADE and ABVVAR. Because && binds before ||, a match is
        // skipped when the incoming VO has IDVCL and a different IDATB, or when isEqualsEdit sees
        // the same row. With IDVCL null, only the second test applies.
        for (DynamicVO vo : variacoes)
        {
            // Ignora abreviações de outra dimensão (quando a variação já possui IDVCL) e o próprio registro em edição
            if (variacaoVO.getProperty("IDVCL") != null && !isEqual(vo, variacaoVO) || isEqualsEdit(vo, variacaoVO))
            {
                continue;
            }
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06459",
                    new Exception("Não é permitido duplicidade de abreviação."));
        }

        // Verifica se a composição com as variações das demais dimensões da grade cabe no campo CONTROLE
        parameters = new ArrayList();
        where = new StringBuffer();
        where.append("this.IDGRADE = ?");
        parameters.add(variacaoVO.asBigDecimalOrZero("IDGRADE"));
        // A nonzero IDATB excludes the variation's own dimension, leaving the variations of the
        // other dimensions. A null or zero IDATB loads every variation of the grade.
        if (variacaoVO.asBigDecimalOrZero("IDATB").compareTo(BigDecimal.ZERO) != 0)
        {
            where.append(" AND this.IDATB <> ?");
            parameters.add(variacaoVO.asBigDecimalOrZero("IDATB"));
        }
        variacoes = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("VariacaoDimensaoGrade", where.toString(), parameters.toArray()));
        // Only 'S' selects the short CONTROLE format. Any other value from TGFGRD selects the
        // format prefixed with ABVATB.
        boolean usaMascara = "S".equals(NativeSql.getString("USAMASCARA", "TGFGRD", "IDGRADE = ?",
                new Object[]{variacaoVO.asBigDecimalOrZero("IDGRADE")}));
        // The CONTROLE limit is read from the ItemNota column metadata, so the check follows the
        // column's declared size.
        int tamanhoControle = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("ItemNota").getSQLProvider()
                .getPersistentFieldsByColumn().get("ItemNota.CONTROLE")).getColumnMetadata().getColumnSize();
        // Each iteration tests one two-dimension string: a variation from another dimension joined
        // with the one being saved.
        for (DynamicVO vo : variacoes)
        {
            // dimensao1 is the other variation's dimension. dimensao2 is the saved variation's
            // dimension and is the same on every iteration.
            DynamicVO dimensao1 = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("DimensaoGrade",
                    new Object[]{vo.asBigDecimal("IDGRADE"), vo.asBigDecimal("IDATB")});

            DynamicVO dimensao2 = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("DimensaoGrade",
                    new Object[]{variacaoVO.asBigDecimal("IDGRADE"), variacaoVO.asBigDecimal("IDATB")});
            StringBuffer controle = new StringBuffer();
//			Se na grade está usando mascara a dimensão não necessita conter a abreviação
            if (usaMascara)
            {
                // With a mask, only the abbreviations are joined: 'AZ' and 'P' give 'AZ/P', 4
                // characters.
                controle.append(vo.asString("ABVVAR")).append("/").append(variacaoVO.asString("ABVVAR"));
            }
            else
            {
                // Without a mask, each part is prefixed with its dimension's ABVATB:
                // 'COR:AZ/TAM:P', 12 characters.
                controle.append(dimensao1.asString("ABVATB")).append(":").append(vo.asString("ABVVAR")).append("/");
                controle.append(dimensao2.asString("ABVATB")).append(":").append(variacaoVO.asString("ABVVAR"));
            }
            // Only a string strictly longer than the column fails. For example, 12 characters
            // against a size of 10 fails, while exactly 10 passes.
            if (tamanhoControle < controle.length())
            {
                StringBuffer msg = new StringBuffer();
                msg.append(
                        "A composição das dimensões/abreviações ultrapassou a capacidade do campo CONTROLE da TGFITE.");
                msg.append(" Será necessário reduzir a estrutura ou efetuar a manutenção do campo.");
                msg.append(" A dimensão ").append(controle.toString()).append(" possui ").append(controle.length())
                        .append(" caracteres ");
                msg.append(" e o CONTROLE suporta apenas ").append(tamanhoControle).append(".");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06214", new Exception(msg.toString()));
            }
        }
    }

    /**
     * Fails on the first TGFITE item whose product belongs to the VO's grade and whose CONTROLE
     * contains ':' followed by ABVVAR. The nested finally blocks close the result set and then
     * release the NativeSql, even when the exception is thrown.
     */
    private void validarMovimentacao(DynamicVO vo, JdbcWrapper jdbc) throws Exception
    {
        NativeSql queValidaMov = null;
        try
        {
            queValidaMov = new NativeSql(jdbc);
            queValidaMov.appendSql(
                    "SELECT 1 FROM TGFITE WHERE CODPROD IN (SELECT CODPROD FROM TGFPRO WHERE IDGRADE = :IDGRADE) AND CONTROLE LIKE :VARIACAO");
            queValidaMov.setNamedParameter("IDGRADE", vo.getProperty("IDGRADE"));
            // With ABVVAR 'AZ' the pattern is '%:AZ%', which matches a CONTROLE such as
            // 'COR:AZ/TAM:P'.
            queValidaMov.setNamedParameter("VARIACAO", "%:" + vo.getProperty("ABVVAR") + "%");
            ResultSet rs = null;
            try
            {
                rs = queValidaMov.executeQuery();
                if (rs.next())
                {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06460",
                            new Exception("Não é permitido excluir ou alterar uma variação que já foi movimentada."));
                }
            }
            finally
            {
                JdbcUtils.closeResultSet(rs);
            }
        }
        finally
        {
            NativeSql.releaseResources(queValidaMov);
        }
    }


    /**
     * Compares only the IDGRADE:IDATB key, with null read as zero. For example, grade 5, dimension
     * 2 gives '5:2' on both sides and matches whatever IDVCL or ABVVAR differ.
     */
    private boolean isEqual(DynamicVO v1, DynamicVO v2) throws Exception
    {
        StringBuffer chave = new StringBuffer();
        chave.append(v1.asBigDecimalOrZero("IDGRADE")).append(":").append(v1.asBigDecimalOrZero("IDATB"));
        StringBuffer otherChave = new StringBuffer();
        otherChave.append(v2.asBigDecimalOrZero("IDGRADE")).append(":").append(v2.asBigDecimalOrZero("IDATB"));
        return chave.toString().equals(otherChave.toString());
    }

    /**
     * Treats two VOs as the same record when the text built from IDVCL, IDATB and IDGRADE matches,
     * with null read as zero. The key is IDVCL:IDATB followed directly by IDGRADE, for example
     * '7:25' for IDVCL 7, IDATB 2, IDGRADE 5.
     */
    private boolean isEqualsEdit(DynamicVO v1, DynamicVO v2)
    {
        StringBuffer chaveV1 = new StringBuffer();
        chaveV1.append(v1.asBigDecimalOrZero("IDVCL")).append(":").append(v1.asBigDecimalOrZero("IDATB"))
                .append(v1.asBigDecimalOrZero("IDGRADE"));

        StringBuffer chaveV2 = new StringBuffer();
        chaveV2.append(v2.asBigDecimalOrZero("IDVCL")).append(":").append(v2.asBigDecimalOrZero("IDATB"))
                .append(v2.asBigDecimalOrZero("IDGRADE"));

        return chaveV1.toString().equals(chaveV2.toString());
    }

    /**
     * Sets ATUNUVERSAO to 'S' when CheckoutUtil.hasChanged reports a change in any listed field
     * between vo and old_vo. On insert old_vo is null. Nothing is reset when no field changed.
     */
    private void validaAlteracao(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception
    {
        if (CheckoutUtil.hasChanged(vo, old_vo, "IDVCL") || CheckoutUtil.hasChanged(vo, old_vo, "IDATB")
                || CheckoutUtil.hasChanged(vo, old_vo, "IDGRADE") || CheckoutUtil.hasChanged(vo, old_vo, "NOMVAR")
                || CheckoutUtil.hasChanged(vo, old_vo, "ABVVAR") || CheckoutUtil.hasChanged(vo, old_vo, "PRMCPR")
                || CheckoutUtil.hasChanged(vo, old_vo, "PRMVND") || CheckoutUtil.hasChanged(vo, old_vo, "TIPO")
                || CheckoutUtil.hasChanged(vo, old_vo, "ORDCAMP"))
        {
            vo.setProperty("ATUNUVERSAO", "S");
        }
    }


}
