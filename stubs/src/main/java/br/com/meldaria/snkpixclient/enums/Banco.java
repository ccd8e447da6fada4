// Stand-in for br.com.meldaria.snkpixclient.enums.Banco (outside library; called members only).
package br.com.meldaria.snkpixclient.enums;

public enum Banco {
}
