// Replacement for br.com.meldaria.nfe.command.NFeWebServiceManager (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import br.com.meldaria.nfe.OpcaoEnvio;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.SanNFeException;

/**
 * The addresses of the tax authorities' services. They come only from the file
 * "webservices.properties" of the NF-e configuration folder; there is no built-in address. Keys,
 * tried in this order: MODELO.UF.AMBIENTE.SERVICE, UF.AMBIENTE.SERVICE, UF.SERVICE, SERVICE (for
 * example "nfce.SP.2.QRCode" or "SP.2.nfeStatusServicoNF"). The national environment is the UF "AN".
 */
public class NFeWebServiceManager {

	public static final String FILE_NAME = "webservices.properties";

	/**
	 * Limits of the tax authorities against repeated requests. System properties
	 * "sannfe.consultas.max" and "sannfe.consultas.periodo.minutos" (queries of one document per
	 * period; 0 = no limit, period 60) and "sannfe.rejeicoes.max" (0 = no limit).
	 */
	public static class ConfiguracaoPrevencaoUsoIndevido {

		private final ConfiguracoesConsultasPorPeriodo configuracoesConsultasPorPeriodo;
		private final int maxRejeicoesRepetidasPorDocumento;

		public ConfiguracaoPrevencaoUsoIndevido(ConfiguracoesConsultasPorPeriodo consultas, int maxRejeicoesRepetidasPorDocumento) {
			this.configuracoesConsultasPorPeriodo = consultas;
			this.maxRejeicoesRepetidasPorDocumento = maxRejeicoesRepetidasPorDocumento;
		}

		public ConfiguracoesConsultasPorPeriodo getConfiguracoesConsultasPorPeriodo() {
			return configuracoesConsultasPorPeriodo;
		}

		public int getMaxRejeicoesRepetidasPorDocumento() {
			return maxRejeicoesRepetidasPorDocumento;
		}
	}

	public static class ConfiguracoesConsultasPorPeriodo {

		private final int maxConsultasPeriodo;
		private final int periodoEmMinutos;

		public ConfiguracoesConsultasPorPeriodo(int maxConsultasPeriodo, int periodoEmMinutos) {
			this.maxConsultasPeriodo = maxConsultasPeriodo;
			this.periodoEmMinutos = periodoEmMinutos;
		}

		public int getMaxConsultasPeriodo() {
			return maxConsultasPeriodo;
		}

		public int getPeriodoEmMinutos() {
			return periodoEmMinutos;
		}
	}

	private static final NFeWebServiceManager INSTANCE = new NFeWebServiceManager();

	private NFeWebServiceManager() {
	}

	public static NFeWebServiceManager getInstance() {
		return INSTANCE;
	}

	public ConfiguracaoPrevencaoUsoIndevido getConfiguracaoPrevencaoUsoIndevido() {
		return new ConfiguracaoPrevencaoUsoIndevido(new ConfiguracoesConsultasPorPeriodo(Integer.getInteger("sannfe.consultas.max", 0),
				Integer.getInteger("sannfe.consultas.periodo.minutos", 60)), Integer.getInteger("sannfe.rejeicoes.max", 0));
	}

	public URL getUrlEstado(EmpresaInfo empresa, String service) throws SanNFeException {
		String s = getUrlStringEstado(empresa, service);
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			throw new SanNFeException("Bad address for service " + service + ": " + s, e);
		}
	}

	public String getUrlStringEstado(EmpresaInfo empresa, String service) throws SanNFeException {
		String uf = empresa.getOpcaoEnvio() == OpcaoEnvio.AN ? "AN" : empresa.getUf();
		String url = findUrl(empresa.getModelo(), uf, empresa.getAmbiente(), service);
		if (url == null) {
			throw new SanNFeException("No address configured for service " + service + " of UF " + uf + " (" + FILE_NAME + ")");
		}
		return url;
	}

	/**
	 * The configured address, or null.
	 */
	public String findUrl(String modelo, String uf, String ambiente, String service) {
		Properties p = load();
		String[] keys = { modelo + "." + uf + "." + ambiente + "." + service, uf + "." + ambiente + "." + service, uf + "." + service, service };
		for (String k : keys) {
			String v = p.getProperty(k);
			if (v != null && !v.trim().isEmpty()) {
				return v.trim();
			}
		}
		return null;
	}

	private Properties load() {
		Properties p = new Properties();
		File f = new File(SanNFe.getInstance().getConfigDir(), FILE_NAME);
		if (f.isFile()) {
			try {
				InputStream in = new FileInputStream(f);
				try {
					p.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + f, e);
			}
		}
		return p;
	}
}
