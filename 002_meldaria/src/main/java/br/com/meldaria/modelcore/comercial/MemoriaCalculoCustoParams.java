/*
 * Carries a JSON payload with three DynamicVO records together as one argument; there are no
 * setters, so the four references are fixed at construction and the objects are shared rather than
 * copied.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.google.gson.JsonObject;

public class MemoriaCalculoCustoParams {

    private JsonObject dados;
    private DynamicVO cabVO;
    private DynamicVO tipoOperacao;
    private DynamicVO empresaVO;

    public MemoriaCalculoCustoParams(JsonObject dados, DynamicVO cabVO, DynamicVO tipoOperacao, DynamicVO empresaVO) {
        this.dados = dados;
        this.cabVO = cabVO;
        this.tipoOperacao = tipoOperacao;
        this.empresaVO = empresaVO;
    }

    public JsonObject getDados() {
        return dados;
    }

    public DynamicVO getCabVO() {
        return cabVO;
    }

    public DynamicVO getTipoOperacao() {
        return tipoOperacao;
    }

    public DynamicVO getEmpresaVO() {
        return empresaVO;
    }
}
