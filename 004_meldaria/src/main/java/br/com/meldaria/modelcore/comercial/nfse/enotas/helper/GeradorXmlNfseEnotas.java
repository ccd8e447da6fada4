/*
 * Builds the JSON request for one service invoice (RPS) sent to the eNotas hub. It starts from a
 * template object and fills or removes its properties. The constructor captures the note header
 * and company records, reads per-city flags and loads global parameters. gerarRPSNotaServico then
 * summarizes the note's services through ResumoServicosEnotas, fills the top-level fields and
 * metadata in setGenericInfo, and finally fills the client and service blocks. Most branches are
 * keyed on the company city's IBGE code in codigoIbge, compared with named constants or with
 * parameter lists. The flags isServico, isDespesa and utilizaCidPrestMetadados are set by earlier
 * steps and read by later ones, so the order of calls inside gerarRPSNotaServico matters.
 */
package br.com.meldaria.modelcore.comercial.nfse.enotas.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.NfseUtils;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicosEnotas;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.NumeroTelefone;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.ejb.FinderException;

/**
 * Holds state for a single note: the header, company and parameter values are captured at
 * construction, and the JDBC session is closed at the end of gerarRPSNotaServico.
 */
public class GeradorXmlNfseEnotas {

    private static final DateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Shared formatter that applies the "##.##" mask to LC116 items in getItemListaServicoLC116.
     */
    private static final StringFormat stringFormat = new StringFormat();
    /**
     * Municipal codes compared with codigoIbge, which is the company city's CODMUNFIS. Each one
     * switches on a city-specific rule below, such as the export flag for Barueri, null zero
     * amounts for Mafra, no outrasRetencoes for Itatiba and the special tax regime for Rio Branco
     * do Sul.
     */
    private static final BigDecimal IBGE_BARUERI = BigDecimal.valueOf(3505708);
    private static final BigDecimal IBGE_DUQUE_DE_CAXIAS = BigDecimal.valueOf(3301702);
    private static final BigDecimal IBGE_RIO_DAS_OSTRAS = BigDecimal.valueOf(3304524);
    private static final BigDecimal IBGE_PONTA_GROSSA = BigDecimal.valueOf(4119905);
    private static final BigDecimal IBGE_SANTANA_PARNAIBA = BigDecimal.valueOf(3547304);
    private static final BigDecimal IBGE_RIBEIRAO_PRETO = BigDecimal.valueOf(3543402);
    private static final BigDecimal IBGE_ARARAQUARA = BigDecimal.valueOf(3503208);
    private static final BigDecimal IBGE_MAFRA = BigDecimal.valueOf(4210100);
    private static final BigDecimal IBGE_ITATIBA = BigDecimal.valueOf(3523404);
    private static final BigDecimal IBGE_APARECIDA_GOIANIA = BigDecimal.valueOf(5201405);
    private static final BigDecimal IBGE_AGUA_BOA = BigDecimal.valueOf(5100201);
    private static final BigDecimal IBGE_BARRA_DO_GARCAS = BigDecimal.valueOf(5101803);
    private static final BigDecimal IBGE_GOIANIA = BigDecimal.valueOf(5208707);
    private static final BigDecimal IBGE_IGARAPAVA = BigDecimal.valueOf(3520103);
    private static final BigDecimal IBGE_JOAO_PESSOA = BigDecimal.valueOf(2507507);
    private static final BigDecimal IBGE_MARINGA = BigDecimal.valueOf(4115200);
    private static final BigDecimal IBGE_NOVA_LIMA = BigDecimal.valueOf(3144805);
    private static final BigDecimal IBGE_PELOTAS = BigDecimal.valueOf(4314407);
    private static final BigDecimal IBGE_VERANOPOLIS = BigDecimal.valueOf(4322806);
    private static final BigDecimal IBGE_VILA_VELHA = BigDecimal.valueOf(3205200);
    private static final BigDecimal IBGE_VITORIA = BigDecimal.valueOf(3205309);
    private static final BigDecimal IBGE_VIAMAO = BigDecimal.valueOf(4323002);
    private static final BigDecimal IBGE_SANTA_LUZIA = BigDecimal.valueOf(3157807);
    private static final BigDecimal IBGE_RIO_BRANCO_DO_SUL = BigDecimal.valueOf(4122206);
    /**
     * State code compared, ignoring case, with the UF of the service city in
     * isParceiroExtrangeiroParaBarueri.
     */
    private static final String UF_EXTERIOR = "EX";
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbc;
    private DynamicVO cabVO;
    private DynamicVO empVO;
    private int indiceRps;
    /**
     * Both come from the header company's city; qtdMaxEnvItensJson is forced to 1 unless items are
     * sent separately with a non-zero limit, and is passed to ResumoServicosEnotas.build when the
     * itens metadata list is built.
     */
    private boolean envItensSepJson;
    private BigDecimal qtdMaxEnvItensJson;
    /**
     * Numeric code read from parameters; a value of 0 makes ehPaisEstrangeiro always return false,
     * so no client is treated as foreign.
     */
    private int paramCODPAISBRASIL;
    /**
     * IBGE codes, trimmed, for which the extra e-mail recipients are joined with commas instead of
     * semicolons in getEmailConvertido.
     */
    private Set<String> paramListMunicipioEmailSeparadoPorVirgula = new HashSet<String>();
    /**
     * When codMunEnvItensSepJson (the header company city's CODMUNFIS as text, "0" when missing)
     * is in this list, preencheTagItens builds items with getInfoMetadadoItemServicoNota instead
     * of getInfoServicoNota.
     */
    private List<String> paramListCodMunEnvItensSepJson = new ArrayList<>();
    private String codMunEnvItensSepJson;
    /**
     * Trimmed IBGE codes taken from paramCodIBGEMunDespNaoTribJSON; it stays empty when that
     * parameter is empty.
     */
    List<String> listaMunDespesaNTrib = new ArrayList<>();
    /**
     * Company city IBGE code, 0 when absent. Most city rules read it, and getInfoClienteNota
     * reassigns it from empVO before the phone check, so the service and LC116 steps that run
     * after it see that value.
     */
    private BigDecimal codigoIbge;
    private boolean isEnviarVlrTotalLiquido;
    /**
     * Per-city LC116 settings. A non-empty mask takes precedence over both flags, and an empty
     * flag falls back to the built-in city lists in ehRemoverFormatacaoLC116 and
     * ehRemoverZeroEsquerdaLC116.
     */
    private String isNotFormatLC116, removeZeroEsquerdaLC116, mascaraLC116;
    private boolean paramConverterDtVencimentoFusoHorarioZero;
    private boolean paramConverterDtCompetenciaFusoHorarioZero;
    // Mapeamento de conversão dos itens de serviço LC116, com chave no formato "codigoIBGE-item"
    private HashMap<String, String> paramListConversaoLC116 = new HashMap<>();
    /**
     * IBGE codes separated by ";" for which formaPagamentoFatura is added to the single service
     * block; each entry is compared exactly, without trimming.
     */
    private String codCidFormPagFatura;
    /**
     * Raw comma-separated list behind listaMunDespesaNTrib; setGenericInfo queries non-taxable
     * expenses whenever this text is non-empty.
     */
    private String paramCodIBGEMunDespNaoTribJSON;
    /**
     * Searched with String.contains for the company city code to decide whether cidadePrestacao
     * goes into the metadata.
     */
    private String paramCodCidadeTagMunicipioSiglaUfJson;
    /**
     * Set in setGenericInfo once a real service city is sent in the metadata; getInfoServicoNota
     * then uses CODCIDPREST even when it is not positive.
     */
    private boolean utilizaCidPrestMetadados = false;
    /**
     * Set while scanning the summary list in gerarRPSNotaServico. When both are true, a city
     * listed for non-taxable expenses makes verificaMunicipioDespesaServico return true.
     */
    private boolean isDespesa = false;
    private boolean isServico = false;
    /**
     * Comma-separated IBGE codes in which a foreign client is sent with tipoPessoa "E"; the
     * trimmed entries are kept in listaEnviarPessoaEJson.
     */
    private String paramEnviaTipPessoaEJson;
    private List<String> listaEnviarPessoaEJson = new ArrayList<>();
    /**
     * Comma-separated IBGE codes, matched exactly and without trimming. A listed company city gets
     * preencheInformacoesDePgto instead of the dataVencimento/codigoVencimento layout.
     */
    private String paramCodIBGEEnvFormaPgtoJSON;

