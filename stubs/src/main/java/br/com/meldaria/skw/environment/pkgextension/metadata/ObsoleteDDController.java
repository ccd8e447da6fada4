// Stand-in for br.com.meldaria.skw.environment.pkgextension.metadata.ObsoleteDDController (outside library; called members only).
package br.com.meldaria.skw.environment.pkgextension.metadata;

public class ObsoleteDDController {
}
