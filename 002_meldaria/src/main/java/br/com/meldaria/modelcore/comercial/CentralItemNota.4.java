package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CentralItemNota {
    private boolean paramUtilizaLocal;
    private EntityFacade dwfEntityFacade;
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private DynamicVO prodVO;

    // Reserves a global serial number for a sale, taking its origin location and any damage-record discount.
    private void tratarNrSerieReserva(ParamsInicializacaoProduto p, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        // All four conditions must hold; a null or blank reservation serial skips the whole step,
        // and only sale movements (by TIPMOV) reserve. prodVO and topVO must already be loaded.
        if (StringUtils.getEmptyAsNull(p.nrSerieReserva) != null && NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(this.prodVO) && ComercialUtils.ehVenda(this.topVO.asString("TIPMOV"))) {
            // The serial's current status must match "E"; otherwise error CORE_E02000 is raised,
            // with a message saying the serial is not in stock and cannot be sold.
            if (!NumeroSerieGlobalHelper.validaStatusAtual(p.nrSerieReserva, "E")) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02000", new Exception(String.format("A série %s não se encontra em estoque e não é possível comercializá-la.", p.nrSerieReserva)));
            } else {
                pui.setNrSerieReserva(p.nrSerieReserva);
                // A reserved serial is always sold with quantity one, whatever quantity was set
                // before.
                pui.setQtdNeg(BigDecimal.ONE);
                if (this.paramUtilizaLocal && this.prodVO.asBoolean("USALOCAL")) {
                    // Overwrites the caller's location with the serial's origin location and locks
                    // it. This happens only when the location parameter is on and the product uses
                    // locations.
                    p.codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(p.nrSerieReserva, p.codProd, this.cabVO.asBigDecimal("CODEMP"));
                    pui.setCodLocalOrigReadOnly(true);
                }

                // If several damage records share the serial, only the first one returned is used.
                Collection<DynamicVO> ras = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{p.nrSerieReserva}));
                if (!ras.isEmpty()) {
                    DynamicVO registroVO = (DynamicVO)ras.iterator().next();
                    // A zero or negative percentage leaves the current discount unchanged.
                    if (registroVO.asDouble("PERCDESC") > (double)0.0F) {
                        pui.setPercDesc(registroVO.asBigDecimal("PERCDESC"));
                    }
                }

            }
        }
    }

    /**
     * Computes price info from the item's own fields, then writes the results back onto the same
     * item.
     */
    private void inicializarPUI(DynamicVO iteVO, BigDecimal nuNota) throws Exception {
        ComercialUtils.PrecoUnitarioInfo pui = this.inicializaProduto(iteVO.asBigDecimal("CODPROD"), iteVO.asString("CODVOL"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), nuNota, iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("QTDNEG"));
        this.setPUIData(pui, iteVO);
    }

    private void setPUIData(ComercialUtils.PrecoUnitarioInfo pui, DynamicVO iteVO) throws Exception {
        // CODLOCALORIG, CONTROLE and CODVOL are replaced by the computed values, which may differ
        // from what the item held.
        iteVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
        iteVO.setProperty("CONTROLE", pui.getControle());
        iteVO.setProperty("CODVOL", pui.getCodVol());
        iteVO.setProperty("USOPROD", pui.getUsoProd());
        iteVO.setProperty("CUSTO", pui.getCusto());
        iteVO.setProperty("NUTAB", pui.getNuTab());
        iteVO.setProperty("PRECOBASE", pui.getPrecoBase());
        iteVO.setProperty("VLRCUS", pui.getVlrCus());
        iteVO.setProperty("PERCDESC", pui.getPercDesc());
        iteVO.setProperty("VLRUNIT", pui.getVlrUnit());
    }

    /**
     * seqNota is passed as null and fMP as false.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota) throws Exception {
        return this.inicializaProduto(codProd, codVol, codLocal, controle, nuNota, (BigDecimal)null);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, BigDecimal qtdNeg) throws Exception {
        return this.inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, qtdNeg, false);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, BigDecimal qtdNeg, boolean fMP) throws Exception {
        ParamsInicializacaoProduto p = new ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.qtdNeg = qtdNeg;
        p.fMP = fMP;
        return this.inicializaProduto(p);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota) throws Exception {
        return this.inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, false);
    }

    /**
     * Unlike the overload with qtdNeg, this leaves p.qtdNeg null.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, boolean fMP) throws Exception {
        ParamsInicializacaoProduto p = new ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.fMP = fMP;
        return this.inicializaProduto(p);
    }

    /**
     * Parameter holder for price initialization. Flags default to false and unset objects stay
     * null.
     */
    public static class ParamsInicializacaoProduto {
        public BigDecimal codProd;
        public String codVol;
        public BigDecimal codLocal;
        public String controle;
        public BigDecimal nuNota;
        public BigDecimal seqNota;
        public BigDecimal codTab;
        public BigDecimal codVend;
        public BigDecimal precoAbaComponentes;
        public boolean chamadoPelaTela = false;
        public boolean carrinho = false;
        public boolean fMP = false;
        public boolean forcarCalcPreco = false;
        public String nrSerieReserva;
        public boolean zerarDesconto = false;
        public boolean ignorarValidacaoPrecoZero;
        public boolean buscarApenasPreco;
        public BigDecimal qtdDinamica;
        public BigDecimal qtdNeg;
        public Map<String, Object> camposDinamicos;
        public String tipoSeparacao;
        public BigDecimal vlrUnit;
    }
}
