/*
 * Keeps a per-company product tax record in line with its product before it is saved. On insert
 * and on update it loads the Produto row named by CODPROD, copies default values from that row,
 * then runs field checks that stop the save by throwing. Insert fills USOPROD, TIPSUBST and
 * TEMICMS and runs every check. Update fills only USOPROD and runs each check only when one of its
 * source fields is in the change set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

public class EmpresaProdutoImpostoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        PersistentLocalEntity prodEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Produto",
                new Object[] { vo.asBigDecimalOrZero("CODPROD") });

        DynamicVO prodVo = (DynamicVO) prodEntity.getValueObject();

        //Caso usoprod esteja em branco usa o valor do produto
        if (StringUtils.getEmptyAsNull(vo.asString("USOPROD")) == null) {
            vo.setProperty("USOPROD", prodVo.asString("USOPROD"));
        } else if ("F-B-I".indexOf(prodVo.asString("USOPROD")) > -1) {
            vo.setProperty("USOPROD", prodVo.asString("USOPROD"));
        }

        //Caso tipsubst esteja em branco usa o valor do produto
        if (StringUtils.getEmptyAsNull(vo.asString("TIPSUBST")) == null) {
            vo.setProperty("TIPSUBST", prodVo.asString("TIPSUBST"));
        }

        //Caso TEMICMS esteja em branco usa o valor do produto
        if (StringUtils.getEmptyAsNull(vo.asString("TEMICMS")) == null) {
            vo.setProperty("TEMICMS", prodVo.asString("TEMICMS"));
        }



        // The checks run after the defaults are copied, so they see the final values; on insert
        // all three run every time.
        validarCampoCEST(vo);

        validaCargaMediaTributaria(vo);

        validarTemRastroLote(vo);

    }


    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        PersistentLocalEntity prodEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Produto",
                new Object[] { vo.asBigDecimalOrZero("CODPROD") });

        DynamicVO prodVo = (DynamicVO) prodEntity.getValueObject();

        ModifingFields modifingFields = event.getModifingFields();

        //Caso usoprod esteja em branco usa o valor do produto
        if (StringUtils.getEmptyAsNull(vo.asString("USOPROD")) == null) {
            vo.setProperty("USOPROD", prodVo.asString("USOPROD"));
        } else if ("F-B-I".indexOf(prodVo.asString("USOPROD")) > -1) {
            vo.setProperty("USOPROD", prodVo.asString("USOPROD"));
        }

        // Unlike insert, update does not default TIPSUBST or TEMICMS, and each check below runs
        // only when its listed fields are changing, so a save that leaves them untouched skips the
        // check.
        if (modifingFields.isModifing("CODESPECST")) {
            validarCampoCEST(vo);
        }

        if (modifingFields.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST")) {
            validaCargaMediaTributaria(vo);
        }

        if (modifingFields.isModifingAny("TEMRASTROLOTE,TIPCONTEST")) {
            validarTemRastroLote(vo);
        }

    }

    /**
     * Rejects a non-zero CEST code whose plain decimal text is longer than seven characters:
     * 1234567 passes, while 12345678 has eight digits and throws; a zero code skips the length
     * test.
     */
    private void validarCampoCEST(DynamicVO prodVO) throws Exception {
        if (prodVO.asDouble("CODESPECST") != 0 && prodVO.asBigDecimalOrZero("CODESPECST").toString().length() > 7) {
            throw new Exception(I18nServerSideBundle.getString("tamanhoCampoCEST", ProdutoListener.class));
        }
    }
    
    /**
     * The national average tax burden cannot be combined with a federal or state one. NAC 10 with
     * FED 5 throws, while NAC 0 with FED 5 and EST 3 passes, and so does NAC 10 alone.
     */
    private void validaCargaMediaTributaria(DynamicVO prodVO) throws Exception {
        if(prodVO.asDouble("PERCCMTNAC") != 0 && (prodVO.asDouble("PERCCMTFED") != 0 || prodVO.asDouble("PERCCMTEST") != 0)) {
            throw new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos", EmpresaProdutoImpostoListener.class));
        }
    }

    /**
     * Lot tracking ("S" in TEMRASTROLOTE) is allowed only with stock control type "L" and with
     * both lot-date parameters enabled; any other flag value returns without checking.
     */
    private void validarTemRastroLote(DynamicVO empresaProdutoImpostoVO) throws Exception {
        boolean usaDtFabricacaoComLote = MGECoreParameter.getParameterAsBoolean("com.usa.dtfabricacao.junto.lote");
        boolean usaDtValidadeComLote = MGECoreParameter.getParameterAsBoolean("com.utiliza.validade.lote");

        // Both parameters above are read before this test, so they are fetched even when lot
        // tracking is off.
        if (!"S".equals(empresaProdutoImpostoVO.asString("TEMRASTROLOTE"))) {
            return;
        }

        if (!"L".equals(empresaProdutoImpostoVO.asString("TIPCONTEST")) || !usaDtFabricacaoComLote || !usaDtValidadeComLote) {
            throw new Exception(I18nServerSideBundle.getString("temRastroLoteMarcado", EmpresaProdutoImpostoListener.class));
        }
    }
}
