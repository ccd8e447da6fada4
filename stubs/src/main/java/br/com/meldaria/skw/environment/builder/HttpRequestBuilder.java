// Stand-in for br.com.meldaria.skw.environment.builder.HttpRequestBuilder (outside library; called members only).
package br.com.meldaria.skw.environment.builder;

public class HttpRequestBuilder {
}
