/*
 * Summarizes an R2055 event as a list of RAquisV010500 entries; the constructor fixes tipoEvento
 * to R2055, and getListRAquisV010500 returns the live list held in listRAquiProdV010500 for
 * callers to fill.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010500;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2055V010500 extends ResumoEvento {

    private List<RAquisV010500>          listRAquiProdV010500          = new ArrayList<>();

    public ResumoEventoR2055V010500() {
        this.tipoEvento = "R2055";
    }
    
    public List<RAquisV010500> getListRAquisV010500() {
        return listRAquiProdV010500;
    }

}
