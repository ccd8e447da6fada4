// Stand-in for br.com.meldaria.skw.environment.helper.WebServiceConsoleHelper (outside library; called members only).
package br.com.meldaria.skw.environment.helper;

public class WebServiceConsoleHelper {
}
