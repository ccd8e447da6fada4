/*
 * A form's name and tipo, fixed at construction, plus a growing set of field names.
 */
package br.com.meldaria.modelcore.flow.model;

import java.util.HashSet;
import java.util.Set;

public class FormularioProcesso {
    private String nome;
    private String tipo;
    private Set<String> campos;

    public FormularioProcesso(String nome, String tipo) {
        this.nome = nome;
        this.tipo = tipo;
        // Starts with an empty HashSet so addCampo works at once; duplicate field names collapse.
        this.campos = new HashSet<>();
    }

    public String getNome() {
        return nome;
    }

    public String getTipo() {
        return tipo;
    }

    public Set<String> getCampos(){
        return campos;
    }

    /**
     * Replaces the set itself; getCampos returns the live set. A null here makes a later addCampo
     * throw NullPointerException.
     */
    public void setCampos(Set<String> campos){
        this.campos = campos;
    }

    public void addCampo(String campo){
        this.campos.add(campo);
    }
}
