/*
 * Holds a process-wide registry of static report definitions keyed by type, each read once from an
 * XML resource in the "staticreportinfo" folder next to this class. load parses the file into a
 * RelatorioEstaticoInfo, which turns each "campo" element into a field value object, its alias and
 * its table and link text. getRelatorioInfo returns an entry only after load has stored it for
 * that type, and other code reads aliases, fields and an optional data interceptor from it.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class RelatoriosEstaticos {
	/**
	 * Static and shared by all callers; an entry is added only after its file has parsed and its
	 * type has been checked.
	 */
	private static Map<String, RelatorioEstaticoInfo> relatoriosPorTipo = new HashMap();
	private static final String SOURCE_FOLDER = "staticreportinfo";

	/**
	 * A type that is already registered is skipped, so a second call with a different file for the
	 * same type has no effect.
	 */
	public static void load(String tipo, String arquivo) {
		if (!(relatoriosPorTipo.containsKey(tipo))) {
			InputStream inputStream = null;

			try {
				// The relative path resolves against this class's package, inside the
				// "staticreportinfo" subfolder.
				inputStream = RelatoriosEstaticos.class.getResourceAsStream("staticreportinfo/" + arquivo);

				SAXBuilder saxBuilder = new SAXBuilder();

				Document doc = saxBuilder.build(inputStream);

				Element reportElement = doc.getRootElement();

				RelatorioEstaticoInfo infoRelatorio = new RelatorioEstaticoInfo();

				infoRelatorio.loadFromXML(reportElement);

				// The root element's "tipo" attribute must equal the requested type, otherwise
				// nothing is stored.
				if (!(tipo.equals(infoRelatorio.getTipo())))
					throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02753",
							(Exception) new IllegalStateException(
									"Tipo definido no xml de configuração ('" + infoRelatorio.getTipo()
											+ "') diferente do esperado no carregamento ('" + tipo + "').")));
				relatoriosPorTipo.put(tipo, infoRelatorio);
			} catch (Exception e) {
				e.printStackTrace();

				// Every failure, including the type mismatch thrown just above, is logged and
				// rethrown as error CORE_E02752 naming the file, with the original exception as
				// cause.
				IllegalStateException exception = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02752",
						(Exception) new IllegalStateException(
								"Não foi possível carregar o arquivo de configuração de relatório estático: "
										+ arquivo));
				exception.initCause(e);
				throw exception;
			} finally {
				// Close errors are swallowed so they cannot replace an exception already being
				// thrown.
				try {
					inputStream.close();
				} catch (Exception localException3) {
				}
			}
		}
	}

	/**
	 * Returns null for any type not loaded yet.
	 */
	public static RelatorioEstaticoInfo getRelatorioInfo(String tipo) {
		return ((RelatorioEstaticoInfo) relatoriosPorTipo.get(tipo));
	}

	public static class RelatorioEstaticoInfo {
		private String tipo;
		private Map<String, RelatorioHierarquicoVO> campos = new HashMap();
		private Map<String, String> apelidosPorCampo = new HashMap<String, String>();
		private String interceptorClassName;
		/**
		 * Static, so field codes keep descending across every report loaded in the process.
		 */
		private static int nucampo = -1000;

		/**
		 * "tipo" and each field's description, alignment, size, type and totalling flag are
		 * required; mask, expression, aliases and links are optional.
		 */
		public void loadFromXML(Element reportElement) throws Exception {
			this.tipo = XMLUtils.getRequiredAttributeAsString(reportElement, "tipo");
			this.interceptorClassName = XMLUtils.getAttributeAsString(reportElement, "interceptadorDados");

			for (Element campo : reportElement.getChildren("campo")) {
				VORelatorioEstatico vo = new VORelatorioEstatico();
				// Post-decrement: the first field loaded gets code -1000 and the next one gets
				// -1001.
				vo.setProperty("CODCAMPO", new BigDecimal((nucampo--)));
				vo.setDESCRICAO(XMLUtils.getRequiredAttributeAsString(campo, "descricao"));
				vo.setALINHAMENTO(XMLUtils.getRequiredAttributeAsBigDecimal(campo, "alinhamento"));
				vo.setTAMANHO(XMLUtils.getRequiredAttributeAsBigDecimal(campo, "tamanho"));
				vo.setTIPO(XMLUtils.getRequiredAttributeAsString(campo, "tipo"));
				vo.setTOTALIZA(XMLUtils.getRequiredAttributeAsString(campo, "totaliza"));

				vo.setMASCARA(XMLUtils.getAttributeAsString(campo, "mascara"));
				vo.setEXPRESSAO(XMLUtils.getContentChildAsString(campo, "expressao"));
				vo.setLIGACAO(getLigacoes(campo));
				vo.setTABELAS(getTabelas(campo));

				// Keyed by description; a later field with the same description replaces the
				// earlier one.
				this.campos.put(vo.getDESCRICAO(), vo);

				// The alias is stored only when an "apelido" child has content.
				String apelido = XMLUtils.getContentChildAsString(campo, "apelido");
				if (apelido != null) {
					this.apelidosPorCampo.put(vo.getDESCRICAO(), apelido);
				}

			}

		}

		public Collection getCampos() {
			return this.campos.values();
		}

		/**
		 * Returns null when the XML named no "interceptadorDados" class; otherwise builds a new
		 * instance through the class's no-argument constructor on every call.
		 */
		public JRDataSetMeldaria.DataSourceInterceptor buildFieldsInterceptor() throws Exception {
			JRDataSetMeldaria.DataSourceInterceptor interceptor = null;
			if (this.interceptorClassName != null) {
				interceptor = (JRDataSetMeldaria.DataSourceInterceptor) ClasspathUtils
						.getClassFromContextClassLoader(this.interceptorClassName).newInstance();
			}
			return interceptor;
		}

		public RelatorioHierarquicoVO getCampo(String descricao) {
			return (RelatorioHierarquicoVO) this.campos.get(descricao);
		}

		/**
		 * A "tabelas" child is required; contents of its "tabela" children are joined with CRLF,
		 * so tables A and B become "A\r\nB".
		 */
		private String getTabelas(Element campo) throws Exception {
			StringBuffer buf = new StringBuffer();

			for (Element tabela : XMLUtils.getRequiredChild(campo, "tabelas").getChildren("tabela")) {
				if (buf.length() > 0) {
					buf.append("\r\n");
				}
				buf.append(XMLUtils.getContentAsString(tabela));
			}

			return buf.toString();
		}

		/**
		 * Unlike tables, links are optional: with no "ligacoes" child the result is an empty
		 * string.
		 */
		private String getLigacoes(Element campo) throws Exception {
			StringBuffer buf = new StringBuffer();

			Element ligacoesElem = campo.getChild("ligacoes");

			if (ligacoesElem != null) {
				for (Element ligacao : ligacoesElem.getChildren("ligacao")) {
					if (buf.length() > 0) {
						buf.append("\r\n");
					}
					buf.append(XMLUtils.getContentAsString(ligacao));
				}

			}

			return buf.toString();
		}

		public Map<String, String> getApelidosPorCampo() {
			return this.apelidosPorCampo;
		}

		public String getTipo() {
			return this.tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}
	}

	/**
	 * Value object backed by the property map of DynamicVOPojo; each getter and setter reads or
	 * writes the property of the same name.
	 */
	private static class VORelatorioEstatico extends DynamicVOPojo implements RelatorioHierarquicoVO {
		@Override
		public String getDESCRICAO() {
			return asString("DESCRICAO");
		}

		@Override
		public BigDecimal getALINHAMENTO() {
			return asBigDecimal("ALINHAMENTO");
		}

		@Override
		public String getEXPRESSAO() {
			return asString("EXPRESSAO");
		}

		@Override
		public String getLIGACAO() {
			return asString("LIGACAO");
		}

		@Override
		public String getMASCARA() {
			return asString("MASCARA");
		}

		@Override
		public String getTABELAS() {
			return asString("TABELAS");
		}

		@Override
		public BigDecimal getTAMANHO() {
			return asBigDecimal("TAMANHO");
		}

		@Override
		public String getTIPO() {
			return asString("TIPO");
		}

		@Override
		public String getTOTALIZA() {
			return asString("TOTALIZA");
		}

		/**
		 * loadFromXML never sets ZERARNAQUEBRA, so this returns whatever the base class gives for
		 * an unset property.
		 */
		@Override
		public String getZERARNAQUEBRA() {
			return asString("ZERARNAQUEBRA");
		}

		@Override
		public void setALINHAMENTO(BigDecimal b) {
			setProperty("ALINHAMENTO", b);
		}

		@Override
		public void setDESCRICAO(String s) {
			setProperty("DESCRICAO", s);
		}

		@Override
		public void setEXPRESSAO(String s) {
			setProperty("EXPRESSAO", s);
		}

		@Override
		public void setLIGACAO(String s) {
			setProperty("LIGACAO", s);
		}

		@Override
		public void setMASCARA(String s) {
			setProperty("MASCARA", s);
		}

		@Override
		public void setTABELAS(String s) {
			setProperty("TABELAS", s);
		}

		@Override
		public void setTAMANHO(BigDecimal b) {
			setProperty("TAMANHO", b);
		}

		@Override
		public void setTIPO(String s) {
			setProperty("TIPO", s);
		}

		@Override
		public void setTOTALIZA(String s) {
			setProperty("TOTALIZA", s);
		}

		@Override
		public void setZERARNAQUEBRA(String s) {
			setProperty("ZERARNAQUEBRA", s);
		}
	}
}
