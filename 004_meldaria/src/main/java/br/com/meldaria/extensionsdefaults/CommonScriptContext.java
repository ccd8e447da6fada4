/*
 * Exposes helper operations to scripts: reading a system parameter, queuing e-mail rows, raising a
 * registered error, and loading classes, calling static methods or creating instances by name
 * through the context class loader. The methods keep no state, so each call stands alone, and the
 * reflective ones resolve every name, including argument type names, through ClasspathUtils.
 */
package br.com.meldaria.extensionsdefaults;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;

public class CommonScriptContext
{
    public Object getParametroSistema(String nome)
    {
        Object value = null;
        try
        {
            // Any failure of the lookup is wrapped in IllegalStateException and registered under
            // CORE_E01125 before being thrown, so callers see an unchecked exception.
            value = MGECoreParameter.getParameter(nome);
        }
        catch (final Exception e)
        {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01125", new IllegalStateException(e));
        }
        return value;
    }

    public void eMail(String titulo, String mensagem, String destinatarios) throws Exception
    {
        // A null recipient list queues nothing; otherwise each piece of the split list becomes one
        // MSDFilaMensagem row with its own trimmed address, status Pendente and at most 3 send
        // attempts.
        if (destinatarios != null)
        {
            final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            for (String dest : destinatarios.split(""))
            {
                final DynamicVO filaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                filaVO.setProperty("EMAIL", dest.trim());
                filaVO.setProperty("CODCON", BigDecimal.ZERO);
                filaVO.setProperty("CODMSG", null);
                filaVO.setProperty("STATUS", "Pendente");
                filaVO.setProperty("TIPOENVIO", "");
                filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
                filaVO.setProperty("ASSUNTO", titulo);
                // The body is stored as a char array; a null mensagem throws NullPointerException
                // here, after rows from earlier loop passes may already have been created.
                filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
                entityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
            }
        }
    }

    public void mostraErro(String message) throws Exception
    {
        // Always throws; the message is registered under CORE_E01128 so the calling script stops
        // with it.
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01128", new Exception(message));
    }

    public Class javaClass(String name) throws Exception
    {
        return ClasspathUtils.getClassFromContextClassLoader(name);
    }

    public Object javaStaticMethod(String className, String methodName, String[] argTypes, Object[] args) throws Exception
    {
        Class clazz = ClasspathUtils.getClassFromContextClassLoader(className);
        Method method = null;

        Class[] typeClasses = null;
        // With null or empty argTypes, typeClasses stays null, which getMethod treats as a lookup
        // for a method with no parameters.
        if ((argTypes != null) && (argTypes.length > 0))
        {
            typeClasses = new Class[argTypes.length];
            int i = 0;
            for (String typeName : argTypes)
            {
                typeClasses[i++] = ClasspathUtils.getClassFromContextClassLoader(typeName);
            }
        }
        // The order of argTypes must match the target's parameter order, and getMethod finds only
        // public methods, including inherited ones.
        method = clazz.getMethod(methodName, typeClasses);

        // The null receiver works only for static methods; args must match typeClasses in count
        // and order.
        return method.invoke(null, args);
    }

    public Object newJava(String name) throws Exception
    {
        // Needs an accessible no-argument constructor; Class.newInstance lets checked exceptions
        // from that constructor propagate unchanged.
        return ClasspathUtils.getClassFromContextClassLoader(name).newInstance();
    }
}
