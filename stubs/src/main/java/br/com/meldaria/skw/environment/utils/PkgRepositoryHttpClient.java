// Stand-in for br.com.meldaria.skw.environment.utils.PkgRepositoryHttpClient (outside library; called members only).
package br.com.meldaria.skw.environment.utils;

public class PkgRepositoryHttpClient {
}
