// Stand-in for br.com.meldaria.snkpixclient.dto.Juro (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Juro {
}
