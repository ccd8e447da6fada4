/*
 * Maps combined operation-nature codes to constants that also carry a Portuguese description, and
 * turns a code string back into its constant. Each code is a three-digit prefix, a hyphen and a
 * numeric suffix. Constants come in city groups that share one suffix, so a prefix such as "511"
 * recurs in every group and only the full string tells them apart. The constructor stores both
 * strings, and the two getters expose them. Lookup walks values() in declaration order, so the
 * order of this list decides which constant wins when a code repeats.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaOperacaoExigibilidadeTopEmpresa {

	/**
	 * Mogi das Cruzes group: every code here ends in "-3530607" and uses prefixes 511, 512, 530,
	 * 611, 612, 711 and 901.
	 */
	TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_PRESTADOR ("511-3530607", "ISS tributado em Mogi das Cruzes, devido pelo prestador do servi\u00E7o"),
	TRIBUTADO_FORA_DE_MOGI_DAS_CRUZESDEVIDO_TOMADOR ("512-3530607","ISS tributado em Mogi das Cruzes, devido pelo Tomador do servi\u00E7o"),
	ISS_FIXO_MOGI_DAS_CRUZES ("530-3530607","ISS fixo lei 123/2006 - SIMEI"),
	NAO_TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_PRESTADOR ("611-3530607","ISS n\u00E3o tributado em Mogi das Cruzes, devido pelo prestador do servi\u00E7o"),
	NAO_TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_TOMADOR ("612-3530607","ISS n\u00E3o tributado em Mogi das Cruzes, devido pelo Tomador do servi\u00E7o"),
	ISENTO_IMUNE_NAO_TRIBUTAVEL_MOGI_DAS_CRUZES ("711-3530607","ISS isento/imune/n\u00E3o tribut\u00E1vel"),
	SIMPLES_REMESSA_MOGI_DAS_CRUZES ("901-3530607","Simples remessa"),

	/**
	 * Nova Odessa group, suffix "-3533403". Unlike the Mogi das Cruzes group it has prefixes 521
	 * and 615 and has no 530, 711 or 901 entries.
	 */
	SERVICO_DENTRO_NOVA_ODESSA_SEM_RETENCAO ("511-3533403","Presta\u00E7\u00E3o de servi\u00E7o dentro do munic\u00EDpio de Nova Odessa sem reten\u00E7\u00E3o"),
	SERVICO_DENTRO_NOVA_ODESSA_COM_RETENCAO ("512-3533403","Presta\u00E7\u00E3o de servi\u00E7o dentro do munic\u00EDpio de Nova Odessa com reten\u00E7\u00E3o"),
	SERVICO_REGISTRO_PUBLICO_NOVA_ODESSA ("521-3533403","Servi\u00E7os de registros p\u00FAblicos, Cartor\u00E1rios e Notariais"),
	SERVICO_FORA_NOVA_ODESSA_SEM_RETENCAO_ISS_DEVIDO ("611-3533403","Presta\u00E7\u00E3o de servi\u00E7o em outro munic\u00EDpio sem reten\u00E7\u00E3o (ISS devido em Nova Odessa)"),
	SERVICO_FORA_NOVA_ODESSA_COM_RETENCAO ("612-3533403","Presta\u00E7\u00E3o de servi\u00E7o em outro munic\u00EDpio com reten\u00E7\u00E3o"),
	SERVICO_FORA_NOVA_ODESSA_ISS_NAO_DEVIDO ("615-3533403","Presta\u00E7\u00E3o de servi\u00E7o em outro munic\u00EDpio (ISS n\u00E3o devido em Nova Odessa)"),
	
	/**
	 * Ourinhos group, suffix "-3534708", with the same prefixes as the Mogi das Cruzes group, so
	 * "530-3534708" and "530-3530607" differ only in the suffix.
	 */
	TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR ("511-3534708", "ISS tributado em Ourinhos, devido pelo prestador do servi\u00E7o"),
	TRIBUTADO_FORA_DE_OURINHOS_TOMADOR ("512-3534708","ISS tributado em Ourinhos, devido pelo Tomador do servi\u00E7o"),
	ISS_FIXO_OURINHOS ("530-3534708","ISS fixo lei 123/2006 - SIMEI"),
	NAO_TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR ("611-3534708","ISS n\u00E3o tributado em Ourinhos, devido pelo prestador do servi\u00E7o"),
	NAO_TRIBUTADO_EM_OURINHOS_DEVIDO_TOMADOR ("612-3534708","ISS n\u00E3o tributado em Ourinhos, devido pelo Tomador do servi\u00E7o"),
	ISENTO_IMUNE_NAO_TRIBUTAVEL_OURINHOS ("711-3534708","ISS isento/imune/n\u00E3o tribut\u00E1vel"),
	SIMPLES_REMESSA_OURINHOS ("901-3534708","Simples remessa"),
	
	/**
	 * Cariacica group, suffix "-3201308", covering rateio ISS (515), civil construction in and
	 * outside the city (521/522, 621/622), local of service (613), services abroad (711/712) and a
	 * remaining-cases pair (911/912).
	 */
	TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_PRESTADOR ("511-3201308", "ISS tributado em Cariacica, devido pelo prestador do servi\u00E7o"),
	TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_TOMADOR ("512-3201308","ISS tributado em Cariacica, devido pelo tomador do servi\u00E7o"),
	PRESTACAO_ISS_DISTR_RATEIO_COM_RETENCAO_FONTE ("515-3201308","Presta\u00e7\u00e3o de Servi\u00e7o ISS Distribu\u00eddo Por Rateio \u0096 Com Reten\u00e7\u00e3o na Fonte"),
	ISS_MENSAL_SEM_RETENCAO_FONTE ("521-3201308","Constru\u00e7\u00e3o Civil - em Cariacica - ISS Mensal Sem Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_COM_RETENCAO_FONTE ("522-3201308","Constru\u00e7\u00e3o Civil - em Cariacica - ISS Mensal Com Reten\u00e7\u00e3o Na Fonte"),
	RECOLHIMENTO_ANTECIPADO ("539-3201308","Presta\u00e7\u00e3o de Servi\u00e7o \u0096 Recolhimento Antecipado"),
	ISENTO_OU_IMUNE_NAO_TRIBUTAVEL ("549-3201308","Presta\u00e7\u00e3o de Servi\u00e7o \u0096 Isento ou Imune \u0096 N\u00e3o Tribut\u00e1vel"),
	NAO_TRIBUTAVEL_DEVIDO_PRESTADOR ("611-3201308","ISS n\u00E3o tributado em Cariacica, devido pelo prestador do servi\u00E7o"),
	NAO_TRIBUTAVEL_DEVIDO_TOMADOR ("612-3201308","ISS n\u00E3o tributado em Cariacica, devido pelo Tomador do servi\u00E7o"),
	NAO_TRIBUTAVEL_DEVIDO_LOCAL_PRESTACAO ("613-3201308","ISS n\u00E3o tributado em Cariacica, devido no local da presta\u00E7\u00E3o de servi\u00E7o"),
	ISS_MENSAL_OUTRO_MUNICIPIO_SEM_RETENCAO_FONTE ("621-3201308","Constru\u00e7\u00e3o Civil \u0096 em outro munic\u00edpio - ISS Mensal Sem Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_OUTRO_MUNICIPIO_COM_RETENCAO_FONTE ("622-3201308","Constru\u00e7\u00e3o Civil \u0096 em outro munic\u00edpio - ISS Mensal Com Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_SEM_RETENCAO_FONTE_EXTERIOR ("711-3201308","Presta\u00e7\u00f5es de Servi\u00e7o para o Exterior - ISS Mensal Sem Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_COM_RETENCAO_FONTE_EXTERIOR ("712-3201308","Presta\u00e7\u00f5es de Servi\u00e7o para o Exterior - ISS Mensal Com Reten\u00e7\u00e3o Na Fonte"),
	PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_SEM_RETENCAO ("911-3201308","Presta\u00e7\u00f5es de Servi\u00e7o n\u00e3o Enquadrada nas Situa\u00e7\u00f5es Anteriores \u0096 Sem Reten\u00e7\u00e3o"),
	PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO ("912-3201308","Presta\u00e7\u00f5es de Servi\u00e7o n\u00e3o Enquadrada nas Situa\u00e7\u00f5es Anteriores \u0096 Com Reten\u00e7\u00e3o"),
	
	/**
	 * Serra group, suffix "-3205002". Only this group uses the 200, 300 and 400 prefixes. It lists
	 * 530 after 549, which matters to lookup only where a code repeats.
	 */
	IMUNIDADE_SEM_INCIDENCIA_ISSQN ("200-3205002", "IMUNIDADE. C\u00f3digo \u00e9 exclusivo para o contribuinte que requereu formalmente, e teve reconhecida a imunidade, n\u00e3o incidindo ISSQN"),
	ISENCAO_DESCONTO_ISSQN ("300-3205002", "ISEN\u00c7\u00c3O. C\u00f3digo \u00e9 exclusivo para o contribuinte que requereu formalmente e teve isen\u00e7\u00e3o/desconto reconhecidos do ISSQN, exemplo, Minha Casa Minha Vida"),
	NAO_INCIDENCIA_ISSQN ("400-3205002", "N\u00c3O INCID\u00caNCIA de ISSQN. C\u00f3digo exclusivo para os casos em que n\u00e3o h\u00e1 incid\u00eancia de ISSQN, exemplo, loca\u00e7\u00e3o de bens m\u00f3veis"),
	TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR ("511-3205002", "ISS tributado em Serra, devido pelo prestador do servi\u00E7o"),
	TRIBUTADO_FORA_DE_SERRA_DEVIDO_TOMADOR ("512-3205002", "ISS tributado em Serra, devido pelo Tomador do servi\u00E7o"),
	PRESTACAO_ISS_DISTR_RATEIO_COM_RETENCAO_FONTE_SERRA ("515-3205002", "Presta\u00e7\u00e3o de Servi\u00e7o ISS Distribu\u00eddo Por Rateio \u0096 Com Reten\u00e7\u00e3o na Fonte"),
	ISS_MENSAL_SEM_RETENCAO_FONTE_SERRA ("521-3205002", "Constru\u00e7\u00e3o Civil - em Serra - ISS Mensal Sem Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_COM_RETENCAO_FONTE_SERRA ("522-3205002", "Constru\u00e7\u00e3o Civil - em Serra - ISS Mensal Com Reten\u00e7\u00e3o Na Fonte"),
	RECOLHIMENTO_ANTECIPADO_SERRA ("539-3205002", "Presta\u00e7\u00e3o de Servi\u00e7o \u0096 Recolhimento Antecipado"),
	ISENTO_OU_IMUNE_NAO_TRIBUTAVEL_SERRA ("549-3205002", "Presta\u00e7\u00e3o de Servi\u00e7o \u0096 Isento ou Imune \u0096 N\u00e3o Tribut\u00e1vel"),
	ISS_FIXO_SERRA ("530-3205002","ISS fixo lei 123/2006 - SIMEI"),
	NAO_TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR ("611-3205002","ISS n\u00E3o tributado em Serra, devido pelo prestador do servi\u00E7o"),
	NAO_TRIBUTADO_EM_SERRA_DEVIDO_TOMADOR ("612-3205002","ISS n\u00E3o tributado em Serra, devido pelo Tomador do servi\u00E7o"),
	ISSQN_OUTRO_MUNICIPIO_SEM_RETENCAO_RECOLHIDO_PELO_PRESTADOR ("615-3205002","ISSQN Devido em outro Munic\u00edpio, sem reten\u00e7\u00e3o, recolhido pelo prestador"),
	ISSQN_OUTRO_MUNICIPIO_COM_RETENCAO_RECOLHIDO_PELO_TOMADOR ("616-3205002","ISSQN Devido em outro Munic\u00edpio, com reten\u00e7\u00e3o, recolhido pelo tomador"),
	ISENTO_IMUNE_NAO_TRIBUTAVEL_SERRA ("711-3205002","ISS isento/imune/n\u00E3o tribut\u00E1vel"),
	SIMPLES_REMESSA_SERRA ("901-3205002","Simples remessa"),
	
	/**
	 * "611-3205002", "612-3205002" and "711-3205002" each appear twice in the Serra group. Because
	 * lookup returns the first match, a code lookup never yields the constants declared here for
	 * those three codes. 613, 621, 622, 712, 911 and 912 with this suffix appear once and resolve
	 * normally.
	 */
	NAO_TRIBUTAVEL_DEVIDO_PRESTADOR_SERRA ("611-3205002","ISS n\u00E3o tributado em Serra, devido pelo prestador do servi\u00E7o"),
	NAO_TRIBUTAVEL_DEVIDO_TOMADOR_SERRA ("612-3205002","ISS n\u00E3o tributado em Serra, devido pelo Tomador do servi\u00E7o"),
	NAO_TRIBUTAVEL_DEVIDO_LOCAL_PRESTACAO_SERRA ("613-3205002","ISS n\u00E3o tributado em Serra, devido no local da presta\u00E7\u00E3o de servi\u00E7o"),
	ISS_MENSAL_OUTRO_MUNICIPIO_SEM_RETENCAO_FONTE_SERRA ("621-3205002","Constru\u00e7\u00e3o Civil \u0096 em outro munic\u00edpio - ISS Mensal Sem Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_OUTRO_MUNICIPIO_COM_RETENCAO_FONTE_SERRA ("622-3205002","Constru\u00e7\u00e3o Civil \u0096 em outro munic\u00edpio - ISS Mensal Com Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_SEM_RETENCAO_FONTE_EXTERIOR_SERRA ("711-3205002","Presta\u00e7\u00f5es de Servi\u00e7o para o Exterior - ISS Mensal Sem Reten\u00e7\u00e3o Na Fonte"),
	ISS_MENSAL_COM_RETENCAO_FONTE_EXTERIOR_SERRA ("712-3205002","Presta\u00e7\u00f5es de Servi\u00e7o para o Exterior - ISS Mensal Com Reten\u00e7\u00e3o Na Fonte"),
	PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_SEM_RETENCAO_SERRA ("911-3205002","Presta\u00e7\u00f5es de Servi\u00e7o n\u00e3o Enquadrada nas Situa\u00e7\u00f5es Anteriores \u0096 Sem Reten\u00e7\u00e3o"),
	PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO_SERRA ("912-3205002","Presta\u00e7\u00f5es de Servi\u00e7o n\u00e3o Enquadrada nas Situa\u00e7\u00f5es Anteriores \u0096 Com Reten\u00e7\u00e3o");
	
	
	/**
	 * Stores the pair as given with no format check, so the prefix-hyphen-suffix shape rests only
	 * on the literals above.
	 */
	NaturezaOperacaoExigibilidadeTopEmpresa(String codigo, String descricao){
		this.codigo = codigo;
		this.descricao = descricao;
	}
		
	/**
	 * codigo is the whole lookup key including the suffix; descricao plays no part in lookup.
	 */
	private String codigo;
	private String descricao;

	public String getCodigo() {
		return codigo;
	}
	public String getDescricao() {
		return descricao;
	}
	
	/**
	 * Returns the constant whose codigo equals the argument exactly, or null. The match is case-
	 * and whitespace-sensitive and needs the whole string: "511" alone matches nothing, while
	 * "511-3534708" returns TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR. Each call scans the constants
	 * linearly.
	 */
	public static NaturezaOperacaoExigibilidadeTopEmpresa getNaturezaOperacaoExigibilidadeTopEmpresa(String codigo) {
		for (NaturezaOperacaoExigibilidadeTopEmpresa nat : values()) {
			// equals is called on the stored code, not on the argument, so a null argument fails
			// every comparison and ends in null instead of throwing.
			if(nat.getCodigo().equals(codigo)) {
				return nat;
			}
		}
		
		// An unknown, partial or null code gives null, not an exception, so callers must check the
		// result.
		return null;
	}
}
