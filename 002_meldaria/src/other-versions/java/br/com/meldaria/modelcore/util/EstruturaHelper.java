/*
 * Builds a JDOM tree for an organizational structure: a root element with the structure's
 * description and display type, one root node, and below it the structure's nodes nested by parent
 * number. Rows come from TGFNES filtered by company and structure; each becomes an EstruturaNo and
 * then an element, made by the built-in buildNode or a caller's NodeBuilder. Children read before
 * their parent are parked per parent number and attached after all rows are read. The built-in
 * buildNode adds instance name, description and key field by querying TDDCAM and TDDINS and
 * loading the referenced record. Every query runs through the JdbcWrapper given at construction.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class EstruturaHelper {
	private JdbcWrapper jdbcWrapper;
	public EstruturaHelper(JdbcWrapper jdbcWrapper) {this.jdbcWrapper = jdbcWrapper;}
	
	/**
	 * Returns a new helper on each call; no instance is shared.
	 */
	public static EstruturaHelper getInstance(JdbcWrapper jdbcWrapper) {
		return new EstruturaHelper(jdbcWrapper);
	}

	/** Monta uma arvore xml de acordo com a definição da estrutura */
	public Element buildEstrutura(BigDecimal nuEst) throws Exception {
		// Uses company zero when none is given.
		return buildEstrutura(nuEst, BigDecimal.ZERO);
	}

	/** Monta uma arvore xml de acordo com a definição da estrutura, passando no "node" os descrições do registro configurado no contexto da estrutura */
	public Element buildEstrutura(BigDecimal nuEst, BigDecimal codEmp) throws Exception {
		// A null NodeBuilder selects the built-in buildNode.
		return buildEstrutura(nuEst, codEmp, null);
	}
	
	/** Monta uma arvore xml de acordo com a definição da estrutura, passando no "node" os descrições do registro configurado no contexto da estrutura */
	public Element buildEstrutura(BigDecimal nuEst, BigDecimal codEmp, NodeBuilder nodeBuilder) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO estruturaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstruturaOrganograma", new Object[] {nuEst});

		Element root = new Element("root");
		root.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(estruturaVO.getProperty("DESCRICAO")));
		root.setAttribute("TIPVISUAL", XMLUtils.getStringOrEmpty(estruturaVO.getProperty("TIPVISUAL")));

		// Built with a null EstruturaNo, so it takes the branch with empty NUNO and NIVEL 0; its
		// DESCRICAO then comes from the structure's DESCRROOT.
		Element nodeRoot = (nodeBuilder!=null?nodeBuilder.buildNode(null,nuEst, codEmp):buildNode(null, nuEst, codEmp));
		nodeRoot.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(estruturaVO.getProperty("DESCRROOT")));
		root.addContent(nodeRoot);

		// nodeMap maps a node number to its built element; nodeMapParent holds children whose
		// parent was not yet in nodeMap, keyed by parent number.
		Map<BigDecimal, Element> nodeMap = new HashMap<BigDecimal, Element>();
		Map<BigDecimal, Collection<Element>> nodeMapParent = new HashMap<BigDecimal, Collection<Element>>();
		Collection<EstruturaNo> definicaoEstrutura = new java.util.ArrayList<EstruturaNo>();

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT *");
		sql.append(" FROM TGFNES NES1");
		sql.append(" WHERE");
		sql.append(" 	NES1.CODEMP = ? AND");
		sql.append(" 	NES1.NUEST = ?");
		// Sorted by parent number descending, then level, then child count descending; a child can
		// still come before its parent, which is why the deferral map exists.
		sql.append(" ORDER BY");
		sql.append(" 	NES1.NUNOPAI DESC,");
		sql.append(" 	NES1.NIVEL,");
		sql.append(" 	(SELECT COUNT(*) FROM TGFNES NES2 WHERE NES2.NUNOPAI = NES1.NUNO) DESC");
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		pstm.setBigDecimal(1, codEmp);
		pstm.setBigDecimal(2, nuEst);

		ResultSet rs = pstm.executeQuery();
		while (rs.next()) {
			EstruturaNo estruturaNo = new EstruturaNo();
			estruturaNo.nuNo = rs.getBigDecimal("NUNO");
			estruturaNo.nivel = rs.getBigDecimal("NIVEL");
			estruturaNo.nuNoPai = rs.getBigDecimal("NUNOPAI");
			estruturaNo.nuInstancia = rs.getBigDecimal("NUINSTANCIA");
			estruturaNo.nuEst = rs.getBigDecimal("NUEST");
			estruturaNo.codEmp = rs.getBigDecimal("CODEMP");
			estruturaNo.chaveRegistro = rs.getBigDecimal("CHAVEREGISTRO");
			definicaoEstrutura.add(estruturaNo);
		}

		for (EstruturaNo estruturaNo : definicaoEstrutura) {
			BigDecimal nuNo = estruturaNo.nuNo;
			BigDecimal nuNoPai = estruturaNo.nuNoPai;
			// A row with no parent number hangs directly under the root node.
			if (nuNoPai == null) {
				Element node = (nodeBuilder!=null?nodeBuilder.buildNode(estruturaNo, null, codEmp):buildNode(estruturaNo, null, codEmp));// Nó sem pai: monta o nó
				nodeRoot.addContent(node);// Adiciona o nó dentro do nó raiz
				nodeMap.put(nuNo, node);// Guarda o nó no mapa de nós
				continue;
			}

			// Se for nó normal, entao obtem a definicao do no do pai
			Element node = nodeMap.get(nuNoPai);
			// The child element is built before knowing whether its parent exists yet.
			Element nodeFilho = (nodeBuilder!=null?nodeBuilder.buildNode(estruturaNo, null, codEmp):buildNode(estruturaNo, null, codEmp));
			if (node != null) {// Se o nó pai existir, então adiciona o nó filho dentro do nó pai
				node.addContent(nodeFilho);
			} else {// Senão guarda o filho para adicioná-lo ao pai depois
				Collection<Element> filhos = nodeMapParent.get(nuNoPai);
				if (filhos == null) {
					filhos = new ArrayList<Element>();
					nodeMapParent.put(nuNoPai, filhos);
				}

				filhos.add(nodeFilho);
			}

			// Registered so that later rows naming it as parent can find it.
			nodeMap.put(nuNo, nodeFilho);// Adiciona o nó filho no mapa, para poder adicionar os nós em uma possível composicao de iteração via mapa.
		}

		// Second pass: attaches each parked child to its parent once built. A child whose parent
		// number never appears among the rows stays detached and is absent from the tree; its own
		// subtree comes along when it is attached.
		Iterator ite = nodeMapParent.entrySet().iterator();
		while (ite.hasNext()) {
			java.util.Map.Entry<BigDecimal, Element> entry = (java.util.Map.Entry) ite.next();
			BigDecimal codPai = (BigDecimal) entry.getKey();
			Collection<Element> filhos = (Collection) entry.getValue();
			for (Element nodeFilho : filhos) {
				Element nodePai = nodeMap.get(codPai);
				if (nodePai != null)
					nodePai.addContent(nodeFilho);
			}
		}
		return root;
	}

	/** Override para implementar um nodeBuilder customizado */
	public Element buildNode(NodeBuilder nodeBuilder, EstruturaNo estruturaNo,BigDecimal nuEst, BigDecimal codEmpCtx) throws Exception {
		return nodeBuilder.buildNode(estruturaNo,nuEst, codEmpCtx);
	}

	/** Override para implementar um nodeBuilder customizado */
	public interface NodeBuilder {
		public Element buildNode(EstruturaNo estruturaNo, BigDecimal nuEst,BigDecimal codEmpCtx) throws Exception;
	}

	/**
	 * With a row, copies its numbers into attributes, but CODEMP comes from the context argument,
	 * not the row. It then looks up the instance: if found, sets the instance name, its localized
	 * description, DESCRICAO from the presentation field of the record keyed by CHAVEREGISTRO, and
	 * KEYFIELD; otherwise DESCRICAO is Sem descrição.
	 */
	public Element buildNode(EstruturaNo estruturaNo, BigDecimal nuEst,BigDecimal codEmpCtx) throws Exception {
		Element node = new Element("node");
		if (estruturaNo != null) {
			BigDecimal nuInstancia = estruturaNo.nuInstancia;
			BigDecimal chaveRegistro = estruturaNo.chaveRegistro;
			node.setAttribute("NUNO", XMLUtils.getStringOrEmpty(estruturaNo.nuNo));
			node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(estruturaNo.nuEst));
			node.setAttribute("NIVEL", XMLUtils.getStringOrEmpty(estruturaNo.nivel));
			node.setAttribute("NUNOPAI", XMLUtils.getStringOrEmpty(estruturaNo.nuNoPai));
			node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmpCtx));
			node.setAttribute("NUINSTANCIA", XMLUtils.getStringOrEmpty(nuInstancia));
			node.setAttribute("CHAVEREGISTRO", XMLUtils.getStringOrEmpty(chaveRegistro));
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append("	CAM.NOMECAMPO,");
			buf.append("	INS.NOMEINSTANCIA,");
			buf.append("	INS.DESCRINSTANCIA");
			buf.append(" FROM");
			buf.append("	TDDCAM CAM");
			buf.append("	INNER JOIN TDDINS INS ON(CAM.NOMETAB = INS.NOMETAB)");
			buf.append(" WHERE");
			buf.append("	CAM.APRESENTACAO = 'S' AND");
			buf.append("	INS.NUINSTANCIA = ?");
			PreparedStatement ps = null;
			try {
				ps = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
				ps.setBigDecimal(1, nuInstancia);
				ResultSet rs = ps.executeQuery();
				// Only the first matching row is used, so when several fields are marked for
				// presentation, the first one returned wins.
				if (rs.next()) {
					String nomeCampo = rs.getString("NOMECAMPO");
					String nomeInstancia = rs.getString("NOMEINSTANCIA");
					node.setAttribute("NOMEINSTANCIA", nomeInstancia);

					node.setAttribute("DESCRINSTANCIA", I18nManager.getInstance().getDescricaoInstancia(jdbcWrapper, nuInstancia, nomeInstancia, rs.getString("DESCRINSTANCIA")));
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(nomeInstancia, new Object[] {chaveRegistro});
					node.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(vo.getProperty(nomeCampo)));

					EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);
					// Takes only the first key member, so a composite key yields one field name.
					EntityKeyMember pkElement = (EntityKeyMember) dao.getEntity().getEntityKey().getMembers().iterator().next();

					String keyField = pkElement.getFieldName();
					node.setAttribute("KEYFIELD", keyField);
				} else {
					node.setAttribute("DESCRICAO", "Sem descrição");
				}
			} finally {
				// Runs even when a lookup throws, so the statement is closed on every path.
				JdbcUtils.closeStatement(ps);
			}
		} else {
			node.setAttribute("NUNO", "");
			node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(nuEst));
			node.setAttribute("NIVEL", "0");
			node.setAttribute("NUNOPAI", "");
			node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmpCtx));
			node.setAttribute("NUINSTANCIA", "");
			node.setAttribute("CHAVEREGISTRO", "");
		}
		return node;
	}

	/**
	 * Holds one TGFNES row; buildEstrutura fills the package-private fields directly, and the
	 * getters and setters serve custom NodeBuilder code.
	 */
	public static class EstruturaNo {
		BigDecimal nuNo;
		BigDecimal nuEst;
		BigDecimal nivel;
		BigDecimal nuNoPai;
		BigDecimal codEmp;
		BigDecimal nuInstancia;
		BigDecimal chaveRegistro;

		public BigDecimal getNuNo() {
			return nuNo;
		}

		public void setNuNo(BigDecimal nuNo) {
			this.nuNo = nuNo;
		}

		public BigDecimal getNuEst() {
			return nuEst;
		}

		public void setNuEst(BigDecimal nuEst) {
			this.nuEst = nuEst;
		}

		public BigDecimal getNivel() {
			return nivel;
		}

		public void setNivel(BigDecimal nivel) {
			this.nivel = nivel;
		}

		public BigDecimal getNuNoPai() {
			return nuNoPai;
		}

		public void setNuNoPai(BigDecimal nuNoPai) {
			this.nuNoPai = nuNoPai;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getNuInstancia() {
			return nuInstancia;
		}

		public void setNuInstancia(BigDecimal nuInstancia) {
			this.nuInstancia = nuInstancia;
		}

		public BigDecimal getChaveRegistro() {
			return chaveRegistro;
		}

		public void setChaveRegistro(BigDecimal chaveRegistro) {
			this.chaveRegistro = chaveRegistro;
		}

	}
}