    /**
     * The header must reach a company city through Empresa.Cidade, and the company record must
     * have a Cidade, because both are read without null checks. The DWF facade supplies the JDBC
     * wrapper that later ResumoServicosEnotas calls use.
     */
    public GeradorXmlNfseEnotas(DynamicVO cabVO, DynamicVO empVO, int indiceRps) {
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.jdbc = dwfEntityFacade.getJdbcWrapper();
        this.cabVO = cabVO;
        this.empVO = empVO;
        this.indiceRps = indiceRps;
        DynamicVO cidadeVO = cabVO.asDymamicVO("Empresa.Cidade");
        // Only the exact value "S" turns on separate item sending; null or any other value leaves
        // it off.
        this.envItensSepJson = "S".equals(cidadeVO.asString("ENVITENSSEPJSON"));
        this.qtdMaxEnvItensJson = cidadeVO.asBigDecimalOrZero("QTDMAXENVITENSJSON");
        this.codMunEnvItensSepJson = String.valueOf(cidadeVO.asBigDecimalOrZero("CODMUNFIS"));

        // Sem envio de itens separados, ou quantidade máxima zerada, considera-se 1
        if (!envItensSepJson || qtdMaxEnvItensJson.compareTo(BigDecimal.ZERO) == 0)
            qtdMaxEnvItensJson = BigDecimal.ONE;

        DynamicVO cidadeEmpVO = empVO.asDymamicVO("Cidade");
        // CODMUNFIS of the company's own city; OrZero makes a missing code 0, which disables the
        // LC116 rules that test for a non-zero code.
        codigoIbge = cidadeEmpVO.asBigDecimalOrZero("CODMUNFIS");
        isNotFormatLC116 = cidadeEmpVO.asString("NOFORMATLC116");
        removeZeroEsquerdaLC116 = cidadeEmpVO.asString("REMZEROESQUERDLC116");
        mascaraLC116 = cidadeEmpVO.asString("MASCARALC116");

        // Parameters are read last; any failure while reading them is thrown from the constructor,
        // so no instance is created.
        initParams();
    }

    /**
     * Loads global parameters into fields and splits the list parameters. Any exception, whether
     * from a cast, a missing value or a malformed list, is registered as CORE_E00472 and rethrown
     * as an IllegalStateException with the original cause attached.
     */
    private void initParams() {
        try {
            // Cast to BigDecimal, so the parameter must be stored as a number; its int value is
            // compared with partner country codes.
            paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
            isEnviarVlrTotalLiquido = MGECoreParameter.getParameterAsBoolean("com.consid.vlrliq.oper.enotas");
            paramConverterDtVencimentoFusoHorarioZero = MGECoreParameter.getParameterAsBoolean("emissao.nfse.converter.dataVencimento.fusohorario.zero");
            paramConverterDtCompetenciaFusoHorarioZero = MGECoreParameter.getParameterAsBoolean("emissao.nfse.converter.dataCompetencia.fusohorario.zero");
            codCidFormPagFatura = MGECoreParameter.getParameterAsString("br.com.meldaria.enotas.cid.tag.forma.pagamento.fatura");
            paramCodIBGEEnvFormaPgtoJSON = MGECoreParameter.getParameterAsString("mgecom.envia.forma.pgto.json.enotas").trim();

            // A blank value becomes null and leaves the set empty; "111, 222" adds "111" and
            // "222".
            String listaMunicipios = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.nfse.municipios.email.separado.por.virgula"));
            if (listaMunicipios != null) {
                String[] vMunicipios = listaMunicipios.split(",");
                for (String municipio : vMunicipios) { paramListMunicipioEmailSeparadoPorVirgula.add(municipio.trim()); }
            }

            paramCodIBGEMunDespNaoTribJSON = ((String) MGECoreParameter.getParameter("mgecom.lista.municipios.despesa.nao.tributaveis")).toString();
            paramCodCidadeTagMunicipioSiglaUfJson = MGECoreParameter.getParameterAsString("mgecom.cidade.tag.municipio.siglauf.json").trim();
            paramEnviaTipPessoaEJson = MGECoreParameter.getParameterAsString("mgecom.lista.municipios.tipo.pessoa.ext").trim();

            if (!StringUtils.isEmpty(paramCodIBGEMunDespNaoTribJSON)) {
                for (String codIBGE : paramCodIBGEMunDespNaoTribJSON.split(",")) {
                    listaMunDespesaNTrib.add(codIBGE.trim());
                }
            }

            if (StringUtils.isNotEmpty(paramEnviaTipPessoaEJson)) {
                for (String codCidadeIBGE : paramEnviaTipPessoaEJson.split(",")) {
                    listaEnviarPessoaEJson.add(codCidadeIBGE.trim());
                }
            }

            // Entries are separated by ";" and split on ":" into key and value. For example,
            // "100-07.01:0701" maps the key "100-07.01" to "0701". An entry without ":" throws
            // ArrayIndexOutOfBoundsException, which the catch turns into CORE_E00472.
            String listaConversaoLC116 = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.nfse.lista.converter.codigo.lc116"));
            if (listaConversaoLC116 != null) {
                String[] codigosLC116 = listaConversaoLC116.split(";");
                for (String codigos : codigosLC116) {
                    String[] codigo = codigos.split(":");
                    paramListConversaoLC116.put(StringUtils.getEmptyAsNull(codigo[0]), StringUtils.getEmptyAsNull(codigo[1]));
                }
            }
			
			// Codes whose items are sent as metadata items; see paramListCodMunEnvItensSepJson.
			String paramEnvItensSeparados = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.enviar.lista.itens.separados.para.provedor"));
            if (paramEnvItensSeparados != null) {
                for (String codMun : paramEnvItensSeparados.split(",")) { paramListCodMunEnvItensSepJson.add(codMun.trim()); }
            }
        } catch (Exception e) {
            IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00472", new IllegalStateException());
            error.initCause(e);
            throw error;
        }
    }


    /**
     * Returns true only when the company city is IBGE_SANTA_LUZIA and the client has exactly the
     * same CGC_CPF and INSCMUN as the company, so the note is issued to the company itself. If any
     * of the five values is null, the result is false. gerarRPSNotaServico then drops the cliente
     * block.
     */
    private boolean isClienteSantaLuzia(DynamicVO cabVO) {
        if (   cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") == null
                || cabVO.asString("Parceiro.CGC_CPF") == null
                || cabVO.asString("Empresa.CGC") == null
                || cabVO.asString("Parceiro.INSCMUN") == null
                || cabVO.asString("Empresa.INSCMUN") == null) {

            return false;
        }

        return cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").compareTo(IBGE_SANTA_LUZIA) == 0
                    && cabVO.asString("Parceiro.CGC_CPF").compareTo(cabVO.asString("Empresa.CGC")) == 0
                    && cabVO.asString("Parceiro.INSCMUN").compareTo(cabVO.asString("Empresa.INSCMUN")) == 0;
    }

