/*
 * Summarizes an R2040 event as a list of RRecRepADV010302 entries; the constructor fixes
 * tipoEvento to R2040 and the getter hands out the live list for callers to fill.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2040V010302 extends ResumoEvento {

    private List<RRecRepADV010302> listRRecRepADV010302 = new ArrayList<>();

    public ResumoEventoR2040V010302() {
        this.tipoEvento = "R2040";
    }

    public List<RRecRepADV010302> getListRRecRepADV010302() {
        return listRRecRepADV010302;
    }
}
