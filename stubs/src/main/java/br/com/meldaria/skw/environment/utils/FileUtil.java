// Stand-in for br.com.meldaria.skw.environment.utils.FileUtil (outside library; called members only).
package br.com.meldaria.skw.environment.utils;

public class FileUtil {
}
