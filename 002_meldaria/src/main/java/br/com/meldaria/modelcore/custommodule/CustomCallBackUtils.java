package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cranberry.project.ASDXFev;

/**
 * Runs java-module callbacks named in parameter "call_back.<endpoint>". Its value is a
 * ";"-separated list of "moduleId@className" entries, and they run in list order.
 */
public class CustomCallBackUtils {
    /**
     * Telemetry text keyed by the parameter's key. Keys not listed here just get the generic
     * description.
     */
    private final static Map<String, String> callBackTelemetryMessages = new HashMap<>();

    static{
        callBackTelemetryMessages.put("CBACKCABAFT",        "after executados na inclusão/alteração do cabeçalho da nota ");
        callBackTelemetryMessages.put("CBACKCABBEF",        "before executados na inclusão/alteração do cabeçalho da nota ");
        callBackTelemetryMessages.put("CBACKCONFPORAFT",    "after executados na confirmação da nota gerando o lote de documentos eletronicos ");
        callBackTelemetryMessages.put("CBACKCONFPORBEF",    "after executados na inclusão/alteração do cabeçalho da nota ");
        callBackTelemetryMessages.put("CBACKPRCCONFAFT",    "after executados na confirmação da nota ");
        callBackTelemetryMessages.put("CBACKPRCCONFBEF",    "before executados na confirmação da nota ");
        callBackTelemetryMessages.put("CBACKPRCFATDOC",     "before executados no faturamento da nota ");
    }

    /**
     * Implementação base do callback para o Meldaria W. Permite que funcionalidades  executem callbacks registrando módulos java.
     * @param endPointName A chave para ser usada no ajuste parâmetro call_back.[chave].
     * @param data Array com o par de chaves e valor que será passado para o CallBack. Exemplo: {"Nunota",123,"CodTop",1000}
     * @return O valor de retorno quando o callback tem retorno. Caso o parâmetro do call_back não estiver ajustado, retorna null.
     */
    public static Object fire(String endPointName, Object[] data){
        // Null or empty data yields an empty map, never null.
        Map<String, Object> map = new HashMap<>();
        if (data != null && data.length > 0){
            // Reads alternating key, value pairs, so {"Nunota",123,"CodTop",1000} gives Nunota=123
            // and CodTop=1000. An odd length fails on the last key, a non-String key fails the
            // cast, and a repeated key keeps the later value.
            for (int i = 0; i < data.length; i += 2){
                map.put((String) data[i], data[i + 1]);
            }
        }
        return fire(endPointName, map);
    }

    /**
     * Implementação base do callback para o Meldaria W. Permite que funcionalidades  executem callbacks registrando módulos java.
     * @param endPointName A chave para ser usada no ajuste parâmetro call_back.[chave].
     * @param data Mapa de chave e valor que será passado para o CallBack.
     * @return O valor de retorno quando o callback tem retorno. Caso o parâmetro do call_back não estiver ajustado, retorna null.
     */
    public static Object fire(String endPointName, Map<String, Object> data){
        try{
            String paramName = "call_back." + endPointName;

            String param = MGECoreParameter.getParameterAsString(paramName);

            // An unset or empty parameter returns null before any session is opened or module
            // loaded.
            if (!StringUtils.isNotEmpty(param)){
                return null;
            }

            String key = "";

            // The session is only used to read the key and domain. try-with-resources closes it
            // before any callback runs.
            try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper()){
                jdbc.openSession();
                key = MGECoreParameter.getParameterInfo(paramName).getKey();
                String domain = jdbc.buildScriptDomain();
                ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.rule, domain);
                // A key not accepted for this domain stops everything before a module is loaded.
                // The SafeException is then wrapped by the outer catch.
                if (!auth.is(key)){
                    throw (SafeException) SKError.registry(
                            TSLevel.ERROR, "CORE_E07912", new SafeException(
                                    "Esta regra de negócio exige autorização pelo administrador do sistema! \n\n Código da regra: " +
                                            key + " \n Base: " + domain
                            )
                    );
                }
            }

            Collection<ICustomCallBack> lst = buildCallBacks(key, param);

            Object r = null;

            // Every callback runs, but only the last return value is returned. An exception stops
            // the rest, and an empty list returns null.
            for (ICustomCallBack cb : lst){
                r = cb.call(endPointName, data);
            }

            return r;
        } catch (Exception e){
            // Every failure, including the authorization SafeException and class-loading errors,
            // reaches callers as IllegalStateException.
            throw (IllegalStateException) SKError.registry(
                    TSLevel.ERROR, "CORE_E05913", new IllegalStateException(e)
            );
        }
    }

    private static Collection<ICustomCallBack> buildCallBacks(String chave, String param) throws Exception{
        Collection<ICustomCallBack> lst = new ArrayList<>();
        for (String moduleConfig : param.split(";")){
            if (StringUtils.isNotEmpty(moduleConfig) && moduleConfig.indexOf("@") > -1){
                String[] vItem = moduleConfig.split("@");
                String strModuleID = vItem[0];
                String className = vItem[1];             
                String descricaoDetalheFormatada = getDescricaoDetalheFormatada(chave,className);
                try{
                    // A null class skips the entry without error.
                    Class clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(),BigDecimalUtil.valueOf(strModuleID), className);

                    if (clazz != null){
                        ICustomCallBack callBackProxy = (ICustomCallBack) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),new Class[]{ICustomCallBack.class},
                            new PersonalizacaoWrapper((ICustomCallBack) clazz.newInstance(),"stamper.callback.app",String.format("%s{%s}", chave, moduleConfig), chave, moduleConfig,CustomizationTelemetryActionType.CALLBACK, descricaoDetalheFormatada));

                        lst.add(callBackProxy);
                    }
                } catch (ClassNotFoundException e){
                    // Aborts building the remaining entries. The message names the class and
                    // module.
                    throw (Exception) SKError.registry(
                            TSLevel.ERROR, "CORE_E06556", new Exception(String.format("CustomCallBack: Não foi possível carregar a classe (%s) do módulo java %s", className, strModuleID)));
                }
            }
        }

        return lst;
    }
    
    /**
     * Gives "Eventos java do tipo " + known message + "a partir da configuração do parâmetro " +
     * key + ": \n\n" + entry. Unknown keys omit the middle part.
     */
    private static String getDescricaoDetalheFormatada(String chave, String nomeClasses) {
	  	StringBuilder detalhe = new StringBuilder("Eventos java do tipo ");
	  	String msg = callBackTelemetryMessages.get(chave);
	  	if(msg != null) 
	  		detalhe.append(msg);
     	detalhe.append("a partir da configuração do parâmetro ");
        detalhe.append(chave).append(": \n\n").append(nomeClasses);
        return detalhe.toString();
    }
}
