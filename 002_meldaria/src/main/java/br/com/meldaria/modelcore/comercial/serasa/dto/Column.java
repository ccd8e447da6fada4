package br.com.meldaria.modelcore.comercial.serasa.dto;

/**
 * A column of a Serasa result grid: its field name, header text, SQL and user types, span, the
 * table of its options, whether the value is an option code, and whether it is shown.
 */
public class Column {
	public String nome;
	public String label;
	public int sqlType;
	public String userType;
	public int colspan = 1;
	public String table;
	public boolean isOption;
	public boolean visible = true;

	public Column() {
	}

	public Column(String nome) {
		this.nome = nome;
	}

	public Column(String nome, String label) {
		this(nome);
		this.label = label;
	}

	public Column(String nome, String label, int colspan) {
		this(nome, label);
		this.colspan = colspan;
	}

	public Column(String nome, String label, int colspan, boolean isOption) {
		this(nome, label, colspan);
		this.isOption = isOption;
	}

	public Column(String nome, String label, int colspan, boolean isOption, boolean visible) {
		this(nome, label, colspan, isOption);
		this.visible = visible;
	}
}
