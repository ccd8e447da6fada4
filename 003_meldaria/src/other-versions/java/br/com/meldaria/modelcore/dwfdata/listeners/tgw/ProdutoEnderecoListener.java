/*
 * Before a product-address record is inserted or updated, derives ESTMINVOLPAD and ESTMAXVOLPAD by
 * converting ESTMIN and ESTMAX through the VolumeAlternativo entry for the record's product and
 * CODVOL, then normalizes CODVOL through UnidadeProdutoUtils. When the parameter
 * valida.medidas.estoque.maximo.endereco is on, it checks the address's weight and cubage
 * capacity. WmsHelper then adjusts the start and end dates. On update the unit is normalized only
 * when CODVOL changes, and the modified fields are marked for re-evaluation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

public class ProdutoEnderecoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The conversion runs before setUnidade, so VolumeAlternativo is looked up with CODVOL as
		// entered, before normalization.
		this.setEstoqueMinMaxUnidadeAlternativa(vo);

		this.setUnidade(vo, event.getJdbcWrapper());
		
		if(MGECoreParameter.getParameterAsBoolean("valida.medidas.estoque.maximo.endereco")){
			WmsHelper.validaCapacidadePesoCubagemEndereco((DynamicVO) event.getVo());
		}
		
		WmsHelper.ajustaDatasIniciFim(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		this.setEstoqueMinMaxUnidadeAlternativa(vo);
		if (event.getModifingFields().isModifing("CODVOL")) {
			this.setUnidade(vo, event.getJdbcWrapper());
		}
		
		event.getModifingFields().setReavaliate(true);
		
		if(MGECoreParameter.getParameterAsBoolean("valida.medidas.estoque.maximo.endereco")){
			WmsHelper.validaCapacidadePesoCubagemEndereco(vo);
		}
		
		WmsHelper.ajustaDatasIniciFim(vo);
	}	

	private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));
	}

	private void setEstoqueMinMaxUnidadeAlternativa(DynamicVO vo) throws Exception {
		BigDecimal codProd = vo.asBigDecimal("CODPROD");
		String uniAlt = vo.asString("CODVOL");
		FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "CODPROD=? AND CODVOL=?", new Object[] { codProd, uniAlt });
		Collection<DynamicVO> unidadesVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		String divideMultiplica = null;
		// When no alternative unit matches, the factor stays 1 and divideMultiplica stays null,
		// and the factor check below skips conversion.
		BigDecimal quantidade = BigDecimal.ONE;
		if (!unidadesVO.isEmpty()) {
			DynamicVO unidadeVO = (DynamicVO) unidadesVO.iterator().next();
			divideMultiplica = unidadeVO.asString("DIVIDEMULTIPLICA");
			quantidade = unidadeVO.asBigDecimalOrZero("QUANTIDADE");
		}
		
		BigDecimal estMin = vo.asBigDecimalOrZero("ESTMIN");
		BigDecimal estMax = vo.asBigDecimalOrZero("ESTMAX");
		
		// Only the integer part of the factor is tested. With a factor of 12, an ESTMAX of 24
		// becomes 2 under 'D'; any other flag multiplies it to 288.
		if (quantidade.intValue() != 1) {
			MathContext mCtx = new MathContext(64, RoundingMode.HALF_UP);
			if ( divideMultiplica.equals("D") ) {
				estMin = estMin.divide(quantidade, mCtx);
				estMax = estMax.divide(quantidade, mCtx);
			} else {
				estMin = estMin.multiply(quantidade);
				estMax = estMax.multiply(quantidade);
			}
		}

		// Results are rounded to four decimal places; for example, 10 divided by 3 is stored as
		// 3.3333.
		vo.setProperty("ESTMINVOLPAD", BigDecimalUtil.getRounded(estMin, 4));
		vo.setProperty("ESTMAXVOLPAD", BigDecimalUtil.getRounded(estMax, 4));
		
	}

}
