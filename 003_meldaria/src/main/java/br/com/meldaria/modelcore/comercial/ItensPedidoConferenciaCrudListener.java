/*
 * Before each order item record is loaded, fills a CODBARRAS column and rewrites QTDNEG. The
 * barcode comes from trying several lookups in turn: stock, alternative volume, barcode by unit,
 * barcode by product, and finally the product reference. Their order depends on the
 * EXIBIRCODBARRAS setting, reached through the item's header and operation type. With no setting,
 * a null value or 'N', the barcode stays null. QTDNEG becomes the quantity still to check, then is
 * converted when the item's unit differs from the product's unit, all inside one Jape session
 * closed in finally.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class ItensPedidoConferenciaCrudListener  extends CRUDServiceListenerAdapter {

	private static final String FIELD_NAME_CODBARRAS = "CODBARRAS";
	
	public ItensPedidoConferenciaCrudListener() {
		// CODBARRAS is registered as a stand-alone column; beforeLoadRecord sets it on each item.
		standAloneColumns = new ArrayList<String>();
		standAloneColumns.add(FIELD_NAME_CODBARRAS);
	}	
	
	
	
	@Override
	public void beforeLoadRecord(DynamicVO itemVO) throws Exception {
		JapeSession.SessionHandle hnd = null; 
		try {	
			hnd = JapeSession.open();
 		
			// Lets the CODBARRAS value set at the end be accepted as a transient property on the
			// item.
			itemVO.setAceptTransientProperties(true);
			
			DynamicVO configConferenciaVO = (DynamicVO) itemVO.asDymamicVO("CabecalhoNota.TipoOperacao.ConfiguracaoConferencia");
			
			String codBarras= null;
			if ((configConferenciaVO != null) && 
				(configConferenciaVO.asString("EXIBIRCODBARRAS") != null) && 
				(! "N".equals(configConferenciaVO.asString("EXIBIRCODBARRAS")))
				) {
				// With 'A', stock and alternative-volume barcodes are tried first. Any other value
				// that is not 'N' tries the CodigoBarras lookups first, by unit and then by
				// product alone. Each later step runs only while the earlier ones gave null or an
				// empty string.
				if ("A".equals(configConferenciaVO.asString("EXIBIRCODBARRAS"))) {
					codBarras=getCobBarraEstoque(itemVO);
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras=getCobBarraVolumeAlternativo(itemVO);
					}
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras=getCobBarraUsandoUnidade(itemVO);
					}
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras=getCobBarraSemUnidade(itemVO);
					}
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras = itemVO.asString("Produto.REFERENCIA");
					}
				} else {			
					codBarras=getCobBarraUsandoUnidade(itemVO);
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras=getCobBarraSemUnidade(itemVO);
					}
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras=getCobBarraEstoque(itemVO);
					}
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras=getCobBarraVolumeAlternativo(itemVO);
					}
					if (StringUtils.getEmptyAsNull(codBarras) == null) {
						codBarras = itemVO.asString("Produto.REFERENCIA");
					}
				}				
			}
			
			// Order matters: QTDNEG is first cut down to the remaining quantity and only then
			// converted to the alternative unit.
			processaQuantidade(itemVO);
			
			processaUnidadeAlternativa(itemVO);
			 
			itemVO.setProperty(FIELD_NAME_CODBARRAS, codBarras);			 
  
			
		}catch (Exception e) {
			// Any failure is rethrown through MGEModelException.throwMe; the session is still
			// closed in finally.
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	
	
	private String getCobBarraEstoque(DynamicVO itemVO) throws Exception {
		DynamicVO produtoVO = (DynamicVO) itemVO.asDymamicVO("Produto");
		
		String codBarras = null;
		// Products whose TIPCONTEST is found inside "N-E", such as "N" or "E", skip the stock
		// lookup and get null.
		if ("N-E".indexOf(produtoVO.asString("TIPCONTEST")) == -1) {
			// Takes the first Estoque row matching the item's product and lot (CONTROLE). No
			// ordering is set, so this code does not fix which row wins when several match.
			Collection estoques = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Estoque", "this.CODPROD = ? AND this.CONTROLE = ? ", new Object[] {itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE")}));
			if (!estoques.isEmpty()) {
				PersistentLocalEntity estoque =  (PersistentLocalEntity) estoques.iterator().next();
				DynamicVO estoqueVO = (DynamicVO) estoque.getValueObject();
				codBarras = estoqueVO.asString("CODBARRA");
			}				
		}
		
		return codBarras;
	}
	
	private String getCobBarraVolumeAlternativo(DynamicVO itemVO) throws Exception {
		String codBarras = null;
		FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ? AND (this.CONTROLE = ' ' OR this.CONTROLE = ?) ", new Object[] {itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE")});
		// Descending CONTROLE puts a lot-specific row, e.g. 'L1', ahead of the blank ' ' row, so
		// the lot's own barcode is preferred when both exist.
		finder.setOrderBy("this.CONTROLE DESC");
		Collection volumes = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		if (!volumes.isEmpty()) {
			PersistentLocalEntity volumeAlternativo = (PersistentLocalEntity) volumes.iterator().next();
			DynamicVO volumeAlternativoVO = (DynamicVO) volumeAlternativo.getValueObject();
			codBarras = volumeAlternativoVO.asString("CODBARRA");
		}				
		
		return codBarras;
		
	}
	
	
	
	private String getCobBarraUsandoUnidade(DynamicVO itemVO) throws Exception {
		String codBarras = null;
		Collection codigosBarras = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODPROD = ? AND this.CODVOL = ? ", new Object[] {itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL")}));
		if (!codigosBarras.isEmpty()) {
			PersistentLocalEntity codigoBarras =  (PersistentLocalEntity) codigosBarras.iterator().next();
			DynamicVO codBarrasVO = (DynamicVO) codigoBarras.getValueObject();
			codBarras = codBarrasVO.asString("CODBARRA");									
		}	
		
		return codBarras;
	}
	
	private String getCobBarraSemUnidade(DynamicVO itemVO) throws Exception {
		String codBarras = null;
		// Looks up the product's barcodes with no unit filter and uses the first row returned.
		Collection codigosBarras = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODPROD = ? ", new Object[] {itemVO.asBigDecimal("CODPROD")}));
		if (!codigosBarras.isEmpty()) {
			PersistentLocalEntity codigoBarras =  (PersistentLocalEntity) codigosBarras.iterator().next();
			DynamicVO codBarrasVO = (DynamicVO) codigoBarras.getValueObject();
			codBarras = codBarrasVO.asString("CODBARRA");									
		}	
		
		return codBarras;
	}
	
	private void processaQuantidade(DynamicVO itemVO) throws Exception {
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
		BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
		BigDecimal qtdConferida = itemVO.asBigDecimalOrZero("QTDCONFERIDA");
		
		// Missing values count as zero; e.g. QTDNEG 10, QTDENTREGUE 3, QTDCONFERIDA 2 gives 10 − 3
		// − 2 = 7.
		itemVO.setProperty("QTDNEG", (qtdNeg.subtract(qtdEntregue)).subtract(qtdConferida));		
		
	}
	
	private void processaUnidadeAlternativa(DynamicVO itemVO) throws Exception {
		DynamicVO produtoVO = (DynamicVO) itemVO.asDymamicVO("Produto");		
		// The conversion runs only when the item's unit differs from the product's unit, and only
		// if a volume is found for that product, unit and lot.
		if (! produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"))) {
			DynamicVO unidAlternativaVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), false);
			if (unidAlternativaVO != null ) {
				itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimalOrZero("QTDNEG"), unidAlternativaVO));
			}
		}
	}
}
