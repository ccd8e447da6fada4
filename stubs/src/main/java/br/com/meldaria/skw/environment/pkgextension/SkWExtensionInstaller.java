// Stand-in for br.com.meldaria.skw.environment.pkgextension.SkWExtensionInstaller (outside library; called members only).
package br.com.meldaria.skw.environment.pkgextension;

public class SkWExtensionInstaller {
}
