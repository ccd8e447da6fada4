/*
 * Wraps a delegate object behind a Java dynamic proxy and surrounds every forwarded call with
 * customization telemetry and thread-local stamper setup. All constructors chain down to the
 * three-argument one, which rejects a null delegate before any field is set. The others then fill
 * in the telemetry type, class name, parameter name and description that invoke reads. In invoke,
 * hashCode and equals are answered by proxy identity without reaching the delegate. Any other call
 * prepares the stamper, builds a telemetry id, starts telemetry, calls the delegate, closes
 * telemetry with a failure flag, and finally clears the thread's stamper.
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
    /**
     * The following fields are not final because the chained constructors assign them after the
     * base constructor has run.
     */
    private CustomizationTelemetryActionType type;
    private String descricaoDetalhada;
    private String className;
    private String parameterName;

    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao,
        CustomizationTelemetryActionType type, String descricaoDetalhada) throws PersonalizacaoWrapper.DelegatorIsNullException {
        // The four-argument constructor first sets a default description, which is then
        // overwritten here.
        this(delegator, appKey, idPersonalizacao, type);
        this.descricaoDetalhada = descricaoDetalhada;
    }

    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao,
        String className, CustomizationTelemetryActionType type) throws PersonalizacaoWrapper.DelegatorIsNullException {
        this(delegator, appKey, idPersonalizacao, type);
        // Here the default description built from idPersonalizacao is kept.
        this.className = className;
    }

    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao, String parameterName, String className,
        CustomizationTelemetryActionType type, String descricaoDetalhada) throws PersonalizacaoWrapper.DelegatorIsNullException {
        this(delegator, appKey, idPersonalizacao, type);
        this.parameterName = parameterName;
        this.className = className;
        this.descricaoDetalhada = descricaoDetalhada;
    }

    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao,
        CustomizationTelemetryActionType type) throws PersonalizacaoWrapper.DelegatorIsNullException {
        this(delegator, appKey, idPersonalizacao);
        this.type = type;
        // This is the default description, used whenever a caller does not pass its own.
        this.descricaoDetalhada = "Evento java executado a partir da configuração do parâmetro :\n\n " + idPersonalizacao;
    }

    public PersonalizacaoWrapper(T delegator, String appKey, String idPersonalizacao) throws PersonalizacaoWrapper.DelegatorIsNullException {
        if (delegator == null) {
            // The object returned by SKError.registry, registered under code CORE_E07924, is what
            // gets thrown, so the cast requires registry to return the exception it was given.
            throw (PersonalizacaoWrapper.DelegatorIsNullException)SKError.registry(TSLevel.ERROR,
                "CORE_E07924", new PersonalizacaoWrapper.DelegatorIsNullException());
        } else {
            this.delegator = delegator;
            this.appKey = appKey;
            this.idPersonalizacao = idPersonalizacao;
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object response = null;
        String methodName = method.getName();
        if ("hashCode".equals(methodName)) {
            return System.identityHashCode(proxy);
        } else if ("equals".equals(methodName)) {
            // Equality is reference identity with the first argument, matching the identity hash
            // above.
            return proxy == args[0];
        } else {
            CustomizationTelemetry telemetry = new CustomizationTelemetry();

            try {
                if (StamperHelper.hasStamper()) {
                    // The current stamper is reused, or a new one is created. It is stored back so
                    // that code run by the delegate on this thread, and any child threads it
                    // creates, can see it.
                    Stamper stamper = (Stamper)ServiceContext.getInheritableThreadLocalStamper().get();
                    if (stamper == null) {
                        stamper = new Stamper();
                    }

                    StamperHelper.setUpStamper(stamper, this.appKey, this.idPersonalizacao);
                    ServiceContext.getInheritableThreadLocalStamper().set(stamper);
                }

                int indexOfAt = this.className.indexOf("@");
                String moduleId = null;
                // The index must be above 0, so a leading "@" gives no module prefix.
                if(indexOfAt > 0) {
                    moduleId = this.className.substring(0, indexOfAt + 1);
                }
                // A null parameterName is passed as an empty string.
                String trimmedValue = telemetry.trimFieldForId(type, 0, this.className, parameterName != null ? parameterName : "");
                if(moduleId != null) {
                    // This overwrites the first moduleId.length() characters of the trimmed value
                    // with the untouched prefix, so the module part survives whatever trimming
                    // did.
                    trimmedValue = moduleId + trimmedValue.substring(moduleId.length());
                }
                telemetry.init(getTelemetryId(trimmedValue), this.type, this.idPersonalizacao, this.descricaoDetalhada, null);

                // Exceptions from the delegate reach the catch below wrapped by reflection. They
                // are rethrown exactly as caught, after telemetry is marked as failed.
                response = method.invoke(delegator, args);
                telemetry.finish(false);
            } catch (Exception invokeError) {
                telemetry.finish(true);
                throw invokeError;
            } finally {
                try {
                    // This runs whether or not a stamper was set in this call, so any stamper on
                    // the thread is cleared after each call, and failures while clearing are
                    // ignored.
                    ServiceContext.getInheritableThreadLocalStamper().remove();
                } catch (Exception ignored) {
                }

            }

            // The result is null when the delegate method is void.
            return response;
        }
    }

    private String getTelemetryId(String clazz) {
        // With parameterName "P" and clazz "mod@Cls" this gives "P|mod@Cls". With a null
        // parameterName it gives just "mod@Cls".
        return this.parameterName != null ? this.parameterName + "|" + clazz : clazz;
    }

    public static class DelegatorIsNullException extends Exception {
        public DelegatorIsNullException() {
            super("O atributo 'delegator' nao deve ser nulo.");
        }
    }

}
