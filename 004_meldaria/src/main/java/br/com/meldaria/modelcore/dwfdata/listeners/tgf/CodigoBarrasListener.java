/*
 * Keeps barcode rows and the point-of-sale barcode entity CodBarrasPdv in step. Before insert or
 * update it checks the unit, stamps user and time, and validates the barcode. When a checkout is
 * installed, it then removes stale CodBarrasPdv rows and passes new and old barcode data to
 * EanProdHelper.atualizaEAN. Before delete it removes the matching CodBarrasPdv rows, again only
 * when a checkout is installed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.helper.checkout.EanProdHelper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class CodigoBarrasListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = -5459320347198582952L;

	/**
	 * Delegates to deleteEAN, passing the product first and the barcode second.
	 */
	private void validaDelecaoEAN(JdbcWrapper jdbc, String codBarra, BigDecimal codProd) throws Exception {
		deleteEAN(codProd, codBarra);
	}

	
	/**
	 * Compares new and old values field by field; on insert old_vo is null, so no old barcode data
	 * is passed on.
	 */
	private void validaAlteracao(JdbcWrapper jdbc,PersistenceEvent event, DynamicVO vo ,DynamicVO old_vo) throws Exception {
		if(CheckoutUtil.hasChanged(vo, old_vo, "CODBARRA") || CheckoutUtil.hasChanged(vo, old_vo, "CODVOL")) {
			EanProdHelper.atualizaEAN( getEanProd(vo) ,  getEanProd(old_vo) , jdbc );
		}
	}
	
	/**
	 * On update, the event's set of modified fields decides whether to sync, instead of a
	 * comparison of values.
	 */
	private void validaAlteracaoUpdate(JdbcWrapper jdbc, PersistenceEvent event, DynamicVO vo, DynamicVO old_vo)
			throws Exception {
		
		ModifingFields modifingFields = event.getModifingFields();
		if(modifingFields.isModifing("CODBARRA") || modifingFields.isModifing("CODVOL")) {
			EanProdHelper.atualizaEAN( getEanProd(vo) ,  getEanProd(old_vo), jdbc );
		}
		
	}


	/**
	 * A null row gives null, which is how the insert path signals there is no previous barcode.
	 */
	private EanProdHelper.EanProd getEanProd(DynamicVO vo) {
		if(vo==null)
			return null;
		
		return EanProdHelper.getEanTGFBAR(vo.asString("CODBARRA"), vo.asBigDecimal("CODPROD"), vo.asString("CODVOL"));
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO vo = ((DynamicVO) event.getVo());
			// The barcode is trimmed, so a blank barcode leads deleteEAN to remove every
			// CodBarrasPdv row of the product.
			String codBarra = vo.asString("CODBARRA").trim();
			BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
			validaDelecaoEAN(jdbc, codBarra, codProd);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cbVO = (DynamicVO) event.getVo();
		atualizaDadosAltaracao(cbVO);
		
		// The unit check and stamping run first; an invalid barcode then stops the insert before
		// any CodBarrasPdv row is touched.
		new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(cbVO.asString("CODBARRA"));

		JdbcWrapper jdbc = event.getJdbcWrapper();
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			validaAlteracao(jdbc,event,cbVO,null); 
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cbVO = (DynamicVO) event.getVo();
		atualizaDadosAltaracao(cbVO);
		
		// The barcode is validated again only when it changes.
		if (event.getModifingFields().isModifing("CODBARRA")) {
			new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(cbVO.asString("CODBARRA"));
		}
		JdbcWrapper jdbc = event.getJdbcWrapper();
		
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO old_vo = (DynamicVO) event.getOldVO();
			// Old CodBarrasPdv rows are deleted only when both the new and old barcodes are
			// non-blank; the sync below runs in either case.
			if(!cbVO.asString("CODBARRA").trim().isEmpty()  && !old_vo.asString("CODBARRA").trim().isEmpty()) {
				String old_codBarra = old_vo.asString("CODBARRA").trim();
				BigDecimal old_codProd = old_vo.asBigDecimalOrZero("CODPROD");
				validaDelecaoEAN(jdbc, old_codBarra, old_codProd);
			}
			validaAlteracaoUpdate(jdbc,event,cbVO,old_vo);
					
		}
	}

	/**
	 * A non-empty CODVOL that differs from the product's main unit must exist in VolumeAlternativo
	 * for that product. For example, main unit UN and CODVOL CX with no (product, CX) row throws
	 * CORE_E03506. An empty CODVOL skips the check.
	 */
	private void atualizaDadosAltaracao(DynamicVO cbVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
        String codVol = cbVO.asString("CODVOL");
        if(StringUtils.getEmptyAsNull(codVol) != null) {
            
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", cbVO.getProperty("CODPROD"));
            
            if(!codVol.equals(produtoVO.asString("CODVOL"))) {
                Collection<?> unidadesAlternativas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?", new Object[] { cbVO.getProperty("CODPROD"), codVol }));
                
                if(unidadesAlternativas.isEmpty()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03506", new Exception("A unidade alternativa '"+codVol+"' não está cadastrada para este produto. Cadastre-a primeiro na aba Unidades Alternativas."));
                }
            }
        }
        
		// User and change time are overwritten on every insert and update, but only after the unit
		// check has passed.
		cbVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		cbVO.setProperty("DHALTER", com.meldaria.util.TimeUtils.getNow());
	}

	/**
	 * A blank barcode selects every CodBarrasPdv row of the product; otherwise only rows matching
	 * both barcode and product. Each match is deleted by its ID, and no match deletes nothing.
	 */
	public static void deleteEAN(BigDecimal codProd, String codBarra) throws Exception {
		Collection<DynamicVO> listEanVO = null;
		if (codBarra.trim().isEmpty()) {
			listEanVO = (Collection<DynamicVO>) JapeFactory.dao("CodBarrasPdv").find(" CODPROD = ?", new Object[] { codProd });
		} else {
			listEanVO = (Collection<DynamicVO>) JapeFactory.dao("CodBarrasPdv").find("CODBARRA = ? AND CODPROD = ?", new Object[] { codBarra, codProd });
		}

		if (listEanVO != null && listEanVO.size()>0) {
			for (Iterator iterator = listEanVO.iterator(); iterator.hasNext();) {
				DynamicVO ean = (DynamicVO) iterator.next();
				JapeFactory.dao("CodBarrasPdv").delete(ean.asBigDecimal("ID"));
			}
		}
	}
}
