package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Map;

public class CentralItemNota {
    /**
     * Parameter bundle for inicializaProduto; unset boolean flags default to false.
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
    }

    /**
     * Item field SEQUENCIA becomes seqNota and CODLOCALORIG becomes codLocal; the result is
     * written back into the same itemVO.
     */
    private void inicializarPUI(DynamicVO itemVO, BigDecimal nuNota) throws Exception {
        ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"),
                itemVO.asString("CODVOL"),
                itemVO.asBigDecimal("CODLOCALORIG"),
                itemVO.asString("CONTROLE"),
                nuNota,
                itemVO.asBigDecimal("SEQUENCIA"));
        setPUIData(pui, itemVO);
    }

    /**
     * Overwrites the item's own input fields (local, control, volume) with the values returned in
     * pui, so a caller's CODVOL or CONTROLE can change here.
     */
    private void setPUIData(ComercialUtils.PrecoUnitarioInfo pui, DynamicVO itemVO) throws Exception {
        itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
        itemVO.setProperty("CONTROLE", pui.getControle());
        itemVO.setProperty("CODVOL", pui.getCodVol());
        itemVO.setProperty("USOPROD", pui.getUsoProd());
        itemVO.setProperty("CUSTO", pui.getCusto());
        itemVO.setProperty("NUTAB", pui.getNuTab());
        itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
        itemVO.setProperty("VLRCUS", pui.getVlrCus());
        itemVO.setProperty("PERCDESC", pui.getPercDesc());
        itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
    }

    /**
     * Shortcut overloads: omitting seqNota passes null, omitting fMP passes false.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, null);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, false);
    }

    /**
     * Only these seven fields are set; every other parameter keeps its default, null for objects
     * and false for flags, so forcarCalcPreco and zerarDesconto stay off.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, boolean fMP) throws Exception {
        CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.fMP = fMP;
        return inicializaProduto(p);
    }
}
