/*
 * Checks and cleans up when a questionnaire's link to a flow (CODFLD) is deleted. Before the
 * delete, each survey of the questionnaire is checked. A survey with no answers is removed along
 * with its dependents. An answered survey that is linked to a service order of this flow stops the
 * delete. After the delete, the flow's diagram XML in FLUXO is rewritten to drop the baseNode
 * elements that match no remaining link, or set to null when no link is left.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class QuestionarioFluxoListener extends PersistenceEventAdapter {
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal codFluxo = vo.asBigDecimal("CODFLD");

		updateDiagram(codFluxo);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal codFld = vo.asBigDecimal("CODFLD");
		// Surveys are found by CODQUEST alone. The flow code only narrows the service-order
		// lookups below.
		Collection<PersistentLocalEntity> pesquisas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa", "this.CODQUEST = ?", new Object[] { vo.getProperty("CODQUEST") }));

		if (!pesquisas.isEmpty()) {
			for (PersistentLocalEntity pesq : pesquisas) {
				DynamicVO pesqVO = (DynamicVO) pesq.getValueObject();
				BigDecimal nuPesq = pesqVO.asBigDecimal("NUPESQ");
				Collection<DynamicVO> respostas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ?", nuPesq));

				// Dependents go first: the service-order link for this flow, then the question
				// attachments, and the survey row last.
				if (respostas.isEmpty()) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("PesquisaOrdemServico", "this.NUPESQ = ? AND this.CODFLD = ?", new Object[] { nuPesq, codFld }));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("AnexoPergunta", "this.NUPESQ = ?", nuPesq));
					pesq.remove();
				} else {
					// For an answered survey, the delete is refused only if the survey is linked
					// to a service order of this same flow. Otherwise the loop moves on to the
					// next survey.
					Collection<DynamicVO> pos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PesquisaOrdemServico", "this.NUPESQ = ? AND this.CODFLD = ?", new Object[] { nuPesq,
							codFld }));

					if (!pos.isEmpty()) {
						DynamicVO posVO = pos.iterator().next();
						// The message reports NUMOS of the first matching link only.
						throw new MGEModelException("Não é possível remover este questionário pois existem respostas vinculadas à negociação : " + posVO.asBigDecimal("NUMOS") +".");
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the stored diagram so that it keeps only the nodes of questionnaires still linked
	 * to the flow, and saves it back through setValueObject.
	 */
	private void updateDiagram(BigDecimal codFluxo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity fluxoDiagnostico = dwfEntityFacade.findEntityByPrimaryKey("FluxoDiagnostico", codFluxo);
		DynamicVO fluxoVO = (DynamicVO) fluxoDiagnostico.getValueObject();
		char[] fluxoSource = (char[]) fluxoVO.asClob("FLUXO");

		// A null FLUXO skips all parsing and is written back as null.
		if (fluxoSource != null) {
			// mapeia os questionários ainda vinculados pelo id do nó no diagrama
			Map<String, DynamicVO> questionariosVinculados = ReflectUtils.buildMapFromCollection(fluxoVO.asCollection("QuestionarioFluxo"), new ReflectUtils.KeyBuilder() {
				public Object build(Object item) {
					DynamicVO vo = (DynamicVO) item;
					// The key must match the nodeId attribute in the diagram. For example, CODFLD
					// 7 and CODQUEST 12 give "questionario_7_12".
					return new StringBuilder("questionario_").append(vo.asBigDecimal("CODFLD").toString()).append("_").append(vo.asBigDecimal("CODQUEST").toString()).toString();
				}
			});

			if (!questionariosVinculados.isEmpty()) {
				SAXBuilder sax = new SAXBuilder();
				// External entities and external DTD loading are turned off, so parsing the stored
				// XML reads nothing from outside it.
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The characters are encoded and parsed as ISO-8859-1 and written back with the
				// same charset below, so both steps use one encoding.
				InputSource input = new InputSource(new ByteArrayInputStream(new String(fluxoSource).getBytes("ISO-8859-1")));
				input.setEncoding("ISO-8859-1");
				// The root is detached from its Document so that it can be written out on its own.
				Element diagramElem = (Element) sax.build(input).getRootElement().detach();

				// remove os elementos cujo QuestionarioFluxo foi removido
				Collection<Element> removeElements = new ArrayList<>();

				// Nodes are collected first and removed in a second loop, because removing content
				// while iterating JDOM's live child list would break the iterator. Only direct
				// baseNode children are checked.
				for (@SuppressWarnings("unchecked") Iterator<Element> iterator = diagramElem.getChildren("baseNode").iterator(); iterator.hasNext();) {
					Element nodeElem = iterator.next();
					if (!questionariosVinculados.containsKey(XMLUtils.getAttributeAsString(nodeElem, "nodeId"))) {
						removeElements.add(nodeElem);
					}
				}

				for (Element nodeElem : removeElements) {
					diagramElem.removeContent(nodeElem);
				}

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				XMLUtils.writeToStream(diagramElem, out);
				fluxoSource = out.toString("ISO-8859-1").toCharArray();
			} else {
				// With no links left, the whole diagram is cleared rather than keeping an XML of
				// stale nodes.
				fluxoSource = null;
			}
		}
		// Runs on every path, so an unchanged, rewritten or null diagram is always stored again.
		fluxoVO.setProperty("FLUXO", fluxoSource);

		fluxoDiagnostico.setValueObject((EntityVO) fluxoVO);
	}
}
