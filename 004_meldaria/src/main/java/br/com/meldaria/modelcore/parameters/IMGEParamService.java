package br.com.meldaria.modelcore.parameters;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Obtêm valores de parâmetros do sistema, tanto da TSIPAR quanto os parâmetros cadastrados via interface
 *
 */
public interface IMGEParamService {

    /**
     * Retorna a lista de nomenclaturas de parâmetros padrão
     * Ex.: mge.core.habilita.tela.html5
     * @return Nomenclaturas de parâmetros padronizadas
     */
    Collection<String> getDefaultParams();

    /**
     * Obtêm o valor de um parâmetro específico contido na <b>TSIPAR</b> e seu tipo é resolvido a partir da propria metainformação contida na TSIPAR
     * @param nomePar Nome do parâmetro na <b>TSIPAR</b>
     * @param codUsuario Código do usuario onde deseja-se aplicar o parâmetro
     * @return Valor associado nativo do parâmetro obtido, ou nulo se não encontrado (Note que deve ser feito o casting obrigatório para evitar ClassCast Exception)
     * @throws Exception Se ocorrer algum erro interno na aplicação
     */
    Object getValorTSIPAR(String nomePar, BigDecimal codUsuario) throws Exception;

    /**
     * Obtêm o valor de um parâmetro específico contido na <b>TSIPAR</b> e tipo a ser resolvido explicitamente conforme interpretado pelo método
     * @param nomePar Nome do parâmetro na <b>TSIPAR</b>
     * @param codUsuario Código do usuario onde deseja-se aplicar o parâmetro
     * @param tipo Tipo explicito do parâmetro onde pode ser um dos itens: <b>DATA, TEXTO, INTEIRO, NUMDEC ou LOGICO</b>
     * @return Valor associado nativo do parâmetro obtido, ou nulo se não encontrado (Note que deve ser feito o casting obrigatório para evitar ClassCast Exception)
     * @throws Exception Se ocorrer algum erro interno na aplicação
     */
    Object getValorTSIPAR(String nomePar, BigDecimal codUsuario, String tipo) throws Exception;

    /**
     * Método genérico que permite consultar parâmetros obtendo o valor nativo a partir da fonte de valores resolvido internamente
     * @param parametros Coleção de parâmetros que serão resolvidos
     * @return Mapa de valores associados aos respectivos parâmetros chaveados conforme a entrada
     */
    Map<String, Object> fetchParameters(Collection<String> parametros);

    /**
     * Mesmo funcionamento de {@link IMGEParamService#fetchParameters(Collection)} com a diferença que todos os valores associados encontrados serão codificados em uma chave String
     * onde havendo mais de um valor eles serão separados através do token __;__, no qual pode ser decodificado no formato de Mapa resultante contido em {@link IMGEParamService#resolveParametersFormatted(Collection)}
     * @param parametros Coleção de parâmetros que serão resolvidos
     * @return Todos os valores encontrados para a entrada de parâmetros transformados em um único valor correspondente associado em uma chave String
     */
    String resolveParametersAsEncoded(Collection<String> parametros);

    /**
     * Mesmo funcionamento de  {@link IMGEParamService#fetchParameters(Collection)} porém retornando num formato intermediário String
     * @param parametros Coleção de parâmetros que serão resolvidos
     * @return Mapa contendo as chaves correspondentes aos parâmetros e o valor associado convertido no formato de texto correspondente
     */
    Map<String, String> resolveParametersFormatted(Collection<String> parametros);

    /**
     * @return Obtêm a instância de {@link MGEParamService}
     */
    static IMGEParamService get(){
        return new MGEParamService();
    }
}
