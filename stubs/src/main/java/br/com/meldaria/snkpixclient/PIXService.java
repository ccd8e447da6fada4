// Stand-in for br.com.meldaria.snkpixclient.PIXService (outside library; called members only).
package br.com.meldaria.snkpixclient;

public class PIXService {
}
