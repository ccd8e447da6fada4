/*
 * Describes an entity by name and a set of fields, each with a type, name and path. Fields are
 * kept in a TreeMap keyed by field name. getCampos therefore returns them in a new list sorted by
 * name, and adding a field whose name already exists replaces the earlier one.
 */
package br.com.meldaria.modelcore.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DescritorEntidade implements Serializable{

	private Map campos;
	private String nome;
	
	public DescritorEntidade(String nome) {
		this.nome = nome;
		campos = new TreeMap();
	}
	
	public Collection getCampos() {
		return new ArrayList(campos.values());
	}
	
	public String getNome() {
		return nome;
	}
	
	public void addCampo(DescritorEntidade.Campo c) {
		campos.put(c.nome, c);
	}
        
	public static class Campo implements Serializable {

        String nome; 
        String path;
        String tipo;
              
        /**
         * Argument order is tipo, nome, path, which differs from the field declaration order.
         */
        public Campo(String tipo, String nome, String path) {
            this.tipo = tipo;
        	this.nome = nome;
            this.path = path;
        }
        
        public String getNome() {
            return nome;
        }
        
        public String getPath() {
            return path;
        }
        
        public String getTipo() {
        	return tipo;
        }
	}
	
}
