/*
 * The HTTP verbs supported; each constant name is sent as the request method string.
 */
package br.com.meldaria.modelcore.util.http;

public enum RequestMethod {

    GET, POST, PUT, DELETE;

}
