/*
 * Maintains fixed-asset records across their persistence events. Before insert and update, it
 * aligns the CIAP reference start to its month, derives the CIAP end month, and enforces that
 * VLRDEP does not exceed VLRAQUISICAO. Before insert, it also fills defaults. Both before-events
 * end in the present-value calculation, which a session flag can switch off. After insert, it
 * creates the matching Local record when a session property is set. Before delete, it removes the
 * asset's TaxaDepreciacao rows.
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

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.FinderException;

public class ImobilizadoListener extends PersistenceEventAdapter
{
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", imobilizadoVO.asBigDecimal("CODPROD"));
		
		// Month alignment applies only to products flagged TEMCIAP "S".
		if ("S".equals(produtoVO.asString("TEMCIAP"))) {
			if(imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {
				imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINIREFCIAP").getTime())));
			}
		}

		
		// The end date is derived for any product once a start date and a positive month count are
		// present, whatever TEMCIAP holds.
		if((imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) && (imobilizadoVO.asInt("QTDMESESCIAP") > 0)){
			imobilizadoVO.setProperty("DTFIMREFCIAP", calcularDataFinalCiap(imobilizadoVO.asTimestamp("DTINIREFCIAP"), imobilizadoVO.asInt("QTDMESESCIAP")));
		}
		// Both values are compared as ints, so only their integer parts are compared.
		if (imobilizadoVO.asInt("VLRDEP") > imobilizadoVO.asInt("VLRAQUISICAO"))
		{
			throw new Exception("Valor Atual não pode ser maior que o Valor da Aquisição.");
		}
		// A zero company code is replaced with company 1.
		if (imobilizadoVO.asInt("CODEMP") == 0)
		{
			imobilizadoVO.setProperty("CODEMP", BigDecimal.ONE);
		}
		// A missing depreciation start is filled with TimeUtils' zero date rather than left null.
		if (imobilizadoVO.asTimestamp("DTINICIODEP") == null) {
			imobilizadoVO.setProperty("DTINICIODEP", new Timestamp(TimeUtils.getZeroDate()));
		}
		// A depreciation flag that is null or empty defaults to "S".
		if (StringUtils.getEmptyAsNull(imobilizadoVO.asString("TEMDEPRECIACAO")) == null)
		{
			imobilizadoVO.setProperty("TEMDEPRECIACAO", "S");
		}
		
		
		// A null field set is passed because, on insert, no previous values exist to compare
		// against.
		calculaValorPresenteImobilizado(imobilizadoVO, null);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		// On update, the product comes from the VO's Produto relationship rather than from a key
		// lookup as on insert.
		DynamicVO produtoVO = imobilizadoVO.asDymamicVO("Produto");
		ModifingFields modifingFields = event.getModifingFields();

		if (modifingFields.isModifingAny("VLRDEP,VLRAQUISICAO"))
		{
			// The check runs only when one of the two values changes, so existing rows that break
			// the rule can still be saved with other edits.
			if (imobilizadoVO.asInt("VLRDEP") > imobilizadoVO.asInt("VLRAQUISICAO"))
			{
				throw new Exception("Valor Atual não pode ser maior que o Valor da Aquisição.");
			}
		}
		
		if(modifingFields.isModifingAny("DTINIREFCIAP,QTDMESESCIAP")){
			
			if ("S".equals(produtoVO.asString("TEMCIAP"))) {
				
				if(imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {
					imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINIREFCIAP").getTime())));
				}
				
				// A zero or negative month count clears DTFIMREFCIAP instead of leaving a stale
				// end date.
				if(imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {
					if(imobilizadoVO.asInt("QTDMESESCIAP") > 0){
						imobilizadoVO.setProperty("DTFIMREFCIAP", calcularDataFinalCiap(imobilizadoVO.asTimestamp("DTINIREFCIAP"), imobilizadoVO.asInt("QTDMESESCIAP")));
					}else{
						imobilizadoVO.setProperty("DTFIMREFCIAP", null);
					}
				}
			}
			
			// Re-evaluation is requested whenever either CIAP field changes, even when TEMCIAP is
			// not "S" and nothing was rewritten.
			modifingFields.setReavaliate(true);
		}
		
		calculaValorPresenteImobilizado(imobilizadoVO, modifingFields);

	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		// The Local record is created only when the AbaBens session property is present.
		if (JapeSession.getProperty("br.com.meldaria.mgecore.produtos.AbaBens") != null)
		{
			if(imobilizadoVO.asTimestamp("DTCOMPRA") != null){
				
				// With a purchase date, Local is keyed by CODPROD, CODBEM and DTCOMPRA. It is
				// created only when that lookup throws FinderException, so an existing entry is
				// not duplicated.
				try
				{
					entityFacade.findEntityByPrimaryKey("Local", new Object[]{imobilizadoVO.asBigDecimal("CODPROD"),
							imobilizadoVO.asString("CODBEM"), imobilizadoVO.asTimestamp("DTCOMPRA") });
				}
				catch (FinderException exception)
				{
					entityFacade.createEntity("Local", (EntityVO) criarLocal(entityFacade, imobilizadoVO, codUsuLogado));
				}
			
			} else {
				// Without a purchase date, no lookup is possible, so a Local is always created.
				entityFacade.createEntity("Local", (EntityVO) criarLocal(entityFacade, imobilizadoVO, codUsuLogado));
			}
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		EntityFacade entityFace = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		Collection<DynamicVO> taxasDepreciacaoVO = imobilizadoVO.asCollection("TaxaDepreciacao");
		// The TaxaDepreciacao relationship is read first, so the removal query runs only when the
		// asset has dependent rows. The rows are matched by the same CODPROD and CODBEM pair.
		if (!taxasDepreciacaoVO.isEmpty())
		{
		   entityFace.removeByCriteria(new FinderWrapper("TaxaDepreciacao","this.CODPROD = ? AND this.CODBEM = ?",
		    	 new Object[]{ imobilizadoVO.asBigDecimal("CODPROD"),imobilizadoVO.asString("CODBEM") }));
		}
	}
	
	
	private Timestamp calcularDataFinalCiap(Timestamp dtInicialCiap, int qtdMeses ){
		
		// The start month counts as the first month, so one less month is added. For example, a
		// March start with 12 months adds 11 and ends in February of the next year.
		if(qtdMeses > 0 ){
			qtdMeses--;
		}
		Timestamp dtFimCiap = new Timestamp(TimeUtils.getMonthStart(dtInicialCiap.getTime()));
		dtFimCiap = new Timestamp(TimeUtils.add(dtFimCiap.getTime(), qtdMeses, Calendar.MONTH));

		return dtFimCiap;
	}

	private DynamicVO criarLocal(EntityFacade entityFacade, DynamicVO imobilizadoVO, BigDecimal codUsuLogado) throws Exception
	{
		DynamicVO localVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Local");
		localVO.setProperty("CODPROD", imobilizadoVO.asBigDecimal("CODPROD"));
		// getTimeOrZero covers the path where DTCOMPRA is null, giving DTENTRADA a zero date
		// instead of null.
		localVO.setProperty("DTENTRADA", TimeUtils.getTimeOrZero(imobilizadoVO.asTimestamp("DTCOMPRA")));
		localVO.setProperty("CODUSU", codUsuLogado);
		localVO.setProperty("CODEMP", imobilizadoVO.asBigDecimal("CODEMP"));
		localVO.setProperty("CODBEM", imobilizadoVO.asString("CODBEM"));
		// A missing CODDEP becomes department zero.
		localVO.setProperty("CODDEPTO", imobilizadoVO.asBigDecimalOrZero("CODDEP"));
		return localVO;
	}
	
	private void calculaValorPresenteImobilizado(DynamicVO imobilizadoVO, ModifingFields modifingFields) throws Exception
	{		
		
		// The session property defaults to FALSE, and the calculation runs only while it is false.
		// Setting it to true switches the calculation off.
		boolean calculaVpImob = (Boolean) JapeSession.getProperty("br.com.meldaria.mge.calcula.valor.presente.imobilizado", Boolean.FALSE);
		if(!calculaVpImob){
			CalculoValorPresente.calculaVPImobilizadoListener(imobilizadoVO, modifingFields);
		}
		
	}
}
