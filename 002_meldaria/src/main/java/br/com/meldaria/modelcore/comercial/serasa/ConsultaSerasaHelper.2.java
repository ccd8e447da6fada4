package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the request string for a Serasa consultation from the stored configuration. The instance
 * fields are rewritten by each build, so one instance should serve one call at a time.
 */
public class ConsultaSerasaHelper {

    private boolean homologacao = false;
    /**
     * When true, both credentials and options come from configuracao.serasa.job. Nothing is read
     * from the user or global configuration except the homologacao flag.
     */
    private boolean usaConfJob = false;

    /**
     * Builds one fixed-width positional request. Every append has a set width, and all later
     * fields are located only by their offset. Adding, removing or resizing any append shifts
     * everything after it, so blank fillers must stay even when unused.
     */
    private String buildParametersUrl(EntityFacade dwfEntityFacade, BigDecimal codUsuLogado, String cpfCnpj, String produtoSerasa) throws Exception {
        StringBuffer paramUrl = null;

        JsonObject globalConf = getConfig(codUsuLogado, "configuracao.serasa.sup");
        if (globalConf == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03523", new Exception("Configuração da consulta não encontrada, é necessário que essa seja feita na tela Configuração Serasa."));
        }
        // This is set on every call from the global configuration, before any validation, so it
        // reflects the last attempt even if the call then throws.
        homologacao = "S".equals(JsonUtils.getString(globalConf, "homologacao"));

        String usuario = JsonUtils.getString(globalConf, "usuario");
        String senha = JsonUtils.getString(globalConf, "senha");
        // A user-specific configuration overrides the global one for product options only. The
        // credentials read above still come from the global configuration.
        JsonObject conf = getConfig(codUsuLogado, "configuracao.serasa");
        if (conf == null) {
            conf = globalConf;
        }

        // In job mode, both the product options and the credentials come from the job
        // configuration, replacing the ones chosen above.
        if (usaConfJob) {
            conf = getConfig(codUsuLogado, "configuracao.serasa.job");
            usuario = JsonUtils.getString(conf, "usuario");
            senha = JsonUtils.getString(conf, "senha");
        }

        // A null or empty user or password is rejected before any part of the request is built.
        if (StringUtils.getEmptyAsNull(usuario) == null || StringUtils.getEmptyAsNull(senha) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03524", new Exception("Usuário/Senha não foram definidos. Verifique na tela Configuração Serasa se os dados foram informados."));
        }

        paramUrl = new StringBuffer();

        // User and password fill 8 and 16 positions, so the product record always starts at offset
        // 24.
        paramUrl.append(StringUtils.padr(usuario, 8, ' '));
        paramUrl.append(StringUtils.padr(senha, 16, ' '));

        if (isProdutoRelato(produtoSerasa)) {
            JsonObject relato = JsonUtils.getJsonObject(conf, "relato");
            JsonObject monitora = JsonUtils.getJsonObject(conf, "monitora");

            boolean riscoCredEmpSetor = "S".equals(JsonUtils.getString(relato, "riscoCredEmp"));
            boolean riscoCredSetor = "S".equals(JsonUtils.getString(relato, "riscoCredSetor"));
            boolean spcRelato = "S".equals(JsonUtils.getString(relato, "spcRelato"));
            boolean recCredito = "S".equals(JsonUtils.getString(relato, "recCredito"));
            boolean quadroSocial = "S".equals(JsonUtils.getString(relato, "quadroSocial"));
            boolean participacao = "S".equals(JsonUtils.getString(relato, "participacao"));
            boolean endTelAdic = "S".equals(JsonUtils.getString(relato, "endTelAdic"));
            boolean histQuadroSocial = "S".equals(JsonUtils.getString(relato, "historicoQuadroSocial"));
            boolean histPartic = "S".equals(JsonUtils.getString(relato, "historicoParticipantes"));
            boolean rendaEstimada = "S".equals(JsonUtils.getString(relato, "rendaEstimada"));
            boolean spcSocioAdmRelato = "S".equals(JsonUtils.getString(relato, "spcSocioAdmRelato"));
            boolean fatPresumido = "S".equals(JsonUtils.getString(relato, "fatPresumido"));
            boolean gastoEstimado = "S".equals(JsonUtils.getString(relato, "gastoEstimado"));
            boolean relMercado = "S".equals(JsonUtils.getString(relato, "relMercado"));
            boolean limCredPJ = "S".equals(JsonUtils.getString(relato, "limCredPJ"));
            boolean collectionScore = "S".equals(JsonUtils.getString(relato, "collectionScore"));
            boolean sitFiscal = "S".equals(JsonUtils.getString(relato, "sitFiscal"));
            boolean alertaIdent = "S".equals(JsonUtils.getString(relato, "alertaIdent"));
            boolean alertaIdentNRI1 = "S".equals(JsonUtils.getString(relato, "alertaIdentNRI1"));
            boolean alertaIdentNRI2 = "S".equals(JsonUtils.getString(relato, "alertaIdentNRI2"));
            boolean pagamento = "S".equals(JsonUtils.getString(relato, "pagamento"));
            boolean consDetalhado = "S".equals(JsonUtils.getString(relato, "consDetalhado"));
            boolean alertCadEmp = "S".equals(JsonUtils.getString(relato, "alertCadEmp"));
            boolean alertCadSocEmp = "S".equals(JsonUtils.getString(relato, "alertCadSocEmp"));
            boolean vendasCartao = "S".equals(JsonUtils.getString(relato, "vendasCartao"));
            boolean scoreAtac = "S".equals(JsonUtils.getString(relato, "scoreAtac"));
            boolean relMercadoSetor = "S".equals(JsonUtils.getString(relato, "relMercadoSetor"));
            boolean spcRelatoSociosAdm = "S".equals(JsonUtils.getString(relato, "spcRelatoSociosAdm"));
            boolean mosaicBusiness = "S".equals(JsonUtils.getString(relato, "mosaicBusiness"));

            boolean scoreSocios = "S".equals(JsonUtils.getString(relato, "scoreSocios"));
            boolean scoreEmpresa = "S".equals(JsonUtils.getString(relato, "scoreEmpresa"));
            boolean novoQuadroSocial = "S".equals(JsonUtils.getString(relato, "novoQuadroSocial"));
            boolean indRiskScoring = "S".equals(JsonUtils.getString(relato, "indRiskScoring"));
            boolean indAlertaScoring = "S".equals(JsonUtils.getString(relato, "indAlertaScoring"));
            boolean perfilFinanceiro = "S".equals(JsonUtils.getString(relato, "perfilFinanceiro"));
            boolean indFaturaRiskscoringGestor = "S".equals(JsonUtils.getString(relato, "indFaturaRiskscoringGestor"));
            boolean verificaTitulos = "S".equals(JsonUtils.getString(relato, "verificaTitulos"));
            boolean relatorioAvancadoPJ = "S".equals(JsonUtils.getString(relato, "relatorioAvancadoPJ"));
            boolean monitoraCarteira = "S".equals(JsonUtils.getString(monitora, "monitoraCarteira"));
            String qtdDiasMonitora = StringUtils.trim(JsonUtils.getString(monitora, "qtdDiasMonitora"));
            String perfilCliente = StringUtils.trim(JsonUtils.getString(monitora, "perfilCliente"));
            String grupoEmail = StringUtils.trim(JsonUtils.getString(monitora, "grupoEmail"));

            // The two sector risk indicators exclude each other. When both are set, only
            // riscoCredSetor is sent and INDRISCOCREDEMPSETOR stays blank.
            if (riscoCredSetor && riscoCredEmpSetor) {
                riscoCredEmpSetor = false;
            }

            // The corporate-structure code is "0" for neither, "1" for quadroSocial only, "2" for
            // both and "3" for participacao only.
            String qdSoc = "0";
            if (quadroSocial && participacao) {
                qdSoc = "2";
            } else if (quadroSocial) {
                qdSoc = "1";
            } else if (participacao) {
                qdSoc = "3";
            }

            // The Relato record opens with "IP20" and the product code: "RPME" for the advanced PJ
            // report, otherwise "RELA".
            paramUrl.append("IP20");
            paramUrl.append(relatorioAvancadoPJ ? "RPME" : "RELA");
            paramUrl.append("N");
            paramUrl.append("2");
            paramUrl.append(StringUtils.padl(" ", 8));
            // Only the first 8 characters of cpfCnpj are sent, zero-padded on the left to 9. For
            // example, "12345678000190" becomes "012345678". The characters are taken as given, so
            // cpfCnpj must have at least 8 characters, or substring throws
            // StringIndexOutOfBoundsException.
            paramUrl.append(StringUtils.padl(cpfCnpj.substring(0, 8), 9, '0'));
            paramUrl.append("2");
            paramUrl.append("2");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append(StringUtils.padl(qdSoc, 1));
            paramUrl.append("3");
            paramUrl.append("3");
            // "E" is sent when either the advanced report or indRiskScoring is on.
            paramUrl.append(StringUtils.padl(relatorioAvancadoPJ || indRiskScoring ? "E" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));// CPL 006 local e placas
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 68));
            // The 4-character group slot holds one code only: "HPJ8" for the advanced report wins
            // over "C66M" for company score, which wins over "HPJ4" for credit recovery.
            if (relatorioAvancadoPJ) {
                paramUrl.append("HPJ8");
            } else if (scoreEmpresa) {
                paramUrl.append(StringUtils.padl(scoreEmpresa ? "C66M" : " ", 4)); // CPL 007 Grupo solicitado 1
            } else {
                paramUrl.append(StringUtils.padl(recCredito ? "HPJ4" : " ", 4)); // INDRECCRED
            }
            paramUrl.append(StringUtils.padl(monitoraCarteira ? "S" : " ", 1));
            // The monitoring fields are right-padded to 3, 20 and 15. When monitoring is off, each
            // is just blanks of the same width.
            paramUrl.append(StringUtils.padr(monitoraCarteira ? qtdDiasMonitora : " ", 3));
            paramUrl.append(StringUtils.padr(monitoraCarteira ? perfilCliente : " ", 20));
            paramUrl.append(StringUtils.padr(monitoraCarteira ? grupoEmail : " ", 15));
            paramUrl.append(StringUtils.padl(" ", 15));// CPL 008 CEP local
            paramUrl.append(StringUtils.padl(" ", 12));// CPL 009 logradouro
            paramUrl.append(StringUtils.padl(" ", 9));// CPL 010 número do local
            paramUrl.append(StringUtils.padl(verificaTitulos ? "S" : "N", 1));
            paramUrl.append(StringUtils.padl(" ", 4));//INDRESERVADOCUMENTO
            paramUrl.append(StringUtils.padl(" ", 9));// CPL 031
            paramUrl.append(StringUtils.padl(" ", 4));//CODGRUPLOTERESP
            paramUrl.append(StringUtils.padl(" ", 32));//CLIENTEREFERENCIA
            paramUrl.append(StringUtils.padl(" ", 8));//CODDEPTLOTERESP
            paramUrl.append(StringUtils.padl(" ", 100));//CPL 041 dtrefmonitoracao, qtdacoes e outros(fora de uso)
            paramUrl.append(StringUtils.padl(indAlertaScoring ? "S" : "N", 1));
            paramUrl.append(StringUtils.padl(" ", 1)); // fora de uso
            paramUrl.append(StringUtils.padl(" ", 20));// fora de uso
            paramUrl.append(StringUtils.padl(fatPresumido ? "S" : "N", 1)); // INDFATPRESUM
            paramUrl.append(StringUtils.padl(indFaturaRiskscoringGestor ? "S" : " ", 1));
            // The advanced report always forces "H" here, whatever limCredPJ says.
            paramUrl.append(relatorioAvancadoPJ || limCredPJ ? "H" : "N"); // INDLIMIETECREDPJ
            paramUrl.append(StringUtils.padl(collectionScore ? "S" : "N", 1)); // INCLUIR BLOCO COLLECTION SCORE?
            paramUrl.append(StringUtils.padl(" ", 31)); // BLOCOS FORA DE USO
            paramUrl.append(StringUtils.padl(" ", 1)); // INDFATURAEMPSETOR
            paramUrl.append(StringUtils.padl(" ", 9));// INDSTATUSCNPJ
            paramUrl.append(StringUtils.padl(consDetalhado ? "H" : " ", 1));// CONSDETCONSCPFSOLIC
            paramUrl.append(StringUtils.padl(scoreAtac ? "S" : "N", 1));
            paramUrl.append(StringUtils.padl(" ", 5)); // FORA DE USO
            // The same flag fills two consecutive one-character positions.
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : "N", 1)); // INDSPCRELATO - S: SIM | N: Básica
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : "N", 1)); // INDTIPORELATO - S: SIM | N: Básica
            paramUrl.append(StringUtils.padl(fatPresumido ? "HFP1" : " ", 4)); // INDINCLUIRFATPRESUMOC
            paramUrl.append(StringUtils.padl(novoQuadroSocial ? "S" : " ", 1)); // INDNOVOQUADROSOCIAL
            paramUrl.append(StringUtils.padl(" ", 1)); // INDANALISEDOC
            paramUrl.append(StringUtils.padl(perfilFinanceiro ? "S" : " ", 1)); // INDSEGVALFINAN 
            // The general market indicator is sent only when the sector variant is off. The sector
            // variant has its own position further on.
            paramUrl.append(StringUtils.padl(relMercado && !relMercadoSetor ? "S" : "N", 1)); // INDICADVENMERC
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "S" : "N", 1)); // INDRISCOCRED
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "CRE6" : " ", 4)); // INDCRIERISCO
            paramUrl.append(StringUtils.padl(gastoEstimado ? "S" : "N", 1)); // INDGASTOESTIMADO
            paramUrl.append(StringUtils.padl(gastoEstimado ? "CGEJ" : " ", 4)); // INDCRIGASTODIJ
            paramUrl.append(StringUtils.padl(alertaIdent ? "S" : " ", 1)); // INDALERTAIDENTIF
            paramUrl.append(StringUtils.padl(alertaIdent ? "CRA5" : " ", 4)); // INDCRIALERTIDENT
            // NRI1 takes precedence over NRI2. With alertaIdent alone, "NRI3" is sent, and with
            // alertaIdent off the slot is blank.
            paramUrl.append(StringUtils.padl(alertaIdent ? (alertaIdentNRI1 ? "NRI1" : alertaIdentNRI2 ? "NRI2" : "NRI3") : " ", 4)); // INDNRIALERTIDENT
            paramUrl.append(StringUtils.padl(" ", 18)); // Não utilizados
            paramUrl.append(StringUtils.padl(" ", 1)); //INCLUBSCORE - NÃO UTILIZADO
            paramUrl.append(StringUtils.padl(endTelAdic ? "S" : " ", 1)); //CPL 079 - inclui endereços adicionais
            paramUrl.append(StringUtils.padl(" ", 1)); //NÃO UTILIZADO
            // The fiscal situation block is left blank whenever recCredito is set.
            paramUrl.append(StringUtils.padl(sitFiscal && !recCredito ? "S" : " ", 1)); //SITUAX - INCLUI SIT FINANCEIRO CNPJ
            paramUrl.append(StringUtils.padl(pagamento ? "S" : " ", 1)); // INDPONTUALIDADE INF. SOBRE PONTUALIDADE
            paramUrl.append(StringUtils.padl(pagamento ? "CIPJ" : " ", 4)); // INDCRIPONTUALIDADE CRITERIO DE PONTUALIDADE
            // spcSocioAdmRelato also fills a later position. Here it is sent as S/N, and there as
            // S/blank.
            paramUrl.append(StringUtils.padl(spcSocioAdmRelato ? "S" : "N", 1)); // INDINSPCSOCIOADMREL INCLUIR SPC BCO DE SOCIOS
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(riscoCredEmpSetor ? "S" : " ", 1)); // INDRISCOCREDEMPSETOR
            paramUrl.append(StringUtils.padl(alertCadEmp ? "S" : " ", 1)); // INDALERTACADEMPRESA INSERE O BLOCO DE FORMA AUTOMÁTICA E CASO EXISTA ALGUMA EMPRESA COM INDÍCIOS DE FRAUDE RECEBE UM GRUPO DE CRITÉRIOS DE ALERTA EBS
            paramUrl.append(StringUtils.padl(alertCadSocEmp ? "S" : " ", 1)); // INDALERCADSOCEMPRESA INSERE O BLOCO DE FORMA AUTOMÁTICA E CASO EXISTA ALGUMA EMPRESA NO QUAL O SÓCIO PARTICIPA O INDÍCIO DE FRAUDE RECEBE UM GRUPO DE CRITÉRIOS DE ALERTA EBS.
            paramUrl.append(StringUtils.padl(scoreSocios ? "S" : " ", 1)); // INDSCORESOCIOS a Empresa e seus sócios
            paramUrl.append(StringUtils.padl(vendasCartao ? "S" : " ", 1)); // INDVENDASCARTAO Informações sobre histórico vendas cartão
            paramUrl.append(StringUtils.padl(" ", 1)); // INDANALISEDOCEMITIDOS Análise de Documentos Emitidos
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(relMercadoSetor ? "S" : " ", 1)); // INDICADVENMERCSETOR
            paramUrl.append(StringUtils.padl(spcSocioAdmRelato ? "S" : " ", 1)); // INDRELATOSPCSOCADM Relatório SPC Sócios e Administradores
            paramUrl.append(StringUtils.padl(" ", 1)); // CODMODELAGEMRISCOCREDITO DECISAO ANALITICA CREDITO
            paramUrl.append(StringUtils.padl(" ", 1)); // INDBOLETOINSPIRE INDICA QUE O RELATÓRIO DE CONSULTA: RELATÓRIO UNIFICADO – PJ UTILIZA AS INFORMAÇÕES DO PRODUTO RELATÓRIO BOLETO INSPIRE
            paramUrl.append(StringUtils.padl(" ", 2)); // QTDEXPHISTREFERENCIA
            paramUrl.append(StringUtils.padl(mosaicBusiness ? "S" : " ", 1)); // INDMOSAICBUSINESS
            paramUrl.append(StringUtils.padl(" ", 1)); // INDPREDITIVAJURIDICO INFORMAÇÕES PREDITIVAS JURÍDICAS
            paramUrl.append(StringUtils.padl(" ", 1)); // INDAZKAR INFORMANDO S O RELATÓRIO VIRÁ ACOMPANHADO DE NOTA TÉCNICA DO AUTOZKAR
            paramUrl.append(StringUtils.padl(" ", 1));
        } else {
            // The non-Relato branch sends a "B49C" record for the full document, followed by
            // optional P002 block records, one P006 record and the "T999" terminator.
            paramUrl.append("B49C");
            paramUrl.append(StringUtils.padl(" ", 6));
            // Unlike the Relato branch, the whole document is sent here, zero-padded on the left
            // to 15. For example, an 11-digit CPF gets four leading zeros.
            paramUrl.append(StringUtils.padl(cpfCnpj, 15, '0'));
            // The person type counts digits only: 11 or fewer (a CPF) gives "F", anything longer
            // (a CNPJ has 14) gives "J". The field above pads cpfCnpj as given, without stripping
            // non-digits.
            paramUrl.append(StringUtils.onlyNumber(cpfCnpj).trim().length() <= 11 ? "F" : "J");
            paramUrl.append(StringUtils.padr("C", 6)); // Opção de Consulta ALF_6
            paramUrl.append("FI"); // Modalidade ALF_2 
            paramUrl.append("0000000");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append("N");
            paramUrl.append("99");
            paramUrl.append("N");
            paramUrl.append("INI");
            paramUrl.append("A");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 42)); //piniciotempoorgaopub 8 DTNASCSOC 4 (OBRIGATORIO PRA PF)
            paramUrl.append(StringUtils.padl(" ", 2));
            paramUrl.append("P");
            paramUrl.append(StringUtils.padl(" ", 7));
            paramUrl.append(" ");
            paramUrl.append(StringUtils.padl(" ", 10));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append("S");
            paramUrl.append(StringUtils.padl(" ", 8));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append("1");
            paramUrl.append(StringUtils.padl(" ", 259));

            JsonObject bureau = JsonUtils.getJsonObject(conf, "bureau");
            // LinkedHashMap keeps insertion order, so blocks are written in the order of the
            // checks below, not the order of keys in the configuration. Each code is put at most
            // once.
            Map<String, String> map = new LinkedHashMap<>();
            if (JsonUtils.getBoolean(bureau, "AL05")) {
                map.put("AL05", StringUtils.padl(" ", 21)); // Não-Financiador
            }
            if (JsonUtils.getBoolean(bureau, "AL01")) {
                map.put("AL01", StringUtils.padl(" ", 21)); // Alertas Assinantes de Consultas (CMM10)
            }
            if (JsonUtils.getBoolean(bureau, "CAFI")) {
                map.put("CAFI", StringUtils.padl(" ", 21)); // Informações Cadastrais (CAD01)
            }
            if (JsonUtils.getBoolean(bureau, "CLC6")) {
                map.put("CLC6", StringUtils.padl(" ", 21)); // Linha de Crédito Segundo Financiadores
            }
            if (JsonUtils.getBoolean(bureau, "SPC1")) {
                // The CHAVE value from the configuration is left-padded to the 21-character value
                // slot. Blocks without a key send 21 blanks.
                map.put("SPC1", StringUtils.padl(JsonUtils.getString(bureau, "SPC1CHAVE"), 21)); // Mercado Financeiro
            }
            if (JsonUtils.getBoolean(bureau, "SPC5")) {
                map.put("SPC5", StringUtils.padl(JsonUtils.getString(bureau, "SPC5CHAVE"), 21)); // Mercado Não-Financiador
            }
            if (JsonUtils.getBoolean(bureau, "SPF3")) {
                map.put("SPF3", StringUtils.padl(" ", 21)); // Mercado Financeiro Últimos 4 Meses (CMM02)
            }
            if (JsonUtils.getBoolean(bureau, "TE45")) {
                map.put("TE45", StringUtils.padl(JsonUtils.getString(bureau, "TE45CHAVE"), 21)); // Score financeiro para empresa no segmento de pessoa fisica score financeiro
            }
            if (JsonUtils.getBoolean(bureau, "TE56")) {
                map.put("TE56", StringUtils.padl(" ", 21)); // QSA Pessoa Juridica
            }
            if (JsonUtils.getBoolean(bureau, "RMF1")) {
                map.put("RMF1", StringUtils.padl(" ", 21)); // Mercado Financeiro - Ult 13 Meses p/ ?G? na mesma modalidade "RMF1"
            }

            if (JsonUtils.getBoolean(bureau, "CGFB")) {
                map.put("CGFB", StringUtils.padl(" ", 21)); // Classe Gerencial
            }
            if (JsonUtils.getBoolean(bureau, "BPCP")) {
                map.put("BPCP", StringUtils.padl(" ", 21)); // Critérios de Análise de CP Comercial Pessoa Física
            }
            if (JsonUtils.getBoolean(bureau, "BPSP")) {
                map.put("BPSP", StringUtils.padl(" ", 21)); // Extrape BPT-SUP Pessoa Física
            }
            if (JsonUtils.getBoolean(bureau, "BPME")) {
                map.put("BPME", StringUtils.padl(" ", 21)); // Conjunto de Grupos de Critério de Análise de Crédito Instalações Comerciais / Industriais
            }
            if (JsonUtils.getBoolean(bureau, "BPIP")) {
                map.put("BPIP", StringUtils.padl(" ", 21)); // Critérios de Análise de Concessão de Crédito
            }
            if (JsonUtils.getBoolean(bureau, "RKP9")) {
                map.put("RKP9", StringUtils.padl(" ", 21)); // BPT CMMOB
            }
            if (JsonUtils.getBoolean(bureau, "BPDC")) {
                map.put("BPDC", StringUtils.padl(" ", 21)); // Decomposição de LC AutoCorum
            }
            if (JsonUtils.getBoolean(bureau, "BPTC")) {
                map.put("BPTC", StringUtils.padl(" ", 21)); // BPT - Ceiling Test
            }
            if (JsonUtils.getBoolean(bureau, "BPIC")) {
                map.put("BPIC", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPCM")) {
                map.put("BPCM", StringUtils.padl(" ", 21)); // BPT Ceiling Test - Modelo 2
            }
            if (JsonUtils.getBoolean(bureau, "BPIE")) {
                map.put("BPIE", StringUtils.padl(" ", 21)); // BPT-INDIVIDUAL ELITE - LUNA
            }
            if (JsonUtils.getBoolean(bureau, "BPM1")) {
                map.put("BPM1", StringUtils.padl(" ", 21)); // Conjunto de Grupos de Critério de Análise de Crédito Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPIR")) {
                map.put("BPIR", StringUtils.padl(" ", 21)); // Critérios de Análise Genéricos Individual
            }
            if (JsonUtils.getBoolean(bureau, "BPRF")) {
                map.put("BPRF", StringUtils.padl(" ", 21)); // BPT Renda Familiar
            }
            if (JsonUtils.getBoolean(bureau, "RMF6")) {
                map.put("RMF6", StringUtils.padl(" ", 21)); // Mercado Financeiro - Ult 13 Meses p/ ?G? na mesma modalidade "RMF6"
            }
            if (JsonUtils.getBoolean(bureau, "BPHP")) {
                map.put("BPHP", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPHM")) {
                map.put("BPHM", StringUtils.padl(" ", 21)); // Decomposição de LC AutoCorum - Consume
            }
            if (JsonUtils.getBoolean(bureau, "BPRD")) {
                map.put("BPRD", StringUtils.padl(" ", 21)); // CRITÉRIOS DE ANÁLISE PF – CRI
            }
            if (JsonUtils.getBoolean(bureau, "BPCT")) {
                map.put("BPCT", StringUtils.padl(" ", 21)); // AUTOCORUM – CONCESSÃO / MANUTENÇÃO
            }
            if (JsonUtils.getBoolean(bureau, "BPPO")) {
                map.put("BPPO", StringUtils.padl(" ", 21)); // SCORE FINANCEIRO PRODUTO POWERVIEW v3
            }
            if (JsonUtils.getBoolean(bureau, "BPPG")) {
                map.put("BPPG", StringUtils.padl(" ", 21)); // SCORE GLOBAL DE PRODUTOS PESSOA FÍSICA
            }
            if (JsonUtils.getBoolean(bureau, "BPTM")) {
                map.put("BPTM", StringUtils.padl(" ", 21)); // SCORECARD DETALHE
            }
            if (JsonUtils.getBoolean(bureau, "BPIA")) {
                map.put("BPIA", StringUtils.padl(" ", 21)); // SCORE DE INADIMPLÊNCIA AUTOCORUM – PARCEIROS
            }
            if (JsonUtils.getBoolean(bureau, "BPUC")) {
                map.put("BPUC", StringUtils.padl(" ", 21)); // BPT – SCORE PF (US CONSUMER)
            }
            if (JsonUtils.getBoolean(bureau, "BPCL")) {
                map.put("BPCL", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito Feirão LuS Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPDP")) {
                map.put("BPDP", StringUtils.padl(" ", 21)); // SCORE CREDITICIO DECIDATA
            }
            if (JsonUtils.getBoolean(bureau, "BPQD")) {
                map.put("BPQD", StringUtils.padl(" ", 21)); // Score Detalhe Decidata (Vantovas)
            }
            if (JsonUtils.getBoolean(bureau, "BPIV")) {
                map.put("BPIV", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito - P EBS Veículos 2V
            }
            // With no bureau block enabled, no P002 record is written at all and the request goes
            // straight to P006.
            if (map.size() > 0) {
                int count = 0;
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // The bureau blocks go out in records of up to four: "P002", then four
                    // 25-character slots (4-character code plus 21-character value), then 11
                    // spaces, which is 4 + 100 + 11 = 115 characters. The counter resets when a
                    // record fills, so the next entry opens a new "P002".
                    if (count == 0 || count == 4) {
                        count = 0;
                        paramUrl.append("P002");
                    }

                    paramUrl.append(entry.getKey());
                    paramUrl.append(entry.getValue());

                    if (++count == 4) {
                        paramUrl.append(StringUtils.padl(" ", 11));
                    }
                }

                // Only a partly filled last record is padded, with one 25-space slot per missing
                // entry and the closing 11 spaces. For example, 6 entries make one full record,
                // then a second with 2 entries plus 2 × 25 blanks. Exactly 4 or 8 entries leave
                // count at 4, so nothing is added and no empty record is written.
                if (count < 4) {
                    for (int i = 1; i <= 4 - count; i++) {
                        paramUrl.append(StringUtils.padl(" ", 25));
                    }
                    paramUrl.append(StringUtils.padl(" ", 11));
                }
            }

            bureau = JsonUtils.getJsonObject(conf, "bureau");
            String resuGrafia = JsonUtils.getBoolean(bureau, "resuGrafia") ? "S" : "N"; // Resumo de Grafia (GRA01)
            String regConsulta = JsonUtils.getBoolean(bureau, "regConsulta") ? "S" : "N"; // Registro de Consulta (CON01)
            String partSocietaria = JsonUtils.getBoolean(bureau, "partSocietaria") ? "S" : "N"; // Participação Societária (PAR01)
            String resumoAnotacoes = JsonUtils.getBoolean(bureau, "resumoAnotacoes") ? "S" : "N"; // Resumo de Anotações (SPC01)
            String pendPagamento = JsonUtils.getBoolean(bureau, "pendPagamento") ? "S" : "N"; // Pendência de Pagamento (SPC02)
            String dividaVencida = JsonUtils.getBoolean(bureau, "dividaVencida") ? "S" : "N"; // Dívida Vencida (SPC03)
            String chequeSemFundo = JsonUtils.getBoolean(bureau, "chequeSemFundo") ? "S" : "N"; // Cheque s/ Fundo (SPC04)
            String chequeSustado = JsonUtils.getBoolean(bureau, "chequeSustado") ? "S" : "N"; // Cheque Sustado (SPC05)
            String protestos = JsonUtils.getBoolean(bureau, "protestos") ? "S" : "N"; // Protestos (SPC06)
            String acoesJudiciais = JsonUtils.getBoolean(bureau, "acoesJudiciais") ? "S" : "N"; // Ações Judiciais (SPC07)
            String falencia = JsonUtils.getBoolean(bureau, "falencia") ? "S" : "N"; // Falência (SPC08)
            String referencias = JsonUtils.getBoolean(bureau, "referencias") ? "S" : "N"; // Referências (SPC09)
            String docRoubFurtExtra = JsonUtils.getBoolean(bureau, "docRoubFurtExtra") ? "S" : "N"; // Doc. Roub./Furt./Falso/Extr. (SPC10)
            String outrasGrafias = JsonUtils.getBoolean(bureau, "outrasGrafias") ? "S" : "N"; // Outras Grafias (GRA01)
            String resumoCadSintetico = JsonUtils.getBoolean(bureau, "resumoCadSintetico") ? "S" : "N"; // Resumo Cadastral Sintético (CAE03)
            String histScoringIndiv = JsonUtils.getBoolean(bureau, "histScoringIndiv") ? "S" : "N"; // Histórico de Scoring Individual (SCO01)
            String comprPrevPagamento = JsonUtils.getBoolean(bureau, "comprPrevPagamento") ? "S" : "N"; // Comprometimento Ŕ Previsão de Pagamento (PRG02)
            String cadComproPrevisto = JsonUtils.getBoolean(bureau, "cadComproPrevisto") ? "S" : "N"; // Caderno de Comprometimentos Previsto (PRG03)

            // An empty or missing count becomes "99". The value is appended as given, with no
            // padding, so its length drives the filler width below.
            String quantidadeOcorrencias = StringUtils.isEmpty(JsonUtils.getString(bureau, "quantidadeOcorrencias")) ? "99" : JsonUtils.getString(bureau, "quantidadeOcorrencias");

            paramUrl.append("P006");
            paramUrl.append(resuGrafia); // ALF_1
            paramUrl.append(outrasGrafias); // ALF_1
            paramUrl.append(resumoCadSintetico); // ALF_1
            paramUrl.append(regConsulta); // ALF_1
            paramUrl.append(partSocietaria); // ALF_1
            paramUrl.append("00");
            paramUrl.append(quantidadeOcorrencias);
            paramUrl.append(resumoAnotacoes); // ALF_1
            paramUrl.append(pendPagamento); // ALF_1
            paramUrl.append(dividaVencida); // ALF_1
            paramUrl.append(chequeSemFundo); // ALF_1
            paramUrl.append(chequeSustado); // ALF_1
            paramUrl.append(protestos); // ALF_1
            paramUrl.append(acoesJudiciais); // ALF_1
            paramUrl.append(falencia); // ALF_1
            paramUrl.append(" "); // cpl 22 - INDEVENTOSCLIENTEIPF ao informar S irá conter informação de participação societária do cliente.
            paramUrl.append(histScoringIndiv); // ALF_1
            paramUrl.append(comprPrevPagamento); // ALF_1
            paramUrl.append(cadComproPrevisto); // ALF_1
            paramUrl.append(referencias); // ALF_1
            // An enabled flag is sent as "T" here rather than "S". A disabled one is sent as "N".
            paramUrl.append(docRoubFurtExtra == "S" ? "T" : docRoubFurtExtra); // ALF_1
            // The filler keeps P006 at the same 115 characters as a P002 record: 4 + 5 + 2 + 2 + 8
            // + 1 + 5 + 88 = 115 for a two-character count. A one-character count takes 89. A
            // longer count would push every later position, including "T999".
            paramUrl.append(StringUtils.padl(" ", quantidadeOcorrencias.length() == 1 ? 89 : 88));
            // The request ends here. Nothing may be appended after "T999".
            paramUrl.append("T999");
        }

        return paramUrl != null ? paramUrl.toString() : null;
    }
}