    /**
     * Entry point for building the request. Summaries are built with build(cabVO, jdbc, true, ONE,
     * envItensSepJson); the first summary supplies the single-service values, and every summary
     * updates isServico/isDespesa. setGenericInfo runs before getInfoServicoNota because it may
     * set utilizaCidPrestMetadados. The session in jdbc is closed in finally on success or
     * failure, so the instance should not be used to generate again.
     */
    public JsonObject gerarRPSNotaServico() throws Exception {
        try {
            List<ResumoServicosEnotas> listaServicosEnotas = new ResumoServicosEnotas().build(cabVO, jdbc, true, BigDecimal.ONE, this.envItensSepJson);
            // If the list is empty, this line throws IndexOutOfBoundsException; the null check
            // below only covers a null first element.
            ResumoServicosEnotas resumoServicosEnotas = listaServicosEnotas.get(0);

            // A summary counts as a service first; it counts as an expense only when isServico is
            // false on it.
            for (ResumoServicosEnotas resumoServicoENota : listaServicosEnotas) {
                if (resumoServicoENota.isServico) {
                    this.isServico = true;
                } else if (resumoServicoENota.isDespesa) {
                    this.isDespesa = true;
                }
            }

            // Template object whose cliente, servico, construcaoCivil and dadosAdicionaisEmail
            // members are later read with getAsJsonObject and filled in place.
            JsonObject rpsJson = EnotasHubHelper.getRPSEnvioLoteAsJSONObject();

            if (resumoServicosEnotas == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06220", new Exception("Erro Interno: O resumo de servios est vazio!"));
            }

            if (cabVO == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06221", new Exception("Erro Interno: O cabealho da nota est vazio!"));
            }

            setGenericInfo(rpsJson, cabVO, resumoServicosEnotas);

            DynamicVO clienteVO = cabVO.asDymamicVO("Parceiro");
            if (clienteVO == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06222", new Exception("Erro Interno: O parceiro da nota est vazio!"));
            }

            DynamicVO cidadeVO = cabVO.asDymamicVO("Empresa.Cidade");

            if (cidadeVO == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06916", new Exception("A cidade do prestador est\u00c3\u00a1 vazio!"));
            }

            // The client block is removed when the partner is the city's configured CODPARCNFSE
            // (null is treated as 0) or in the Santa Luzia self-issue case; otherwise the
            // template's cliente object is filled.
            if (clienteVO.asBigDecimal("CODPARC").compareTo(BigDecimalUtil.getValueOrZero(cidadeVO.asBigDecimal("CODPARCNFSE"))) == 0
                    || isClienteSantaLuzia(cabVO))
                rpsJson.remove("cliente");
            else
                rpsJson.add("cliente", getInfoClienteNota(rpsJson, clienteVO, resumoServicosEnotas.getLocalTributacao()));

            rpsJson.add("servico", getInfoServicoNota(rpsJson, resumoServicosEnotas));
            return rpsJson;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

	/**
	 * Returns true when the company city is listed for non-taxable expenses and the note mixes
	 * services and expenses. In that case valorTotal is sent as 0.01 and the metadata gets
	 * semItensTributaveis. It depends on flags set in gerarRPSNotaServico and returns false if
	 * called before them.
	 */
	private boolean verificaMunicipioDespesaServico() {
        boolean munDespesaNTribPreenchido = this.listaMunDespesaNTrib.contains(codigoIbge.toString());
        boolean verificaDespesas = this.isDespesa && this.isServico;
        return munDespesaNTribPreenchido && verificaDespesas;
    }

    /**
     * Fills the top-level RPS fields. The metadados block is built only when some financial record
     * has a due date; it then carries the process number, service city, conditional discount,
     * items, expenses, payment data and tax regime. Without a due date only the Barueri export
     * flag can create metadados. The method ends with construction data, extra recipients and the
     * competence date.
     */
    private void setGenericInfo(JsonObject rps, DynamicVO cabVO, ResumoServicosEnotas resumoServicosEnotas) throws Exception {
        boolean envFormPagJson = cabVO.asBoolean("Empresa.Cidade.ENVFPJSON");
        boolean envTagDesConJson = cabVO.asBoolean("Empresa.Cidade.ENVTAGDESCONJSON");
        String subTipoVenda = cabVO.asString("TipoNegociacao.SUBTIPOVENDA");
        String numProcessoTOP = cabVO.asString("TipoOperacao.NUMPROCESSO");

        rps.addProperty("idExterno", cabVO.asBigDecimal("NUNOTA").toString());
        // NUMNOTA is sent as an int, while idExterno keeps NUNOTA as text; idExternoSubstituir
        // below uses the same text form.
        rps.addProperty("numeroRps", cabVO.asBigDecimal("NUMNOTA").intValue());

        // The company city must appear in the national-broker parameter, matched by
        // String.contains, and EmpresaFinanceiro.REGAPURTRIBSN must be filled. Only then is
        // SERIENFSE used instead of SERIENOTA.
        if (MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(codigoIbge.toString())
                && StringUtils.isNotEmpty(empVO.asString("EmpresaFinanceiro.REGAPURTRIBSN"))) {
            String serieNfseNacional = cabVO.asString("SERIENFSE");
            rps.addProperty("serieRps", serieNfseNacional);
        } else {
            rps.addProperty("serieRps", cabVO.asString("SERIENOTA"));
        }

        boolean envMulEmailJson = cabVO.asBoolean("Empresa.Cidade.ENVMULEMAILJSON");
        if (envMulEmailJson) {
            rps.addProperty("enviarPorEmail", true);
        } else {
            rps.addProperty("enviarPorEmail", false);
        }

        // With isEnviarVlrTotalLiquido, the unconditional discount is taken out of the total:
        // services of 1000.00 with a 50.00 discount send valorTotal 950.00 and descontos 0.
        double vlrDesconto = resumoServicosEnotas.getValorDescontoIncodicionado();
        double vlrTotal = resumoServicosEnotas.getValorServicos();
        if (isEnviarVlrTotalLiquido) {
            vlrTotal -= vlrDesconto;
            vlrDesconto = 0;
        }
        // The converted nature is sent only when it is non-empty; an unset CODNATOPERISS gives
        // null and no property.
        if (empVO.asBoolean("Cidade.GERCODNATISSJSON")) {
            String naturezaOperacao = getNaturezaOperacaoExigivel();
            if (StringUtils.isNotEmpty(naturezaOperacao)) {
                rps.addProperty("naturezaOperacao", naturezaOperacao);
            }
        }

        // In Mafra a zero amount is sent as JSON null; elsewhere it is sent as the number.
        rps.addProperty("deducoes", getZeroAsNullParaCidadeMafra(resumoServicosEnotas.getDeducoesISS()));

        // With the conditional-discount tag on, the top-level descontos is dropped and vlrDesconto
        // goes to metadados.descontoCondicionado instead, which happens only when a due date
        // exists.
        if (envTagDesConJson) {
            rps.remove("descontos");
        } else {
            rps.addProperty("descontos", getZeroAsNullParaCidadeMafra(vlrDesconto));
        }

        // The 0.01 replaces the real total only in the mixed service-and-expense case of
        // verificaMunicipioDespesaServico.
        rps.addProperty("valorTotal", verificaMunicipioDespesaServico() ? 0.01 : vlrTotal);

        if (codigoIbge.compareTo(IBGE_ITATIBA) == 0) {
            rps.remove("outrasRetencoes");
        } else {
            rps.addProperty("outrasRetencoes", getZeroAsNullParaCidadeMafra(resumoServicosEnotas.getValorOutrasRetencoes()));
        }

        // A positive NUNOTASUB marks this RPS as a replacement for that note; zero or null sends
        // nothing.
        BigDecimal nuNotaSub = cabVO.asBigDecimalOrZero("NUNOTASUB");
        if (nuNotaSub.compareTo(BigDecimal.ZERO) > 0) {
            rps.addProperty("idExternoSubstituir", nuNotaSub.toString());
        }

        // With the company flag on, the transparency-law text from GeradorXmlNfse is appended
        // right after the summary's observations.
        if (cabVO.asBoolean("Empresa.EmpresaFinanceiro.ENVLEITRANSPTOTOBS")) {
            rps.addProperty("observacoes", resumoServicosEnotas.getObservacoes() + GeradorXmlNfse.montaObservacaoLeiTransparencia(cabVO, null));
        } else {
            rps.addProperty("observacoes", resumoServicosEnotas.getObservacoes());
        }

        rps.addProperty("ambienteEmissao", getValueTipoAmbienteNFSe());

        // The first pass keeps the due date of the record with the highest SEQUENCIA. The test is
        // strictly greater, so the first record wins a tie and sequences of 0 or less are never
        // taken. contadorSequencia ends as that sequence and is later formatted as
        // codigoVencimento for subtype 3.
        Timestamp dtVenc = null;
        Collection<DynamicVO> financeirosVO = cabVO.asCollection("Financeiro");
        int contadorSequencia = 0;
        Timestamp dataVencimentoUltimaParcela = null;
        for (DynamicVO finVO : financeirosVO) {
            int sequencia = finVO.asInt("SEQUENCIA");
            if (sequencia > contadorSequencia) {
                dataVencimentoUltimaParcela = finVO.asTimestamp("DTVENC");
                contadorSequencia = sequencia;
            }
        }

        // The second pass picks the earliest non-null due date. For subtype 3 with ENVFPJSON, from
        // the second dated record on, the last parcel's date replaces it. With an earlier date A
        // in sequence 1 and a later B in sequence 2, the normal result is A and the subtype 3
        // result is B. A single dated record keeps its own date.
        for (DynamicVO finVO : financeirosVO) {
            Timestamp dtVencTemp = finVO.asTimestamp("DTVENC");

            if (dtVencTemp == null) {
                continue;
            } else if (dtVenc == null) {
                dtVenc = dtVencTemp;
            } else if (envFormPagJson && "3".equals(subTipoVenda)){
                dtVenc = dataVencimentoUltimaParcela;
            } else {
                dtVenc = dtVenc.before(dtVencTemp) ? dtVenc : dtVencTemp;
            }
        }

        if (dtVenc != null) {
            // A date with no time part (midnight) gets the current time of day: day, month and
            // year are copied onto now. getMonth is reduced by one to match Calendar's zero-based
            // MONTH.
            if (dtVenc.compareTo(TimeUtils.clearTime(dtVenc)) == 0) {
                long dtVencLong = TimeUtils.getNow().getTime();
                int dia = TimeUtils.getDay(dtVenc);
                int mes = TimeUtils.getMonth(dtVenc) - 1;
                int ano = TimeUtils.getYear(dtVenc);
                dtVencLong = TimeUtils.set(dtVencLong, dia, Calendar.DAY_OF_MONTH);
                dtVencLong = TimeUtils.set(dtVencLong, mes, Calendar.MONTH);
                dtVencLong= TimeUtils.set(dtVencLong, ano, Calendar.YEAR);
                dtVenc = new Timestamp(dtVencLong);
            }

            JsonObject metadados = new JsonObject();

            // Natures that carry a process number; the comparison is against the converted value,
            // so the list mixes values produced by converterNaturezaOperacaoExigibilidade with
            // values it passes through unchanged.
            List<String> codNatureza = Arrays.asList("5", "06", "6", "07");
            Collection<DynamicVO> itensNotaVO = this.cabVO.asCollection("ItemNota");
            String numeroProcesso = null;
            // The first item whose product has NROPROCESSO wins. The operation's NUMPROCESSO is
            // the fallback, and either one is cut to 30 characters.
            Iterator<DynamicVO> ite = itensNotaVO.iterator();
            while(ite.hasNext()) {
                DynamicVO iteVO = ite.next();
                numeroProcesso = iteVO.asString("Produto.NROPROCESSO");
                if(numeroProcesso != null) {
                    break;
                }
            }

            if (empVO.asBoolean("Cidade.GERCODNATISSJSON") && (codNatureza.contains(getNaturezaOperacaoExigivel()))) {
                String processoFinal = null;
                if (numeroProcesso != null) {
                    processoFinal = numeroProcesso.substring(0, Math.min(numeroProcesso.length(), 30));
                } else if (numProcessoTOP != null) {
                    processoFinal = numProcessoTOP.substring(0, Math.min(numProcessoTOP.length(), 30));
                }
                if (processoFinal != null) {
                    metadados.addProperty("numeroProcesso", processoFinal);
                }
            }

            // A header city (CODCID) that is missing or not positive sends empty municipio and
            // siglaUF. Otherwise the city name and UF are sent and utilizaCidPrestMetadados is set
            // for getInfoServicoNota.
            if (this.paramCodCidadeTagMunicipioSiglaUfJson.contains(this.empVO.asBigDecimalOrZero("Cidade.CODMUNFIS").toString())) {
                JsonObject cidadePrestacao = new JsonObject();
                DynamicVO cidade = cabVO.asDymamicVO("Cidade");
                if (cidade == null || cidade.asBigDecimalOrZero("CODCID").compareTo(BigDecimal.ZERO) <= 0) {
                    cidadePrestacao.addProperty("municipio", "");
                    cidadePrestacao.addProperty("siglaUF", "");
                } else {
                    String siglaUf = cidade.asString("UnidadeFederativa.UF");
                    cidadePrestacao.addProperty("municipio", cidade.asString("NOMECID"));
                    cidadePrestacao.addProperty("siglaUF", siglaUf);
                    this.utilizaCidPrestMetadados = true;
                }
                metadados.add("cidadePrestacao", cidadePrestacao);
            }

            if (envTagDesConJson) {
                metadados.addProperty("descontoCondicionado", vlrDesconto);
            }

            if (verificaMunicipioDespesaServico()) {
                metadados.addProperty("semItensTributaveis", true);
            }

            // The query sums quantities per unit price over used, positive-value items with
            // sequence above 0. Only the first row read is sent, rounded to 2 places, so a note
            // with several unit prices reports a single price group. It uses its own session,
            // which shadows the field and is closed in finally.
            boolean infQtdVlrUniJson = cabVO.asBoolean("Empresa.Cidade.INFQTDVLRUNIJSON");
            if (infQtdVlrUniJson){
                JdbcWrapper jdbc = null;
                NativeSql nSql = null;
                ResultSet rSet = null;
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    nSql = new NativeSql(jdbc);
                    nSql.appendSql(
                            "SELECT DISTINCT SUM(ITE.QTDNEG) AS QTDNEG, ITE.VLRUNIT AS VLRUNIT "
                                    + "FROM TGFITE ITE "
                                    + "WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 AND ITE.VLRTOT > 0 AND ITE.USOPROD = 'S' "
                                    + "GROUP BY ITE.VLRUNIT");
                    nSql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
                    rSet = nSql.executeQuery();

                    if (rSet.next()){
                        metadados.addProperty("quantidade", BigDecimalUtil.getRoundedDouble(rSet.getDouble("QTDNEG"), 2));
                        metadados.addProperty("valorUnitario", BigDecimalUtil.getRoundedDouble(rSet.getDouble("VLRUNIT"), 2));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rSet);
                    NativeSql.releaseResources(nSql);
                    JdbcWrapper.closeSession(jdbc);
                }
            }

            // A second summary build, this time with false and the per-city item limit, supplies
            // the itens array.
            if (envItensSepJson) {
                List<ResumoServicosEnotas> listaServicosEnotas = new ResumoServicosEnotas().build(cabVO, jdbc, false, qtdMaxEnvItensJson, this.envItensSepJson);
                metadados.add("itens", preencheTagItens(cabVO, listaServicosEnotas, this.listaMunDespesaNTrib));
            }

            // The database is queried whenever the raw parameter is non-empty, whatever the
            // company city is; the despesas array is added only when something comes back.
            if (!this.paramCodIBGEMunDespNaoTribJSON.isEmpty()) {
                List<ResumoServicosEnotas> listaDespesasNaoTributaveis = new ResumoServicosEnotas().getDespesasNaoTributaveis(cabVO, jdbc, this.listaMunDespesaNTrib);
                if (!listaDespesasNaoTributaveis.isEmpty()) {
                    metadados.add("despesas", preencheDespesasNaoTributaveis(cabVO, listaDespesasNaoTributaveis));
                }
            }

            if (isParceiroExtrangeiroParaBarueri()) { metadados.addProperty("exportacao", true); }

            // When the company city matches an entry exactly, the new payment layout is used, and
            // no dataVencimento is sent either in the metadata or at the top level.
            boolean empresaEnviaNovaFormaPgto = StringUtils.isNotEmpty(this.paramCodIBGEEnvFormaPgtoJSON)
                    && Arrays.stream(paramCodIBGEEnvFormaPgtoJSON.split(","))
                    .anyMatch(cod -> cod.equals(String.valueOf(codigoIbge)));

            if (empresaEnviaNovaFormaPgto) {
                preencheInformacoesDePgto(metadados, subTipoVenda);

            } else if (envFormPagJson) {
                if (!"1".equals(subTipoVenda)) {
                    metadados.addProperty("dataVencimento", handleDateTimezoneZero(paramConverterDtVencimentoFusoHorarioZero, dtVenc));
                }
                if ("2".equals(subTipoVenda) || "4".equals(subTipoVenda) || "5".equals(subTipoVenda)) {
                    metadados.addProperty("codigoVencimento", "253");
                } else if ("1".equals(subTipoVenda) || "8".equals(subTipoVenda) || "7".equals(subTipoVenda) || "6".equals(subTipoVenda)) {
                    metadados.addProperty("codigoVencimento", "001");
                } else if ("3".equals(subTipoVenda)) {
                    metadados.addProperty("codigoVencimento", String.format("%03d", contadorSequencia));
                } else {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07299", new Exception("N\u00c3\u00a3o foi poss\u00c3\u00advel determinar o sub-tipo de venda da NFS-e."));
                }
            }

            // Only Rio Branco do Sul gets the special tax regime derived from ISS settings.
            if (IBGE_RIO_BRANCO_DO_SUL.compareTo(this.codigoIbge) == 0) {
                enviarRegimeEspTributacaoJson(metadados);
            }

            rps.add("metadados", metadados);
            // The top-level dataVencimento is sent when the legacy layout is off or the subtype is
            // 1, and only outside the new layout. As a result the due date never appears both here
            // and in the metadata.
            if (!envFormPagJson || (envFormPagJson && "1".equals(subTipoVenda))) {
                if (!empresaEnviaNovaFormaPgto) {
                    rps.addProperty("dataVencimento", handleDateTimezoneZero(paramConverterDtVencimentoFusoHorarioZero, dtVenc));
                }
            }
        }else if (isParceiroExtrangeiroParaBarueri()) {
            JsonObject metadados = new JsonObject();
            metadados.addProperty("exportacao", true);
            rps.add("metadados", metadados);
        }

        // The construction block is removed unless the note has an ART or a work code; either one
        // alone fills both fields, and the other may be null.
        if (cabVO.asString("CODOBRA") == null && cabVO.asString("CODART") == null) {
            rps.remove("construcaoCivil");
        } else {
            JsonObject construcaoCivilJson = rps.getAsJsonObject("construcaoCivil");
            construcaoCivilJson.addProperty("art", cabVO.asString("CODART"));
            construcaoCivilJson.addProperty("codigoObra", cabVO.asString("CODOBRA"));
        }

        DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
        // Extra recipients: from each e-mail field, everything after the first ";" is kept with ";
        // " separators, and EMAILNFSE, then EMAILNFE, then EMAIL supply the first non-empty
        // result. "A;B;C" gives "B; C", which becomes "B, C" in a comma city. The first address
        // goes to cliente.email.
        if (envMulEmailJson) {
            String emailEspNfse = StringUtils.getEmptyAsNull(parcVO.asString("EMAILNFSE"));
            String mulEmailNfse = emailEspNfse != null && emailEspNfse.contains(";") ? emailEspNfse.substring(emailEspNfse.indexOf(";") + 1).replace(";", "; ") : "";
            String emailNfeNFse = StringUtils.getEmptyAsNull(parcVO.asString("EMAILNFE"));
            String mulEmailNFeNFse = emailNfeNFse != null && emailNfeNFse.contains(";") ? emailNfeNFse.substring(emailNfeNFse.indexOf(";") + 1).replace(";", "; ") : "";
            String emailGeral = StringUtils.getEmptyAsNull(parcVO.asString("EMAIL"));
            String mulEmailGeral = emailGeral != null && emailGeral.contains(";") ? emailGeral.substring(emailGeral.indexOf(";") + 1).replace(";", "; ") : "";
            String mulEmail = getEmailConvertido(mulEmailNfse != null && mulEmailNfse != "" ? mulEmailNfse : mulEmailNFeNFse != null && mulEmailNFeNFse != "" ? mulEmailNFeNFse : mulEmailGeral);
            JsonObject dadosAdicionaisEmail = rps.getAsJsonObject("dadosAdicionaisEmail");
            dadosAdicionaisEmail.addProperty("outrosDestinatarios", mulEmail);
        } else {
            rps.remove("dadosAdicionaisEmail");
        }

        // The competence date comes from DTNEG, with a null or today-at-midnight value replaced by
        // the current time, and it is converted to GMT only when the parameter is on.
        rps.addProperty("dataCompetencia", handleDateTimezoneZero(paramConverterDtCompetenciaFusoHorarioZero, getDataCompetencia(cabVO.asTimestamp("DTNEG"))));
    }

    /**
     * Maps the subtype to FormaPagamento: 1→1, 2→2, 4→7, 8→5, 7→6. Any other subtype raises
     * CORE_E07973, and a null or non-numeric subtype throws NumberFormatException from parseInt.
     * For forms 2, 6 and 7 (subtypes 2, 7 and 4), every financial record becomes a parcel with its
     * due date formatted without GMT conversion, DESDOBRAMENTO as Numero and VLRDESDOB as Valor.
     */
    private void preencheInformacoesDePgto(JsonObject metadados, String subTipoVenda) throws Exception {
		Collection<DynamicVO> financeiros = cabVO.asCollection("Financeiro");

        String formaPgto = null;
        switch (Integer.parseInt(subTipoVenda)) {
            case 1: formaPgto = "1"; break;
            case 2: formaPgto = "2"; break;
            // subtipos 3, 5 e 6 não mapeados
            case 4: formaPgto = "7"; break;
            case 8: formaPgto = "5"; break;
            case 7: formaPgto = "6"; break;
            default:
        }

        if (formaPgto == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07973",
                    new Exception("Subtipo do Tipo de Negocia\u00c3\u00a7\u00c3\u00a3o selecionado n\u00c3\u00a3o suportado nas cidades informadas no par\u00c3\u00a2metro "
                            + "CODIBGEPGTOJSON. Subtipos v\u00c3\u00a1lidos: "
                            + "\u00c1 Vista, A prazo, Cart\u00c3\u00a3o de D\u00c3\u00a9bito, Cart\u00c3\u00a3o de Cr\u00c3\u00a9dito, Cheque Pr\u00c3\u00a9-Datado."));
        }
			
        metadados.addProperty("FormaPagamento", formaPgto);

        List<String> formasComParcela = Arrays.asList("2", "6", "7");
        boolean usaParcela = formasComParcela.contains(formaPgto);
        if (usaParcela) {
            JsonArray parcelas = new JsonArray();
            for (DynamicVO financeiro : financeiros) {
                JsonObject parcela = new JsonObject();
                parcela.addProperty("Vencimento", handleDateTimezoneZero(Boolean.FALSE, financeiro.asTimestamp("DTVENC")));
                parcela.addProperty("Numero", financeiro.asString("DESDOBRAMENTO"));
                parcela.addProperty("Valor", financeiro.asBigDecimal("VLRDESDOB").doubleValue());
                parcelas.add(parcela);
            }
            metadados.add("Parcelas", parcelas);
        }
    }

