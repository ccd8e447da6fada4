/*
 * Origins a form configuration can be tagged with; FormConfigService uses DEFAULT and USER.
 */
package br.com.meldaria.modelcore.formconfig;

public enum UserConfigType {

	DEFAULT, 
	USER, 
	SHARED
	
}
