/*
 * Fills default values on fast-sale headers before they are saved. It also blocks edits to a
 * header whose NUNOTA is already set, and removes dependent rows when a header is deleted or moves
 * to status E. After an insert it can copy the items of another header onto the new one, as
 * directed by the session properties "is.duplicar.carrinho", "is.atualizar.preco" and
 * "cod.carrinho.origem". Because beforeInsert sets NUNOTA to null, the block in beforeUpdate
 * applies only once NUNOTA has been filled by a later update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class CabecalhoVendaRapidaListener extends PersistenceEventAdapter 
{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cabVO = (DynamicVO)event.getVo();
		setConfiguracoesPadroes(cabVO, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cabVO = (DynamicVO)event.getVo();
		
		// An update that changes NUNOTA itself passes this check. Otherwise a positive NUNOTA
		// throws: with NUNOTA 150 unchanged the update is refused, while a null or zero NUNOTA
		// reads as 0 and passes.
		if (!(event.getModifingFields().isModifingAny("NUNOTA")) && (cabVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0))
			this.exceptPedidoDeVendaExistente(cabVO.asBigDecimal("NUNOTA"));
	
		// Status E clears the limit releases keyed by this NUCVR across the header, item and
		// financial tables.
		if ("E".equals(cabVO.asString("STATUS")))
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuCVR = cabVO.asBigDecimal("NUCVR");
			
			dwfFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND TABELA IN ('TGFCVR', 'TGFIVR', 'TGFFVR')", new Object[] {nuCVR}));
		}
		
		// Defaults run after the checks, with isInsert false, so STATUS, NUNOTA and CODVEND are
		// left as they are on update.
		setConfiguracoesPadroes(cabVO, false);
	}

	/**
	 * Dependents are removed before the header row goes, in this order: limit releases, financial
	 * rows, items, then item taxes.
	 */
	public void beforeDelete (PersistenceEvent event) throws Exception
	{
		DynamicVO cabVO = (DynamicVO)event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuCVR = cabVO.asBigDecimal("NUCVR");
		
		dwfFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND TABELA IN ('TGFCVR', 'TGFIVR', 'TGFFVR')", new Object[] {nuCVR}));
		dwfFacade.removeByCriteria(new FinderWrapper("FinanceiroVendaRapida", "this.NUCVR = ?", new Object[] {nuCVR}));
		dwfFacade.removeByCriteria(new FinderWrapper("ItemPedidoVR", "this.NUCVR = ?", new Object[]{nuCVR}));
		dwfFacade.removeByCriteria(new FinderWrapper("ImpostoItemVR", "this.NUCVR = ?", new Object[]{nuCVR}));
	}

	/**
	 * Only fields that are null are filled, except NUNOTA, which is cleared on every insert.
	 */
	private void setConfiguracoesPadroes(final DynamicVO cabVO, final boolean isInsert) throws Exception 
	{
		if (cabVO.getProperty("TIPMOV") == null)
		{
			cabVO.setProperty("TIPMOV", "P");
		}
		
		if (isInsert && (cabVO.getProperty("STATUS") == null))
		{
			cabVO.setProperty("STATUS", "A");
		}
		
		if (cabVO.getProperty("NUMNOTA") == null)
		{
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}
		
		if (isInsert)
		{
			// Nunca deixa salvar um registro com NUNOTA vinculado
			// Sempre sobrescrevo o valor para NULL.
			cabVO.setProperty("NUNOTA", null);	
		}

		if (cabVO.getProperty("DTNEG") == null)
		{
			cabVO.setProperty("DTNEG", com.meldaria.util.TimeUtils.getNow());
		}
		
		// DTMOV and DTENTSAI copy DTNEG, so they must stay below the DTNEG default; moved above
		// it, they could receive null.
		if (cabVO.getProperty("DTMOV") == null)
		{
			cabVO.setProperty("DTMOV", cabVO.getProperty("DTNEG"));
		}
		
		if (cabVO.getProperty("DTENTSAI") == null)
		{
			cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
		}
		
		if (cabVO.getProperty("CODUSU") == null)
		{
			cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());		
		}
		
		// The seller is looked up from CODUSU, so this must follow the CODUSU default.
		if (isInsert && cabVO.getProperty("CODVEND") == null)
		{
			cabVO.setProperty("CODVEND", ComercialUtils.getVendedorUsuLogado(cabVO.asBigDecimal("CODUSU")));
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
	
		// The entity-name check limits duplication to CabecalhoVendaRapida events.
		if ("CabecalhoVendaRapida".equals(event.getEntity().getName()))
		{
			DynamicVO cabVO = (DynamicVO) event.getVo();
			boolean isDuplicarCarrinho = JapeSession.getPropertyAsBoolean("is.duplicar.carrinho", false);
			boolean atualizaPreco = JapeSession.getPropertyAsBoolean("is.atualizar.preco", false);
			boolean permiteDuplicarCarrinho = MGECoreParameter.getParameterAsBoolean("com.central.pode.duplicar.documentos");

			// Both the session flag and the system parameter must be true, and the source header
			// number must be present.
			if (isDuplicarCarrinho && permiteDuplicarCarrinho)
			{
				BigDecimal nuCvrCopiado = JapeSession.getPropertyAsBigDecimal("cod.carrinho.origem");
				if (nuCvrCopiado != null)
				{
				    BigDecimal nuCVR = cabVO.asBigDecimal("NUCVR");
					duplicaItensTGFIVR("ItemPedidoVR", nuCvrCopiado, nuCVR, atualizaPreco);
				}
			}
		}
	}
	
	/**
	 * Loads the source header, moves each of its child rows to the new NUCVR, optionally reprices
	 * it at today's date, and creates it. totalNota sums only repriced items: quantities 3 at 10
	 * and 1 at 5 give 35, which is written to the new header's VLRNOTA.
	 */
	private void duplicaItensTGFIVR(String entityName, BigDecimal nuCvrOrig, BigDecimal nuCvrNovo, boolean atualizaPreco) throws Exception 
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp hoje = TimeUtils.getNow();
		
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[] {nuCvrOrig});

		Collection<EntityVO> ItensTGFIVR = (Collection) cabVO.asCollection(entityName);

		BigDecimal totalNota = BigDecimal.ZERO;
		
		for (EntityVO itemVO : ItensTGFIVR) {

			((DynamicVO) itemVO).clearReferences();
			((DynamicVO) itemVO).setProperty("NUCVR", nuCvrNovo);

			if (atualizaPreco) {

				// The price is looked up with the source header's company, partner, seller, sale
				// type and TIPMOV, not those of the new header.
				ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"),
						cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"),
						((DynamicVO) itemVO).asBigDecimal("CODPROD"), ((DynamicVO) itemVO).asBigDecimal("CODLOCALORIG"), hoje,
						((DynamicVO) itemVO).asString("CONTROLE"), cabVO.asString("TIPMOV"), null);

				((DynamicVO) itemVO).setProperty("VLRUNIT", precoTabela.getValorVenda());	    
				((DynamicVO) itemVO).setProperty("VLRTOT", ((DynamicVO) itemVO).asBigDecimal("QTDNEG").multiply((precoTabela.getValorVenda())));			
				
				totalNota = totalNota.add(((DynamicVO) itemVO).asBigDecimal("VLRTOT"));
			}

			
			dwfFacade.createEntity(entityName, itemVO);

		}
		
		// Without repricing the total stays zero, so the new header's VLRNOTA is not touched.
		if (totalNota.compareTo(BigDecimal.ZERO)> 0)
		{
			DynamicVO cabDestinoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[] {nuCvrNovo});
			cabDestinoVO.setProperty("VLRNOTA", totalNota);
			dwfFacade.saveEntity("CabecalhoVendaRapida", (EntityVO) cabDestinoVO);
		}
		
	}
	
	/**
	 * Registers the error under code CORE_E07935 and throws it, with the blocking order number in
	 * the message.
	 */
	private void exceptPedidoDeVendaExistente(BigDecimal nuNota) {
		 throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07935", new IllegalStateException("N\u00e3o \u00e9 poss\u00edvel alterar este registro, pois ele j\u00e1 gerou um pedido na Central de Vendas. Para fazer modifica\u00e7\u00f5es, por favor, exclua o pedido de venda n\u00famero "+ nuNota + ", em seguida fa\u00e7a as altera\u00e7\u00f5es necess\u00e1rias atrav\u00e9s da Venda Assistida."));
	   }
}
