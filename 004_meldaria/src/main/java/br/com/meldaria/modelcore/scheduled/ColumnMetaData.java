package br.com.meldaria.modelcore.scheduled;

/**
 * Type (java.sql.Types), name and table of one column of a result set.
 */
public class ColumnMetaData {

	private int type;
	private String name;
	private String table;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTable(String table) {
		this.table = table;
	}

}
