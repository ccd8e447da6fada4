/*
 * Stores and renders extra, product-defined fields for a stock lot. A product's field layout comes
 * from EstruturaLote rows ordered by ORDEM, each with a TITULO, TIPO, TAMANHO and, for type M, a
 * LISTA of options. Saving upserts one Lote row per layout field, keyed by product, company,
 * local, CONTROLE and TITULO, and writes the value into the NUMERO, INTEIRO, TEXTO or DATA column
 * that matches the TIPO. Reading loads those rows by TITULO and builds an ESTRUTURA XML element of
 * CAMPO children. EstoqueLoteInfo carries the lot key and the typed values between callers and
 * these methods.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

import org.jdom.CDATA;
import org.jdom.Element;

public class LoteInfoUtil {

	/**
	 * All four value columns are written on every call, so at most the one matching the type holds
	 * data and the rest are cleared.
	 */
	private static void updateLoteVo(DynamicVO vo, String type, String value) throws Exception {
		BigDecimal numero = null;
		BigDecimal inteiro = null;
		String texto = null;
		Timestamp data = null;

		// An empty or null value, or an unknown type, leaves all four columns null and so erases
		// what was stored.
		if (StringUtils.getEmptyAsNull(value) != null) {
			if ("D".equals(type)) {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				data = new Timestamp(df.parse(value).getTime());
			} else if ("I".equals(type)) {
				// INTEIRO is also parsed as BigDecimal, so "3.5" is accepted. A bad value raises
				// NumberFormatException here, while for N it is rewrapped as
				// IllegalArgumentException naming the value.
				inteiro = new BigDecimal(value);
			} else if ("N".equals(type))
				try {
					numero = new BigDecimal(value);
				} catch (NumberFormatException e) {
					IllegalArgumentException illegalArgExc;
					illegalArgExc = new IllegalArgumentException(new StringBuilder().append("Valor não numérico: '").append(value).append("'").toString());
					illegalArgExc.initCause(e);
					throw illegalArgExc;
				}
			else if ("T-M".indexOf(type) > -1)
				texto = value;
		}
		vo.setProperty("NUMERO", numero);
		vo.setProperty("INTEIRO", inteiro);
		vo.setProperty("TEXTO", texto);
		vo.setProperty("DATA", data);
	}

	/**
	 * Iterates the product's layout, not the map, so map keys without a layout field are ignored
	 * and layout fields with no value are cleared.
	 */
	public static void salvarLoteInfo(EstoqueLoteInfo loteInfo, EntityFacade entityFacade)
			throws Exception {

		for (DynamicVO campoEstruturaVO : getCamposEstrutura(loteInfo.getCodProd(), entityFacade)) {
			String titulo = campoEstruturaVO.asString("TITULO");
			Object[] pk = { loteInfo.getCodProd(), loteInfo.getCodEmp(), loteInfo.getCodLocal(), loteInfo.getControle(), titulo };
			PersistentLocalEntity loteEntity = null;
			DynamicVO vo = null;
			try {
				// A missing row is created with defaults and the full key, then filled the same
				// way as an existing one.
				loteEntity = entityFacade.findEntityByPrimaryKey("Lote", pk);
			} catch (FinderException e) {
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Lote");
				vo.setProperty("CODPROD", loteInfo.getCodProd());
				vo.setProperty("CODEMP", loteInfo.getCodEmp());
				vo.setProperty("CODLOCAL", loteInfo.getCodLocal());
				vo.setProperty("CONTROLE", loteInfo.getControle());
				vo.setProperty("TITULO", titulo);
				loteEntity = entityFacade.createEntity("Lote", (EntityVO) vo);
			}

			// The VO is read from the entity, changed, and set back; updates only happen through
			// that final set.
			vo = (DynamicVO) loteEntity.getValueObject();
			updateLoteVo(vo, campoEstruturaVO.asString("TIPO"), loteInfo.getInformacaoAdicional(titulo));
			loteEntity.setValueObject((EntityVO) vo);
		}
	}

	/**
	 * ORDEM sets the order in which fields are saved and emitted as XML.
	 */
	private static Collection<DynamicVO> getCamposEstrutura(BigDecimal codProd, EntityFacade entityFacade) throws Exception {
		FinderWrapper finder = new FinderWrapper("EstruturaLote", "this.CODPROD = ?", new Object[] { codProd });
		finder.setOrderBy("ORDEM");

		return entityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * Returns false without querying when the com.info.adicional.lote parameter is off; otherwise
	 * true if TCIEST has any row for the product.
	 */
	public static boolean produtoTemInfAdicionaisLote(BigDecimal codProd, EntityFacade entityFacade) throws Exception {
		boolean temEstrutura = false;
		if (((Boolean) MGECoreParameter.getParameter("com.info.adicional.lote")).booleanValue()) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();
				Collection params = new ArrayList();
				params.add(codProd);

				temEstrutura = new NativeSql(jdbc).executeQuery("SELECT 1 FROM TCIEST WHERE CODPROD = ?", params).next();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return temEstrutura;
	}

	/**
	 * With carregarDados false, or no saved rows, the layout is returned without VALOR elements.
	 */
	public static Element getEstruturaInfo(EstoqueLoteInfo loteInfo, boolean carregarDados, EntityFacade entityFacade) throws Exception {
		Map<String, DynamicVO> informacoesSalvas = null;
		if (carregarDados) {
			String where = "this.CODPROD = ? AND this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?";
			Object[] params = { loteInfo.getCodProd(), loteInfo.getCodEmp(), loteInfo.getCodLocal(), loteInfo.getControle() };
			Collection<DynamicVO> informacoesLote = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Lote", where, params));
			if (!informacoesLote.isEmpty()) {
				// Saved rows are keyed by TITULO, the same key the layout loop looks up.
				informacoesSalvas = ReflectUtils.buildMapFromCollection(informacoesLote, new ReflectUtils.KeyBuilder() {
					public Object build(Object item) {
						return ((DynamicVO) item).asString("TITULO");
					}
				});
			}
		}
		return buildXMLEstruturaCampos(loteInfo.codProd, entityFacade, informacoesSalvas);
	}

	public static Element buildXMLEstruturaCampos(BigDecimal codProd, EntityFacade entityFacade, Map<String, DynamicVO> informacoesSalvas)
			throws Exception {
		Element estruturaElem = new Element("ESTRUTURA");

		for (DynamicVO campoEstruturaVO : getCamposEstrutura(codProd, entityFacade)) {
			Element campoElem = new Element("CAMPO");
			String tipo = campoEstruturaVO.asString("TIPO");
			String titulo = campoEstruturaVO.asString("TITULO");
			XMLUtils.setAttibuteValue(campoElem, "DESCRICAO", titulo);
			XMLUtils.setAttibuteValue(campoElem, "TAMANHO", campoEstruturaVO.getProperty("TAMANHO"));
			XMLUtils.setAttibuteValue(campoElem, "TIPO", tipo);

			// A VALOR is added only when a saved row exists and its column for the field's type is
			// not null. Dates are formatted as dd/MM/yyyy, the same pattern updateLoteVo parses.
			if ((informacoesSalvas != null) && (informacoesSalvas.containsKey(titulo))) {
				DynamicVO informacaoLoteVO = (DynamicVO) informacoesSalvas.get(titulo);
				String valor = null;
				if ("D".equals(tipo)) {
					Timestamp dtValue = informacaoLoteVO.asTimestamp("DATA");
					if (dtValue != null) {
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
						valor = df.format(dtValue);
					}
				} else if ("I".equals(tipo)) {
					BigDecimal intValue = informacaoLoteVO.asBigDecimal("INTEIRO");
					if (intValue != null) {
						valor = intValue.toString();
					}
				} else if ("N".equals(tipo)) {
					BigDecimal numValue = informacaoLoteVO.asBigDecimal("NUMERO");
					if (numValue != null) {
						valor = numValue.toString();
					}
				} else if ("T-M".indexOf(tipo) > -1) {
					valor = informacaoLoteVO.asString("TEXTO");
				}

				if (valor != null) {
					Element valorElement = new Element("VALOR");
					valorElement.addContent(new CDATA(valor));
					campoElem.addContent(valorElement);
				}
			}
			// M fields always get an OPCOES element, which is empty when LISTA is blank.
			if ("M".equals(tipo)) {
				Element opcoesElem = new Element("OPCOES");
				String lista = campoEstruturaVO.asString("LISTA");
				if (StringUtils.getEmptyAsNull(lista) != null) {
					// CRLF is normalised first, and StringTokenizer skips empty lines. Example:
					// "A\r\nB\n\nC" gives the options A, B and C.
					StringTokenizer tok = new StringTokenizer(lista.replaceAll("\r\n", "\n"), "\n");
					while (tok.hasMoreTokens()) {
						Element opcaoElem = new Element("OPCAO");
						opcaoElem.addContent(new CDATA(tok.nextToken()));
						opcoesElem.addContent(opcaoElem);
					}
				}
				campoElem.addContent(opcoesElem);
			}
			estruturaElem.addContent(campoElem);
		}

		return estruturaElem;
	}

	/**
	 * Lot key plus a map of field values keyed by field TITULO, as salvarLoteInfo reads them.
	 */
	public static class EstoqueLoteInfo {
		private BigDecimal codEmp;
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codParc;
		private String tipoEstoque;
		private String statusLote;
		private Map<String, String> infoAdicional;

		public EstoqueLoteInfo(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle) {
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			// Defaults: statusLote "N", tipoEstoque "P", codParc zero.
			this.statusLote = "N";
			this.tipoEstoque = "P";
			this.codParc = BigDecimal.ZERO;
		}

		public void clearInformacaoAdicional() {
			this.infoAdicional = null;
		}

		/**
		 * The map is created on first put; after clearInformacaoAdicional, every lookup returns
		 * null until a new put.
		 */
		public void putInformacaoAdicional(String nomeCampo, String valor) {
			if (this.infoAdicional == null)
				this.infoAdicional = new HashMap();
			this.infoAdicional.put(nomeCampo, valor);
		}

		public String getInformacaoAdicional(String nomeCampo) {
			String valor = null;
			if (this.infoAdicional != null) {
				valor = (String) this.infoAdicional.get(nomeCampo);
			}

			return ((String) valor);
		}

		public BigDecimal getCodProd() {
			return this.codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodLocal() {
			return this.codLocal;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public String getControle() {
			return this.controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public BigDecimal getCodParc() {
			return this.codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public String getTipoEstoque() {
			return this.tipoEstoque;
		}

		public void setTipoEstoque(String tipoEstoque) {
			this.tipoEstoque = tipoEstoque;
		}

		public String getStatusLote() {
			return this.statusLote;
		}

		public void setStatusLote(String statusLote) {
			// Null is stored as "N", the constructor's default, so the getter does not return null
			// through this setter.
			if (statusLote == null)
				this.statusLote = "N";
			else
				this.statusLote = statusLote;
		}
	}
}
