/*
 * Persistence listener for a report header that keeps its item rows and its quality-control cycle
 * link consistent with the header. Before insert it checks that the header's classification
 * standard (CODCLT) matches the product, either directly or through the product's group, depending
 * on a system parameter. After insert it creates one item per characteristic of that standard and,
 * when the session holds both an activity id and a cycle instance id, links the header to that
 * cycle. Before update it either rebuilds all items, when a session flag is set, or asks the
 * client to confirm and cancels when the standard changed and items exist. Before delete it
 * removes the cycle link for the session's instance.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class CabecalhoLaudoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public CabecalhoLaudoListener() {

	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// Runs after the insert, so the NUCLL read here is the value copied onto each new item and
		// into the cycle link.
		DynamicVO laudoVO = (DynamicVO) event.getVo();
		this.insereItensAnalisaveis(laudoVO);

		BigDecimal idEfx = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.id.atividade");
		BigDecimal idIccq = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.id.instancia.ciclo.controle.qualidade");
		// The link is created only when both session properties are present; if either is missing,
		// no link row is written.
		if (idEfx != null && idIccq != null) {
			vinculaLaudoCicloControleQualidade(idEfx, idIccq, laudoVO.asBigDecimal("NUCLL"));
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validaPadraoClassificacaoProduto(event);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		// An absent session property yields false, which sends the update down the confirmation
		// path rather than the rebuild path.
		boolean validaItensAnalisaveis = JapeSession.getPropertyAsBoolean("br.com.meldaria.padrao.classificacao", false);
		this.validaAlteracaoPadraoClassificacao(event, validaItensAnalisaveis);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO laudoVO = (DynamicVO) event.getVo();

		BigDecimal nucll = laudoVO.asBigDecimal("NUCLL");

		// Only the link row keyed by this session's cycle instance and this NUCLL is removed;
		// without that session property nothing is removed.
		BigDecimal idIccq = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.id.instancia.ciclo.controle.qualidade");
		if (idIccq != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			entityFacade.removeEntity("LaudoCicloControleQualidade", new Object[] { idIccq, nucll });
		}

	}

	/**
	 * Recria os itens do laudo quando confirmado; caso contrário, pede confirmação
	 * ao cliente se o padrão de classificação mudou e já existem itens.
	 */
	private void validaAlteracaoPadraoClassificacao(PersistenceEvent event, boolean validaItensAnalisaveis)
			throws Exception {
		DynamicVO laudoVO = (DynamicVO) event.getVo();
		DynamicVO laudoAntigoVO = (DynamicVO) event.getOldVO();
		EntityFacade dwfFacede = EntityFacadeFactory.getDWFFacade();
		// The lookup uses the old CODCLT and NUCLL, so it finds the items built for the standard
		// as it was before this update.
		Collection<PersistentLocalEntity> itensAnalisadosLaudoEntity = dwfFacede
				.findByDynamicFinder(new FinderWrapper("ItemLaudo", "this.CODCLT = ? AND this.NUCLL = ? ",
						new Object[] { laudoAntigoVO.asBigDecimal("CODCLT"), laudoAntigoVO.asBigDecimal("NUCLL") }));
		// With the flag set, every old item is deleted and a fresh set is built from the new
		// CODCLT, even if the standard did not change.
		if (validaItensAnalisaveis) {
			for (PersistentLocalEntity itensAnalisaveisEntity : itensAnalisadosLaudoEntity) {
				itensAnalisaveisEntity.remove();
			}
			this.insereItensAnalisaveis(laudoVO);
			return;
		}

		// A changed standard with no existing items passes without confirmation, and so does an
		// unchanged standard.
		if ((laudoVO.asBigDecimal("CODCLT").intValue() != laudoAntigoVO.asBigDecimal("CODCLT").intValue())
				&& itensAnalisadosLaudoEntity.size() != 0) {

			String msg = "Todos os itens de laudo seram excluídos, deseja continuar?";
			Element response = new Element("response");
			XMLUtils.setAttibuteValue(response, "mensagem", msg);
			response.setAttribute("br.com.meldaria.padrao.classificacao", validaItensAnalisaveis);
			// The response carries the message and echoes the flag value, which is false on this
			// path.
			ServiceContext.getCurrent().addClientEvent("br.com.prod.valida.itens.analisaveis", response);

			// Throwing here aborts the update, so the header keeps its old standard and its items
			// are left untouched.
			throw new ServiceCanceledException();
		}

	}

	/**
	 * Builds one ItemLaudo per CaracteristicaClassificacao of the header's CODCLT, copying the
	 * characteristic codes and the OBSERVACAO of the matching CaracteristicaAnalisavel; for
	 * example, a standard with three characteristics yields three items, and one with none yields
	 * no items.
	 */
	private void insereItensAnalisaveis(DynamicVO laudoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> padroesClassificacaoVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"CaracteristicaClassificacao", " this.CODCLT = ?", new Object[] { laudoVO.asBigDecimal("CODCLT") }));
		for (DynamicVO itemPadraClassVO : padroesClassificacaoVO) {
			DynamicVO itemLaudoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemLaudo");
			DynamicVO caracteristicaAnalisavelVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO("CaracteristicaAnalisavel", itemPadraClassVO.asBigDecimal("CODCLC"));

			itemLaudoVO.setProperty("NUCLL", laudoVO.asBigDecimal("NUCLL"));
			itemLaudoVO.setProperty("CODCLC", itemPadraClassVO.asBigDecimal("CODCLC"));
			itemLaudoVO.setProperty("CODCLT", itemPadraClassVO.asBigDecimal("CODCLT"));
			itemLaudoVO.setProperty("OBSERVACAO", caracteristicaAnalisavelVO.asString("OBSERVACAO"));
			dwfFacade.createEntity("ItemLaudo", (EntityVO) itemLaudoVO);
		}

	}

	/**
	 * Confere se o padrão de classificação do laudo combina com o produto
	 * (ou com o grupo do produto, conforme parâmetro).
	 */
	private void validaPadraoClassificacaoProduto(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO laudoVO = (DynamicVO) event.getVo();
		BigDecimal codProd = laudoVO.asBigDecimal("CODPROD");
		// If the header has no product, it is taken from the linked sample (NURAM); when both are
		// missing, validation is skipped.
		if (codProd == null) {
			if (laudoVO.asBigDecimal("NURAM") == null) {
				return;
			}
			DynamicVO amostraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RegistroAmostras",
					laudoVO.asBigDecimal("NURAM"));
			codProd = amostraVO.asBigDecimal("CODPROD");

		}

		DynamicVO padraoClassProdVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PadraoClassificacao",
				laudoVO.asBigDecimal("CODCLT"));
		// True compares the standard's own CODPROD with the product; false compares the standard's
		// product group with the product's group.
		boolean usaProdPadClass = (boolean)MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao");
		if (usaProdPadClass) {
			// The values are compared as longs; for example, a standard tied to product 10 and a
			// header for product 12 raise the exception.
			if (padraoClassProdVO.asLong("CODPROD") != codProd.longValue()) {
				throw new IllegalArgumentException(
						"Padrão de classificação " + padraoClassProdVO.asBigDecimal("CODCLT")
								+ " não é compatível com o produto " + padraoClassProdVO.asLong("CODPROD") + ".");
			}

		} else if (!usaProdPadClass) {
			DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			// Here the product row is loaded only to read its CODGRUPOPROD for the group
			// comparison.
			if (padraoClassProdVO.asLong("CODGRUPOPROD") != prodVO.asLong("CODGRUPOPROD")) {
				throw new IllegalArgumentException(
						"Padrão de classificação " + padraoClassProdVO.asBigDecimal("CODCLT")
								+ " não é compatível com o grupo de produto "
								+ padraoClassProdVO.asLong("CODGRUPOPROD") + ".");
			}

		}

	}

	/**
	 * Writes the link row that ties the report (NUCLL) to the cycle instance (IDICCQ) and the
	 * activity (IDEFX) read from the session.
	 */
	private void vinculaLaudoCicloControleQualidade(BigDecimal idEfx, BigDecimal idIccq, BigDecimal nucll)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO laudoCicloControleQualidadeVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("LaudoCicloControleQualidade");

		laudoCicloControleQualidadeVO.setProperty("NUCLL", nucll);
		laudoCicloControleQualidadeVO.setProperty("IDICCQ", idIccq);
		laudoCicloControleQualidadeVO.setProperty("IDEFX", idEfx);
		dwfFacade.createEntity("LaudoCicloControleQualidade", (EntityVO) laudoCicloControleQualidadeVO);

	}
}
