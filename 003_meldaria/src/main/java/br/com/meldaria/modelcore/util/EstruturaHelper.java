package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.vo.DynamicVO;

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

/**
 * Helper para desenhar árvores. Util para software que necessitem de uma
 * estrutura. Ex: Task, Organograma, etc...
 */
public class EstruturaHelper {

    // Gerenciador de conexao...
    private JdbcWrapper jdbcWrapper;

    public EstruturaHelper(JdbcWrapper jdbcWrapper) {
        this.jdbcWrapper = jdbcWrapper;
    }

    /**
     * Cria uma nova instancia...
     */
    public static EstruturaHelper getInstance(JdbcWrapper jdbcWrapper) {
        // Cria o helper
        return new EstruturaHelper(jdbcWrapper);
    }

    /**
     * Constroi o XML da Estrutura...
     */
    public Element buildEstrutura(BigDecimal nuEst) throws Exception {
        // Without a company, only nodes stored with CODEMP 0 are read, because the query matches
        // CODEMP by equality.
        return buildEstrutura(nuEst, BigDecimal.ZERO);
    }

    /**
     * Constroi o XML da Estrutura...
     */
    public Element buildEstrutura(BigDecimal nuEst, BigDecimal codEmp) throws Exception {
        // Obtem a facade obtendo o objeto da estrutura...
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Busca a estrutura pela chave primaria...
        DynamicVO estruturaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstruturaOrganograma", new Object[] { nuEst });
        // Cria o no root...
        Element root = new Element("root");
        root.setAttribute("DESCRICAO",XMLUtils.getStringOrEmpty(estruturaVO.getProperty("DESCRICAO")));
        root.setAttribute("TIPVISUAL",XMLUtils.getStringOrEmpty(estruturaVO.getProperty("TIPVISUAL")));

        // Cria o no raiz...
        Element nodeRoot = buildNode(null, nuEst, codEmp);
        nodeRoot.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(estruturaVO.getProperty("DESCRROOT")));
        root.addContent(nodeRoot);

        // Mapa de nos...
        Map<BigDecimal, Element> nodeMap = new HashMap<BigDecimal, Element>();
        // Holds children read before their parent, grouped by the parent's NUNO until the second
        // pass.
        Map<BigDecimal, Collection<Element>> nodeMapParent = new HashMap<BigDecimal, Collection<Element>>();

