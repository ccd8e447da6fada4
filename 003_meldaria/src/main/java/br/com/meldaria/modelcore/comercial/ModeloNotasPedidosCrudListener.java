package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.FinderException;

/**
 * Listener para manter nos modelos de Notas e Pedidos a data de última alteração
 * do Tipo de Negociacao/TOP de acordo com o código e a data informada no modelo.
 */
public class ModeloNotasPedidosCrudListener extends CRUDServiceListenerAdapter {
	
    public ModeloNotasPedidosCrudListener() {
		super();
	}

	public void beforeInsert(DynamicVO vo) throws Exception {
		corrigiDataTOP(vo);
				 
		corrigiDataTipoNegociacao(vo);
	}	
	
	public void beforeUpdate(DynamicVO vo) throws Exception {
		corrigiDataTOP(vo);
		
		corrigiDataTipoNegociacao(vo);
	}
	
	/**
	 * @param vo
	 * @throws Exception
	 */
	public void corrigiDataTOP(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// A zero CODTIPOPER skips the correction and leaves DHTIPOPER untouched.
		if (vo.asLong("CODTIPOPER") != 0L) {
			try {
				
				// A given DHTIPOPER is kept only if that TOP version exists. When it is null or
				// not found, it is replaced by the TOP's latest DHALTER. Any failure of that
				// lookup is swallowed and the date stays as it was.
				if (vo.asTimestamp("DHTIPOPER") != null) {
					// valida se a TOP existe com a data informada
					dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao",
							new Object[] { vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DHTIPOPER") });
					
					return;
				}
			} catch (FinderException e) {
				// data não encontrada: usa a última alteração da TOP
			}
			
			try {
				DynamicVO topVO = ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER"));
				vo.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			} catch (Exception e) {
				
			}
			
		}
	}

	/**
	 * @param vo
	 * @throws Exception
	 */
	public void corrigiDataTipoNegociacao(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Same rule as corrigiDataTOP, keyed on a non-null CODTIPVENDA. In addition, DTMOV may not
		// come before DHTIPVENDA.
		if (vo.asBigDecimal("CODTIPVENDA") != null) {
			try {

				if (vo.asTimestamp("DHTIPVENDA") != null) {					
					// This plain Exception is not caught by the FinderException handler, so it
					// aborts the insert or update.
					if ((vo.asTimestamp("DTMOV") != null) && vo.asTimestamp("DTMOV").before(vo.asTimestamp("DHTIPVENDA"))) {
						throw new Exception("A data de altera\u00e7\u00e3o do Tipo de Negocia\u00e7\u00e3o n\u00e3o pode ser maior que a data de movimento do modelo.");
					}
					// valida se o Tipo de Negociação existe com a data informada
					dwfEntityFacade.findEntityByPrimaryKey("TipoNegociacao", new Object[] { vo.asBigDecimal("CODTIPVENDA"), vo.asTimestamp("DHTIPVENDA") });
					return;
				}
			} catch (FinderException e) {
				// data não encontrada: usa a última alteração do Tipo de Negociação
			}

			try {
				DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(vo.asBigDecimal("CODTIPVENDA"));
				vo.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
			} catch (Exception e) {

			}
		}
	}
}
