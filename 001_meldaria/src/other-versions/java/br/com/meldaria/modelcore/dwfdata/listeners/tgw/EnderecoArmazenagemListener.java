/*
 * Validates and fills in storage-address rows of the EnderecoArmazenagem entity before they are
 * inserted or updated. On insert it derives the parent and level from the dotted address text,
 * rejects duplicate addresses, rejects cube limits below the box volume, and resets flags that
 * depend on the analytic and picking fields. On update, each check runs only when its field is
 * among the modified ones, and several checks query the DWF facade for child addresses, stock or
 * linked products. Violations are raised as registered SKError exceptions, which abort the
 * persistence. One case instead sends a client event.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class EnderecoArmazenagemListener extends PersistenceEventAdapter {
    /**
     * Key of the session property that beforeUpdate reads before warning about child addresses.
     */
    public static final String VALIDAR_FILHOS_ID = "br.com.meldaria.mgewms.enderecoarmazenagem.ValidarAlteracaoFilhos";

    public EnderecoArmazenagemListener() {
    }

    /**
     * setPaiAndGrau runs first, so a missing or analytic parent rejects the row before any other
     * check, and CODENDPAI and GRAU are set on the VO. The two flag defaults run last, so they
     * override whatever EXPEDICAO and NROMAXPROD the caller sent.
     */
    public void beforeInsert(PersistenceEvent event) throws Exception {
        this.setPaiAndGrau((DynamicVO)event.getVo());
        this.verificaEnderecoExistente((DynamicVO)event.getVo());
        this.verificaMetroCubico((DynamicVO)event.getVo());
        this.setaCamposPadraoSintetico((DynamicVO)event.getVo());
        this.setaCampoNumeroMaximoProduto((DynamicVO)event.getVo());
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        if (modFields.isModifing("ANALITICO")) {
            this.verificaAnalitico((DynamicVO)event.getVo());
            this.setaCamposPadraoSintetico((DynamicVO)event.getVo());
        }

        if (modFields.isModifing("M3MAX")) {
            DynamicVO vo = (DynamicVO)event.getVo();
            // M3MAX is rounded half-up to four decimals before the volume check. For example,
            // 1.23455 becomes 1.2346.
            vo.setProperty("M3MAX", vo.asBigDecimalOrZero("M3MAX").setScale(4, RoundingMode.HALF_UP));
            this.verificaMetroCubico(vo);
        }

        if (modFields.isModifing("PICKING")) {
            this.setaCampoNumeroMaximoProduto((DynamicVO)event.getVo());
            // The modified-field set is flagged for re-evaluation because this branch may have
            // changed NROMAXPROD on the VO.
            modFields.setReavaliate(true);
        }

        if (modFields.isModifing("EXCLCONF") || modFields.isModifing("ENDMOVVERTICAL")) {
            // When both fields change at once, the message names "Exclusivo p/ Conferência",
            // because that field is tested first.
            String descricaoCampo = modFields.isModifing("EXCLCONF") ? "Exclusivo p/ Conferência" : "Movimentação Vertical";
            this.atualizaConfiguracaoEndereco((DynamicVO)event.getVo(), descricaoCampo);
            modFields.setReavaliate(true);
        }

        // The session property defaults to "S", so the child warning runs unless some code has set
        // that key to another value.
        if ("S".equalsIgnoreCase((String)JapeSession.getProperty("br.com.meldaria.mgewms.enderecoarmazenagem.ValidarAlteracaoFilhos", "S")) && modFields.isModifing("EXCLCONF")) {
            this.verificaExclusivoConferencia((DynamicVO)event.getVo());
        }

        DynamicVO enderecoVO = (DynamicVO)event.getVo();
        // The capacity check runs only for picking addresses that do not forbid products, and only
        // when weight, cube, the prohibit flag or the picking flag changed. Each ProdutoEndereco
        // row of this CODEND is passed to WmsHelper together with the already updated address VO.
        if (!"S".equals(enderecoVO.asString("PROIBIRPRODUTO")) && "S".equals(enderecoVO.asString("PICKING")) && modFields.isModifingAny("PESOMAX,M3MAX,PROIBIRPRODUTO,PICKING")) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<?> produtosEndereco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoEndereco", "this.CODEND = ?", new Object[]{((DynamicVO)event.getVo()).asBigDecimal("CODEND")}));
            Iterator<?> ite = produtosEndereco.iterator();

            while(ite.hasNext()) {
                DynamicVO produtoEnderecoVO = (DynamicVO)ite.next();
                WmsHelper.validaCapacidadePesoCubagemEndereco(produtoEnderecoVO, enderecoVO, dwfEntityFacade);
            }
        }

    }

    /**
     * This runs whenever either flag was modified, but acts only when at least one of them is now
     * "S"; turning both off changes nothing here. Any EstoqueEndereco row for the address blocks
     * the change. Otherwise all eight operational flags below are forced to "N".
     */
    private void atualizaConfiguracaoEndereco(DynamicVO endVO, String descricaoCampo) throws Exception {
        if ("S".equals(endVO.asString("EXCLCONF")) || "S".equals(endVO.asString("ENDMOVVERTICAL"))) {
            FinderWrapper finder = new FinderWrapper("EstoqueEndereco", " this.CODEND = ? ", new Object[]{endVO.asBigDecimal("CODEND")});
            if (EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).size() > 0) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00221", new Exception("O campo \"" + descricaoCampo + "\" não pode ser modificado pois o endereço possui estoque."));
            }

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

    /**
     * A picking address has NROMAXPROD cleared, while a non-picking address keeps whatever value
     * was sent.
     */
    private void setaCampoNumeroMaximoProduto(DynamicVO endVO) {
        if ("S".equals(endVO.asString("PICKING"))) {
            endVO.setProperty("NROMAXPROD", null);
        }

    }

    /**
     * Any ANALITICO value other than "S", including null, forces EXPEDICAO to "N".
     */
    private void setaCamposPadraoSintetico(DynamicVO endVO) {
        if (!"S".equals(endVO.asString("ANALITICO"))) {
            endVO.setProperty("EXPEDICAO", "N");
        }

    }

    /**
     * Only analytic addresses are checked. Height x width x depth is rounded to two decimals and
     * must not exceed M3MAX. For example, 1.0 x 1.0 x 1.5 = 1.50 passes with M3MAX 1.5 but fails
     * with M3MAX 1.4.
     */
    private void verificaMetroCubico(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("ANALITICO"))) {
            BigDecimal valor = BigDecimalUtil.getRounded(vo.asBigDecimal("ALTURA").multiply(vo.asBigDecimal("LARGURA")).multiply(vo.asBigDecimal("PROFUNDIDADE")), 2);
            if (valor.compareTo(vo.asBigDecimal("M3MAX")) == 1) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00222", new IllegalArgumentException("Valor do Campo \"Metro Cúbico Max.\" não pode ser menor do que \"Altura x Largura x Profundidade\"."));
            }
        }

    }

    /**
     * This does not block the update. If any row has this address as CODENDPAI, a client event
     * carrying ENDERECO and the new EXCLCONF value is queued on the current service context.
     */
    private void verificaExclusivoConferencia(DynamicVO vo) throws Exception {
        FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODENDPAI=?", new Object[]{vo.asBigDecimal("CODEND")});
        if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
            Element pai = new Element("pai");
            XMLUtils.addAttributeElement(pai, "ENDERECO", vo.asString("ENDERECO"));
            XMLUtils.addAttributeElement(pai, "EXCLUSIVO", vo.asString("EXCLCONF"));
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.enderecoarmazenagem.alterouExclusivoConferencia", pai);
        }

    }

    /**
     * Switching to analytic is refused while any row has this CODEND as CODENDPAI; switching back
     * to synthetic is not checked.
     */
    private void verificaAnalitico(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("ANALITICO"))) {
            FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODENDPAI=?", new Object[]{vo.asBigDecimal("CODEND")});
            if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00223", new IllegalArgumentException("Já possui subníveis! Deve ser sintético."));
            }
        }

    }

    /**
     * Any existing row with the same ENDERECO text rejects the insert.
     */
    private void verificaEnderecoExistente(DynamicVO vo) throws Exception {
        FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ENDERECO=?", new Object[]{vo.asString("ENDERECO")});
        if (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00224", new IllegalArgumentException("Este endereço já existe."));
        }
    }

    /**
     * For example, "01.02.03" looks up the parent "01.02"; if that parent has GRAU 2, the new row
     * gets the parent's CODEND as CODENDPAI and GRAU 3. "01" has no dot, so it gets the fixed root
     * parent and GRAU 1.
     */
    private void setPaiAndGrau(DynamicVO vo) throws Exception {
        BigDecimal codPai = null;
        BigDecimal grau = null;
        String nivelAnterior = this.getNivelAnterior(vo.asString("ENDERECO"));
        if (nivelAnterior == null) {
            // Endereço de primeiro nível: pai fixo da raiz
            codPai = new BigDecimal(-999999999);
            grau = BigDecimal.ZERO;
        } else {
            FinderWrapper finderPai = new FinderWrapper("EnderecoArmazenagem", "ENDERECO=?", new Object[]{nivelAnterior});
            Collection<DynamicVO> paiVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderPai);
            if (paiVOs.isEmpty()) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00225", new IllegalArgumentException("Registro pai não encontrado. \n Endereço: " + vo.asString("ENDERECO") + " \n Endereço pai: " + nivelAnterior));
            }

            // If several rows share the parent address text, the first one returned is used.
            DynamicVO paiVO = (DynamicVO)paiVOs.iterator().next();
            if ("S".equals(paiVO.asString("ANALITICO"))) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00226", new IllegalArgumentException("O pai é analítico! Ele não aceita subníveis"));
            }

            codPai = paiVO.asBigDecimal("CODEND");
            grau = paiVO.asBigDecimal("GRAU");
        }

        vo.setProperty("CODENDPAI", codPai);
        vo.setProperty("GRAU", grau.add(BigDecimal.ONE));
        // CODEMP is kept only on first-level addresses, those with GRAU 1, and is cleared on every
        // deeper level.
        if (grau.add(BigDecimal.ONE).intValue() != 1) {
            vo.setProperty("CODEMP", null);
        }

    }

    // Parte do endereço antes do último '.' (46), ou null se não houver
    private String getNivelAnterior(String endereco) {
        int lastDot = endereco.lastIndexOf(46);
        if (lastDot != -1) {
            return endereco.substring(0, lastDot);
        }
        return null;
    }
}
