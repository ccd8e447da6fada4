/*
 * Enforces the rules of the EnderecoArmazenagem address tree, where each ENDERECO is a dotted path
 * and the text before its last dot names the parent row. On insert the handler links the row to
 * that parent, sets GRAU, rejects duplicate addresses and excess cubage, and normalises flags. On
 * update it reacts only to the fields that changed: it locks or resets flags, notifies the client
 * about children, and rechecks product capacity. Lookups go through the DWF EntityFacade from
 * EntityFacadeFactory.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class EnderecoArmazenagemListener extends PersistenceEventAdapter {
    /**
     * Session property key; when it holds anything other than S, ignoring case, the EXCLCONF child
     * notice in beforeUpdate is skipped. When absent it defaults to S.
     */
    public static final String VALIDAR_FILHOS_ID = "br.com.meldaria.mgewms.enderecoarmazenagem.ValidarAlteracaoFilhos";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // @formatter:off
        setPaiAndGrau((DynamicVO) event.getVo());
        // Runs after setPaiAndGrau, so an address whose parent is missing or analytic fails before
        // the duplicate lookup.
        verificaEnderecoExistente((DynamicVO) event.getVo());
        verificaMetroCubico((DynamicVO) event.getVo());
        setaCamposPadraoSintetico((DynamicVO) event.getVo());
        setaCampoNumeroMaximoProduto((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        ModifingFields modFields = event.getModifingFields();

        if (modFields.isModifing("ANALITICO")) {
            verificaAnalitico((DynamicVO) event.getVo());
            setaCamposPadraoSintetico((DynamicVO) event.getVo());
        }

        if (modFields.isModifing("M3MAX")) {
            verificaMetroCubico((DynamicVO) event.getVo());
        }

        if (modFields.isModifing("PICKING")) {
            setaCampoNumeroMaximoProduto((DynamicVO) event.getVo());
            // Set after this branch may have changed another VO property, NROMAXPROD.
            modFields.setReavaliate(true);
        }

        if (modFields.isModifing("EXCLCONF") || modFields.isModifing("ENDMOVVERTICAL")) {
            // When both EXCLCONF and ENDMOVVERTICAL change, the error message uses the EXCLCONF
            // label.
            String descricaoCampo = modFields.isModifing("EXCLCONF") ? "Exclusivo p/ Conferência" : "Movimentação Vertical";
            atualizaConfiguracaoEndereco((DynamicVO) event.getVo(), descricaoCampo);
            modFields.setReavaliate(true);
        }

        if ("S".equalsIgnoreCase((String) JapeSession.getProperty(VALIDAR_FILHOS_ID, "S"))) {
            if (modFields.isModifing("EXCLCONF")) {
                verificaExclusivoConferencia((DynamicVO) event.getVo());
            }
        }

        DynamicVO enderecoVO = (DynamicVO) event.getVo();

        // Capacity is rechecked only when PROIBIRPRODUTO is not S and PICKING is S, and only when
        // PESOMAX, M3MAX, PROIBIRPRODUTO or PICKING changed. Each ProdutoEndereco linked to this
        // CODEND is then validated against the VO's new values.
        if (!"S".equals(enderecoVO.asString("PROIBIRPRODUTO"))) {
            if ("S".equals(enderecoVO.asString("PICKING"))) {
                if (modFields.isModifingAny("PESOMAX,M3MAX,PROIBIRPRODUTO,PICKING")) {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    Collection<?> produtosEndereco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoEndereco", "this.CODEND = ?", new Object[] { ((DynamicVO) event.getVo()).asBigDecimal("CODEND") }));

                    Iterator<?> ite = produtosEndereco.iterator();
                    while (ite.hasNext()) {
                        DynamicVO produtoEnderecoVO = (DynamicVO) ite.next();
                        WmsHelper.validaCapacidadePesoCubagemEndereco(produtoEnderecoVO, enderecoVO, dwfEntityFacade);
                    }

                }
            }
        }
    }

    /**
     * If either EXCLCONF or ENDMOVVERTICAL is now S, the address must hold no EstoqueEndereco
     * rows, and with none, eight flags are forced to N. If both flags are N, the VO is left as is.
     */
    private void atualizaConfiguracaoEndereco(DynamicVO endVO, String descricaoCampo) throws Exception {
        if ("S".equals(endVO.asString("EXCLCONF")) || "S".equals(endVO.asString("ENDMOVVERTICAL"))) {
            FinderWrapper finder = new FinderWrapper("EstoqueEndereco", " this.CODEND = ? ", new Object[] { endVO.asBigDecimal("CODEND") });
            if (EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).size() > 0) {
                throw new Exception(new StringBuilder().append("O campo \"").append(descricaoCampo).append("\" não pode ser modificado pois o endereço possui estoque.").toString());
            } else {
                endVO.setProperty("MULTIPROD", "N");
                endVO.setProperty("EXPEDICAO", "N");
                endVO.setProperty("PICKING", "N");
                endVO.setProperty("FRAGMENTAEST", "N");
                endVO.setProperty("APENASCONTPORPROD", "N");
                endVO.setProperty("USAPICKINGINTERMEDIARIO", "N");
                endVO.setProperty("PICKINGINTERMEDIARIO", "N");
                endVO.setProperty("BLOQUEADO", "N");
            }
        }
    }

    /**
     * A picking address keeps no NROMAXPROD value; other addresses keep whatever was sent.
     */
    private void setaCampoNumeroMaximoProduto(DynamicVO endVO) {
        if ("S".equals(endVO.asString("PICKING"))) {
            endVO.setProperty("NROMAXPROD", null);
        }
    }

    /**
     * Only rows with ANALITICO = S may keep EXPEDICAO; any other value, including null, forces it
     * to N.
     */
    private void setaCamposPadraoSintetico(DynamicVO endVO) {
        if (!"S".equals(endVO.asString("ANALITICO"))) {
            endVO.setProperty("EXPEDICAO", "N");
        }
    }

    /**
     * Checked only when ANALITICO is S: ALTURA x LARGURA x PROFUNDIDADE must not exceed M3MAX.
     * With 2 x 1.5 x 1 = 3 and M3MAX 2.5, compareTo returns 1 and the save is rejected; equal
     * values pass.
     */
    private void verificaMetroCubico(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("ANALITICO"))) {
            BigDecimal valor = (vo.asBigDecimal("ALTURA").multiply(vo.asBigDecimal("LARGURA"))).multiply(vo.asBigDecimal("PROFUNDIDADE"));
            if (valor.compareTo(vo.asBigDecimal("M3MAX")) == 1) {
                throw new IllegalArgumentException("Valor do Campo \"Metro Cúbico Max.\" não pode ser menor do que \"Altura x Largura x Profundidade\".");
            }
        }
    }

    /**
     * Does not block the save: when rows point to this address through CODENDPAI, it sends the
     * client an alterouExclusivoConferencia event carrying ENDERECO and the new EXCLCONF.
     */
    private void verificaExclusivoConferencia(DynamicVO vo) throws Exception {
        FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODENDPAI=?", new Object[] { vo.asBigDecimal("CODEND") });
        if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
            Element pai = new Element("pai");
            XMLUtils.addAttributeElement(pai, "ENDERECO", vo.asString("ENDERECO"));
            XMLUtils.addAttributeElement(pai, "EXCLUSIVO", vo.asString("EXCLCONF"));
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.enderecoarmazenagem.alterouExclusivoConferencia", pai);
        }
    }

    /**
     * An address turned analytic must have no rows pointing to it through CODENDPAI, matching
     * setPaiAndGrau, which refuses analytic parents.
     */
    private void verificaAnalitico(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("ANALITICO"))) {
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODENDPAI=?", new Object[] { vo.asBigDecimal("CODEND") });
            if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
                throw new IllegalArgumentException("Já possui subníveis! Deve ser sintético.");
            }
        }
    }

    /**
     * Any existing row with the same ENDERECO string rejects the insert; this check runs on insert
     * only.
     */
    private void verificaEnderecoExistente(DynamicVO vo) throws Exception {
        FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ENDERECO=?", new Object[] { vo.asString("ENDERECO") });
        if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
            throw new IllegalArgumentException("Este endereço já existe.");
        }
    }

    /**
     * Top-level addresses, those with no dot, get CODENDPAI -999999999 and GRAU 1. Otherwise the
     * parent found by prefix must exist and not be analytic, and the row takes its CODEND and GRAU
     * + 1. For example, inserting 01.02 under 01 with GRAU 1 yields GRAU 2.
     */
    private void setPaiAndGrau(DynamicVO vo) throws Exception {
        BigDecimal codPai = null;
        BigDecimal grau = null;

        String nivelAnterior = getNivelAnterior(vo.asString("ENDERECO"));
        if (nivelAnterior == null) {
            codPai = new BigDecimal(-999999999);
            grau = BigDecimal.ZERO;
        } else {
            FinderWrapper finderPai = new FinderWrapper("EnderecoArmazenagem", "ENDERECO=?", new Object[] { nivelAnterior });
            Collection<DynamicVO> paiVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderPai);

            if (paiVOs.isEmpty()) {
                throw new IllegalArgumentException("Registro pai não encontrado. \n Endereço: " + vo.asString("ENDERECO") + " \n Endereço pai: " + nivelAnterior);
            }

            // If several rows share the parent ENDERECO, the first one returned is used.
            DynamicVO paiVO = paiVOs.iterator().next();

            if ("S".equals(paiVO.asString("ANALITICO"))) {
                throw new IllegalArgumentException("O pai é analítico! Ele não aceita subníveis");
            }

            codPai = paiVO.asBigDecimal("CODEND");
            grau = paiVO.asBigDecimal("GRAU");
        }

        vo.setProperty("CODENDPAI", codPai);
        vo.setProperty("GRAU", grau.add(BigDecimal.ONE));

        // CODEMP is kept only on level-1 rows and cleared on every deeper level.
        if (grau.add(BigDecimal.ONE).intValue() != 1) {
            vo.setProperty("CODEMP", null);
        }
    }

    /**
     * Returns the text before the last dot, or null when there is none: 01.02.03 gives 01.02, and
     * 01 gives null.
     */
    private String getNivelAnterior(String endereco) {
        int lastDot = endereco.lastIndexOf('.');
        if (lastDot != -1) {
            return endereco.substring(0, lastDot);
        }
        return null;
    }

}
