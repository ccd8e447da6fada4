// Stand-in for br.com.meldaria.skw.environment.utils.SkwVersion (outside library; called members only).
package br.com.meldaria.skw.environment.utils;

public class SkwVersion {
}
