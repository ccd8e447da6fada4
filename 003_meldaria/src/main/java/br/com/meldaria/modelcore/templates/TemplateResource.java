/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package br.com.meldaria.modelcore.templates;

public class TemplateResource {

}
