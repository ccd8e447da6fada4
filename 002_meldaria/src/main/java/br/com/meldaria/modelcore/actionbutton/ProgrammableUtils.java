/*
 * Helpers that queue e-mails as message rows, reach Java classes and static methods by name, and
 * turn Rhino script values into Java values. unwrapValue converts one value. deserialize builds on
 * it, recursing into script objects and arrays to yield maps and Object arrays, or Gson objects
 * and arrays when isJson is set, with numbers made BigDecimal.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.UniqueTag;

public class ProgrammableUtils {

	public static void eMail(EntityFacade entityFacade, String titulo,
			String mensagem, String destinatarios) throws Exception {
		// A null recipient list queues nothing. Otherwise the list is split on ';' or ',', and
		// each trimmed entry gets its own pending MSDFilaMensagem row, so three entries give three
		// rows sharing subject and body.
		if(destinatarios != null){
			for(String dest: destinatarios.split("[;,]")){
				DynamicVO filaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", dest.trim());
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", titulo);
				filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
				entityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static Class javaClass(String name) throws Exception {
		return Class.forName(name);
	}

	public static Object javaStaticMethod(String className, String methodName, String[] argTypes, Object[] args) throws Exception {
		Class clazz = ClasspathUtils.getClassFromContextClassLoader(className);
		Method m = null;
		Class[] typeClasses = null;
		// With null or empty argTypes, typeClasses stays null, which getMethod treats as no
		// parameters; otherwise each type name is loaded in order.
		if(argTypes != null && argTypes.length > 0){
			typeClasses = new Class[argTypes.length];
			int i = 0;
			for(String typeName: argTypes){
				typeClasses[i++] = ClasspathUtils.getClassFromContextClassLoader(typeName);
			}
		}
		m = clazz.getMethod(methodName, typeClasses);
		// The null target means only a static method can be invoked this way.
		return m.invoke(null, args);
	}

	public static Object unwrapValue(Object value) {
		// NOT_FOUND and NULL_VALUE become null; any other tag is returned as is.
		if(value instanceof UniqueTag){
			UniqueTag ut = (UniqueTag)value;
			if(ut.equals(UniqueTag.NOT_FOUND)||ut.equals(UniqueTag.NULL_VALUE)){
				value = null;
			}
		} else if(value instanceof NativeJavaObject){
			value = ((NativeJavaObject)value).unwrap();
		} else if(value instanceof NativeArray){
			value = ((NativeArray)value).toArray();
		} else if(value instanceof ConsString){
			value = ((ConsString)value).toString();
		} else if(value instanceof Scriptable){
			String className = ((Scriptable)value).getClassName();
			if("Date".equals(className)){
				value = new Timestamp(((Date)Context.jsToJava(value, Date.class)).getTime());
				value = TimeUtils.clearFields((Timestamp)value, new int[]{Calendar.MILLISECOND});
			} else {
				value = value.toString();
			}
		}
		return value;
	}

	
	public static Object deserialize(Object value){
		return deserialize(value,false);
	}

	public static Object deserialize(Object value, boolean isJson) {
		// Numbers become BigDecimal, and values that match no branch go to unwrapValue, which
		// returns non-script values unchanged.
		if(value instanceof Number){
			value = BigDecimalUtil.getBigDecimal(value);
		} else if(value instanceof Boolean){
			value = ((Boolean)value).booleanValue();
		} else if(value instanceof NativeObject){
			// isJson chooses between Map or Object[] results and Gson results, and array items
			// inherit the flag.
			if(isJson){
				value = deserializeJsonObject((NativeObject)value);
			} else {
				value = deserialize((NativeObject)value);
			}
		} else if(value instanceof NativeArray){
			if(isJson){
				value = deserializeJsonArray((NativeArray)value);
			} else {
				NativeArray array = (NativeArray)value;
				Object[] items = new Object[(int)array.getLength()];
				for(int i=0; i<array.getLength();i++){
					items[i] = deserialize(array.get(i), isJson);
				}
				value = items;
			}
		}else {
			value = unwrapValue(value);
		}
		return value;
	}

	public static Map<String, Object> deserialize(NativeObject object) {
		Map<String, Object> map = new HashMap<String, Object>();
		for(Object key: object.keySet()){
			map.put(key.toString(), deserialize((Object) object.get(key)));
		}
		return map;
	}

	public static JsonArray deserializeJsonArray(NativeArray array) {
		JsonArray result = new JsonArray();
		for(int i =0;i<array.getLength();i++){
			Object valueDeserialize = deserialize(array.get(i),true);
			JsonElement valores = null;
			// Numbers, booleans and strings are parsed back into JSON elements from their text,
			// and Gson values pass through unchanged. Any other result leaves valores null, which
			// Gson's add stores as a JSON null.
			if(valueDeserialize instanceof Number || valueDeserialize instanceof Boolean || valueDeserialize instanceof String){
				valores = JsonUtils.parserString(valueDeserialize.toString());
			} else if(valueDeserialize instanceof JsonObject || valueDeserialize instanceof JsonArray){
				valores = (JsonElement) deserialize(valueDeserialize,true);
			}
			result.add(valores);
		}
		return result;
	}

	public static JsonObject deserializeJsonObject(NativeObject object) {
		JsonObject result = new JsonObject();
		for(Object key: object.keySet()){
			String keyString = key.toString();
			Object novoValor = deserialize(object.get(key),true);
			// Nested Gson elements are attached directly; other values go through
			// JsonUtils.addProperty.
			if(novoValor instanceof JsonObject || novoValor instanceof JsonArray){
				result.add(keyString, (JsonElement) novoValor);
			}else{
				JsonUtils.addProperty(result, keyString, novoValor);
			}
		}
		return result;
	}


}
