/*
 * Persistence listener that keeps a report header's dependent rows in step with it. After insert
 * it creates one ItemLaudo per classification characteristic of the header's CODCLT, then links
 * the header to a quality-control cycle instance. The instance ids come from session properties
 * or, failing that, from a TPRACCQ lookup. Before insert it checks that the classification
 * standard matches the product or product group, and before update a CODCLT change either asks the
 * client for confirmation or rebuilds the items. Before delete it refuses headers whose STATUS is
 * not "A" and removes the cycle link.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class CabecalhoLaudoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Items are created before the link. The link is made only when the two session ids are both
	 * present, or both absent with NURAM set; if exactly one id is set, no link is made.
	 */
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO laudoVO = (DynamicVO) event.getVo();

		insereItensAnalisaveis(laudoVO);

		BigDecimal idEfx = JapeSession
				.getPropertyAsBigDecimal("br.com.meldaria.id.atividade");
		BigDecimal idIccq = JapeSession
				.getPropertyAsBigDecimal("br.com.meldaria.id.instancia.ciclo.controle.qualidade");

		if (idEfx != null && idIccq != null) {
			vinculaLaudoCicloControleQualidade(idEfx, idIccq,
					laudoVO.asBigDecimal("NUCLL"));
		} else if (laudoVO.asBigDecimal("NURAM") != null && idEfx == null
				&& idIccq == null) {
			// The lookup runs in its own JapeSession and JDBC session, which the finally block
			// releases in reverse order of opening even if the query fails.
			NativeSql laudo = null;
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				laudo = new NativeSql(jdbc);
				laudo.appendSql("SELECT IDICCQ, IDEFX FROM TPRACCQ WHERE CODPRODPA = :CODPRODPA AND NURAM = :NURAM ");
				laudo.setNamedParameter("CODPRODPA", laudoVO.asBigDecimal("CODPROD"));
				laudo.setNamedParameter("NURAM", laudoVO.asBigDecimal("NURAM"));
				ResultSet rset = laudo.executeQuery();

				// Only the first matching row is used; with no row both ids stay null and the link
				// is skipped.
				if (rset.next()) {
					idIccq = rset.getBigDecimal("IDICCQ");
					idEfx = rset.getBigDecimal("IDEFX");
				}

				if (idEfx != null && idIccq != null) {
					vinculaLaudoCicloControleQualidade(idEfx, idIccq,
							laudoVO.asBigDecimal("NUCLL"));
				}
			} finally {
				NativeSql.releaseResources(laudo);
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {

		validaPadraoClassificacaoProduto(event);

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {

		// The property defaults to false, which sends a CODCLT change down the confirmation path
		// instead of the rebuild path.
		boolean validaItensAnalisaveis = JapeSession
				.getPropertyAsBoolean("br.com.meldaria.padrao.classificacao",
						false);

		validaAlteracaoPadraoClassificacao(event, validaItensAnalisaveis);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO laudoVO = (DynamicVO) event.getVo();

		// The flag is set on every call, before the status check, so it is already in place when
		// the link removals below run.
		JapeSession.putProperty("br.com.meldaria.mgeprod.remover.cabecalho.laudo",
				Boolean.TRUE);

		BigDecimal nucll = laudoVO.asBigDecimal("NUCLL");
		BigDecimal idIccq = JapeSession
				.getPropertyAsBigDecimal("br.com.meldaria.id.instancia.ciclo.controle.qualidade");

		// Remove o vínculo do laudo com o ciclo de controle de qualidade
		if (!"A".equals(laudoVO.getProperty("STATUS"))) {
			throw new Exception(
					"Exclusão não permitida, pois o Laudo já foi análisado");
		} else if (idIccq != null) {

			// The composite key is passed as IDICCQ first, then NUCLL.
			EntityFacadeFactory.getDWFFacade().removeEntity(
					"LaudoCicloControleQualidade", new Object[] { idIccq, nucll });
		} else if (nucll != null && idIccq == null && laudoVO.asBigDecimal("NURAM") != null) {
			NativeSql laudo = null;
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				laudo = new NativeSql(jdbc);
				laudo.appendSql("SELECT IDICCQ, IDEFX FROM TPRACCQ WHERE CODPRODPA = :CODPRODPA AND NURAM = :NURAM ");
				laudo.setNamedParameter("CODPRODPA", laudoVO.asBigDecimal("CODPROD"));
				laudo.setNamedParameter("NURAM", laudoVO.asBigDecimal("NURAM"));
				ResultSet rset = laudo.executeQuery();

				if (rset.next()) {
					idIccq = rset.getBigDecimal("IDICCQ");
				}

				if (idIccq != null) {
					EntityFacadeFactory.getDWFFacade().removeEntity(
							"LaudoCicloControleQualidade", new Object[] { idIccq, nucll });

				}
			} finally {
				NativeSql.releaseResources(laudo);
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}

	}

	// alteração de padrão de classificação
	private void validaAlteracaoPadraoClassificacao(PersistenceEvent event,
			boolean validaItensAnalisaveis) throws Exception {

		DynamicVO laudoVO = (DynamicVO) event.getVo();

		DynamicVO laudoAntigoVO = (DynamicVO) event.getOldVO();

		EntityFacade dwfFacede = EntityFacadeFactory.getDWFFacade();

		// The items are found by the old CODCLT and NUCLL, so they are the ones tied to the
		// standard being replaced.
		Collection<PersistentLocalEntity> itensAnalisadosLaudoEntity = dwfFacede
				.findByDynamicFinder(new FinderWrapper("ItemLaudo",
						"this.CODCLT = ? AND this.NUCLL = ? ", new Object[] {
								laudoAntigoVO.asBigDecimal("CODCLT"),
								laudoAntigoVO.asBigDecimal("NUCLL") }));

		if (!validaItensAnalisaveis) {
			// CODCLT values are compared through intValue. An update that keeps CODCLT, or a
			// header with no items, passes without any prompt.
			if ((laudoVO.asBigDecimal("CODCLT").intValue() != laudoAntigoVO
					.asBigDecimal("CODCLT").intValue())
					&& (itensAnalisadosLaudoEntity.size() != 0)) {

				String msg = "Todos os itens de laudo seram excluídos, deseja continuar?";

				Element response = new Element("response");
				XMLUtils.setAttibuteValue(response, "mensagem", msg);
				// The client event carries the message and the flag value. The update is then
				// cancelled through a ServiceCanceledException registered under CORE_E00351.
				response
						.setAttribute("br.com.meldaria.padrao.classificacao",
								Boolean.valueOf(validaItensAnalisaveis));
				ServiceContext.getCurrent().addClientEvent(
						"br.com.prod.valida.itens.analisaveis", response);
				throw (ServiceCanceledException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00351",
						new ServiceCanceledException());
			}
		} else {
			// In this branch the old items are removed and rebuilt from the new CODCLT even when
			// CODCLT did not change.
			for (PersistentLocalEntity itensAnalisaveisEntity : itensAnalisadosLaudoEntity)
				itensAnalisaveisEntity.remove();

			insereItensAnalisaveis(laudoVO);
		}
	}

	// cria os itens analisáveis
	private void insereItensAnalisaveis(DynamicVO laudoVO) throws Exception {

		// One ItemLaudo is created per CaracteristicaClassificacao row with the header's CODCLT.
		// For example, three rows give three items, and a standard with no rows gives none.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection padroesClassificacaoVO = dwfFacade
				.findByDynamicFinderAsVO(new FinderWrapper("CaracteristicaClassificacao",
						" this.CODCLT = ?",
						new Object[] { laudoVO.asBigDecimal("CODCLT") }));

		for (Iterator padroesIterator = padroesClassificacaoVO.iterator(); padroesIterator
				.hasNext();) {

			DynamicVO itemPadraClassVO = (DynamicVO) padroesIterator.next();
			DynamicVO itemLaudoVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("ItemLaudo");

			// The characteristic found by CODCLC supplies only the OBSERVACAO copied onto the
			// item.
			DynamicVO caracteristicaAnalisavelVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO("CaracteristicaAnalisavel",
							itemPadraClassVO.asBigDecimal("CODCLC"));

			itemLaudoVO.setProperty("NUCLL", laudoVO.asBigDecimal("NUCLL"));
			itemLaudoVO.setProperty("CODCLC",
					itemPadraClassVO.asBigDecimal("CODCLC"));
			// The finder filtered on CODCLT, so this value equals the header's CODCLT.
			itemLaudoVO.setProperty("CODCLT",
					itemPadraClassVO.asBigDecimal("CODCLT"));
			itemLaudoVO.setProperty("OBSERVACAO",
					caracteristicaAnalisavelVO.asString("OBSERVACAO"));

			// Each item is persisted at once, inside the caller's persistence operation.
			dwfFacade.createEntity("ItemLaudo", (EntityVO) itemLaudoVO);
		}

	}

	private void validaPadraoClassificacaoProduto(PersistenceEvent event)
			throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO laudoVO = (DynamicVO) event.getVo();

		BigDecimal codProd = laudoVO.asBigDecimal("CODPROD");

		// When the header has no CODPROD, the product is taken from the RegistroAmostras row keyed
		// by NURAM. If NURAM is also null, validation is skipped entirely.
		if (codProd == null) {

			if (laudoVO.asBigDecimal("NURAM") == null)
				return;

			DynamicVO amostraVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO("RegistroAmostras",
							laudoVO.asBigDecimal("NURAM"));

			codProd = amostraVO.asBigDecimal("CODPROD");
		}

		DynamicVO padraoClassProdVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO("PadraoClassificacao",
						laudoVO.asBigDecimal("CODCLT"));

		// The parameter chooses between an exact product match and a product-group match. For
		// example, with the parameter true, a standard with CODPROD 10 and a header product 12
		// raises CORE_E00353.
		boolean usaProdPadClass = ((Boolean) MGECoreParameter
				.getParameter("mge.usa.produto.padrao.classificacao.producao"))
				.booleanValue();

		if (usaProdPadClass) {
			if (padraoClassProdVO.asLong("CODPROD") != codProd.longValue()) {
				throw (IllegalArgumentException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00353",
						new IllegalArgumentException("Padrão de classificação " + padraoClassProdVO.asBigDecimal("CODCLT")
                        + " não é compatível com o produto " + padraoClassProdVO.asLong("CODPROD") + "."));
			}
		} else if (!usaProdPadClass) {
			DynamicVO prodVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO("Produto", codProd);
			// For example, a standard in group 4 and a product in group 7 raise CORE_E00352, and
			// the insert does not proceed.
			if (padraoClassProdVO.asLong("CODGRUPOPROD") != prodVO.asLong("CODGRUPOPROD")) {
				throw (IllegalArgumentException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00352",
						new IllegalArgumentException("Padrão de classificação " + padraoClassProdVO.asBigDecimal("CODCLT")
                        + " não é compatível com o grupo de produto " + padraoClassProdVO.asLong("CODGRUPOPROD") + "."));
			}
		}

	}

	/**
	 * Builds one LaudoCicloControleQualidade row from the entity's default values plus the three
	 * keys. The row is created once per call, so both the after-insert branches rely on calling
	 * this at most once per header.
	 */
	private void vinculaLaudoCicloControleQualidade(BigDecimal idEfx,
			BigDecimal idIccq, BigDecimal nucll) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO laudoCicloControleQualidadeVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("LaudoCicloControleQualidade");

		laudoCicloControleQualidadeVO.setProperty("NUCLL", nucll);
		laudoCicloControleQualidadeVO.setProperty("IDICCQ", idIccq);
		laudoCicloControleQualidadeVO.setProperty("IDEFX", idEfx);

		dwfFacade.createEntity("LaudoCicloControleQualidade",
				(EntityVO) laudoCicloControleQualidadeVO);
	}
}
