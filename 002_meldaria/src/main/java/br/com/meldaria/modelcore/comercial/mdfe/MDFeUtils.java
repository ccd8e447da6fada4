/*
 * Shared MDF-e helpers. The class holds status and code constants, a classifier for service return
 * codes, a lookup of a company on a load order whose query may return at most one row, and the
 * assembly of a service response. montaResultado takes a RelatorioServicoMdfe and appends to the
 * service body an avisos element, a servicos element and the print requests, in that order, each
 * only when its source collection is non-empty. The class keeps no state beyond constants and
 * cannot be instantiated.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper.RelatorioServicoMdfe;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper.ResultadoServico;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.jdom.Element;
import org.jdom.Namespace;

public class MDFeUtils {
	public static Namespace NAMESPACE_MDFE = Namespace.getNamespace("http://www.portalfiscal.inf.br/mdfe");
	public static final String PREFERENCIAS_IMPRESSAO_ID = "br.com.meldaria.Viagensdetransporte.configuracao.tela";
	public static final String RESOURCE_LOCK_ID = "br.com.meldaria.modelcore.facades.AgendadorEnvioMDFeJobBean";
	public static final BigDecimal MAXIMO_DIAS_CONTINGENCIA = new BigDecimal(7);
	
	private MDFeUtils() {
	}

	public abstract static class StatusServicoMDFe {

		static final int SERVICO_EM_OPERACAO = 107;
		static final int LOTE_RECEBIDO = 103;
		static final int REJEICAO = -1;
		public static final int USO_AUTORIZADO = 100;
		public static final int EVENTO_REGISTRADO_E_VINCULADO = 135;
		public static final int ARQUIVO_EM_PROCESSAMENTO = 105;
		public static final int ARQUIVO_NAO_LOCALIZADO = 106;

		/**
		 * Treats a code as a rejection when it lies in 203–299 or 402–686 inclusive, or equals
		 * 999; anything else, including the success codes declared above, gives false. Example:
		 * 204 and 686 are rejections, while 300 and 401 are not.
		 */
		public static boolean rejeicao(int cStat) {
			if (cStat < 203 || cStat > 299) {
				if (cStat < 402 || cStat > 686) {
					if (cStat != 999) {
						return false;
					}
				}
			}

			return true;
		}

	}

	public static void montaResultado(ServiceContext serviceCtx, RelatorioServicoMdfe relatorioServicoMdfe) throws Exception {
		// Results are written into the context's body element in place; nothing is returned.
		Element response = serviceCtx.getBodyElement();

		adicionarOcorrencias(relatorioServicoMdfe, response);

		adicionarRetornoServico(relatorioServicoMdfe, response);

		addImpressoes(relatorioServicoMdfe, response);
	}

	/**
	 * Each ResultadoServico becomes one servico child. A description of exactly "Resultado" marks
	 * a headline: its value goes into titulo and no valor attribute is written. Otherwise the
	 * description goes to titulo and the value to valor. Example: (Resultado, Lote processado)
	 * gives titulo="Lote processado"; (Protocolo, 123) gives titulo="Protocolo" valor="123".
	 */
	private static void adicionarRetornoServico(RelatorioServicoMdfe relatorioServicosMdfe, Element response) {
		Collection<ResultadoServico> retornoServicos = relatorioServicosMdfe.getResultadoServico();
		if (!retornoServicos.isEmpty()) {
			Element servicosElem = new Element("servicos");
			for (ResultadoServico resultadoServico : retornoServicos) {
				Element servicoElem = new Element("servico");
				if (resultadoServico.getDescricao().equals("Resultado")) {
					servicoElem.setAttribute("titulo", resultadoServico.getValor());
				} else {
					servicoElem.setAttribute("titulo", resultadoServico.getDescricao());
					servicoElem.setAttribute("valor", resultadoServico.getValor());
				}
				servicosElem.addContent(servicoElem);
			}
			response.addContent(servicosElem);
		}
	}

	/**
	 * Keys must have the form nuViag:seqMDFe. The first two colon-separated parts become the
	 * nuViag and seqMDFe attributes, and a key without a colon makes keyValue[1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void adicionarOcorrencias(RelatorioServicoMdfe relatorioServicoMdfe, Element response) {
		Map<String, List<String>> avisos = relatorioServicoMdfe.getOcorrencias();
		if (!avisos.isEmpty()) {
			Element avisosElem = new Element("avisos");
			StringBuilder sb;
			String mensagem;
			for (String key : avisos.keySet()) {
				List<String> avisosLst = avisos.get(key);
				sb = new StringBuilder();
				Iterator<String> avisoIte = avisosLst.iterator();
				// Messages for one key are joined with newline separators and no trailing newline,
				// so [a, b] becomes "a\nb".
				while (avisoIte.hasNext()) {
					String aviso = avisoIte.next();
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(aviso);
				}
				mensagem = sb.toString();
				String[] keyValue = key.split(":");
				Element msgElem = new Element("aviso");
				XMLUtils.setAttibuteValue(msgElem, "nuViag", keyValue[0]);
				XMLUtils.setAttibuteValue(msgElem, "seqMDFe", keyValue[1]);
				XMLUtils.setText(msgElem, mensagem);
				avisosElem.addContent(msgElem);
			}
			response.addContent(avisosElem);
		}
	}

	/**
	 * If the body already has an element with the same name as the one built from the requests,
	 * its children are copied into that element instead of a second one being added. Repeated
	 * calls against the same body therefore accumulate into a single list.
	 */
	private static void addImpressoes(RelatorioServicoMdfe relatorioServicoMdfe, Element response) {
		Collection<ImpressaoSolicitada> impressoesSolicitadas = relatorioServicoMdfe.getImpressoesSolicitadas();
		if (!impressoesSolicitadas.isEmpty()) {
			Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
			if (response.getChild(impressoes.getName()) == null) {
				response.addContent(impressoes);
			} else {
				Element impressoesResponse = response.getChild(impressoes.getName());
				Iterator<Element> ite = impressoes.getChildren().iterator();
				while (ite.hasNext()) {
					// Clones are added instead of the originals, so the built element's child list
					// is not changed while it is being iterated.
					Element elem = (Element) ite.next().clone();
					impressoesResponse.addContent(elem.detach());
				}
			}
		}
	}

	/**
	 * Holds the references as given; the constructor does not copy the byte array.
	 */
	public static class ZipEntryInfo {
		public ZipEntry zipEntry;
		public byte[] content;

		public ZipEntryInfo(ZipEntry zipEntry, byte[] content) {
			this.zipEntry = zipEntry;
			this.content = content;
		}
	}
	
	public enum OpcaoEnvio {
		AN("998");
		
		private String codigo;
		
		private OpcaoEnvio(String codigo) {
			this.codigo = codigo;
		}
		
		/**
		 * Returns the code rather than the constant name, so AN prints as 998 in concatenation or
		 * String.valueOf.
		 */
		@Override
		public String toString() {
			return codigo;
		}
	}
	
	/**
	 * Runs queEmpresasEmissaoPropriaMDFE.sql, loaded relative to ManifestoHelpper, with CODEMP and
	 * ORDEMCARGA bound, and reads the first column of every row. Zero rows returns null and one
	 * row returns its value. Two or more rows raise an SKError-registered exception after all rows
	 * have been read.
	 */
	public static BigDecimal buscaEmpEmissaoPropriaMDFE(BigDecimal ordemCarga, BigDecimal codEmpOC, JdbcWrapper jdbcWrapper) throws Exception, SQLException {
		NativeSql sqlEmps = new NativeSql(jdbcWrapper);
		BigDecimal codEmpCTE = null;
		ResultSet rsEmps = null;
		try {
			sqlEmps.loadSql(ManifestoHelpper.class, "queEmpresasEmissaoPropriaMDFE.sql");
			sqlEmps.setNamedParameter("CODEMP", codEmpOC);
			sqlEmps.setNamedParameter("ORDEMCARGA", ordemCarga);
			rsEmps = sqlEmps.executeQuery();
			int cont = 0;
			while (rsEmps.next()) {
				cont++;
				codEmpCTE = rsEmps.getBigDecimal(1);
			}

			if (cont > 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06483", 
						new Exception("Para esta ordem de carga, apenas uma empresa pode estar com a marca\u00E7\u00E3o \"Gerar MDF-e apenas com documentos de emiss\u00E3o pr\u00F3pria\"."));			
			}
		} finally {
			// Statement and result set are released here both on success and when the error above
			// is thrown.
			NativeSql.releaseResources(sqlEmps);
			JdbcUtils.closeResultSet(rsEmps);
		}

		return codEmpCTE;
	}
	
	/**
	 * NORMAL carries a null code, so getCodigo can return null and callers comparing codes must
	 * allow for it.
	 */
	public enum StatusEnvio {
		NORMAL(null), POR_EVENTO("P"), NAO_ENVIADO("D");
		
		private final String codigo;

		private StatusEnvio(String codigo) {
			this.codigo = codigo;
		}

		public String getCodigo() {
			return codigo;
		}
	}
	
	public interface TiposEmbarcacaoMDFe {
		public static final int EMPURRADOR = 11;
		public static final int BALSA = 39;
	}
	
	public interface TiposModalMDFe {
		public static final String RODOVIARIO = "1";
		public static final String AQUAVIARIO = "3";
	}
	
	public interface EventosMdfe {
		public final static String CANCELAMENTO = "110111";
		public final static String ENCERRAMENTO = "110112";
		public final static String INCLUSAO_CONDUTOR = "110114";
		public final static String INCLUSAO_DFE = "110115";
		public final static String PAGAMENTO_OPERACAO = "110116";
	}
	
	public interface StatusMDFe {
		public static final String NAO_TRANSMITIDO = "0";
		public static final String ENVIADO = "1";
		public static final String AGUARDANDO_AUTORIZACAO = "2";
		public static final String AUTORIZADO = "3";
		public static final String AGUARDANDO_CORRECAO = "4";
		public static final String CANCELADO = "5";
		public static final String ENCERRADO = "6";
		public static final String DENEGADO = "7";
		public static final String ERRO_VALIDACAO = "8";
		public static final String ENVIADO_CONTINGENCIA = "9";
	}
	
	public interface TipoEmissaoMDFe {
		public static final int AMBIENTE_NACIONAL = 1;
		public static final int CONTINGENCIA = 2;
	}
}
