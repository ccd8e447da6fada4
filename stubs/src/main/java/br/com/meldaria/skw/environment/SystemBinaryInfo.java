// Stand-in for br.com.meldaria.skw.environment.SystemBinaryInfo (outside library; called members only).
package br.com.meldaria.skw.environment;

public class SystemBinaryInfo {
}
