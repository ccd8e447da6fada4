/*
 * Summarizes an R2060 event as a list of RCprbV010302 entries; the constructor fixes tipoEvento to
 * R2060 and the getter hands out the live list for callers to fill.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2060V010302 extends ResumoEvento {

    private List<RCprbV010302>          listRCprbV010302          = new ArrayList<>();

    public ResumoEventoR2060V010302() {
        this.tipoEvento = "R2060";
    }
    
    public List<RCprbV010302> getListRCprbV010302() {
        return listRCprbV010302;
    }

}
