// Stand-in for br.com.meldaria.skw.environment.helper.SKZ7Pp35BdjMrZJL1d4kMkky97AHelper (outside library; called members only).
package br.com.meldaria.skw.environment.helper;

public class SKZ7Pp35BdjMrZJL1d4kMkky97AHelper {
}
