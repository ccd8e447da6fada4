/*
 * Maintains fixed-asset records. Before an insert it moves the CIAP start to the start of its
 * month, derives DTFIMREFCIAP from QTDMESESCIAP, rejects a VLRDEP above VLRAQUISICAO, fills
 * defaults for CODEMP, DTINICIODEP and TEMDEPRECIACAO, and may run a present-value calculation.
 * Before an update it repeats the CIAP derivation when those fields change, then may run the same
 * calculation. After an insert with the AbaBens session property set, it creates a matching Local
 * entry unless one already exists for the purchase date. Before a delete it removes the asset's
 * TaxaDepreciacao rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class ImobilizadoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", imobilizadoVO.asBigDecimal("CODPROD"));

		// Moving the start to the start of its month applies only when the product's TEMCIAP is
		// 'S'. The end-date step below runs regardless of TEMCIAP whenever a start date and a
		// positive month count exist.
		if ("S".equals(produtoVO.asString("TEMCIAP")) && (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null)) {

			imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINIREFCIAP").getTime())));

		}

		if ((imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) && (imobilizadoVO.asInt("QTDMESESCIAP") > 0)) {

			imobilizadoVO.setProperty("DTFIMREFCIAP", calcularDataFinalCiap(imobilizadoVO.asTimestamp("DTINIREFCIAP"), imobilizadoVO.asInt("QTDMESESCIAP")));

		}

		// The value check fails with CORE_E04385 before any of the defaults below are filled.
		if (imobilizadoVO.asInt("VLRDEP") > imobilizadoVO.asInt("VLRAQUISICAO")) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04385",
					new Exception("Valor Atual não pode ser maior que o Valor da Aquisição."));

		}

		// A CODEMP read as 0 is set to 1.
		if (imobilizadoVO.asInt("CODEMP") == 0) {

			imobilizadoVO.setProperty("CODEMP", BigDecimal.ONE);

		}

		if (imobilizadoVO.asTimestamp("DTINICIODEP") == null) {

			// A missing depreciation start gets TimeUtils.getZeroDate() as its value.
			imobilizadoVO.setProperty("DTINICIODEP", new Timestamp(TimeUtils.getZeroDate()));

		}

		// A null or empty TEMDEPRECIACAO defaults to 'S'.
		if (StringUtils.getEmptyAsNull(imobilizadoVO.asString("TEMDEPRECIACAO")) == null) {

			imobilizadoVO.setProperty("TEMDEPRECIACAO", "S");

		}

		// The calculation is called last so it sees the defaults filled above; on insert it
		// receives null for the modified fields.
		calculaValorPresenteImobilizado(imobilizadoVO, null);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		// Here the product is read through the VO's Produto relation, while beforeInsert looks it
		// up by CODPROD through the facade.
		DynamicVO produtoVO = imobilizadoVO.asDymamicVO("Produto");

		ModifingFields modifingFields = event.getModifingFields();

		if (modifingFields.isModifingAny("DTINIREFCIAP,QTDMESESCIAP")) {

			if ("S".equals(produtoVO.asString("TEMCIAP"))) {

				if (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {

					imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINIREFCIAP").getTime())));

				}

				// The start date is checked again after it is moved. A zero or negative month
				// count clears DTFIMREFCIAP rather than keeping the earlier end date.
				if (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {

					if (imobilizadoVO.asInt("QTDMESESCIAP") > 0) {

						imobilizadoVO.setProperty("DTFIMREFCIAP", calcularDataFinalCiap(imobilizadoVO.asTimestamp("DTINIREFCIAP"), imobilizadoVO.asInt("QTDMESESCIAP")));

					} else {

						imobilizadoVO.setProperty("DTFIMREFCIAP", null);

					}

				}

			}

			// The modified fields are flagged for reevaluation whenever either CIAP field changed,
			// even when TEMCIAP is not 'S' and nothing was rewritten.
			modifingFields.setReavaliate(true);

		}

		calculaValorPresenteImobilizado(imobilizadoVO, modifingFields);

	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		final BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		// This runs only when the session property for the assets tab is set; otherwise no Local
		// entry is created.
		if (JapeSession.getProperty("br.com.meldaria.mgecore.produtos.AbaBens") != null) {

			if (imobilizadoVO.asTimestamp("DTCOMPRA") != null) {

		        try {

					// With a purchase date, a Local keyed by CODPROD, CODBEM and DTCOMPRA is
					// looked up first, and a FinderException leads to creating one. Without
					// DTCOMPRA, a Local is created without any lookup.
					entityFacade.findEntityByPrimaryKey("Local", new Object[]{imobilizadoVO.asBigDecimal("CODPROD"), imobilizadoVO.asString("CODBEM"), imobilizadoVO.asTimestamp("DTCOMPRA")});

				} catch (FinderException exception) {

					entityFacade.createEntity("Local", (EntityVO) criarLocal(entityFacade, imobilizadoVO, codUsuLogado));

				}

			} else {

				entityFacade.createEntity("Local", (EntityVO) criarLocal(entityFacade, imobilizadoVO, codUsuLogado));

			}

		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		EntityFacade entityFace = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();

		Collection<DynamicVO> taxasDepreciacaoVO = imobilizadoVO.asCollection("TaxaDepreciacao");
		
		// Removes every TaxaDepreciacao row for the asset's CODPROD and CODBEM in one criteria
		// delete. The delete is skipped when the relation is empty.
		if (!taxasDepreciacaoVO.isEmpty()) {

			entityFace.removeByCriteria(new FinderWrapper("TaxaDepreciacao", "this.CODPROD = ? AND this.CODBEM = ?", new Object[]{imobilizadoVO.asBigDecimal("CODPROD"), imobilizadoVO.asString("CODBEM")}));

		}

	}

	/**
	 * A positive count is reduced by one before being added to the month start of the initial
	 * date. With 12 the offset passed to TimeUtils.add is 11; with 1 it is 0, so the end equals
	 * that month start.
	 */
	private Timestamp calcularDataFinalCiap(Timestamp dtInicialCiap, int qtdMeses) {

		if (qtdMeses > 0) {

			qtdMeses--;

		}

		Timestamp dtFimCiap = new Timestamp(TimeUtils.getMonthStart(dtInicialCiap.getTime()));
		dtFimCiap = new Timestamp(TimeUtils.add(dtFimCiap.getTime(), qtdMeses, 2));

		return dtFimCiap;

	}

    /**
     * Builds, but does not save, a default Local VO for the asset. DTENTRADA comes from DTCOMPRA
     * through getTimeOrZero, CODUSU from the logged-in user, and CODDEPTO from the asset's CODDEP
     * or zero.
     */
    private DynamicVO criarLocal(EntityFacade entityFacade, DynamicVO imobilizadoVO, BigDecimal codUsuLogado) throws Exception {

    	DynamicVO localVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Local");

		localVO.setProperty("CODPROD", imobilizadoVO.asBigDecimal("CODPROD"));
		localVO.setProperty("DTENTRADA", TimeUtils.getTimeOrZero(imobilizadoVO.asTimestamp("DTCOMPRA")));
		localVO.setProperty("CODUSU", codUsuLogado);
		localVO.setProperty("CODEMP", imobilizadoVO.asBigDecimal("CODEMP"));
		localVO.setProperty("CODBEM", imobilizadoVO.asString("CODBEM"));
		localVO.setProperty("CODDEPTO", imobilizadoVO.asBigDecimalOrZero("CODDEP"));

        return localVO;

    }

	private void calculaValorPresenteImobilizado(DynamicVO imobilizadoVO, ModifingFields modifingFields) throws Exception {

		// The session flag is read with FALSE as its default. The calculation runs only when the
		// flag is false or unset and is skipped when it is true.
		boolean calculaVpImob = (Boolean) JapeSession.getProperty("br.com.meldaria.mge.calcula.valor.presente.imobilizado", Boolean.FALSE);

		if (!calculaVpImob) {

			CalculoValorPresente.calculaVPImobilizadoListener(imobilizadoVO, modifingFields);

		}

	}

}
