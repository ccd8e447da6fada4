// Stand-in for br.com.meldaria.skw.environment.servers.Server (outside library; called members only).
package br.com.meldaria.skw.environment.servers;

public class Server {
}
