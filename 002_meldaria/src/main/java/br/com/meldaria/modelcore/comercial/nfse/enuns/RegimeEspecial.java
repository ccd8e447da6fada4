/*
 * Pairs each special tax regime with a one-character code and a display description, and resolves
 * a code back to its constant by linear search.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum RegimeEspecial {
	
	/**
	 * Codes mix digits and letters and are not sorted ("8", "9", "A" and "M" come last). Each code
	 * appears once, so the order of the list never changes what lookup returns.
	 */
	NORMAL("0", "Normal"),
	MICROEMPRESA_MUNICIPAL("1", "Microempresa municipal"),
	ESTIMATIVA("2", "Estimativa"),
	SOCIEDADE_DE_PROFISSIONAIS("3", "Sociedade de profissionais"),
	COOPERATIVA("4", "Cooperativa"),
	MEI("5", "MEI (Simples Nacional)"),
	ME_EPP("6", "ME EPP  (Simples Nacional)"),
	ISENCAO_PARCIAL("7", "Isen\u00e7\u00e3o Parcial"),
	ISENTA_ISS("C", "Isenta de ISS"),
	NAO_INCIDENCIA_MUNICIPIO("E", "N\u00e3o Incid\u00eancia no Munic\u00edpio"),
	IMUNE("F", "Imune"),
	TRIBUTAVEL_FIXO("G", "Tribut\u00e1vel Fixo"),
	TRIBUTAVEL_SN("H", "Tribut\u00e1vel S.N."),
	EXIGIBILIDADE_SUSPENSA("K", "Exigibilidade Susp.Dec.J/Proc.A"),
	NAO_TRIBUTAVEL("N", "N\u00e3o Tribut\u00e1vel"),
	TRIBUTAVEL("T", "Tribut\u00e1vel"),
	MEDIA_EMPRESA("8", "M\u00e9dia Empresa"),
	GRANDE_EMPRESA("9", "Grande Empresa"),
	EIRELI("A", "Empresa Individual de Responsabilidade Limitada (EIRELI)"),
	MOVIMENTO_MENSAL("M", "Movimento Mensal");
	
	
	RegimeEspecial(String codigo, String descricao){
		this.codigo = codigo;
		this.descricao = descricao;
	}
		
	private String codigo;
	private String descricao;

	public String getCodigo() {
		return codigo;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	/**
	 * Exact, case-sensitive match on codigo: "c" returns null while "C" returns ISENTA_ISS. Null,
	 * empty or unknown input also yields null, so callers must check the result.
	 */
	public static RegimeEspecial getRegimeEspecial(String codigo) {
		for (RegimeEspecial reg : values()) {
			if(reg.getCodigo().equals(codigo)) {
				return reg;
			}
		}
		
		return null;
	}
}