    /**
     * Derives a regime code from the company's CALCISS and adds it only when the city's REGESPTRIB
     * flag is on and a code was found. "S" reads the ISS rate record, "I" gives 6, and "N" decides
     * by REGIMEESPTRIBISS, product classification or partner INDNATRET. Any other CALCISS leaves
     * the code null, so nothing is sent.
     */
    private void enviarRegimeEspTributacaoJson(JsonObject metadados) throws Exception {
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		BigDecimal classfiCessaoMaoDeObra = BigDecimal.ZERO;
        BigDecimal codProd = BigDecimal.ZERO;
        BigDecimal valorRegimeEspTrib = null;
        BigDecimal codCid = BigDecimal.ZERO;
		BigDecimal codCidEmpresa = cabVO.asBigDecimalOrZero("Empresa.Cidade.CODCID");
        BigDecimal codCidParceiro = cabVO.asBigDecimalOrZero("Parceiro.Cidade.CODCID");
        BigDecimal codEmp = empVO.asBigDecimalOrZero("CODEMP");
        boolean envTagRegEspJson = cabVO.asBoolean("Empresa.Cidade.REGESPTRIB");
		boolean retemIss = parceiroVO.asBoolean("RETEMISS");
        boolean orgaoPublico = parceiroVO.asBoolean("ORGPUBLNFSE");
        boolean parcSubstTribISS = parceiroVO.asBoolean("PARCSUBSTISS");
        String calculaIss = StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.CALCISS"));
        String regimeEspTrib = StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.REGIMEESPTRIBISS"));
        String naturezaRetFonte = StringUtils.getNullAsEmpty(parceiroVO.asString("INDNATRET"));
        Collection<DynamicVO> queItens = cabVO.asCollection("ItemNota");

        // The loop keeps only the last item's product and classification; with no items both stay
        // 0.
        Iterator<DynamicVO> ite = queItens.iterator();
        while (ite.hasNext()) {
            DynamicVO itemNotaVO = ite.next();
            classfiCessaoMaoDeObra = itemNotaVO.asBigDecimalOrZero("Produto.CLASSIFCESSAOOBRA");
            codProd = itemNotaVO.asBigDecimalOrZero("Produto.CODPROD");
        }

        // The rate lookup uses the partner's city when the partner retains ISS, and the company's
        // city otherwise.
        codCid = retemIss ? codCidParceiro : codCidEmpresa;
        String[] valoresRegimeEspecial = {"F", "G", "2", "N"};

        if ("S".equals(calculaIss)) {
            DynamicVO aliquotaIssVO;
            try {
                // A missing AliquotaISS record for (city, product, company) fails the whole
                // generation. The message names the partner when it retains ISS and the company
                // otherwise.
                aliquotaIssVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("AliquotaISS", new Object[]{codCid, codProd, codEmp });
            } catch (FinderException ignored) {
                if (retemIss) {
                    throw new Exception(String.format("O Parceiro %s esta retendo ISS, mas n\u00e3o contem al\u00edquota configurada",parceiroVO.asBigDecimalOrZero("CODPARC")));
                } else {
                    throw new Exception(String.format("A Empresa %s n\u00e3o contem al\u00edquota configurada", codEmp));
                }
            }

            BigDecimal codTribIss = aliquotaIssVO.asBigDecimalOrZero("CODTRIBISS");
            BigDecimal percentualRed = aliquotaIssVO.asBigDecimalOrZero("PERCDEDUCAO");
            String tipoDeducao = StringUtils.getNullAsEmpty(aliquotaIssVO.asString("TIPODEDUCAO"));
            valorRegimeEspTrib = BigDecimal.ZERO;

            // Later checks override earlier ones. A substitute partner with a non-zero deduction
            // and a TIPODEDUCAO gives 5; if the partner also retains ISS, is a public body and
            // CODTRIBISS is 1, the last check turns it into 4. With no deduction and no special
            // case the value stays 0.
            if (parcSubstTribISS) {
                valorRegimeEspTrib = BigDecimal.valueOf(2);
                if (percentualRed.compareTo(BigDecimal.ZERO) != 0 && StringUtils.isNotEmpty(tipoDeducao)) {
                    valorRegimeEspTrib = BigDecimal.valueOf(5);
                }
            }

            if (!parcSubstTribISS && percentualRed.compareTo(BigDecimal.ZERO) != 0 && StringUtils.isNotEmpty(tipoDeducao)) {
                valorRegimeEspTrib = BigDecimal.valueOf(3);
            }

            if (retemIss && orgaoPublico && BigDecimal.ONE.compareTo(codTribIss) == 0) {
                valorRegimeEspTrib = BigDecimal.ONE;
                if (StringUtils.isNotEmpty(tipoDeducao)) {
                    valorRegimeEspTrib = BigDecimal.valueOf(4);
                }
            }
        }

        else if ("I".equals(calculaIss)) { //Isenção
            valorRegimeEspTrib = BigDecimal.valueOf(6);
        }

        else if ("N".equals(calculaIss)) { // Não Tributável
            // Listed regimes map as F→7, G→8, 2→9 and N→14. Otherwise the classification 100000003
            // gives 10, and otherwise INDNATRET "04" gives 15; with none of these the value stays
            // null.
            if (Arrays.asList(valoresRegimeEspecial).contains(regimeEspTrib)) {
                if ("F".equals(regimeEspTrib)) { // Regime Espec. de Trib SUP. FIXO
                    valorRegimeEspTrib = BigDecimal.valueOf(7);
                } else if ("G".equals(regimeEspTrib)) { // Regime Espec. de Trib ISS. FIXO
                    valorRegimeEspTrib = BigDecimal.valueOf(8);
                } else if ("2".equals(regimeEspTrib)) { // Regime Espec. de Trib MICROEMP Municipal
                    valorRegimeEspTrib = BigDecimal.valueOf(9);
                } else if ("N".equals(regimeEspTrib)) { // Não estabelecido
                    valorRegimeEspTrib = BigDecimal.valueOf(14);
                }
            }
            else if (classfiCessaoMaoDeObra.compareTo(BigDecimal.valueOf(100000003)) == 0 && !Arrays.asList(valoresRegimeEspecial).contains(regimeEspTrib)) {
                valorRegimeEspTrib = BigDecimal.valueOf(10);
            }
            else if ("04".equals(naturezaRetFonte) && !Arrays.asList(valoresRegimeEspecial).contains(regimeEspTrib) && classfiCessaoMaoDeObra.compareTo(BigDecimal.valueOf(100000003)) != 0) {
                valorRegimeEspTrib = BigDecimal.valueOf(15);
            }
        }

        if (envTagRegEspJson && valorRegimeEspTrib != null) {
            metadados.addProperty("regimeEspecialTributacao", valorRegimeEspTrib);
        }
    }

