/*
 * Pairs each operation-nature code with a readable description. The set mixes numeric, lettered
 * and zero-padded codes. All twenty-five codes are distinct, which makes
 * getNaturezaOperacaoExigibilidade a one-to-one reverse lookup.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaOperacaoExigibilidade {
	TRIBUTACAO_NO_MUNICIPIO("1", "Tributação no Município"),
	TRIBUTACAO_FORA_DO_MUNICIPIO("2","Tributação fora do Município"),
	ISENCAO("3","Isenção"),
	IMUNE_EXPORTACAO("4","Imune/Exportação"),
	EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL("5","Exigibilidade suspensa por decisão judicial"),
	EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO("6","Exigibilidade suspensa por procedimento administrativo"),
	TRIBUTADO_EM_SAO_PAULO_ISENTO("A1", "Tributado em São Paulo, porém Isento"),
	TRIBUTADO_FORA_DE_SAO_PAULO_ISENTO("B1", "Tributado Fora de São Paulo, porém Isento"),
	EXIGIVEL("E", "Exigível"),
	TRIBUTADO_EM_SAO_PAULO_IMUNE("M", "Tributado em São Paulo, porém Imune"),
	TRIBUTADO_EM_SAO_PAULO_IMUNE_OBJETIVA("R1", "Tributado em São Paulo com Indicação de Imunidade Objetiva"),
	TRIBUTADO_FORA_DE_SAO_PAULO_IMUNE("N", "Tributado Fora de São Paulo, porém Imune"),
	NAO_INCIDENCIA("NI", "Não incidência"),
	EXPORTACAO_DE_SERVICOS("P", "Exportação de Serviços"),
	TRIBUTADO_EM_SAO_PAULO_EXIGIBILIDADE_SUSPENSA("V", "Tributado Fora de São Paulo, porém Exigibilidade Suspensa"),
	TRIBUTADO_FORA_DE_SAO_PAULO_EXIGIBILIDADE_SUSPENSA("X", "Tributado em São Paulo, porém Exigibilidade Suspensa"),
	TRIBUTADO_EM_SAO_PAULO("T", "Tributado em São Paulo"),
	TRIBUTADO_FORA_DE_SAO_PAULO("F", "Tributado Fora de São Paulo"),
	TRIBUTADO_FORA_NOVA_SANTA_RITA_RS("N1","Tributação fora de Nova Santa Rita - RS"),
	/**
	 * Zero-padded codes are separate entries: "01" maps here, while "1" maps to
	 * TRIBUTACAO_NO_MUNICIPIO.
	 */
	EXIGIVEL_01("01","Exigível"),
	NAO_INCIDENCIA_02("02","Não incidência"), 
	EXPORTACAO("04","Exportação"), 
	IMUNIDADE("05","Imunidade"), 
	EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL_06("06","Exigibilidade Suspensa por Decisão Judicial"), 
	EXIGIBILIDADE_SUSPENSA_POR_PROCESSO_ADMINISTRATIVO("07","Exigibilidade Suspensa por Processo Administrativo");
		
		private String codigo;
		private String descricao;

		private NaturezaOperacaoExigibilidade(String codigo, String descricao) {
			this.codigo=codigo;
			this.descricao=descricao;
		}

		public String getCodigo() {
			return codigo;
		}

		public String getDescricao() {
			return descricao;
		}
		
		/**
		 * Scans values() in declaration order and returns the constant whose code equals the
		 * argument exactly, with case and leading zeros both significant. Because every code is
		 * unique, the first match is the only one. An unknown code or a null argument returns
		 * null, since equals(null) is false; callers must check for null. For example, "ni"
		 * returns null while "NI" returns NAO_INCIDENCIA.
		 */
		public static NaturezaOperacaoExigibilidade getNaturezaOperacaoExigibilidade(String codigo) {
			for(NaturezaOperacaoExigibilidade nat : NaturezaOperacaoExigibilidade.values()) {
				if(nat.getCodigo().equals(codigo)) {
					return nat;
				}
			}
			return null;
		}
}
