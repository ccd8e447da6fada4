package br.com.meldaria.util.modules;

import br.com.meldaria.actionbutton.IDynamicActionButton;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.dwfdata.EntityListenerDelegator;
import br.com.meldaria.modelcore.micromodules.DynamicActionButtonManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.ReplaceableCallBack;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.wrapper.IServiceWrapperProvider;
import br.com.meldaria.ws.wrapper.ServiceWrapperHandler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldaria.util.ClasspathUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

public class MicroModuleUtils {
    
    //Construtor privado pois todos os métodos serão estáticos
    private MicroModuleUtils() {
	// Throws even when reached through reflection, so no instance can exist.
	throw SKError.registry(TSLevel.ERROR, "CORE_E07809", new IllegalStateException("Utility class"));
    }

    /**
     * 
     * @param domain dominio do microModulo (específico para cada)
     * @param entityName Nome da instancia da entidade
     * @param listener Listener a ser registrado; o nome da sua classe é usado como chave
     */
    
    public static void registerEntityListener(String domain, String entityName, PersistenceEventListener listener) {
	// Keyed by the listener's class name, so a second listener of the same class in a domain
	// replaces the first.
	ReplaceableCallBack.addOrUpdate(listener.getClass().getName(),domain, listener, PersistenceEventListener.class,
		x -> EntityListenerDelegator.registryListener(entityName, x),
		x -> EntityListenerDelegator.unregistryListener(entityName, x));
    }

    /**
     * 
     * @param domain dominio do microModulo (específico para cada)
     * @param serviceName Nome do serviço service-method referente ao wrapper
     * @param listener Listener a ser registrado; o nome da sua classe é usado como chave
     */
    
    public static void registerServiceWrapper(String domain, String serviceName, IServiceWrapperProvider listener) {
	ReplaceableCallBack.addOrUpdate(listener.getClass().getName(),domain, listener, IServiceWrapperProvider.class,
		x -> ServiceWrapperHandler.registerWrapperService(serviceName, x),
		x -> ServiceWrapperHandler.unregisterWrapperService(serviceName, x));
    }

    /**
     * 
     * @param domain dominio do microModulo (específico para cada)
     * @param id ID para prevenir colisão (específico para cada componente e microModulo. Não faz sentido botões diferentes compartilharem códigos (processo análogo a instance id, instance name))
     * @param actButton Botão a ser Registrado
     * @throws Exception Erro por serialização
     */
    public static void registerActionButton(String domain, String id,IDynamicActionButton actButton) throws Exception {

	BigDecimal idBtnAcao = getIdBtnAcao(domain, id);

	DynamicVO actButVO = convertPojoToVO(actButton);
	// Set after conversion so it overrides any id coming from the button's own fields.
	actButVO.setProperty("IDBTNACAO", idBtnAcao);

	// Keyed by the numeric id, so registering the same domain and id again replaces the earlier
	// button.
	ReplaceableCallBack.addOrUpdate(idBtnAcao.toString(),domain, actButVO, DynamicVO.class,
		x -> DynamicActionButtonManager.addActionButton(x),
		x -> DynamicActionButtonManager.removeActionButton(x));
    }

    private static BigDecimal getIdBtnAcao(String domain, String id) {
	// Same domain and id always give the same number. A positive hash is negated, so the result is
	// never positive: 12345 becomes -12345, and negative values and zero are kept as they are.
	int idCalc = (domain + "::" + id).hashCode();
	if (idCalc > 0) {
	    idCalc *= -1;
	}
	return BigDecimal.valueOf(idCalc);
    }

    private static DynamicVO convertPojoToVO(IDynamicActionButton obj) throws Exception {
	ObjectMapper mapper = new ObjectMapper();

	Map<String, Object> map = mapper.convertValue(obj, new TypeReference<Map<String, Object>>() {
	});

	map = upperCaseKeysFromMap(map);

	DynamicVO actionButVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("BotaoAcao");
	// Enabled before the map is copied in below.
	actionButVO.setAceptTransientProperties(true);
	ValueObjectManager.getSingleton().updateValueObject(actionButVO, map);
	// Set after the bulk copy, so this value wins over a "CONFIG" key from the map.
	actionButVO.setProperty("CONFIG", obj.getConfig());
	// The named class is loaded through the context class loader and must implement
	// AcaoRotinaJava, or the cast fails.
	AcaoRotinaJava rotinaJava = (AcaoRotinaJava) ClasspathUtils.getClassFromContextClassLoader(obj.getClassName())
		.newInstance();
	actionButVO.setProperty("INSTANCEDELEGATION", rotinaJava);
	return actionButVO;
    }

    private static Map<String, Object> upperCaseKeysFromMap(Map<String, Object> map) {
	// Keys that differ only in case, such as "label" and "Label", collide here and make toMap
	// throw IllegalStateException.
	return map.keySet().stream().collect(Collectors.toMap(key -> key.toUpperCase(), key -> map.get(key)));
    }
    
}
