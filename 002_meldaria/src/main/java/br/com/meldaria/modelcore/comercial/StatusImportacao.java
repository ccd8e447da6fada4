/*
 * Pairs each import status with a numeric code and a display label; getStatusImportacao scans the
 * constants for a matching code.
 */
package br.com.meldaria.modelcore.comercial;

public enum StatusImportacao {
	PENDENTE(0, "Pendente"),
	CANCELADO(1, "Cancelado"),
	IMPORTADO(2, "Importado"),
	INVALIDO(3, "Inválido"),
	COM_DIVERGENCIA(4, "Com divergência"),
	CONFIRMADO(5, "Confirmado"),
	DESCONHECIDO(-1, "Opção desconhecida");

	private int codigo;
	private String descricao;

	StatusImportacao(int codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	public int getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public static StatusImportacao getStatusImportacao(int codigo) {
		for (StatusImportacao status : StatusImportacao.values()) {
			if (status.getCodigo() == codigo) {
				return status;
			}
		}
		// An unmatched code yields DESCONHECIDO, never null; passing -1 also returns DESCONHECIDO,
		// since that is its own code.
		return DESCONHECIDO;
	}
}
