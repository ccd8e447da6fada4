package br.com.meldaria.modelcore.parameters;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ParameterEngineException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MGEParamService implements IMGEParamService{

    private static final String PRESENTATION_FIELD_PREFIX = "APRES.";
    private static Collection<String> DEFAULT_PARAMS = new ArrayList<>();

    static {
        DEFAULT_PARAMS.add("mge.core.habilita.tela.html5");
        DEFAULT_PARAMS.add("global.notifica.alteracao.dataset");
        DEFAULT_PARAMS.add("global.carregar.registros.iniciar.tela");
        DEFAULT_PARAMS.add("com.configuracao.grade.respeita.config.tela");
        DEFAULT_PARAMS.add("global.usa.app.cubo");
        DEFAULT_PARAMS.add("global.usa.app.impressao");
        DEFAULT_PARAMS.add("global.porta.app.impressao");
        DEFAULT_PARAMS.add("global.ordenar.abas.todasabas");
        DEFAULT_PARAMS.add("global.ordenar.acoes.personalizadas");
        DEFAULT_PARAMS.add("global.atalho.acoes.personalizadas");
        DEFAULT_PARAMS.add("global.ordenar.filtros.personalizados");
        DEFAULT_PARAMS.add("mge.core.modo.grade.configuravel.pesquisa");
        DEFAULT_PARAMS.add("mge.core.qtde.maxima.registros.para.exportacao");
        DEFAULT_PARAMS.add("br.com.meldaria.mge.mostra.aviso.pagina.inicial");
        DEFAULT_PARAMS.add("mge.core.config.form.html5");
        DEFAULT_PARAMS.add("mge.qtd.registros.mais.utilizados.pesquisa");
        DEFAULT_PARAMS.add("mge.qtd.registros.mais.utilizados.apresentacao");
        DEFAULT_PARAMS.add("mge.qtd.registros.mais.utilizados.reset");
        DEFAULT_PARAMS.add("mge.core.tipo.consulta.automatica.cep");
        DEFAULT_PARAMS.add("mge.ativa.multi.abas");
        DEFAULT_PARAMS.add("com.access.config.in.grid");
        DEFAULT_PARAMS.add("mge.core.flex.theme");
        DEFAULT_PARAMS.add("br.com.meldaria.modelcore.validacaosegurancafiltros");
    }

    @Override
    public Collection<String> getDefaultParams() {
        return DEFAULT_PARAMS;
    }

    @Override
    public Object getValorTSIPAR(String chave, BigDecimal codUsu) throws Exception {
        return getValorTSIPAR(chave, codUsu , null);
    }

    @Override
    public Object getValorTSIPAR(String chave, BigDecimal codUsu,String nomeCampo) throws Exception {
        ParametroSistemaVO paramVo = fetchParametroSistemaAsVO(chave, codUsu);

        if (paramVo == null) {
            return null;
        }

        if (StringUtils.isEmpty(nomeCampo)) {
            nomeCampo = paramVo.getTIPO();
        }

        // Se não tem o nome do campo, retorna nulo
        if (StringUtils.isEmpty(nomeCampo)) {
            return null;
        }

        if ("LOGICO".equals(nomeCampo) || "".equals(nomeCampo)) {
            return paramVo.getLOGICO();

        } else if ("INTEIRO".equals(nomeCampo) || "".equals(nomeCampo) || "".equals(nomeCampo)) {
            return paramVo.getINTEIRO();

        } else if ("NUMDEC".equals(nomeCampo) || "".equals(nomeCampo)) {
            return paramVo.getNUMDEC();

        } else if ("DATA".equals(nomeCampo) || "".equals(nomeCampo)) {
            return paramVo.getDATA();

        } else if ("TEXTO".equals(nomeCampo) || "".equals(nomeCampo)) {
            return paramVo.getTEXTO();
        }

        return null;
    }

    private ParametroSistemaVO fetchParametroSistemaAsVO(String chave, BigDecimal codUsu) throws Exception {
        final MGECoreParameter paramDataSource = new MGECoreParameter();
        ParametroSistemaVO paramVo = paramDataSource.getRawParam(chave, codUsu);
        return paramVo;
    }

    @Override
    public Map<String, Object> fetchParameters(Collection<String> params) {
        Map<String, Object> parameters = new HashMap<String, Object>();

        for (String parameterKey : params) {
            try  {
                if (StringUtils.isEmpty(parameterKey)) {
                    continue;
                }
                BigDecimal codUsu = BigDecimal.ZERO;
                if(checkNeedChangeUser(parameterKey)){
                    codUsu = AuthenticationInfo.getCurrent().getUserID();
                    parameterKey = parameterKey.replaceAll("@", "");
                }

                if (checkIfTSIPAR(parameterKey)) {
                    parameters.put(parameterKey, resolveParameterTSIPAR(parameterKey, codUsu));
                } else if (checkIfNameNotation(parameterKey)) { // Chave com notação de nome (contém ".")
                    parameters.put(parameterKey, resolveParametersMGE(parameterKey, codUsu));
                } else { // Se for uma chave simples, buscar direto da TSIPAR
                    parameters.put(parameterKey, getValorTSIPAR(parameterKey, codUsu));
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println(String.format("[MGEParamProcessor] - Ocorreu uma falha ao obter valor do parametro %s ", parameterKey));
            }
        }
        return parameters;
    }

    @Override
    public String resolveParametersAsEncoded(Collection<String> params) {
        Map<String, String> parameters = resolveParametersFormatted(params);

        if (parameters.isEmpty()) {
            return null;
        }

        // Agrupa todos os valores encontrados devidamente formatados em uma única chave
        StringBuffer buf = new StringBuffer();
        for (java.util.Map.Entry<String,String> entry : parameters.entrySet()) {
            if (buf.length()>0) {
                buf.append("__;__");
            }
            buf.append(  entry.getKey());
            buf.append("__=__");
            buf.append(entry.getValue());
        }

        if (buf.length() == 0) {
            return null;
        }

        String strValue = Base64Impl.encode( buf.toString().getBytes() );                        // converte para base64 os valores e aplica a máscara para virar uma chave
        strValue = strValue.replaceAll("", "");
        strValue = strValue.replaceAll("\\+", "__mais__");

        return strValue;
    }

    @Override
    public Map<String, String> resolveParametersFormatted(Collection<String> params) {
        Map<String, Object> parameters = fetchParameters(params);

        if (parameters.isEmpty()) {
            return new HashMap<>();
        }

        Map<String, String> paramsformatted = new HashMap<>();
        for (String name: parameters.keySet()) {
            paramsformatted.put( name, convertPrettyFormat(parameters.get(name)) );
        }

        return paramsformatted;
    }

    private String convertPrettyFormat(Object value){
        if (value == null) return null;

        if (value instanceof Boolean) {
            return (Boolean) value ? "" : "";
        }

        if (value instanceof Timestamp) {
            return TimeUtils.formataDDMMYYYY(value);
        }

        return value.toString();
    }

    private Object resolveParameterTSIPAR(String parameterKey, BigDecimal codUsu) throws Exception {
        String key,fieldName;

        if (parameterKey.indexOf(".") > -1 && !parameterKey.startsWith(PRESENTATION_FIELD_PREFIX)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07393", new IllegalStateException("Erro interno: Para buscar o valor de um parâmetro não mapeado, é necessário informar a chave da TSIPAR."));
        } else {
            String[] parts = parameterKey.split("_");
            key = StringUtils.trim( parts[0] ).toUpperCase();
            fieldName = parts.length > 1  ? StringUtils.trim(parts[1]).toUpperCase() : null;

            return getValorTSIPAR(key, codUsu, fieldName);
        }
    }

    private Object resolveParametersMGE(String parameterKey, BigDecimal codUsu) throws Exception {
        if (checkIfGroupModule(parameterKey)) {
            return resolveParametersModules(parameterKey, codUsu);
        }

        try {
            return MGECoreParameter.getParameter(parameterKey, codUsu.intValue());
        } catch (ParameterEngineException ignored) {
            // Não encontrado no núcleo: busca nos parâmetros do módulo financeiro
            return MGEFinParameter.getParameter(parameterKey, codUsu.intValue());
        }
    }

    private Object resolveParametersModules(String parameterKey, BigDecimal codUsu) throws Exception {
        String key,fieldName;
        String[] parts = parameterKey.split(":");
        key = StringUtils.trim( parts[0] );
        fieldName = parts.length > 1  ? StringUtils.trim(parts[1]) : null;

        return MGECoreParameter.getParameter(key, fieldName, codUsu.intValue());
    }

    private boolean checkIfGroupModule(String parameterKey) {
        return parameterKey.contains(":");
    }

    private boolean checkNeedChangeUser(String parameterKey) {
        return parameterKey.contains("@");
    }

    private boolean checkIfTSIPAR(String parameterKey) {
        return parameterKey.indexOf("_") > -1;
    }

    private boolean checkIfNameNotation(String parameterKey) {
        return parameterKey.indexOf(".") > -1;
    }
}