    /**
     * Items are laid out in one of two ways. In cities listed in the separate-items parameter,
     * each summary becomes a metadata item. Otherwise each becomes a fresh multi-service block
     * from getInfoServicoNota, and non-taxable expenses are skipped in the cities listed for them.
     */
    private JsonArray preencheTagItens(DynamicVO cabVO, List<ResumoServicosEnotas> listaServicosEnotas, List<String> listaMunDespesaNTrib) throws SQLException, Exception {
        JsonArray array = new JsonArray();

        if (paramListCodMunEnvItensSepJson.contains(codMunEnvItensSepJson)) {
            for (ResumoServicosEnotas resumoServicosEnotas : listaServicosEnotas) {
                array.add(this.getInfoMetadadoItemServicoNota(resumoServicosEnotas));
            }
        } else {
            for (ResumoServicosEnotas resumoServicosEnotas : listaServicosEnotas) {

                // Ignora a despesa não tributável quando o município consta no parâmetro mgecom.lista.municipios.despesa.nao.tributaveis
                if ("S".equals(resumoServicosEnotas.getServDespNTrib()) && listaMunDespesaNTrib.contains(this.codigoIbge.toString())) {
                    continue;
                }

                array.add(this.getInfoServicoNota(null, resumoServicosEnotas, this.envItensSepJson));
            }
        }

        return array;
    }

