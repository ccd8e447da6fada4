/*
 * Checks per-company product tax and stock settings before insert and update. Each event loads the
 * Produto entity for CODPROD to fill USOPROD, and on insert also blank TIPSUBST and TEMICMS, from
 * the product. It then runs checks on the CEST code length, the average tax burden percentages,
 * lot tracking against system parameters, and a switch of stock control to "N" against existing
 * stock, plus GradeProdutoHelper's grid check. On update each check runs only when one of its
 * fields is modified, while the grid check always runs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.GradeProdutoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class EmpresaProdutoImpostoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // The product is looked up with CODPROD, or zero when that is absent.
        PersistentLocalEntity prodEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
                "Produto", new Object[] { vo.asBigDecimalOrZero("CODPROD") });
        DynamicVO prodVo = (DynamicVO) prodEntity.getValueObject();
        // A blank USOPROD is copied from the product; otherwise the product's value wins when it
        // occurs in "F-B-I", e.g. product "B" overrides any given value, while product "R" keeps
        // the given one.
        if (StringUtils.getEmptyAsNull((vo.asString("USOPROD"))) == null)
            vo.setProperty("USOPROD", ((DynamicVO) prodVo).asString("USOPROD"));
        else if ("F-B-I".indexOf(((DynamicVO) prodVo).asString("USOPROD")) > -1)
            vo.setProperty("USOPROD", ((DynamicVO) prodVo).asString("USOPROD"));
        // TIPSUBST and TEMICMS are defaulted from the product only on insert; update leaves them
        // as given.
        if (StringUtils.getEmptyAsNull((vo.asString("TIPSUBST"))) == null)
            vo.setProperty("TIPSUBST", ((DynamicVO) prodVo).asString("TIPSUBST"));
        if (StringUtils.getEmptyAsNull((vo.asString("TEMICMS"))) == null)
            vo.setProperty("TEMICMS", ((DynamicVO) prodVo).asString("TEMICMS"));
        validarCampoCEST(vo);
        validaCargaMediaTributaria(vo);
        validarTemRastroLote(vo);
        validarAlteracaoControleAdicionalEstoque(vo, event.getJdbcWrapper());
        GradeProdutoHelper.validarGradeProduto(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        PersistentLocalEntity prodEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
                "Produto", new Object[] { vo.asBigDecimalOrZero("CODPROD") });
        DynamicVO prodVo = (DynamicVO) prodEntity.getValueObject();
        ModifingFields modifingFields = event.getModifingFields();
        if (StringUtils.getEmptyAsNull((vo.asString("USOPROD"))) == null)
            vo.setProperty("USOPROD", ((DynamicVO) prodVo).asString("USOPROD"));
        else if ("F-B-I".indexOf(((DynamicVO) prodVo).asString("USOPROD")) > -1)
            vo.setProperty("USOPROD", ((DynamicVO) prodVo).asString("USOPROD"));
        // Each check runs only when a field it reads is modified, so unchanged rows are not
        // re-validated.
        if (modifingFields.isModifing("CODESPECST"))
            validarCampoCEST(vo);
        if (modifingFields.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST"))
            validaCargaMediaTributaria(vo);
        if (modifingFields.isModifingAny("TEMRASTROLOTE,TIPCONTEST"))
            validarTemRastroLote(vo);
        if (modifingFields.isModifing("TIPCONTEST"))
            validarAlteracaoControleAdicionalEstoque(vo, event.getJdbcWrapper());
        // The grid check runs on every update, modified fields or not.
        GradeProdutoHelper.validarGradeProduto(vo);
    }

    private void validarCampoCEST(DynamicVO prodVO) throws Exception {
        // Rejects a non-zero CEST longer than seven characters, e.g. 12345678 has eight and raises
        // CORE_E01168.
        if (prodVO.asDouble("CODESPECST") != 0.0 && prodVO.asBigDecimalOrZero("CODESPECST").toString().length() > 7)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01168", new Exception(
                    I18nServerSideBundle.getString("tamanhoCampoCEST", ProdutoListener.class)));
    }

    private void validaCargaMediaTributaria(DynamicVO prodVO) throws Exception {
        // The national percentage excludes the federal and state ones: NAC 10 with FED 5 is
        // rejected, while NAC 0 with FED and EST filled is accepted.
        if (prodVO.asDouble("PERCCMTNAC") != 0.0 && (prodVO.asDouble("PERCCMTFED") != 0.0 || prodVO.asDouble("PERCCMTEST") != 0.0))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01169", new Exception(
                    I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos", EmpresaProdutoImpostoListener.class)));
    }

    /**
     * Valida se pode configurar um produto para usar rastreio junto com lote.
     */
    private void validarTemRastroLote(final DynamicVO empresaProdutoImpostoVO) throws Exception {
        // TEMRASTROLOTE "S" is allowed only when TIPCONTEST is "L" and both parameters are true;
        // any one of these failing raises CORE_E01170.
        boolean usaDtFabricacaoComLote = MGECoreParameter.getParameterAsBoolean("com.usa.dtfabricacao.junto.lote");
        boolean usaDtValidadeComLote = MGECoreParameter.getParameterAsBoolean("com.utiliza.validade.lote");
        if ("S".equals(empresaProdutoImpostoVO.asString("TEMRASTROLOTE")) && (!"L".equals(empresaProdutoImpostoVO.asString("TIPCONTEST"))
                || !usaDtFabricacaoComLote || !usaDtValidadeComLote))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01170", new Exception(
                    I18nServerSideBundle.getString("temRastroLoteMarcado", EmpresaProdutoImpostoListener.class)));
    }

    /**
     * When stock control is set to "N" and additional stock control per company is in use, the
     * change is refused if the company already has stock rows for the product with a CONTROLE
     * other than a single space.
     */
    private void validarAlteracaoControleAdicionalEstoque(DynamicVO empresaProdutoImpostoVO, JdbcWrapper jdbc) throws Exception {
        if ("N".equals(empresaProdutoImpostoVO.asString("TIPCONTEST")) && ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
            NativeSql queTemEstoqueComControle = new NativeSql(jdbc);
            queTemEstoqueComControle.setReuseStatements(false);
            queTemEstoqueComControle.setNamedParameter("CODEMP", empresaProdutoImpostoVO.asBigDecimal("CODEMP"));
            queTemEstoqueComControle.setNamedParameter("CODPROD", empresaProdutoImpostoVO.asBigDecimal("CODPROD"));
            ResultSet resultSet = queTemEstoqueComControle.executeQuery(
                    "SELECT 1 FROM TGFEST WHERE CODEMP = :CODEMP AND CODPROD = :CODPROD AND CONTROLE <> ' '");
            if (resultSet.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05746", new Exception(
                        I18nServerSideBundle.getString("temEstoqueComControle", EmpresaProdutoImpostoListener.class)));
        }
    }

}