        // Le os nos da estrutura do organograma...
        Collection<EstruturaNo> definicaoEstrutura = new ArrayList<EstruturaNo>();
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT *");
        sql.append(" FROM TGFNES NES1");
        sql.append(" WHERE");
        sql.append(" 	NES1.CODEMP = ? AND");
        sql.append(" 	NES1.NUEST = ?");
        sql.append(" ORDER BY");
        sql.append(" 	NES1.NUNOPAI DESC,");
        sql.append(" 	NES1.NIVEL,");
        // Parents do not always come before their children in this order. The loop below parks any
        // child whose parent is not mapped yet, and a second pass attaches it later.
        sql.append(" 	(SELECT COUNT(*) FROM TGFNES NES2 WHERE NES2.NUNOPAI = NES1.NUNO) DESC");
        // Prepara...
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, codEmp);
        pstm.setBigDecimal(2, nuEst);
        // Executa a query
        ResultSet rs = pstm.executeQuery();
        // Executa...
        while (rs.next()) {
            // Cria o estruturano
            EstruturaNo estruturaNo = new EstruturaNo();
            estruturaNo.nuNo = rs.getBigDecimal("NUNO");
            estruturaNo.nivel = rs.getBigDecimal("NIVEL");
            estruturaNo.nuNoPai = rs.getBigDecimal("NUNOPAI");
            estruturaNo.nuInstancia = rs.getBigDecimal("NUINSTANCIA");
            estruturaNo.nuEst = rs.getBigDecimal("NUEST");
            estruturaNo.codEmp = rs.getBigDecimal("CODEMP");
            estruturaNo.chaveRegistro = rs.getBigDecimal("CHAVEREGISTRO");
            // Adiciona o moodelo...
            definicaoEstrutura.add(estruturaNo);
        }

        // Percorre a estrutura...
        for (EstruturaNo estruturaNo : definicaoEstrutura) {
            BigDecimal nuNo = estruturaNo.nuNo;
            BigDecimal nuNoPai = estruturaNo.nuNoPai;
            // Se o no pai é null,
            // Cria um no ligaco ao no root...
            if (nuNoPai == null) {
                // Cria o no...
                Element node = buildNode(estruturaNo, null, codEmp);
                // Rows with no parent hang directly under the top node.
                nodeRoot.addContent(node);
                nodeMap.put(nuNo, node);
            } else {
                // Procura o no pai...
                Element node = nodeMap.get(nuNoPai);
                // Cria o no filho...
                Element nodeFilho = buildNode(estruturaNo, null, codEmp);
                // Se encontrou o no pai, adicona o filho
                if (node != null)
                    node.addContent(nodeFilho);
                // Caso contrario adiciona ao mapa de no filho/pai
                else {
                    Collection<Element> filhos = nodeMapParent.get(nuNoPai);
                    if (filhos == null) {
                        filhos = new ArrayList<Element>();
                        nodeMapParent.put(nuNoPai, filhos);
                    }
                    filhos.add(nodeFilho);
                }
                // The node is registered even when parked, so later rows and the second pass can
                // find it as a parent.
                nodeMap.put(nuNo, nodeFilho);
            }
        }

        // Percorre o mapa de pais...
        Iterator ite = nodeMapParent.entrySet().iterator();
        // Second pass: attaches the parked children. Elements are attached by reference, so a
        // parked parent brings its subtree along once it is itself attached. Children whose parent
        // NUNO never appears in the result stay out of the tree.
        while (ite.hasNext()) {
            // Obtem a entrada
            Map.Entry<BigDecimal, Element> entry = (Map.Entry<BigDecimal, Element>) ite.next();
            BigDecimal codPai = entry.getKey();
            Collection<Element> filhos = (Collection<Element>) entry.getValue();
            for (Element nodeFilho : filhos) {
                // Procura o no pai
                Element nodePai = nodeMap.get(codPai);
                // Se encontrou o pai, adiciona o filho...
                if (nodePai != null)
                    nodePai.addContent(nodeFilho);
            }
        }
        // Retorna o no raiz...
        return root;
    }

    /**
     * Constroi o XML do Node...
     */
    public Element buildNode(EstruturaNo estruturaNo, BigDecimal nuEst, BigDecimal codEmpCtx) throws Exception {
        // Cria o no...
        Element node = new Element("node");
        // Se a estrutura for diferente de null
        if (estruturaNo != null) {
            BigDecimal nuInstancia = estruturaNo.nuInstancia;
            BigDecimal chaveRegistro = estruturaNo.chaveRegistro;
            // Preeenche os atributos do no...
            node.setAttribute("NUNO", XMLUtils.getStringOrEmpty(estruturaNo.nuNo));
            node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(estruturaNo.nuEst));
            node.setAttribute("NIVEL", XMLUtils.getStringOrEmpty(estruturaNo.nivel));
            node.setAttribute("NUNOPAI", XMLUtils.getStringOrEmpty(estruturaNo.nuNoPai));
            // Uses the caller's company. It matches the row's CODEMP, since the query filters on
            // it.
            node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmpCtx));
            node.setAttribute("NUINSTANCIA", XMLUtils.getStringOrEmpty(nuInstancia));
            node.setAttribute("CHAVEREGISTRO", XMLUtils.getStringOrEmpty(chaveRegistro));
            // Pesquisa a descricao...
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
            // Cria e executa a query para buscar o campo que identifica a
            // instancia...
            PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
            // Runs once for every node, along with the entity lookup below, so the cost grows with
            // the node count.
            ps.setBigDecimal(1, nuInstancia);
            ResultSet rs = ps.executeQuery();
            // Caso econtrou...
            if (rs.next()) {
                String nomeCampo = rs.getString("NOMECAMPO");
                String nomeInstancia = rs.getString("NOMEINSTANCIA");
                node.setAttribute("NOMEINSTANCIA", nomeInstancia);
                node.setAttribute("DESCRINSTANCIA",I18nManager.getInstance().getDescricaoInstancia(jdbcWrapper, nuInstancia, nomeInstancia, rs.getString("DESCRINSTANCIA")));
                // Obtem a facade obtendo o objeto da estrutura...
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                // Le o registro...
                DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(nomeInstancia, new Object[] { chaveRegistro });
                // Preenche o campo...
                node.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(vo.getProperty(nomeCampo)));
                // Obtem o nome do campo de pesquisa da instancia...
                EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);
                // Only the first key member is reported as KEYFIELD.
                EntityKeyMember pkElement = (EntityKeyMember)dao.getEntity().getEntityKey().getMembers().iterator().next();
                String keyField = pkElement.getFieldName();
                node.setAttribute("KEYFIELD", keyField);
            } else {
                // Without a matching instance, the node gets no NOMEINSTANCIA, DESCRINSTANCIA or
                // KEYFIELD attributes.
                node.setAttribute("DESCRICAO", "Sem descrição");
            }

        } else {
            // With no row, this builds the top node for structure nuEst.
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
     * No da estrutura.
     */
    public static class EstruturaNo {
        /**
         * buildEstrutura fills these fields directly, not through the setters.
         */
        BigDecimal nuNo;
        BigDecimal nuEst;
        BigDecimal nivel;
        BigDecimal nuNoPai;
        BigDecimal codEmp;
        BigDecimal nuInstancia;
        BigDecimal chaveRegistro;

        /**
         * @return the nuNo
         */
        public BigDecimal getNuNo() {
            return nuNo;
        }

        /**
         * @param nuNo
         *            the nuNo to set
         */
        public void setNuNo(BigDecimal nuNo) {
            this.nuNo = nuNo;
        }

        /**
         * @return the nuEst
         */
        public BigDecimal getNuEst() {
            return nuEst;
        }

        /**
         * @param nuEst
         *            the nuEst to set
         */
        public void setNuEst(BigDecimal nuEst) {
            this.nuEst = nuEst;
        }

        /**
         * @return the nivel
         */
        public BigDecimal getNivel() {
            return nivel;
        }

        /**
         * @param nivel
         *            the nivel to set
         */
        public void setNivel(BigDecimal nivel) {
            this.nivel = nivel;
        }

        /**
         * @return the nuNoPai
         */
        public BigDecimal getNuNoPai() {
            return nuNoPai;
        }

        /**
         * @param nuNoPai
         *            the nuNoPai to set
         */
        public void setNuNoPai(BigDecimal nuNoPai) {
            this.nuNoPai = nuNoPai;
        }

        /**
         * @return the codEmp
         */
        public BigDecimal getCodEmp() {
            return codEmp;
        }

        /**
         * @param codEmp
         *            the codEmp to set
         */
        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        /**
         * @return the nuInstancia
         */
        public BigDecimal getNuInstancia() {
            return nuInstancia;
        }

        /**
         * @param nuInstancia
         *            the nuInstancia to set
         */
        public void setNuInstancia(BigDecimal nuInstancia) {
            this.nuInstancia = nuInstancia;
        }

        /**
         * @return the chaveRegistro
         */
        public BigDecimal getChaveRegistro() {
            return chaveRegistro;
        }

        /**
         * @param chaveRegistro
         *            the chaveRegistro to set
         */
        public void setChaveRegistro(BigDecimal chaveRegistro) {
            this.chaveRegistro = chaveRegistro;
        }
    }
}