    /**
     * Builds one entry per expense through getInfoDespNota, passing whether its ServDespNTrib is
     * "S".
     */
    private JsonArray preencheDespesasNaoTributaveis(DynamicVO cabVO, List<ResumoServicosEnotas> listaDespesasNaoTributaveis) throws SQLException,
            Exception {
        JsonArray array = new JsonArray();

        for (ResumoServicosEnotas resumoServicosEnotas : listaDespesasNaoTributaveis) {
            boolean servDespNTrib = "S".equals(resumoServicosEnotas.getServDespNTrib());
            array.add(this.getInfoDespNota(null, resumoServicosEnotas, servDespNTrib));
        }

        return array;
    }

    /**
     * The company's NFSE setting maps 1 to Producao and 2 to Homologacao. An empty or other number
     * raises CORE_E06223, and a non-numeric value throws NumberFormatException from
     * Integer.valueOf.
     */
    private String getValueTipoAmbienteNFSe() throws Exception {
        String value = cabVO.asString("Empresa.EmpresaFinanceiro.NFSE");

        if (StringUtils.isEmpty(value)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06223",
                    new Exception("No foi possvel determinar o tipo de emisso da NFS-e (Produo/Homologao)."));
        }

        int tpAmbNFSe = Integer.valueOf(value);
        switch (tpAmbNFSe) {
            case 1:
                return "Producao";
            case 2:
                return "Homologacao";
            default:
                throw (Exception) SKError
                        .registry(TSLevel.ERROR, "CORE_E06223", new Exception("No foi possvel determinar o tipo de emisso da NFS-e (Produo/Homologao)."));
        }
    }

    /**
     * Fills the template's cliente object in place and returns it: person type, name, first e-mail
     * address, tax registrations, phone and address.
     */
    private JsonObject getInfoClienteNota(JsonObject rps, DynamicVO parcVO, String localTributacao) throws Exception {
        if (rps == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06224", new Exception("Erro Interno: O RPS de envio de Notas est nulo!"));
        }
		
        JsonObject clienteJson = rps.getAsJsonObject("cliente");
        clienteJson.addProperty("tipoPessoa", parcVO.asString("TIPPESSOA"));
        // This overrides the partner's TIPPESSOA with "E" only in listed cities and only for a
        // partner outside the Brazil country code.
        if (this.listaEnviarPessoaEJson.contains(this.codigoIbge.toString()) && this.ehPaisEstrangeiro(parcVO)) {
            clienteJson.addProperty("tipoPessoa", "E");
        }
        clienteJson.addProperty("nome", NFeUtils.removeCaracteresEspeciais(parcVO.asString("RAZAOSOCIAL")));

        String emailEspecificoNfse = StringUtils.getEmptyAsNull(parcVO.asString("EMAILNFSE"));
        String priEmailEspNFse = emailEspecificoNfse != null && emailEspecificoNfse.contains(";") ? emailEspecificoNfse.substring(0, emailEspecificoNfse.indexOf(";")) : emailEspecificoNfse;
        String emailNfe = StringUtils.getEmptyAsNull(parcVO.asString("EMAILNFE"));
        String priEmailNFeNFse = emailNfe != null && emailNfe.contains(";") ? emailNfe.substring(0, emailNfe.indexOf(";")) : emailNfe;
        String emailGeral = StringUtils.getEmptyAsNull(parcVO.asString("EMAIL"));
        String priEmailGeral = emailGeral != null && emailGeral.contains(";") ? emailGeral.substring(0, emailGeral.indexOf(";")) : emailGeral;
        // Each field contributes only its text before the first ";"; "A;B" gives "A". EMAILNFSE is
        // preferred over EMAILNFE, then EMAIL, and null is sent when all three are empty.
        String email = priEmailEspNFse != null ? priEmailEspNFse : priEmailNFeNFse != null ? priEmailNFeNFse : priEmailGeral;

        clienteJson.addProperty("email", email);
        clienteJson.addProperty("cpfCnpj", StringUtils.getEmptyAsNull(parcVO.asString("CGC_CPF")));

        // INSCMUN is left out only when the city's NOINSCMUNPAR flag is set and localTributacao is
        // "T"; in every other case it is sent.
        if (!empVO.asBoolean("Cidade.NOINSCMUNPAR") || !"T".equals(localTributacao)) {
            clienteJson.addProperty("inscricaoMunicipal", parcVO.asString("INSCMUN"));
        }

        clienteJson.addProperty("inscricaoEstadual", parcVO.asString("IDENTINSCESTAD"));

        // O telefone só é enviado quando a cidade da empresa consta no parâmetro mge.com.nfse.cod.ibge.municipio.telefone.8.digito
        List<String> ibges = Arrays.asList(StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.com.nfse.cod.ibge.municipio.telefone.8.digito")).split(","));
        // Reassigns the shared codigoIbge from the company city; the service block, LC116
        // conversion and CNAE steps that follow read this value.
        codigoIbge = empVO.asBigDecimalOrZero("Cidade.CODMUNFIS");
        boolean usaTelefone8Digitos = ibges.indexOf(String.valueOf(codigoIbge)) > -1;

        // In cities on the 8-digit list, the phone is the DDD followed by the number, with a DDD
        // of 0 treated as absent; DDD 11 and number 12345678 give "1112345678". Elsewhere, or when
        // parsing gives null, telefone is sent as JSON null.
        NumeroTelefone numeroTelefone = NumeroTelefone.parse(parcVO.asString(StringUtils.getNullAsEmpty("TELEFONE")));
        String telefone = numeroTelefone == null ? "" : String.valueOf(numeroTelefone.numero);
        String ddd = numeroTelefone == null ? "" : String.valueOf(numeroTelefone.ddd);

        ddd = ddd.equals("0") ? "" : ddd;
        if (!ddd.isEmpty()) {
            telefone = usaTelefone8Digitos
                    && numeroTelefone != null ? ("" + numeroTelefone.ddd + numeroTelefone.numero) : null;
        } else {
            telefone = usaTelefone8Digitos
                    && numeroTelefone != null ? ("" + numeroTelefone.numero) : null;
        }
        clienteJson.addProperty("telefone", telefone);

        DynamicVO cidadeTomadorVO = parcVO.asDymamicVO("Cidade");

        JsonObject enderecoJson = clienteJson.getAsJsonObject("endereco");

        // A foreign partner's country description is title-cased by getRegular; an empty
        // description raises CORE_E06225.
        boolean ehEstrangeiro = ehPaisEstrangeiro(parcVO);
        if (ehEstrangeiro) {
            String pais = cidadeTomadorVO.asString("UnidadeFederativa.Pais.DESCRICAO");
            if (StringUtils.isEmpty(pais)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06225", new Exception("Ocorreu um erro ao tentar obter a descrio do Pas de onde o Parceiro "
                        + "se encontra, por favor verifique o cadastro!"));
            }
            enderecoJson.addProperty("pais", getRegular(pais));
        }

        enderecoJson.addProperty("uf", cidadeTomadorVO.asString("UnidadeFederativa.UF"));
        // The city name is title-cased before special characters are removed; UF and CEP are sent
        // exactly as stored.
        enderecoJson.addProperty("cidade", NFeUtils.removeCaracteresEspeciais(getRegular(cidadeTomadorVO.asString("NOMECID"))));
        enderecoJson.addProperty("logradouro", parcVO.asString("Endereco.NOMEEND"));
        enderecoJson.addProperty("numero", parcVO.asString("NUMEND"));
        enderecoJson.addProperty("complemento", StringUtils.getEmptyAsNull(parcVO.asString("COMPLEMENTO")));
        enderecoJson.addProperty("bairro", NFeUtils.removeCaracteresEspeciais(parcVO.asString("Bairro.NOMEBAI")));
        enderecoJson.addProperty("cep", parcVO.asString("CEP"));

        return clienteJson;
    }

    /**
     * Single-service mode, which requires the template rps and fills its servico object.
     */
    private JsonObject getInfoServicoNota(JsonObject rps, ResumoServicosEnotas resumo) throws Exception {
        return this.getInfoServicoNota(rps, resumo, false);
    }

    /**
     * Returns true when a service city is set and differs from the header's CODCID; used only by
     * getAliquotaIss.
     */
    private boolean verificaCidadePrestacao() {
        return cabVO.asBigDecimal("CODCIDPREST") != null && cabVO.asInt("CODCID") != cabVO.asInt("CODCIDPREST");
    }

    /**
     * Returns true when the service city is the company city (codCid), ISS is retained, and the
     * destination differs from both.
     */
    private boolean validaCidadeDestinoDiferenteDaEmpresaPrestacao(BigDecimal codCidPrest, int codCid, int codCidDestino, boolean isIssRetido) {
        return codCidPrest != null && codCid == codCidPrest.intValue()
                && isIssRetido && codCid != codCidDestino && codCidDestino != codCidPrest.intValue();
    }

    /**
     * Returns true when company and destination match with no service city set (0), or when
     * destination equals the service city; the middle clause only holds for a company city code of
     * 0. codCidPrest must not be null, which the caller ensures with getValueOrZero.
     */
    private boolean isCidadesIguais(int codCid, int codCidDestino, BigDecimal codCidPrest) {
        return (codCid == codCidDestino && codCidPrest.compareTo(BigDecimal.ZERO) == 0) ||
                (codCid == codCidPrest.intValue() && codCidPrest.compareTo(BigDecimal.ZERO) == 0) ||
                (codCidDestino == codCidPrest.intValue());
    }

    /**
     * Expense entry holding item number, description, date text and value. A non-taxable expense
     * gets a fresh object; otherwise the template's servico object is filled.
     */
    private JsonObject getInfoDespNota(JsonObject rps, ResumoServicosEnotas resumo, boolean servDespNTrib) throws Exception {
        JsonObject servicoJson = servDespNTrib ? new JsonObject() : rps.getAsJsonObject("servico");

        servicoJson.addProperty("numeroItemDespesa", resumo.getNroItemDespesa());
        servicoJson.addProperty("descricaoDespesa", resumo.getDescDespesa());
        servicoJson.addProperty("dataDespesa", resumo.getDataDespesa().toString());
        servicoJson.addProperty("valorDespesa", resumo.getValorDespesa());
        return servicoJson;
    }

    /**
     * Single-service mode fills the template's servico object with LC116, federal tax amounts,
     * formatted CNAE, optional formaPagamentoFatura and the service place. Multi-service mode
     * builds a fresh object with unit value and quantity for the itens array. In Carazinho an
     * empty municipal code is sent as null; elsewhere a null code is sent as empty text.
     */
    private JsonObject getInfoServicoNota(JsonObject rps, ResumoServicosEnotas resumo, boolean permiteMultiplosServicos) throws Exception {
        if (!permiteMultiplosServicos && rps == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06226", new Exception("Erro Interno: O RPS de envio de Notas est nulo!"));
        }

        JsonObject servicoJson = permiteMultiplosServicos ? new JsonObject() : rps.getAsJsonObject("servico");
        servicoJson.addProperty("descricao", NFeUtils.removeCaracteresEspeciais(resumo.getDescricao()));
        servicoJson.addProperty("aliquotaIss", getAliquotaIss(resumo));
        servicoJson.addProperty("issRetidoFonte", resumo.isIssRetido());
        if (MunicipioIBGE.CARAZINHO.getValue() == this.codigoIbge.intValue()) {
            servicoJson.addProperty("codigoServicoMunicipio", StringUtils.getEmptyAsNull(resumo.getCodTribMun()));
        } else {
            servicoJson.addProperty("codigoServicoMunicipio", StringUtils.getNullAsEmpty(resumo.getCodTribMun()));
        }
        if (!permiteMultiplosServicos) {
            servicoJson.addProperty("descricaoServicoMunicipio", NFeUtils.removeCaracteresEspeciais(resumo.getDescricaoServicos()));
        }

        if (permiteMultiplosServicos) {
            servicoJson.addProperty("valorUnitario", resumo.getValorUnitario());
            servicoJson.addProperty("quantidade", resumo.getQuantidade());
        } else {
            servicoJson.addProperty("itemListaServicoLC116", getItemListaServicoLC116(resumo));
            servicoJson.addProperty("valorCofins", resumo.getValorCOFINS());
            servicoJson.addProperty("valorCsll", resumo.getValorCSLL());
            servicoJson.addProperty("valorInss", resumo.getValorINSS());
            servicoJson.addProperty("valorIr", resumo.getValorIRF());
            servicoJson.addProperty("valorPis", resumo.getValorPIS());
        }

        if (!permiteMultiplosServicos) {
            // A CNAE of "0" is treated as missing and sent as null instead of being formatted.
            servicoJson.addProperty("cnae", getFormatedCnae(resumo.getCnae().equals("0") ? null : resumo.getCnae()));
            if (podeIncluirFormaPagamentoFatura()) {
                servicoJson.addProperty("formaPagamentoFatura", cabVO.asString("TipoNegociacao.DESCRTIPVENDA"));
            }

            // CODCIDPREST is used when it is positive or when the metadata already sent a service
            // city; otherwise the header CODCID is used. A result of 0 or less sends no UF or
            // municipality, and a positive one is read as a Cidade record.
            int codCidPrest = (cabVO.asInt("CODCIDPREST") > 0 || this.utilizaCidPrestMetadados) ? cabVO.asInt("CODCIDPREST") : cabVO.asInt("CODCID");
            if (codCidPrest > 0) {
                DynamicVO cidadePrestacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", BigDecimal.valueOf(codCidPrest));
                servicoJson.addProperty("ufPrestacaoServico", cidadePrestacaoVO.asString("UnidadeFederativa.UF"));
                servicoJson.addProperty("municipioPrestacaoServico", getRegular(cidadePrestacaoVO.asString("NOMECID")));
            }
        }

        // With both city flags on, the raw unformatted CNAE is sent in either mode, replacing the
        // value set above.
        if (cabVO.asBoolean("Empresa.Cidade.GERCNAEMULTJSON") && cabVO.asBoolean("Empresa.Cidade.ENVITENSSEPJSON")) {
            servicoJson.addProperty("cnae", resumo.getCnae());
        }

        return servicoJson;
    }

    /**
     * Metadata item for cities that send items separately; unlike the multi-service block it
     * carries LC116 and deductions, with Mafra zeros sent as null.
     */
    private JsonObject getInfoMetadadoItemServicoNota(ResumoServicosEnotas resumo) throws Exception {
        JsonObject servicoJson = new JsonObject();
        servicoJson.addProperty("descricao", NFeUtils.removeCaracteresEspeciais(resumo.getDescricao()));
        servicoJson.addProperty("aliquotaIss", getAliquotaIss(resumo));
        servicoJson.addProperty("itemListaServicoLC116", getItemListaServicoLC116(resumo));
        servicoJson.addProperty("valorUnitario", resumo.getValorUnitario());
        servicoJson.addProperty("quantidade", resumo.getQuantidade());
        servicoJson.addProperty("deducoes", getZeroAsNullParaCidadeMafra(resumo.getDeducoesISS()));
        return servicoJson;
    }

    /**
     * Without the city's JSONSEMALIDENMUN flag the summary rate is always sent. With it, the
     * branches are tried in order: not retained with the destination outside the company city;
     * retained with the service city equal to the company city and the destination elsewhere (0);
     * retained with the destination elsewhere; equal cities (0); otherwise the rate only if a
     * distinct service city exists. With ISS not retained, company city 10, destination 20 and no
     * CODCIDPREST, the rate is sent.
     */
    private double getAliquotaIss(ResumoServicosEnotas resumo) {
        double aliquotaIss = 0;
        if (!empVO.asBoolean("Cidade.JSONSEMALIDENMUN")) {
            aliquotaIss = resumo.getAliquotaISS();
        } else if (!resumo.isIssRetido() && empVO.asInt("CODCID") != cabVO.asInt("CODCIDDESTINO")) {
            aliquotaIss = verificaCidadePrestacao() ? 0.0 : resumo.getAliquotaISS();
        } else if (validaCidadeDestinoDiferenteDaEmpresaPrestacao(
                BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("CODCIDPREST")),
                empVO.asInt("CODCID"), cabVO.asInt("CODCIDDESTINO"), resumo.isIssRetido())) {
            aliquotaIss = 0.0;
        } else if (resumo.isIssRetido() && (empVO.asInt("CODCID") != cabVO.asInt("CODCIDDESTINO"))) {
            aliquotaIss = resumo.getAliquotaISS();
        } else if (isCidadesIguais(empVO.asInt("CODCID"), cabVO.asInt("CODCIDDESTINO"),
                BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("CODCIDPREST")))) {
            aliquotaIss = 0.0;
        } else {
            aliquotaIss = verificaCidadePrestacao() ? resumo.getAliquotaISS() : 0.0;
        }
        return aliquotaIss;
    }

    /**
     * Returns true only when the company IBGE code exactly equals one of the ";"-separated
     * entries; an empty parameter gives false.
     */
    private boolean podeIncluirFormaPagamentoFatura() {
        boolean podeIncluirFormaPagamento = false;
        if (StringUtils.isNotEmpty(codCidFormPagFatura)) {
            for (String codCid : codCidFormPagFatura.split(";")) {
                if (codCid.equals(codigoIbge.toString())) {
                    podeIncluirFormaPagamento = true;
                    break;
                }
            }
        }
        return podeIncluirFormaPagamento;
    }

    /**
     * Precedence runs from the city mask, to no formatting (raw item, empty becomes null), to
     * leading-zero removal (left-pad to 4, mask "##.##", trim), to the default (zero-pad to 4 and
     * mask, where "0" gives null). The result may then be replaced from the conversion map:
     * company 100 with item "07.01" looks up the key "100-07.01".
     */
    private String getItemListaServicoLC116(ResumoServicosEnotas resumo) {
        String itemListaServicoLC116 = null;

        if(StringUtils.isNotEmpty(mascaraLC116)) {
            itemListaServicoLC116 = NfseUtils.formatarMascaraLC116(resumo.getItemLista(), mascaraLC116);
        }
        else if (ehRemoverFormatacaoLC116()) {
            itemListaServicoLC116 = StringUtils.getEmptyAsNull(resumo.getItemLista());
        } else if (ehRemoverZeroEsquerdaLC116()) {
            itemListaServicoLC116 = StringUtils.padl(resumo.getItemLista(), 4);
            itemListaServicoLC116 = stringFormat.format(itemListaServicoLC116, "##.##").trim();
        } else {
            itemListaServicoLC116 = resumo.getItemLista().equals("0") ? null : stringFormat.format(StringUtils.stringZero(resumo.getItemLista(), 4), "##.##");
        }

        // Converte o item LC116 conforme o mapeamento do parâmetro, buscando pela chave "codigoIBGE-item"
        if (itemListaServicoLC116 != null && paramListConversaoLC116.size() > 0 && !BigDecimalUtil.isNullOrZero(codigoIbge)) {
            String itemServicoLC116Convertido = paramListConversaoLC116.get(BigDecimalUtil.getValueOrZero(codigoIbge)
                    .toString().concat("-").concat(itemListaServicoLC116));
            if (itemServicoLC116Convertido != null) itemListaServicoLC116 = itemServicoLC116Convertido;
        }
        return itemListaServicoLC116;
    }

    /**
     * With the city's CNAEFULLNFSE flag on, the CNAE is left-padded with zeros to 7 characters and
     * separators are inserted: "6201501" gives "6201-5/01" and "620150" gives "0620-1/50". A null
     * input, the flag off or any exception returns the value unchanged.
     */
    private String getFormatedCnae(String cnae) {
        try {
            if (!empVO.asBoolean("Cidade.CNAEFULLNFSE") || cnae == null) {
                return cnae;
            }

            while (cnae.length() < 7) {
                cnae = "0" + cnae;
            }

            StringBuilder cnaeFull = new StringBuilder(cnae);
            cnaeFull.insert(4, "-");
            cnaeFull.insert(6, "/");

            return cnaeFull.toString();
        } catch (Exception e) {
            return cnae;
        }
    }

    /**
     * A company code of 0 gives false. An empty NOFORMATLC116 falls back to a built-in list of
     * five cities; otherwise StringUtils.toBoolean of the setting decides.
     */
    private boolean ehRemoverFormatacaoLC116() {
        if (BigDecimalUtil.isNullOrZero(codigoIbge)) {
            return false;
        }

        if (StringUtils.isEmpty(this.isNotFormatLC116)) {
            ArrayList<String> municipiosParaRemover = new ArrayList<>(Arrays.asList(IBGE_PONTA_GROSSA.toString(), IBGE_RIO_DAS_OSTRAS.toString(), IBGE_DUQUE_DE_CAXIAS.toString(),
                    IBGE_SANTANA_PARNAIBA.toString(), IBGE_RIBEIRAO_PRETO.toString()));
            return municipiosParaRemover.contains(codigoIbge.toString());
        } else {
            return StringUtils.toBoolean(this.isNotFormatLC116);
        }
    }

    /**
     * The same pattern applies here: a company code of 0 gives false, an empty setting makes only
     * Araraquara true, and otherwise the setting decides.
     */
    private boolean ehRemoverZeroEsquerdaLC116() {
        if (BigDecimalUtil.isNullOrZero(codigoIbge)) {
            return false;
        }

        if (StringUtils.isEmpty(this.removeZeroEsquerdaLC116)) {
            return codigoIbge.compareTo(IBGE_ARARAQUARA) == 0;
        } else {
            return StringUtils.toBoolean(this.removeZeroEsquerdaLC116);
        }
    }

    /**
     * A null negotiation date, or one equal to today at midnight, is replaced by the current time;
     * any other DTNEG is returned unchanged.
     */
    private Timestamp getDataCompetencia(final Timestamp dtNegociacao) throws Exception {
        if (dtNegociacao == null || TimeUtils.clearTime(TimeUtils.getNow()).compareTo(dtNegociacao) == 0) {
            return TimeUtils.getNow();
        }

        return dtNegociacao;
    }

    /**
     * Capitalizes the first letter of each space-separated word and lowercases the rest, so that
     * repeated spaces collapse: "ABC  DEF" gives "Abc Def". Null or empty input gives "".
     */
    private String getRegular(String nome) {
        StringBuilder nomeRegular = new StringBuilder();
        if (StringUtils.isNotEmpty(nome)) {
            for (String value : nome.split(" ")) {
                if (value.length() == 0) {
                    continue;
                }
                nomeRegular.append(String.valueOf(value.charAt(0)).toUpperCase());
                nomeRegular.append(value.substring(1, value.length()).toLowerCase());
                nomeRegular.append(" ");
            }
        }

        return nomeRegular.toString().trim();
    }

    /**
     * vo is the partner; its city's country code is compared with the Brazil parameter, and a
     * parameter of 0 never marks a partner as foreign.
     */
    private boolean ehPaisEstrangeiro(DynamicVO vo) {
        return this.paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL;
    }

    /**
     * Replaces ";" with "," only when the company city is in the comma-separated parameter; empty
     * or null input is returned as given.
     */
    private String getEmailConvertido(String email) {
        if (StringUtils.isNotEmpty(email)) {
            if (!this.paramListMunicipioEmailSeparadoPorVirgula.isEmpty() && this.paramListMunicipioEmailSeparadoPorVirgula.contains(String.valueOf(empVO.asInt("Cidade.CODMUNFIS")))) {
                return email.replace(";", ",");
            }
        }

        return email;
    }

    /**
     * Applies only to a Barueri company. The service city is the header CODCID when positive,
     * otherwise the partner's city, and the result is true when its UF equals "EX" ignoring case.
     */
    private boolean isParceiroExtrangeiroParaBarueri() throws Exception{
        boolean isEmpresaDeBarueri = empVO.asBigDecimalOrZero("Cidade.CODMUNFIS").compareTo(IBGE_BARUERI) == 0;
        String ufPrestacao = "";

        if (isEmpresaDeBarueri){
            DynamicVO cidadePrestacaoVO;
            if (cabVO.asInt("CODCID") > 0){
                cidadePrestacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimal("CODCID"));
            } else {
                cidadePrestacaoVO = cabVO.asDymamicVO("Parceiro.Cidade");
            }
            ufPrestacao = cidadePrestacaoVO.asString("UnidadeFederativa.UF");
        }
        return isEmpresaDeBarueri && UF_EXTERIOR.equalsIgnoreCase(ufPrestacao);
    }

    /**
     * Maps the first four nature codes to "1" through "4" in every city. The next three become "5"
     * to "7" only in podeConverterNatureza cities. TRIBUTADO_FORA_NOVA_SANTA_RITA_RS becomes "N".
     * Any other value, including null, is returned unchanged.
     */
    private String converterNaturezaOperacaoExigibilidade(String codigo) {
        if (NaturezaOperacaoExigibilidade.EXIGIVEL.getCodigo().equals(codigo)) {
            return "1";
        } else if (NaturezaOperacaoExigibilidade.NAO_INCIDENCIA.getCodigo().equals(codigo)) {
            return "2";
        } else if (NaturezaOperacaoExigibilidade.ISENCAO.getCodigo().equals(codigo)) {
            return "3";
        } else if (NaturezaOperacaoExigibilidade.EXPORTACAO_DE_SERVICOS.getCodigo().equals(codigo)) {
            return "4";
        } else if (NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO.getCodigo().equals(codigo) && podeConverterNatureza()) {
            return "5";
        } else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL.getCodigo().equals(codigo) && podeConverterNatureza()) {
            return "6";
        } else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO.getCodigo().equals(codigo) && podeConverterNatureza()) {
            return "7";
        } else if (NaturezaOperacaoExigibilidade.TRIBUTADO_FORA_NOVA_SANTA_RITA_RS.getCodigo().equals(codigo)) {
            return "N";
        } else {
            return codigo;
        }
    }

    /**
     * An empty CODNATOPERISS becomes null, which the converter returns unchanged.
     */
    private String getNaturezaOperacaoExigivel() throws Exception {
        return converterNaturezaOperacaoExigibilidade(StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS")));
    }

    /**
     * A new formatter is built on each call. With the flag on, the time is rendered in GMT;
     * otherwise it uses the JVM default time zone, and in both cases the pattern ends in a literal
     * Z.
     */
    private String handleDateTimezoneZero(boolean converterParaFusoHorarioZero, Timestamp data) {
        DateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        if (converterParaFusoHorarioZero) {
            yyyymmdd.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return yyyymmdd.format(data);
    }

    /**
     * Returns true only for the twelve listed city constants, compared with the company IBGE code
     * as text.
     */
    private boolean podeConverterNatureza() {
        ArrayList<String> municipiosParaConversao = new ArrayList<>(Arrays.asList(IBGE_AGUA_BOA.toString(), IBGE_BARRA_DO_GARCAS.toString(), IBGE_GOIANIA.toString(), IBGE_IGARAPAVA.toString(),
                IBGE_JOAO_PESSOA.toString(), IBGE_MARINGA.toString(), IBGE_NOVA_LIMA.toString(), IBGE_PELOTAS.toString(), IBGE_VERANOPOLIS.toString(),
                IBGE_VILA_VELHA.toString(), IBGE_VITORIA.toString(), IBGE_VIAMAO.toString()));
        return municipiosParaConversao.contains(codigoIbge.toString());
    }

    /**
     * Only in Mafra is a zero amount returned as null, which Gson writes as a JSON null; any other
     * value, including zero elsewhere, is boxed unchanged.
     */
    private Double getZeroAsNullParaCidadeMafra(double valor) {
        boolean isCidadeMafra = codigoIbge.compareTo(IBGE_MAFRA) == 0;
        if (isCidadeMafra && valor == 0) {
            return null;
        }
        return valor;
    }
}
