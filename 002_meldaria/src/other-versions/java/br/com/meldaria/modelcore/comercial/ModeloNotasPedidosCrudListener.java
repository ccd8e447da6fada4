/*
 * Before each insert and update of a model record, it points the TOP and negotiation-type
 * timestamps at an existing version. A given timestamp is kept if the entity with that code and
 * timestamp is found. Otherwise it is replaced by the DHALTER of the record ComercialUtils
 * returns. Failures in the lookup or the replacement are swallowed, leaving the field as it was.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import javax.ejb.FinderException;

public class ModeloNotasPedidosCrudListener extends CRUDServiceListenerAdapter {
	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		corrigiDataTOP(vo);
		corrigiDataTipoNegociacao(vo);
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		corrigiDataTOP(vo);
		corrigiDataTipoNegociacao(vo);
	}

	public void corrigiDataTOP(DynamicVO vo) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// A zero operation code skips the correction entirely.
		if (vo.asLong("CODTIPOPER") != 0L) {
			try {
				if (vo.asTimestamp("DHTIPOPER") != null) {
					// The find is only an existence check: success returns early, and a
					// FinderException falls through to the replacement below.
					dwfEntityFacade.findEntityByPrimaryKey(
							"TipoOperacao",
							new Object[] { vo.asBigDecimal("CODTIPOPER"),
									vo.asTimestamp("DHTIPOPER") });
					return;
				}
			} catch (FinderException e) {

			}
			// Any exception here, including a null topVO, is ignored, so DHTIPOPER keeps its
			// previous value.
			try {

				DynamicVO topVO = ComercialUtils.getTipoOperacao(vo
						.asBigDecimal("CODTIPOPER"));

				vo.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));

			} catch (Exception e) {
			} // fim try
		}
	}

	public void corrigiDataTipoNegociacao(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (vo.asBigDecimal("CODTIPVENDA") != null) {
			try {
				if (vo.asTimestamp("DHTIPVENDA") != null) {
					// The time of DHTIPVENDA is cleared before comparing, so a DTMOV on the same
					// day passes, and only an earlier day fails. CORE_E00294 is not a
					// FinderException, so it escapes the method and aborts the save.
					if((vo.asTimestamp("DTMOV") != null) && (vo.asTimestamp("DTMOV").before(TimeUtils.clearTime(vo.asTimestamp("DHTIPVENDA"))))){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00294", new Exception(
								 "A data de alteração do Tipo de Negociação não pode ser maior que a data de movimento do modelo."));
					}
					dwfEntityFacade.findEntityByPrimaryKey("TipoNegociacao",
							new Object[] { vo.asBigDecimal("CODTIPVENDA"),
									vo.asTimestamp("DHTIPVENDA") });
					return;
				}
			} catch (FinderException e) {
			
			}
			// As with the TOP, a failed lookup leaves DHTIPVENDA unchanged instead of raising an
			// error.
			try {
				
				DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(vo.asBigDecimal("CODTIPVENDA"));
										
				vo.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
				
			} catch (Exception e) {
			}// fim try
		}
	}
}
