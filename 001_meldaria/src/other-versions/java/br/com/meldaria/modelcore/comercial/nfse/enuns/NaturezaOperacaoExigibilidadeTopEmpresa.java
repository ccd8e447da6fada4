/*
 * Lists operation-nature codes by municipality. Each code is a three-digit prefix, a hyphen and a
 * seven-digit suffix, and every constant under the same city comment shares that suffix;
 * "511-3530607" and "530-3530607" both belong to Mogi das Cruzes. Prefixes such as 511, 512, 611
 * and 612 repeat for every city, so only the full string picks out an entry. Each constant holds
 * its code and a Portuguese label, and the static lookup maps a received code string back to a
 * constant by scanning the values in declaration order.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaOperacaoExigibilidadeTopEmpresa {

    //Mogi das Cruzes
    TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_PRESTADOR("511-3530607", "ISS tributado em Mogi das Cruzes, devido pelo prestador do serviço"),
    TRIBUTADO_FORA_DE_MOGI_DAS_CRUZESDEVIDO_TOMADOR("512-3530607", "ISS tributado em Mogi das Cruzes, devido pelo Tomador do serviço"),
    /**
     * The same prefix with a different suffix is a separate constant. "530-3530607" here,
     * "530-3534708" for Ourinhos and "530-3205002" for Serra share this description but resolve
     * independently.
     */
    ISS_FIXO_MOGI_DAS_CRUZES("530-3530607", "ISS fixo lei 123/2006 - SIMEI"),
    NAO_TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_PRESTADOR("611-3530607", "ISS não tributado em Mogi das Cruzes, devido pelo prestador do serviço"),
    NAO_TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_TOMADOR("612-3530607", "ISS não tributado em Mogi das Cruzes, devido pelo Tomador do serviço"),
    ISENTO_IMUNE_NAO_TRIBUTAVEL_MOGI_DAS_CRUZES("711-3530607", "ISS isento/imune/não tributável"),
    SIMPLES_REMESSA_MOGI_DAS_CRUZES("901-3530607", "Simples remessa"),

    //Nova Odessa
    SERVICO_DENTRO_NOVA_ODESSA_SEM_RETENCAO("511-3533403", "Prestação de serviço dentro do município de Nova Odessa sem retenção"),
    /**
     * Nova Odessa uses prefixes 521 and 615, which Mogi das Cruzes and Ourinhos do not have, so a
     * prefix means nothing without its suffix.
     */
    SERVICO_DENTRO_NOVA_ODESSA_COM_RETENCAO("512-3533403", "Prestação de serviço dentro do município de Nova Odessa com retenção"),
    SERVICO_REGISTRO_PUBLICO_NOVA_ODESSA("521-3533403", "Serviços de registros públicos, Cartórios e Notariais"),
    SERVICO_FORA_NOVA_ODESSA_SEM_RETENCAO_ISS_DEVIDO("611-3533403", "Prestação de serviço em outro município sem retenção (ISS devido em Nova Odessa)"),
    SERVICO_FORA_NOVA_ODESSA_COM_RETENCAO("612-3533403", "Prestação de serviço em outro município com retenção"),
    SERVICO_FORA_NOVA_ODESSA_ISS_NAO_DEVIDO("615-3533403", "Prestação de serviço em outro município (ISS não devido em Nova Odessa)"),

    //Ourinhos
    TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR("511-3534708", "ISS tributado em Ourinhos, devido pelo prestador do serviço"),
    TRIBUTADO_FORA_DE_OURINHOS_TOMADOR("512-3534708", "ISS tributado em Ourinhos, devido pelo Tomador do serviço"),
    ISS_FIXO_OURINHOS("530-3534708", "ISS fixo lei 123/2006 - SIMEI"),
    NAO_TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR("611-3534708", "ISS não tributado em Ourinhos, devido pelo prestador do serviço"),
    NAO_TRIBUTADO_EM_OURINHOS_DEVIDO_TOMADOR("612-3534708", "ISS não tributado em Ourinhos, devido pelo Tomador do serviço"),
    ISENTO_IMUNE_NAO_TRIBUTAVEL_OURINHOS("711-3534708", "ISS isento/imune/não tributável"),
    SIMPLES_REMESSA_OURINHOS("901-3534708", "Simples remessa"),

    //Cariacica
    TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_PRESTADOR("511-3201308", "ISS tributado em Cariacica, devido pelo prestador do serviço"),
    TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_TOMADOR("512-3201308", "ISS tributado em Cariacica, devido pelo tomador do serviço"),
    /**
     * Cariacica's prefixes run from 511 to 912. The inline comments group them into in-city,
     * other-municipality, exterior and remaining cases.
     */
    PRESTACAO_ISS_DISTR_RATEIO_COM_RETENCAO_FONTE("515-3201308", "Prestação de Serviço ISS Distribuído Por Rateio \u0096 Com Retenção na Fonte"),
    ISS_MENSAL_SEM_RETENCAO_FONTE("521-3201308", "Construção Civil - em Cariacica - ISS Mensal Sem Retenção Na Fonte"),
    ISS_MENSAL_COM_RETENCAO_FONTE("522-3201308", "Construção Civil - em Cariacica - ISS Mensal Com Retenção Na Fonte"),
    RECOLHIMENTO_ANTECIPADO("539-3201308", "Prestação de Serviço \u0096 Recolhimento Antecipado"),
    ISENTO_OU_IMUNE_NAO_TRIBUTAVEL("549-3201308", "Prestação de Serviço \u0096 Isento ou Imune \u0096 Não Tributável"),
    //outro municipio
    NAO_TRIBUTAVEL_DEVIDO_PRESTADOR("611-3201308", "ISS não tributado em Cariacica, devido pelo prestador do serviço"),
    NAO_TRIBUTAVEL_DEVIDO_TOMADOR("612-3201308", "ISS não tributado em Cariacica, devido pelo Tomador do serviço"),
    NAO_TRIBUTAVEL_DEVIDO_LOCAL_PRESTACAO("613-3201308", "ISS não tributado em Cariacica, devido no local da prestação de serviço"),
    ISS_MENSAL_OUTRO_MUNICIPIO_SEM_RETENCAO_FONTE("621-3201308", "Construção Civil \u0096 em outro município - ISS Mensal Sem Retenção Na Fonte"),
    ISS_MENSAL_OUTRO_MUNICIPIO_COM_RETENCAO_FONTE("622-3201308", "Construção Civil \u0096 em outro município - ISS Mensal Com Retenção Na Fonte"),
    //Exterior
    ISS_MENSAL_SEM_RETENCAO_FONTE_EXTERIOR("711-3201308", "Prestações de Serviço para o Exterior - ISS Mensal Sem Retenção Na Fonte"),
    ISS_MENSAL_COM_RETENCAO_FONTE_EXTERIOR("712-3201308", "Prestações de Serviço para o Exterior - ISS Mensal Com Retenção Na Fonte"),
    //Outras
    PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_SEM_RETENCAO("911-3201308","Prestações de Serviço não Enquadrada nas Situações Anteriores \u0096 Sem Retenção"),
    PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO("912-3201308","Prestações de Serviço não Enquadrada nas Situações Anteriores \u0096 Com Retenção"),

    //Serra
    TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR("511-3205002","ISS tributado em Serra, devido pelo prestador do serviço"),
    TRIBUTADO_FORA_DE_SERRA_DEVIDO_TOMADOR("512-3205002","ISS tributado em Serra, devido pelo Tomador do serviço"),
    PRESTACAO_ISS_DISTR_RATEIO_COM_RETENCAO_FONTE_SERRA("515-3205002", "Prestação de Serviço ISS Distribuído Por Rateio \u0096 Com Retenção na Fonte"),
    ISS_MENSAL_SEM_RETENCAO_FONTE_SERRA("521-3205002", "Construção Civil - em Serra - ISS Mensal Sem Retenção Na Fonte"),
    ISS_MENSAL_COM_RETENCAO_FONTE_SERRA("522-3205002", "Construção Civil - em Serra - ISS Mensal Com Retenção Na Fonte"),
    RECOLHIMENTO_ANTECIPADO_SERRA("539-3205002", "Prestação de Serviço \u0096 Recolhimento Antecipado"),
    ISENTO_OU_IMUNE_NAO_TRIBUTAVEL_SERRA("549-3205002", "Prestação de Serviço \u0096 Isento ou Imune \u0096 Não Tributável"),
    ISS_FIXO_SERRA("530-3205002", "ISS fixo lei 123/2006 - SIMEI"),
    /**
     * This code and "612-3205002" on the next line are declared again further down, under the
     * other-municipality comment. The lookup stops at the first match, so a received "611-3205002"
     * always yields this constant and never NAO_TRIBUTAVEL_DEVIDO_PRESTADOR_SERRA.
     */
    NAO_TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR("611-3205002", "ISS não tributado em Serra, devido pelo prestador do serviço"),
    NAO_TRIBUTADO_EM_SERRA_DEVIDO_TOMADOR("612-3205002", "ISS não tributado em Serra, devido pelo Tomador do serviço"),
    /**
     * ISS_MENSAL_SEM_RETENCAO_FONTE_EXTERIOR_SERRA below also uses "711-3205002". A lookup of that
     * string returns this constant because it is declared first.
     */
    ISENTO_IMUNE_NAO_TRIBUTAVEL_SERRA("711-3205002", "ISS isento/imune/não tributável"),
    SIMPLES_REMESSA_SERRA("901-3205002", "Simples remessa"),

    //outro municipio
    NAO_TRIBUTAVEL_DEVIDO_PRESTADOR_SERRA("611-3205002", "ISS não tributado em Serra, devido pelo prestador do serviço"),
    /**
     * This constant and the one just above share their codes with earlier Serra constants, so the
     * code lookup never returns them. They can be reached only by direct reference, valueOf or
     * iterating values().
     */
    NAO_TRIBUTAVEL_DEVIDO_TOMADOR_SERRA("612-3205002", "ISS não tributado em Serra, devido pelo Tomador do serviço"),
    NAO_TRIBUTAVEL_DEVIDO_LOCAL_PRESTACAO_SERRA("613-3205002", "ISS não tributado em Serra, devido no local da prestação de serviço"),
    ISS_MENSAL_OUTRO_MUNICIPIO_SEM_RETENCAO_FONTE_SERRA("621-3205002", "Construção Civil \u0096 em outro município - ISS Mensal Sem Retenção Na Fonte"),
    ISS_MENSAL_OUTRO_MUNICIPIO_COM_RETENCAO_FONTE_SERRA("622-3205002", "Construção Civil \u0096 em outro município - ISS Mensal Com Retenção Na Fonte"),

    //Exterior
    ISS_MENSAL_SEM_RETENCAO_FONTE_EXTERIOR_SERRA("711-3205002", "Prestações de Serviço para o Exterior - ISS Mensal Sem Retenção Na Fonte"),
    ISS_MENSAL_COM_RETENCAO_FONTE_EXTERIOR_SERRA("712-3205002", "Prestações de Serviço para o Exterior - ISS Mensal Com Retenção Na Fonte"),
        //Outras
        PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_SEM_RETENCAO_SERRA("911-3205002", "Prestações de Serviço não Enquadrada nas Situações Anteriores \u0096 Sem Retenção"),
        PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO_SERRA("912-3205002", "Prestações de Serviço não Enquadrada nas Situações Anteriores \u0096 Com Retenção");

    /**
     * The constructor sets each field once, and its getter reads it. The lookup matches on the
     * code, not on the constant name.
     */
    private String codigo;
    private String descricao;

    NaturezaOperacaoExigibilidadeTopEmpresa(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }


    /**
     * Each call runs a linear search over every constant and returns the first one whose code
     * equals the argument.
     */
    public static NaturezaOperacaoExigibilidadeTopEmpresa getNaturezaOperacaoExigibilidadeTopEmpresa(String codigo) {
        for (NaturezaOperacaoExigibilidadeTopEmpresa nat : NaturezaOperacaoExigibilidadeTopEmpresa.values()) {
            // Case and whitespace must match exactly, so "511-3530607 " finds nothing. A null
            // argument, an undeclared code, or a known prefix with an unlisted suffix all end in
            // the null return.
            if (nat.getCodigo().equals(codigo)) {
                return nat;
            }
        }
        return null;
    }
}
