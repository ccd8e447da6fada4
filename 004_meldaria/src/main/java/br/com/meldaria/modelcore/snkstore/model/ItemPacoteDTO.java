/*
 * Mutable holder that pairs a package, identified by type and name, with one associated item, also
 * identified by type and name; all four values are strings. The getters and setters store and
 * return values unchanged, with no validation, so each field stays null until its setter is
 * called.
 */
package br.com.meldaria.modelcore.snkstore.model;

public class ItemPacoteDTO {
	
    private String tipoPacote;
    private String nomePacote;
    private String tipoItemAssociado;
    private String nomeItem;
    
    public String getTipoPacote() {
        return tipoPacote;
    }
    
    public void setTipoPacote(String tipoPacote) {
        this.tipoPacote = tipoPacote;
    }
    
    public String getNomePacote() {
        return nomePacote;
    }
    
    public void setNomePacote(String nomePacote) {
        this.nomePacote = nomePacote;
    }
    
    public String getTipoItemAssociado() {
        return tipoItemAssociado;
    }
    
    public void setTipoItemAssociado(String tipoItemAssociado) {
        this.tipoItemAssociado = tipoItemAssociado;
    }
    
    public String getNomeItem() {
        return nomeItem;
    }
    
    public void setNomeItem(String nomeItem) {
        this.nomeItem = nomeItem;
    }
    
	

}
