/*
 * Guards the barcode (CODBARRA) of stock rows during persistence events and, when CheckoutUtil
 * reports a checkout installed, keeps EanProdHelper's EAN records in step. Insert always has
 * ProcessadorCodigoBarra validate the barcode, and update does so only when CODBARRA is modified.
 * With a checkout installed, inserts and updates hand the new and old rows to validaAlteracao,
 * which rebuilds EAN descriptors for both and asks EanProdHelper to update them. Clearing a
 * barcode on update, or deleting a row, deletes the EAN for the old barcode and product.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.helper.checkout.EanProdHelper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class EstoqueListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO estoqueVO = (DynamicVO) event.getVo();
        // On insert the barcode is validated whatever its value, null included.
        new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(estoqueVO.asString("CODBARRA"));

        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            DynamicVO vo = (DynamicVO) event.getVo();
            // An insert has no prior row, so oldVo is null and getEanProd yields null for the old
            // descriptor passed to atualizaEAN.
            validaAlteracao(jdbc, vo, null);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO estoqueVO = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifing("CODBARRA")) {
            new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(estoqueVO.asString("CODBARRA"));
        }
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            DynamicVO vo = (DynamicVO) event.getVo();
            DynamicVO oldVo = (DynamicVO) event.getOldVO();

            // Runs only when the barcode goes from non-empty to empty; the trimmed old barcode and
            // the product code (zero if absent) pick the EAN to delete, and validaAlteracao still
            // runs afterwards.
            if (CheckoutUtil.isEmptyString(vo.asString("CODBARRA")) && !CheckoutUtil.isEmptyString(oldVo.asString("CODBARRA"))) {
                String oldCodBarra = oldVo.asString("CODBARRA").trim();
                BigDecimal oldCodProd = oldVo.asBigDecimalOrZero("CODPROD");

                validaDelecaoEAN(jdbc, oldCodBarra, oldCodProd);
            }

            validaAlteracao(jdbc, vo, oldVo);
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            DynamicVO vo = (DynamicVO) event.getVo();
            String codBarra = null;
            // Checked before trim so that a row without a barcode passes null to deleteEAN instead
            // of failing on trim.
            if (vo.asString("CODBARRA") != null)
                codBarra = vo.asString("CODBARRA").trim();
            BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");

            validaDelecaoEAN(jdbc, codBarra, codProd);
        }
    }

    private void validaDelecaoEAN(JdbcWrapper jdbc, String codBarra, BigDecimal codProd) throws Exception {
        EanProdHelper.deleteEAN(codProd, codBarra);
    }

    private void validaAlteracao(JdbcWrapper jdbc, DynamicVO vo, DynamicVO oldVo) throws Exception {
        // Descriptors are built and sent to EanProdHelper only when CheckoutUtil.hasChanged
        // reports a different CODBARRA between the two rows.
        if (CheckoutUtil.hasChanged(vo, oldVo, "CODBARRA")) {
            EanProdHelper.atualizaEAN(getEanProd(jdbc, vo), getEanProd(jdbc, oldVo), jdbc);
        }
    }

    private EanProdHelper.EanProd getEanProd(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
        if (vo == null)
            return null;
        // The descriptor is keyed by barcode, product, location and CONTROLE; unlike the deletion
        // path, the barcode is not trimmed here.
        return EanProdHelper.getEanTGFEST(jdbc, vo.asString("CODBARRA"), vo.asBigDecimal("CODPROD"), vo.asBigDecimal("CODLOCAL"), vo.asString("CONTROLE"));
    }

}
