/*
 * Before a note or order model is inserted or updated, re-points its operation type and
 * negotiation type to a dated version that exists. For each code the record carries, the date it
 * holds is kept if that code and date pair is found. If it is missing or not found, the date is
 * replaced with the type's DHALTER from ComercialUtils. Lookup errors at that replacement step are
 * ignored, so the save goes on with the old date.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class ModeloNotasPedidosCrudListener extends CRUDServiceListenerAdapter
{
	@Override
	public void beforeInsert(DynamicVO vo)
			throws Exception
	{
		corrigiDataTOP(vo);
		corrigiDataTipoNegociacao(vo);
	}

	@Override
	public void beforeUpdate(DynamicVO vo)
			throws Exception
	{
		corrigiDataTOP(vo);
		corrigiDataTipoNegociacao(vo);
	}

	public void corrigiDataTOP(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// A CODTIPOPER of zero means no operation type, so the date is left alone.
		if (vo.asLong("CODTIPOPER") != 0L) {
			try {
				if (vo.asTimestamp("DHTIPOPER") != null) {
					// The lookup is used only as an existence check. A FinderException falls
					// through to the refresh below.
					dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] { vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DHTIPOPER") });
					return;
				}
			} catch (FinderException e) {
			}
			try {
			DynamicVO topVO = ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER"));
				vo.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			} catch(Exception e) {}
		}
	}

	public void corrigiDataTipoNegociacao(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (vo.asBigDecimal("CODTIPVENDA") != null) {
			try {
				if (vo.asTimestamp("DHTIPVENDA") != null) {
					// A model whose DTMOV falls before the negotiation type's date is rejected
					// with error CORE_E00294 before any lookup.
					if ((vo.asTimestamp("DTMOV") != null) && (vo.asTimestamp("DTMOV").before(vo.asTimestamp("DHTIPVENDA")))) {
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00294", new Exception("A data de alteração do Tipo de Negociação não pode ser maior que a data de movimento do modelo."));
					}
					dwfEntityFacade.findEntityByPrimaryKey("TipoNegociacao", new Object[] { vo.asBigDecimal("CODTIPVENDA"), vo.asTimestamp("DHTIPVENDA") });
					return;
				}
			} catch (FinderException e) {
			}
			try {
				DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(vo.asBigDecimal("CODTIPVENDA"));
				// As with the operation type, a failed fetch keeps the old DHTIPVENDA.
				vo.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
			} catch(Exception e) {}
		}
	}
}
