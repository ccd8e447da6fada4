package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class ControleLoteHelper {
	
	 /**
	  * Supplies every key column and the initial lot status for a created row; it is set once in
	  * the constructor.
	  */
	 private LoteInfoUtil.EstoqueLoteInfo info;
	
	public ControleLoteHelper(  LoteInfoUtil.EstoqueLoteInfo info ) {
		this.info = info;
	}
	
	
	public void salvarValidadeEstoque(  Timestamp dataValidade,  EntityFacade entityFacade ) throws Exception {
		 PersistentLocalEntity estoqueEntity = findEstoque( entityFacade );
		 DynamicVO vo = (DynamicVO)estoqueEntity.getValueObject();
		vo.setProperty( "DTVAL", dataValidade );
		// The new date reaches the entity only when the modified value object is set back on it.
		estoqueEntity.setValueObject( (EntityVO)vo );
		
	}
	
	public void salvarFabricacaoEstoque(  Timestamp dataFabricacao,  EntityFacade entityFacade ) throws Exception {
		 PersistentLocalEntity estoqueEntity = findEstoque( entityFacade );
		 DynamicVO vo = (DynamicVO)estoqueEntity.getValueObject();
		vo.setProperty( "DTFABRICACAO", dataFabricacao );
		estoqueEntity.setValueObject( (EntityVO)vo );
	}
	
	
	private  PersistentLocalEntity findEstoque(  EntityFacade entityFacade ) throws Exception {
		 // The key order is company, product, location, control, partner and stock type, matching
		 // the columns filled when a row is created below.
		 Object[] pk = { info.getCodEmp(), info.getCodProd(), info.getCodLocal(), info.getControle(), info.getCodParc(), info.getTipoEstoque() };
		
		 PersistentLocalEntity estoqueEntity = null;
		 DynamicVO vo = null;
		try {
			estoqueEntity = entityFacade.findEntityByPrimaryKey( "Estoque", pk );
		}
		catch ( FinderException e ) {
			// A FinderException means there is no row for this key. A new row is built from the
			// defaults with the same key values, zero stock and the lot status from info.
			vo = (DynamicVO)entityFacade.getDefaultValueObjectInstance( "Estoque" );
			vo.setProperty( "CODEMP", info.getCodEmp() );
			vo.setProperty( "CODPROD", info.getCodProd() );
			vo.setProperty( "CODLOCAL", info.getCodLocal() );
			vo.setProperty( "CONTROLE", info.getControle() );
			vo.setProperty( "CODPARC", info.getCodParc() );
			vo.setProperty( "TIPO", info.getTipoEstoque() );
			vo.setProperty( "ESTOQUE", BigDecimal.ZERO );
			vo.setProperty( "STATUSLOTE", info.getStatusLote() );
			
			estoqueEntity = entityFacade.createEntity( "Estoque", (EntityVO)vo );
		}
		return estoqueEntity;
	}
}
