/*
 * Builds a tree of DefaultTreeNode under a synthetic root whose id is etapaRoot, either from
 * entities returned by a finder or from an XML document of tasks. The finder path links each node
 * to its parent by id, holding back nodes whose parent has not arrived yet. The XML path turns
 * each named task into a "ModeloEtapa" value object and hangs every node directly under the root,
 * keeping the parent id only in the value object. It also gathers predecessor links in a
 * per-thread collection, which getEtapasPredecessoras hands over and clears. Every node built is
 * indexed in nodes for getNodeById.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class TreeBuilder {

	private BigDecimal treeId;
	private Class voWrapperClass;
	private FinderWrapper finder;
	private Map nodes;
	private String nodeIdProperty, parentNodeIdProperty;
	/**
	 * Id of the synthetic root, also given as parent to nodes that have none; it defaults to the
	 * same value as ETAPA_PAI.
	 */
	private int etapaRoot = 99999;
	/**
	 * Static and per thread, so links from every build(Document) call on one thread pile up until
	 * getEtapasPredecessoras takes them.
	 */
	private static ThreadLocal<Collection> etapasPredecessoras = new ThreadLocal();

	public final static int ARVORE_MODELO = 0;
	public final static int ARVORE_PROJETO = 1;
	public final static int ETAPA_PAI = 99999;

	public TreeBuilder(String nodeIdProperty, String parentNodeIdProperty, BigDecimal treeId) {
		this.nodeIdProperty = nodeIdProperty;
		this.parentNodeIdProperty = parentNodeIdProperty;
		this.treeId = treeId;
		this.nodes = new HashMap();
	}

	public void setFinder(FinderWrapper finder) {
		this.finder = finder;
	}

	public void setEtapaRoot(int etapaPai) {
		this.etapaRoot = etapaPai;
	}

	public DefaultTreeNode getNodeById(Object nodeId) {
		return (DefaultTreeNode) nodes.get(nodeId);
	}

	public void setVoWrapperClass(Class voWrapperClass) {
		this.voWrapperClass = voWrapperClass;
	}

	public DefaultTreeNode build() throws Exception {
		return build(this.finder);
	}

	/**
	 * Input order does not matter here. A node whose parent has not been seen yet waits in
	 * waitingParents and is attached when that parent arrives. A node whose parent never arrives
	 * stays detached from the root, though it is still in nodes.
	 */
	public DefaultTreeNode build(FinderWrapper finder) throws Exception {
		DefaultTreeNode root = new DefaultTreeNode(treeId, BigDecimalUtil.valueOf(etapaRoot), null);
		Map parents = new HashMap();
		Map waitingParents = new HashMap();
		parents.put(root.getNodeId(), root);

		Iterator ite = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity nodeEntity = (PersistentLocalEntity) ite.next();
			DynamicVO nodeVO = (DynamicVO) nodeEntity.getValueObject();
			if (voWrapperClass != null)
				nodeVO = nodeVO.wrapInterface(voWrapperClass);

			BigDecimal nodeId = (BigDecimal) nodeVO.getProperty(nodeIdProperty);
			BigDecimal parentNodeId = (BigDecimal) nodeVO.getProperty(parentNodeIdProperty);
			// A null parent id places the node under the synthetic root.
			if (parentNodeId == null)
				parentNodeId = BigDecimalUtil.valueOf(etapaRoot);

			DefaultTreeNode noEtapa = new DefaultTreeNode(treeId, nodeId, parentNodeId);
			noEtapa.setNodeVO(nodeVO);
			nodes.put(noEtapa.getNodeId(), noEtapa);

			DefaultTreeNode noParent = (DefaultTreeNode) parents.get(parentNodeId);
			if (noParent != null) {
				noParent.addChild(noEtapa);
			} else {
				Collection noList = (Collection) waitingParents.get(parentNodeId);
				if (noList == null) {
					noList = new ArrayList();
					waitingParents.put(parentNodeId, noList);
				}
				noList.add(noEtapa);
			}

			parents.put(noEtapa.getNodeId(), noEtapa);

			// Attaches the children that arrived earlier and were waiting for this id.
			Collection waitingChilds = (Collection) waitingParents.remove(noEtapa.getNodeId());
			if (waitingChilds != null) {
				Iterator ite2 = waitingChilds.iterator();
				while (ite2.hasNext())
					noEtapa.addChild((DefaultTreeNode) ite2.next());
			}
		}

		return root;
	}

	/**
	 * Returns the links gathered on this thread and clears them, so a second call returns null
	 * until another build(Document) runs.
	 */
	public static Collection getEtapasPredecessoras() throws Exception {
		Collection c = etapasPredecessoras.get();
		etapasPredecessoras.remove();
		return c;
	}

	private void addEtapaPredecessora(Collection predecessorasVO) throws Exception {
		Collection predecessoras = this.etapasPredecessoras.get();
		if (predecessoras == null) {
			predecessoras = new ArrayList();
			etapasPredecessoras.set(predecessoras);
		}

		predecessoras.addAll(predecessorasVO);
	}

	/**
	 * Tasks with a missing or empty Name are skipped in both passes. A document without a Tasks
	 * element yields the bare root.
	 */
	public DefaultTreeNode build(Document doc) throws Exception {
		DefaultTreeNode root = new DefaultTreeNode(treeId, BigDecimalUtil.valueOf(etapaRoot), null);
		Element rootElement = doc.getRootElement();
		Namespace namespace = rootElement.getNamespace();
		Element tasksElement = rootElement.getChild("Tasks", namespace);
		if (tasksElement == null) {
			return root;
		}
		Map tasksByOutlineNumber = new HashMap();
		Collection tasks = tasksElement.getChildren("Task", namespace);
		// The TreeMap sorts outline numbers as strings, so a prefix such as "1.2" comes before
		// "1.2.1" and a parent is handled before its children; "1.10" sorts before "1.2".
		Map ordenadaPeloOutlineId = new TreeMap();
		Iterator ite = tasks.iterator();
		while (ite.hasNext()) {
			Element task = (Element) ite.next();
			String name = StringUtils.getEmptyAsNull(task.getChildText(
					"Name", namespace));
			if (name == null) {
				continue;
			}
			String idTask = task.getChildText("UID", namespace);
			String outlineNumber = task
					.getChildText("OutlineNumber", namespace);
			// Maps each outline number to its UID, so the second pass can find a child's parent
			// id.
			tasksByOutlineNumber.put(outlineNumber, idTask);
			ordenadaPeloOutlineId.put(outlineNumber, task);
		}

		Map nodeByOutline = new HashMap();
		Iterator ite1 = ordenadaPeloOutlineId.values().iterator();
		while (ite1.hasNext()) {
			Element task = (Element) ite1.next();
			String name = StringUtils.getEmptyAsNull(task.getChildText(
					"Name", namespace));
			if (name == null) {
				continue;
			}

			name = name.trim();
			String idProject = task.getChildText("UID", namespace);
			String outlineNumber = task
					.getChildText("OutlineNumber", namespace);
			// the outline level is only validated, its value is not used
			Integer
					.parseInt(task.getChildText("OutlineLevel", namespace) != null ? task
							.getChildText("OutlineLevel", namespace)
							: "1");
			BigDecimal work = extractValue(task.getChildText("Work", namespace));
			String start = task.getChildText("Start", namespace);
			String finish = task.getChildText("Finish", namespace);
			String observacao = task.getChildText("Notes", namespace);

			// Notes are cut to at most 4000 characters.
			if (StringUtils.getEmptyAsNull(observacao) != null) {
				observacao = observacao.substring(0, Math.min(observacao
						.length(), 4000));
			}

			DynamicVO nodeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.getDefaultValueObjectInstance("ModeloEtapa");
			nodeVO.setAceptTransientProperties(true);
			if (voWrapperClass != null) {
				nodeVO = nodeVO.wrapInterface(voWrapperClass);
			}

			BigDecimal nodeId = BigDecimalUtil.valueOf(idProject);
			BigDecimal parentNodeId = null;
			BigDecimal sequencia = null;
			// For example, "2.3.1" gives sequence 1 and parent outline "2.3"; "4" has no dot and
			// gives sequence 4 with etapaRoot as parent.
			int indexPonto = outlineNumber.lastIndexOf(".");
			if (indexPonto > -1) {

				sequencia = BigDecimalUtil.valueOf(outlineNumber
						.substring(indexPonto + 1));
				String parentOutlineNumber = outlineNumber.substring(0,
						indexPonto);
				String parentTask = (String) tasksByOutlineNumber
						.get(parentOutlineNumber);
				// A parent outline with no named task falls back to the root id.
				if (parentTask == null) {
					parentNodeId = BigDecimalUtil.valueOf(etapaRoot);
				} else {
					parentNodeId = BigDecimalUtil.valueOf(parentTask);
				}
				DefaultTreeNode parentNode = (DefaultTreeNode) nodeByOutline
						.get(parentOutlineNumber);
				// Parents are handled first, so a task that turns out to have children gets its
				// VALOR reset to zero, leaving the work on the leaf tasks.
				if (parentNode != null) {
					parentNode.getNodeVO().setProperty("VALOR",
							BigDecimalUtil.ZERO_VALUE);
				}
			} else {
				parentNodeId = BigDecimalUtil.valueOf(etapaRoot);
				sequencia = BigDecimalUtil.valueOf(outlineNumber);
			}

			nodeVO.setProperty("NUMSEQ", sequencia);
			nodeVO.setProperty(nodeIdProperty, nodeId);
			nodeVO.setProperty(parentNodeIdProperty, parentNodeId);
			nodeVO.setProperty("DESCRICAO", name);
			nodeVO.setProperty("VALOR", work);
			nodeVO.setProperty("TIPVALOR", "H");
			nodeVO.setProperty("CODPROD", MGECoreParameter
					.getParameter("os.serv.import.projetc"));
			nodeVO
					.setProperty("DTCEDOINIPREV", extractTimestemp(start));
			nodeVO.setProperty("DTTARDEINIPREV", extractTimestemp(start));
			nodeVO.setProperty("DTCEDOFIMPREV", extractTimestemp(finish));
			nodeVO
					.setProperty("DTTARDEFIMPREV", extractTimestemp(finish));
			nodeVO.setProperty("CHAVEIMP", nodeId);
			nodeVO.setProperty("OBSERVACAO", observacao);

			// tratando as predecessoras
			Collection elePredecessoras = task.getChildren("PredecessorLink", namespace);
			Collection etapasPredecessoras = new ArrayList();

			if (elePredecessoras != null) {
				Iterator iteRelacao = elePredecessoras.iterator();
				while (iteRelacao.hasNext()) {
					Element elePred = (Element) iteRelacao.next();

					String predUID = elePred.getChildText("PredecessorUID", namespace);
					String type = elePred.getChildText("Type", namespace);

					DynamicVO pred = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("EtapaPredecessora");
					pred.setProperty("NUMETAPA", nodeId);
					pred.setProperty("NUMETAPAPRED", BigDecimalUtil.valueOf(predUID));

					// Type 0 becomes "TT", 1 becomes "TI" and 3 becomes "II". Any other number
					// leaves TIPO unset but still adds the link, and a missing Type makes parseInt
					// throw.
					switch (Integer.parseInt(type)) {
					case 0:
						pred.setProperty("TIPO", "TT");
						break;
					case 1:
						pred.setProperty("TIPO", "TI");
						break;
					case 3:
						pred.setProperty("TIPO", "II");
						break;
					}
					etapasPredecessoras.add(pred);
				}
			}

			// Links go to the thread-local collection rather than to the node, whose
			// "predecessoras" property is set to null.
			addEtapaPredecessora(etapasPredecessoras);
			nodeVO.setProperty("predecessoras", null);

			DefaultTreeNode noEtapa = new DefaultTreeNode(treeId, nodeId,
					parentNodeId);
			noEtapa.setNodeVO(nodeVO);
			// Every node goes straight under the root, so the returned tree is one level deep; the
			// hierarchy lives only in the parent id property and in nodes.
			root.addChild(noEtapa);
			nodes.put(noEtapa.getNodeId(), noEtapa);
			nodeByOutline.put(outlineNumber, noEtapa);
		}
		return root;
	}

	private Timestamp extractTimestemp(String tmp) throws Exception {
		if (tmp == null) {
			return null;
		}
		// Keeps the date part before "T" and drops the time of day; a value without "T" makes
		// substring throw.
		String time = tmp.substring(0, tmp.indexOf("T"));
		return TimeUtils.toTimestamp(time, "yyyy-MM-dd");
	}

	private BigDecimal extractValue(String work) {
		// For example, "PT8H30M0S" gives 8*60+30 = 510 minutes; the pattern reads seconds but they
		// are ignored.
		Pattern p = Pattern.compile("\\bPT(\\d+)H(\\d{1,2})M(\\d{1,2})S\\b");
		Matcher m = p.matcher(work);
		int minutos = 0;
		BigDecimal valor = null;
		if (m.find()) {
			minutos = Integer.parseInt(m.group(1)) * 60;
			minutos += Integer.parseInt(m.group(2));
		}
		// A value that does not match and zero work both become 60 minutes, so no task gets zero
		// work.
		if (minutos == 0) {
			minutos = 1 * 60;
		}
		valor = TimeUtils.minutes2Time(minutos);
		return valor;
	}
}
