/*
 * Builds an in-memory tree of DefaultTreeNode objects from one of two sources: entities returned
 * by a dynamic finder, linked through configurable node-id and parent-id properties, or the Task
 * elements of an XML document, placed by their outline numbers. Both build methods start from a
 * synthetic root whose id is etapaRoot. Each node they create is also registered in nodes, so
 * getNodeById can find it afterwards. The XML path also collects predecessor VOs into a per-thread
 * collection, which getEtapasPredecessoras hands back and clears. setFinder, setEtapaRoot and
 * setVoWrapperClass affect only builds that run after they are called.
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

	/**
	 * Tree id given to every node this builder creates, including the root.
	 */
	private BigDecimal treeId;
	private Class voWrapperClass;
	private FinderWrapper finder;
	/**
	 * Node id to DefaultTreeNode, filled by every build call; nothing here clears it, so repeated
	 * builds on one instance add to it and a repeated id replaces the earlier node.
	 */
	private Map nodes;
	private String nodeIdProperty;
	private String parentNodeIdProperty;
	/**
	 * Id of the synthetic root, also used as the parent id of records without a parent; the
	 * default 99999 equals ETAPA_PAI.
	 */
	private int etapaRoot = 99999;

	/**
	 * Static and per-thread, so every builder running on the same thread appends to the same
	 * collection until getEtapasPredecessoras takes it.
	 */
	private static ThreadLocal<Collection> etapasPredecessoras = new ThreadLocal<Collection>();

	public static final int ARVORE_MODELO = 0;
	public static final int ARVORE_PROJETO = 1;
	public static final int ETAPA_PAI = 99999;

	public TreeBuilder(String nodeIdProperty, String parentNodeIdProperty,
			BigDecimal treeId) {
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

	/**
	 * Uses the finder stored by setFinder, which stays null until that setter is called.
	 */
	public DefaultTreeNode build() throws Exception {
		return build(finder);
	}

	/**
	 * Links records in a single pass, in any arrival order. Example: node 5 with parent 3 arrives
	 * first; 3 is not yet in parents, so 5 waits under key 3. When 3 arrives, the list under 3 is
	 * removed and 5 is attached to it. A record whose parent never arrives stays in
	 * waitingParents: it is in nodes but cannot be reached from root.
	 */
	public DefaultTreeNode build(FinderWrapper finder) throws Exception {
		DefaultTreeNode root = new DefaultTreeNode(treeId, BigDecimalUtil
				.valueOf(etapaRoot), null);
		Map parents = new HashMap();
		Map waitingParents = new HashMap();
		// Registering the root lets records whose parent is null or equal to etapaRoot attach
		// directly under it.
		parents.put(root.getNodeId(), root);
		// irei buscar todos os nós necessários
		Iterator ite = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				finder).iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity nodeEntity = (PersistentLocalEntity) ite
					.next();
			DynamicVO nodeVO = (DynamicVO) nodeEntity.getValueObject();

			if (voWrapperClass != null) {
				nodeVO = (DynamicVO) nodeVO.wrapInterface(voWrapperClass);
			}

			BigDecimal nodeId = (BigDecimal) nodeVO
					.getProperty(nodeIdProperty);
			BigDecimal parentNodeId = (BigDecimal) nodeVO
					.getProperty(parentNodeIdProperty);

			if (parentNodeId == null)
				parentNodeId = BigDecimalUtil.valueOf(etapaRoot);
			
			// cria a etapa atual
			DefaultTreeNode noEtapa = new DefaultTreeNode(treeId, nodeId,
					parentNodeId);
			noEtapa.setNodeVO(nodeVO);
			nodes.put(noEtapa.getNodeId(), noEtapa);

			// existe um pai registrado?
			DefaultTreeNode noParent = (DefaultTreeNode) parents
					.get(parentNodeId);
			if (noParent != null) {
				// se existe, agrega a etapa no pai
				noParent.addChild(noEtapa);
			} else {
				// Caso contrario, guarda a etapa, para ser agregada a seu pai
				// depois
				Collection noList = (Collection) waitingParents.get(parentNodeId);
				if (noList == null) {
					noList = new ArrayList();
					waitingParents.put(parentNodeId, noList);
				}
				noList.add(noEtapa);
			}
			
			// The node is registered as a parent only after its own linking, so later records can
			// attach to it; children that arrived earlier are then taken from waitingParents.
			parents.put(noEtapa.getNodeId(), noEtapa);
			Collection waitingChilds = (Collection) waitingParents
					.remove(noEtapa.getNodeId());
			if (waitingChilds != null) {
				Iterator ite2 = waitingChilds.iterator();
				while (ite2.hasNext()) {
					noEtapa.addChild((DefaultTreeNode) ite2.next());
				}
			}
		}
		return root;
	}

	/**
	 * Returns what build(Document) collected on this thread and removes it, so a second call
	 * returns null until another build adds more.
	 */
	public static Collection getEtapasPredecessoras() throws Exception {
		Collection c = etapasPredecessoras.get();
		etapasPredecessoras.remove();
		return c;
	}

	/**
	 * Creates the per-thread collection on first use and appends to it after that.
	 */
	private void addEtapaPredecessora(Collection predecessorasVO)
			throws Exception {
		Collection predecessoras = etapasPredecessoras.get();
		if (predecessoras == null) {
			predecessoras = new ArrayList();
			etapasPredecessoras.set(predecessoras);
		}
		predecessoras.addAll(predecessorasVO);
	}

	/**
	 * Reads the tasks in two passes. The first pass skips tasks with an empty Name, maps each
	 * outline number to its UID and sorts the task elements by outline number as strings. In that
	 * order a prefix such as "1.1" always comes before "1.1.3", so a parent is processed before
	 * its children. Every created node is added directly under root, which makes the returned tree
	 * flat; the hierarchy exists only in the parent-id property and the NUMSEQ values.
	 */
	public DefaultTreeNode build(Document doc) throws Exception {
		DefaultTreeNode root = new DefaultTreeNode(treeId, BigDecimalUtil
				.valueOf(etapaRoot), null);
		Element rootElement = doc.getRootElement();
		Namespace namespace = rootElement.getNamespace();
		Element tasksElement = rootElement.getChild("Tasks", namespace);
		if (tasksElement != null) {
			Map tasksByOutlineNumber = new HashMap();
			Collection tasks = tasksElement.getChildren("Task", namespace);
			// Ordena as etapas a partir do OutlineNumber
			Map ordenadaPeloOutlineId = new TreeMap();
			Iterator ite = tasks.iterator();
			while (ite.hasNext()) {
				Element task = (Element) ite.next();
				String name = StringUtils.getEmptyAsNull(task.getChildText(
						"Name", namespace));

				if (name == null)
					continue;

				String idTask = task.getChildText("UID", namespace);
				String outlineNumber = task.getChildText("OutlineNumber",
						namespace);
				// Only named tasks enter this map, so parent lookups in the second pass can only
				// find named tasks.
				tasksByOutlineNumber.put(outlineNumber, idTask);
				ordenadaPeloOutlineId.put(outlineNumber, task);
			}

			Map nodeByOutline = new HashMap();
			Iterator ite1 = ordenadaPeloOutlineId.values().iterator();
			while (ite1.hasNext()) {
				Element task = (Element) ite1.next();
				String name = StringUtils.getEmptyAsNull(task.getChildText(
						"Name", namespace));

				if (name == null)
					continue;

				name = name.trim();
				String idProject = task.getChildText("UID", namespace);
				String outlineNumber = task.getChildText("OutlineNumber",
						namespace);
				int outlineLevel = Integer.parseInt((task.getChildText(
						"OutlineLevel", namespace) != null ? task.getChildText(
						"OutlineLevel", namespace) : "1"));
				BigDecimal work = extractValue(task.getChildText("Work",
						namespace));
				String start = (task.getChildText("Start", namespace));
				String finish = (task.getChildText("Finish", namespace));
				String observacao = (task.getChildText("Notes",
						namespace));
				
				// Notes are cut to at most 4000 characters.
				if(StringUtils.getEmptyAsNull(observacao) != null)
					observacao = observacao.substring(0, Math.min(observacao.length(), 4000));

				/* Cria o VO da etapa */
				DynamicVO nodeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.getDefaultValueObjectInstance("ModeloEtapa");

				// Allows properties such as predecessoras that the VO may not declare.
				nodeVO.setAceptTransientProperties(true);

				if (voWrapperClass != null) {
					nodeVO = (DynamicVO) nodeVO.wrapInterface(voWrapperClass);
				}

				BigDecimal nodeId = BigDecimalUtil.valueOf(idProject);
				BigDecimal parentNodeId = null;
				BigDecimal sequencia = null;

				// Example: outline "2.3.4" gives NUMSEQ 4 and parent outline "2.3", whose UID
				// becomes the parent id, or etapaRoot if "2.3" has no entry. Outline "5" gives
				// NUMSEQ 5 under etapaRoot.
				int indexPonto = outlineNumber.lastIndexOf(".");
				if (indexPonto > -1) {
					sequencia = BigDecimalUtil.valueOf(outlineNumber
							.substring(indexPonto + 1));
					String parentOutlineNumber = outlineNumber.substring(0,
							indexPonto);
					String parentTask = (String) tasksByOutlineNumber
							.get(parentOutlineNumber);
					if (parentTask == null)
						parentNodeId = BigDecimalUtil.valueOf(etapaRoot);
					else
						parentNodeId = BigDecimalUtil.valueOf(parentTask);

					DefaultTreeNode parentNode = (DefaultTreeNode) nodeByOutline
							.get(parentOutlineNumber);
					// The parent was processed earlier because of the sort order, so any task that
					// has a child ends with VALOR zero instead of the value taken from its own
					// Work.
					parentNode.getNodeVO().setProperty("VALOR",
							BigDecimalUtil.ZERO_VALUE);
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
				// Both start fields get the same date and both finish fields get the same date;
				// extractTimestemp keeps only the date part.
				nodeVO.setProperty("DTCEDOINIPREV", extractTimestemp(start));
				nodeVO.setProperty("DTTARDEINIPREV", extractTimestemp(start));
				nodeVO.setProperty("DTCEDOFIMPREV", extractTimestemp(finish));
				nodeVO.setProperty("DTTARDEFIMPREV", extractTimestemp(finish));
				// CHAVEIMP stores the task UID, which is also the node id.
				nodeVO.setProperty("CHAVEIMP", nodeId);
				nodeVO.setProperty("OBSERVACAO", observacao);

				/* Cria as dependencias */
				Collection elePredecessoras = task.getChildren(
						"PredecessorLink", namespace);
				// This local collection shadows the static field of the same name; it holds only
				// this task's links.
				Collection etapasPredecessoras = new ArrayList();
				if (elePredecessoras != null) {
					Iterator ite11 = elePredecessoras.iterator();
					while (ite11.hasNext()) {
						Element elePred = (Element) ite11.next();
						String predUID = elePred.getChildText("PredecessorUID",
								namespace);
						String type = elePred.getChildText("Type", namespace);
						DynamicVO pred = (DynamicVO) EntityFacadeFactory
								.getDWFFacade().getDefaultValueObjectInstance(
										"EtapaPredecessora");

						pred.setProperty("NUMETAPA", nodeId);
						pred.setProperty("NUMETAPAPRED", BigDecimalUtil
								.valueOf(predUID));
						// Type 0, 1 and 3 map to TT, TI and II; any other number leaves TIPO
						// unset, while the VO is still added to the list.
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

				// GUARDA DEPENDENCIAS
				addEtapaPredecessora((Collection) etapasPredecessoras);
				nodeVO.setProperty("predecessoras", null);

				// cria a etapa atual
				DefaultTreeNode noEtapa = new DefaultTreeNode(treeId, nodeId,
						parentNodeId);
				noEtapa.setNodeVO(nodeVO);
				root.addChild(noEtapa);
				nodes.put(noEtapa.getNodeId(), noEtapa);
				// Later child tasks use this map to reach this node and zero its VALOR.
				nodeByOutline.put(outlineNumber, noEtapa);
			}
		}
		return root;
	}

	/**
	 * Parses the text before the first "T" with the pattern yyyy-MM-dd, so any time of day is
	 * dropped; null input returns null.
	 */
	private Timestamp extractTimestemp(String tmp) throws Exception {
		if (tmp == null)
			return null;
		String time = tmp.substring(0, tmp.indexOf("T"));
		return TimeUtils.toTimestamp(time, "yyyy-MM-dd");
	}

	/**
	 * Converte a duração (Work) da etapa em tempo; assume 60 minutos quando
	 * a duração é zero ou não reconhecida.
	 */
	private BigDecimal extractValue(String work) {
		// Example: "PT7H30M0S" gives 7 * 60 + 30 = 450 minutes, and the seconds group is ignored.
		// "PT0H0M0S", or text that does not match, gives 60 minutes.
		Pattern p = Pattern.compile("\\bPT(\\d+)H(\\d{1,2})M(\\d{1,2})S\\b");
		Matcher m = p.matcher(work);

		int minutos = 0;
		BigDecimal valor = null;

		if (m.find()) {
			minutos = Integer.parseInt(m.group(1)) * 60;
			minutos += Integer.parseInt(m.group(2));
		}

		if (minutos == 0)
			minutos = 60;

		valor = TimeUtils.minutes2Time(minutos);

		return valor;
	}
}
