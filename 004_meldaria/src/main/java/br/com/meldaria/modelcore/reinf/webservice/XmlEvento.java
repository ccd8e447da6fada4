/*
 * Runtime annotation on processor classes; its codigo is the key XmlEventBuilder registers them
 * under.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlEvento {
	public String codigo();

	public String descricao();
}
