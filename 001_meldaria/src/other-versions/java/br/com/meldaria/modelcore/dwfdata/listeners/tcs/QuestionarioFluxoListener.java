/*
 * Maintains the links between questionnaires and diagnostic flows. Before a questionnaire-flow row
 * is deleted, each survey of the same questionnaire is examined. A survey without answers is
 * removed together with its service-order links for this flow and its attachments. A survey with
 * answers blocks the delete when it is tied to a service order of this flow. After the delete, the
 * flow's XML diagram in FLUXO is rebuilt so that only the nodes of questionnaires still linked
 * remain, or it is cleared when none are left.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class QuestionarioFluxoListener extends PersistenceEventAdapter {

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		updateDiagram(vo.asBigDecimal("CODFLD"));
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codFld = vo.asBigDecimal("CODFLD");
		
		Collection<PersistentLocalEntity> pesquisas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa",
				"this.CODQUEST = ?", new Object[] { vo.getProperty("CODQUEST") }));

		// Surveys are matched by CODQUEST alone, so a survey used by other flows is examined here
		// too.
		if (!pesquisas.isEmpty())
			for (PersistentLocalEntity pesq : pesquisas) {
				DynamicVO pesqVO = (DynamicVO) pesq.getValueObject();
				BigDecimal nuPesq = pesqVO.asBigDecimal("NUPESQ");

				Collection<DynamicVO> respostas = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ?", nuPesq));

				if (respostas.isEmpty()) {
					// The child rows are removed before pesq.remove(). Only the service-order
					// links of this flow are removed, selected by NUPESQ and CODFLD.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("PesquisaOrdemServico",	"this.NUPESQ = ? AND this.CODFLD = ?", new Object[] { nuPesq , codFld}));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("AnexoPergunta", "this.NUPESQ = ?", nuPesq));
					pesq.remove();
				} else {
					// An answered survey with no service-order link to this flow is left alone; a
					// link aborts the delete with CORE_E03281, naming the first NUMOS found.
					Collection<DynamicVO> pos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PesquisaOrdemServico",
							"this.NUPESQ = ? AND this.CODFLD = ?", new Object[] { nuPesq, codFld }));
					
					if (!pos.isEmpty()) {
						DynamicVO posVO = (DynamicVO) pos.iterator().next();
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03281",
								new MGEModelException("Não é possível remover este questionário pois existem respostas vinculadas à negociação : "
										+ posVO.asBigDecimal("NUMOS") + "."));
					}
				}
			}
	}

	/**
	 * Loads the flow by its key and rewrites its diagram from the QuestionarioFluxo collection of
	 * that flow.
	 */
	private void updateDiagram(BigDecimal codFluxo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity fluxoDiagnostico = dwfEntityFacade.findEntityByPrimaryKey("FluxoDiagnostico", codFluxo);
		DynamicVO fluxoVO = (DynamicVO) fluxoDiagnostico.getValueObject();

		char[] fluxoSource = fluxoVO.asClob("FLUXO");
		if (fluxoSource != null) {
			// Keys follow the nodeId format questionario_CODFLD_CODQUEST; flow 7 with
			// questionnaire 12 gives questionario_7_12.
			Map<String, DynamicVO> questionariosVinculados = ReflectUtils.buildMapFromCollection(fluxoVO.asCollection("QuestionarioFluxo"), new ReflectUtils.KeyBuilder() {
				public Object build(Object item) {
					DynamicVO vo = (DynamicVO) item;
					return "questionario_"+vo.asBigDecimal("CODFLD").toString() + "_" + vo.asBigDecimal("CODQUEST").toString();
				}
			});

			if (!questionariosVinculados.isEmpty()) {
				SAXBuilder sax = new SAXBuilder();
				// entidades externas desabilitadas na leitura do diagrama
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The characters are turned into ISO-8859-1 bytes and the parser is given the same
				// encoding; the output is decoded back with that charset below, so characters in
				// that range survive the round trip.
				InputSource input = new InputSource(new ByteArrayInputStream(new String(fluxoSource).getBytes("ISO-8859-1")));
				input.setEncoding("ISO-8859-1");
				// Detaching the root separates it from its document so it can be written out on
				// its own.
				Element diagramElem = (Element)sax.build(input).getRootElement().detach();
				// Removals are collected first and applied after the loop, so the children list is
				// not changed while it is being iterated.
				Collection<Element> removeElements = new ArrayList<>();
				// Only direct baseNode children are filtered; other children of the root are kept
				// unchanged.
				for (Element nodeElem : diagramElem.getChildren("baseNode")) {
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
				// When no questionnaires are linked any more, the stored diagram is cleared.
				fluxoSource = null;
			}
		}
		

		// The value object is written back in every case; a FLUXO that was already null stays
		// null.
		fluxoVO.setProperty("FLUXO", fluxoSource);

		fluxoDiagnostico.setValueObject((EntityVO) fluxoVO);
	}
}
