/*
 * Summarizes an R2050 event as a list of RComlV010302 entries; the constructor fixes tipoEvento to
 * R2050 and the getter hands out the live list for callers to fill.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2050V010302 extends ResumoEvento {

    private List<RComlV010302>          listRComlV010302          = new ArrayList<>();

    public ResumoEventoR2050V010302() {
        this.tipoEvento = "R2050";
    }
    
    public List<RComlV010302> getListRComlV010302() {
        return listRComlV010302;
    }

}
