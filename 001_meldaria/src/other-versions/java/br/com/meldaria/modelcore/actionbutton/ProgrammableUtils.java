/*
 * Static helpers for programmable actions and scripts. They queue e-mails as MSDFilaMensagem rows,
 * resolve classes and call static methods by name, and turn values returned by the Rhino
 * JavaScript engine into plain Java objects.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.UniqueTag;

public class ProgrammableUtils {
	
	public static void eMail(EntityFacade entityFacade, String titulo, String mensagem, String destinatarios) throws Exception {
		if (destinatarios != null) {
			for (String dest : destinatarios.split("[;,]")) {
				DynamicVO filaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", dest.trim());
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				// Each row starts as Pendente with CODCON zero and a maximum of three send
				// attempts.
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", titulo);
				filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
				entityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			}
		}
	}

	public static Class javaClass(String name) throws Exception {
		return Class.forName(name);
	}

	public static Object javaStaticMethod(String className, String methodName, String[] argTypes, Object[] args) throws Exception {
		Class clazz = ClasspathUtils.getClassFromContextClassLoader(className);
		Method m = null;
		Class[] typeClasses = null;
		// With no argTypes, typeClasses stays null, which getMethod treats as a parameterless
		// method. Classes here come from the context class loader, unlike javaClass, which uses
		// Class.forName.
		if (argTypes != null && argTypes.length > 0) {
			typeClasses = new Class[argTypes.length];
			int i = 0;
			for (String typeName : argTypes) {
				typeClasses[i++] = ClasspathUtils.getClassFromContextClassLoader(typeName);
			}
		}
		m = clazz.getMethod(methodName, typeClasses);
		// The null receiver works only because the located method must be static; an instance
		// method would fail here.
		return m.invoke(null, args);
	}

	public static Object unwrapValue(Object value) {
		if (value instanceof UniqueTag) {
			UniqueTag ut = (UniqueTag) value;
			// Only the NOT_FOUND and NULL_VALUE tags become null; other tags are returned
			// unchanged.
			if (ut.equals(UniqueTag.NOT_FOUND) || ut.equals(UniqueTag.NULL_VALUE)) {
				value = null;
			}
		} else if (value instanceof NativeJavaObject) {
			// NativeJavaObject is itself a Scriptable, so this branch must come before the generic
			// Scriptable one to recover the wrapped Java object.
			value = ((NativeJavaObject) value).unwrap();
		} else if (value instanceof ConsString) {
			value = ((ConsString) value).toString();
		} else if (value instanceof Scriptable) {
			String className = ((Scriptable) value).getClassName();
			// A JavaScript Date becomes a Timestamp with milliseconds cleared; any other script
			// object is reduced to its string form.
			if ("Date".equals(className)) {
				value = new Timestamp(((Date) Context.jsToJava(value, Date.class)).getTime());
				value = TimeUtils.clearFields((Timestamp) value, new int[] { Calendar.MILLISECOND });
			} else {
				value = value.toString();
			}
		}
		return value;
	}
}
