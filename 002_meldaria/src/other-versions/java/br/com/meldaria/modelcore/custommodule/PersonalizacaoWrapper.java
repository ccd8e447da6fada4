/*
 * Invocation handler for dynamic proxies: it wraps a customization object so each forwarded call
 * runs with a Stamper on the inheritable thread local and is recorded through
 * CustomizationTelemetry. Constructors chain down to the three-argument one, which rejects a null
 * delegator; the others add telemetry type, description, class name and parameter name. For
 * forwarded calls, invoke builds a telemetry id, calls the delegator, finishes telemetry with the
 * error flag and clears the thread-local stamper.
 */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetry;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.Stamper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class PersonalizacaoWrapper<T> implements InvocationHandler {

    private final T delegator;
    private final String appKey;
    private final String idPersonalizacao;
    private CustomizationTelemetryActionType type;
    private String descricaoDetalhada;
    private String className;
    private String parameterName;
    
    /**
     * The description is set after chaining, replacing the default built by the four-argument
     * constructor.
     */
    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao, CustomizationTelemetryActionType type,String descricaoDetalhada) throws DelegatorIsNullException{
    	this(delegator, appKey, idPersonalizacao, type);
    	this.descricaoDetalhada = descricaoDetalhada;
    }
 
    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao, String className, CustomizationTelemetryActionType type) throws DelegatorIsNullException {    	
    	this(delegator, appKey, idPersonalizacao, type);
    	this.className = className;
    }
    
    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao, String parameterName, String className, CustomizationTelemetryActionType type,String descricaoDetalhada) throws DelegatorIsNullException {
    	this(delegator, appKey, idPersonalizacao, type);
    	this.parameterName = parameterName;
    	this.className = className;
    	this.descricaoDetalhada = descricaoDetalhada;
    }

    /**
     * This default description from idPersonalizacao is kept only when no later constructor sets
     * descricaoDetalhada.
     */
    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao, CustomizationTelemetryActionType type) throws DelegatorIsNullException {
    	this(delegator, appKey, idPersonalizacao);
    	this.type = type;
    	this.descricaoDetalhada = "Evento java executado a partir da configuração do parâmetro :\n\n "  + idPersonalizacao; 
    }
 
    /**
     * A null delegator is registered under CORE_E07924 and thrown before any field is assigned.
     */
    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao) throws DelegatorIsNullException {
        if (delegator == null) {
            throw (DelegatorIsNullException) SKError.registry(
                    TSLevel.ERROR, "CORE_E07924", new DelegatorIsNullException()
            );
        }
        this.delegator = delegator;
        this.appKey = appKey;
        this.idPersonalizacao = idPersonalizacao;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Object response = null;

        String methodName = method.getName();

        // hashCode and equals are answered by proxy identity without touching the delegator or
        // telemetry. Every other method, toString included, is forwarded.
        if ("hashCode".equals(methodName)) {
            return System.identityHashCode(proxy);
        } else if ("equals".equals(methodName)) {
            return proxy == args[0];
        }
        
        CustomizationTelemetry telemetry = new CustomizationTelemetry();

        try {

            // Reuses a stamper already on the thread, if any, or creates a new one.
            if (StamperHelper.hasStamper()) {
                Stamper stamper;
                if ((stamper = (Stamper) ServiceContext.getInheritableThreadLocalStamper().get()) == null) {
                    stamper = new Stamper();
                }
                StamperHelper.setUpStamper(stamper, appKey, idPersonalizacao);
                ServiceContext.getInheritableThreadLocalStamper().set(stamper);
            }
            

            int indexOfAt = className.indexOf("@");
            String moduleId = null;
            
            if(indexOfAt > 0) {
            		moduleId = className.substring(0, indexOfAt+1);
            }        

            // After trimming, the first moduleId.length() characters are replaced with moduleId,
            // so the module prefix appears unchanged in the id.
            String trimmedValue = telemetry.trimFieldForId(type, 0, new String[]{ className,  (parameterName != null ? parameterName : "")});
            
            if(moduleId != null) {
            	trimmedValue = moduleId + trimmedValue.substring(moduleId.length());
            }
            
        	telemetry.init(this.getTelemetryId(trimmedValue), type, idPersonalizacao, descricaoDetalhada, null);
        	
            // Method.invoke wraps a delegator failure in InvocationTargetException. That wrapper
            // is what the catch block sees and rethrows after finish(true).
            response = method.invoke(delegator, args);
            telemetry.finish(false);
           
        } catch (Exception ex) {
        	telemetry.finish(true);
            throw ex;
        } finally {

            try {
                // Runs in finally, so the thread-local stamper is removed after every forwarded
                // call, even one that was already there before the call.
                ServiceContext.getInheritableThreadLocalStamper().remove();
            } catch (Exception ex) {}

        }

        return response;

    }
    
    private String getTelemetryId(String clazz) {
    	
    	return  parameterName != null ? parameterName + "|" + clazz : clazz;
    }
 
    public static class DelegatorIsNullException extends Exception {
        public DelegatorIsNullException() {
            super("O atributo 'delegator' nao deve ser nulo.");
        }
    }

}
