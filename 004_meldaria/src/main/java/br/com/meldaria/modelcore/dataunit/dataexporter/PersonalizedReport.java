package br.com.meldaria.modelcore.dataunit.dataexporter;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * A formatted report (entity Relatorio) bound to a screen, as offered for export: its number,
 * description and type.
 */
public class PersonalizedReport {
	private BigDecimal nuRfe;
	private String descricao;
	private String tipo;

	public static PersonalizedReport createFromVO(DynamicVO relatorioVO) {
		PersonalizedReport report = new PersonalizedReport();
		report.nuRfe = relatorioVO.asBigDecimal("NURFE");
		report.descricao = relatorioVO.asString("DESCRICAO");
		report.tipo = relatorioVO.asString("TIPO");
		return report;
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getTipo() {
		return tipo;
	}
}
