/*
 * Before each kit item is loaded, fills its supplier part number, margin and tax factors, and an
 * "S"/"N" apportionment flag, each computed by CamposCalculadosItemKitPropostaComercial from the
 * row's own columns.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Map;

public class ItemKitPropostaComercialCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        Map infoProduto;

        // Já deixa o PartNumber preenchido
        infoProduto = CamposCalculadosItemKitPropostaComercial.buscaReferenciaFornecedorPorProduto(vo.asBigDecimal("CODPROD"));
        vo.setProperty("PARTNUMBER", infoProduto.get("REFFORN"));

        // The map variable is reused, and only the two factor keys are read from this second
        // lookup.
        infoProduto = CamposCalculadosItemKitPropostaComercial.buscaFatorVernet(vo.asBigDecimal("PERCMARGEMPROP"), vo.asBigDecimal("PERCIMPOSTOSVEN"));
        vo.setProperty("FATORVERNET", infoProduto.get("FATORVERNET"));
        vo.setProperty("FATORIMPOSTOS", infoProduto.get("FATORIMPOSTOS"));

        // The apportionment check needs the project number, project version, kit type and item
        // sequence of the row.
        Boolean itemKitRateado = CamposCalculadosItemKitPropostaComercial.itemKitRateado(vo.asBigDecimal("NUPROJETO"), vo.asString("VERSAOPROJETO"), vo.asString("TIPKIT"), vo.asBigDecimal("SEQITEM"));

        vo.setProperty("RATEADO", itemKitRateado ? "S" : "N");
    }
}
