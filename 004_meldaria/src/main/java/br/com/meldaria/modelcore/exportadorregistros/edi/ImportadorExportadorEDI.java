/*
 * Imports and exports hierarchical EDI layouts, remessa or retorno, as XML, and generates layout
 * codes that fit a numeric mask. Import takes each child of the root, checks its depth against the
 * mask, gets a free top-level code from getCodigoLayout and persists the layout. Export climbs
 * each requested code to its root with getCodPai, loads each root once, and writes everything as
 * one LAYOUTS document. The mask comes from getMascara, which reads a JapeSession property, so
 * every code calculation depends on the current session.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ImportadorExportadorEDI {

	/**
	 * Each child element of root is treated as a separate layout, and the loop stops at the first
	 * layout that fails.
	 */
	public static void importLayoutEDI(JdbcWrapper jdbc, EntityFacade dwfFacade, Element root, String modulo,
			boolean isRemessa) throws Exception {
		Iterator<Element> iterator = root.getChildren().iterator();
		while (iterator.hasNext()) {
			Element layoutElement = (Element) iterator.next();

			int[] mask = BuilderHierarqUtil.buildMascara(getMascara());
			BigDecimal profundidade = XMLUtils.getAttributeAsBigDecimal(layoutElement, "PROFUNDIDADE");
			// An empty mask leaves no group in which to number a layout, so the import is refused
			// before any code is generated.
			if (mask.length == 0) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02756", new BusinessException("Para importar o layout "
						+ XMLUtils.getContentChildAsString(layoutElement, "TITULO") + " e necessário informar a mascára no parâmetro \"MASCEDI\"."));
			}

			// The depth attribute is compared with the number of mask groups. With a three-group
			// mask, a layout of depth 4 is refused with CORE_E02755.
			if (profundidade.intValue() > mask.length) {
				StringBuffer msgAviso = new StringBuffer();
				msgAviso.append(" O layout ").append(XMLUtils.getContentChildAsString(layoutElement, "TITULO"));
				msgAviso.append(" possui ").append(profundidade).append(" dominio(s)");
				msgAviso.append(" , a mascára da base não suporta adicionar mais de ").append(mask.length);
				msgAviso.append(" dominio(s)");
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02755", new BusinessException(msgAviso.toString()));
			}

			RegistroEDI layout = null;
			try {
				// Remessa codes are drawn from a query scoped to modulo, and retorno codes from
				// one without a module. In both cases getCodigoLayout picks the first free
				// top-level code.
				if (isRemessa) {
					layout = new RegistroRemessaEDI(
							getCodigoLayout(RegistroRemessaEDI.buildCodigolayout(jdbc, modulo)), modulo);
				} else {
					layout = new RegistroRetornoEDI(getCodigoLayout(RegistroRetornoEDI.buildCodigolayout(jdbc)));
				}
				// Loading starts at level 1, matching the level passed to loadFromQuery on export.
				layout.loadFromElement(layoutElement, 1);
				layout.persistVO(dwfFacade);
			} catch (BusinessException e) {
				StringBuffer msg = new StringBuffer();
				msg.append("Houve um problema ao importar o layout ").append(XMLUtils.getContentChildAsString(layoutElement, "TITULO")).append(": ").append(e.getMessage());
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02757", new BusinessException(msg.toString()));
			}
		}
	}

	/**
	 * Looks up the TSSLOG row whose key is PK[modulo,codes], the codes joined with commas. The
	 * method returns true only when that row has PRIVADO = S; with no row, it returns false.
	 */
	public static Boolean checkIsProtectedEDI(JdbcWrapper jdbc, EDILayoutDTO ediDto) throws Exception {
		ResultSet rset = null;
		boolean ret = false;
		try {

			NativeSql query = new NativeSql(jdbc);

			query.appendSql(
					"SELECT * FROM TSSLOG WHERE NOMEINSREG = 'FormatadorRemessa' AND PKREG = :PKREG");
			String codigoLayouts = StringUtils.buildCollectionAsString(ediDto.getCodigoLayouts(), ",");
			query.setNamedParameter("PKREG", "PK[" + ediDto.getModulo() + "," + codigoLayouts + "]");

			rset = query.executeQuery();
			if (rset.next()) {
				// Only the first matching row is read, so if several rows share the key, the first
				// one decides.
				ret = "S".equals(rset.getString("PRIVADO"));
			} else {
				ret = false;
			}
		} catch (Exception e) {
			// The error is handed to MGEModelException.throwMe, and the finally block closes the
			// ResultSet either way.
			MGEModelException.throwMe(e);
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
		return ret;
	}

	/**
	 * Return the file xml with the layout EDI selected.
	 * 
	 * @param modulo
	 *            "C" - Comercial, otherwise Financeiro.
	 * @param isRemessa
	 *            true: type of file is Remessa, false: type of file is Retorno
	 */
	public static SessionFile exportLayoutEDI(JdbcWrapper jdbc, Collection<BigDecimal> layouts, String fileName,
			String modulo, boolean isRemessa) throws Exception {
		SessionFile file = null;
		// Keyed by root code and kept in insertion order. A root reached from several requested
		// codes is therefore exported once, and roots appear in the order they were first reached.
		LinkedHashMap<BigDecimal, RegistroEDI> exportados = new LinkedHashMap<BigDecimal, RegistroEDI>();
		Map<String, NativeSql> queries = null;
		try {
			// One set of named queries is shared by every layout and its children during loading.
			// Retorno adds two extra queries, for ocorrencias and for rejeicao.
			queries = new HashMap<String, NativeSql>();

			if (isRemessa) {
				queries.put("queryLinha", RegistroRemessaEDI.buildQueryRegistro(jdbc, modulo));
				queries.put("queryCampos", RegistroRemessaEDI.buildQueryCampos(jdbc, modulo));
				queries.put("queryFilhos", RegistroRemessaEDI.buildQueryFilhos(jdbc, modulo));
				queries.put("queryCodPai", RegistroRemessaEDI.buildQueryCodPai(jdbc, modulo));
			} else {
				queries.put("queryLinha", RegistroRetornoEDI.buildQueryRegistro(jdbc));
				queries.put("queryCampos", RegistroRetornoEDI.buildQueryCampos(jdbc));
				queries.put("queryFilhos", RegistroRetornoEDI.buildQueryFilhos(jdbc));
				queries.put("queryCodPai", RegistroRetornoEDI.buildQueryCodPai(jdbc));
				queries.put("queryOcorrencias", RegistroRetornoEDI.buildQueryOcorrencias(jdbc));
				queries.put("queryRejeicao", RegistroRetornoEDI.buildQueryRejeicao(jdbc));
			}

			for (BigDecimal codLayout : layouts) {
				// Each requested code is replaced by the code of its top ancestor, so asking for a
				// child exports that child's whole tree.
				codLayout = getCodPai(queries.get("queryCodPai"), codLayout);
				if (!exportados.containsKey(codLayout)) {
					RegistroEDI layout = (isRemessa) ? new RegistroRemessaEDI(codLayout, modulo)
							: new RegistroRetornoEDI(codLayout);

					exportados.put(codLayout, layout);
					layout.loadFromQuery(queries, 1);
				}
			}
		} finally {
			// The queries are released even when loading fails. The XML is built afterwards, only
			// from objects that are already loaded.
			if (queries != null) {
				for (NativeSql query : queries.values()) {
					NativeSql.releaseResources(query);
				}
			}
		}

		Element layoutsElem = new Element("LAYOUTS");
		for (RegistroEDI layout : exportados.values()) {
			layoutsElem.addContent(layout.buildXML(true));
		}

		XMLUtils.setAttibuteValueIfNotEmpty(layoutsElem, "MODULO", modulo);
		// QUANTIDADE counts distinct roots, which can be fewer than the codes requested.
		XMLUtils.addAttributeElement(layoutsElem, "QUANTIDADE", exportados.size());
		XMLUtils.addAttributeElement(layoutsElem, "TIPO", isRemessa ? "Remessa" : "Retorno");

		Document document = new Document(layoutsElem);
		Format format = Format.getPrettyFormat();
		// The same encoding is declared in the XML header and used to write the bytes.
		format.setEncoding("ISO-8859-1");

		CustomByteArrayOutputStream out = null;
		try {
			out = new CustomByteArrayOutputStream();
			XMLOutputter xmlOut = new XMLOutputter(format);
			xmlOut.output(document, out);

			// The name gets the prefix comercial- for module C and financeiro- for any other
			// module, followed by .xml. For example, module C with fileName layouts gives
			// comercial-layouts.xml.
			file = SessionFile.createSessionFile(
					("C".equals(modulo) ? "comercial-" : "financeiro-") + fileName + ".xml", "text/xml",
					out.getInternalBuffer());
		} finally {
			if (out != null) {
				out.close();
			}
		}

		return file;
	}

	/**
	 * Follows CODPAI links upward, rebinding CODIGO on each pass, until the parent read is
	 * -999999999, and then returns the CODIGO of that last row. For example, 10101 with parent
	 * 101, whose parent is -999999999, returns 101. A code with no row throws CORE_E02758.
	 */
	private static BigDecimal getCodPai(NativeSql query, BigDecimal codigo) throws Exception {
		BigDecimal current = null;
		do {
			query.setNamedParameter("CODIGO", codigo);
			ResultSet resu = query.executeQuery();
			if (resu.next()) {
				codigo = resu.getBigDecimal("CODPAI");
				current = resu.getBigDecimal("CODIGO");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02758", new Exception(
						"Erro interno: Registro com código " + codigo + " não encontrado."));
			}
		} while (!codigo.equals(BigDecimalUtil.valueOf(-999999999l)));

		return current;
	}

	/**
	 * Keeps the existing codes whose digit count equals the mask length or is one less, since the
	 * first group is written without leading zeros. It then advances the first group from zero
	 * until it finds a code not in that list. With three 2-digit groups, the candidates run 10000,
	 * 20000, 30000 and so on.
	 */
	public static BigDecimal getCodigoLayout(NativeSql query) throws Exception {
		BigDecimal codigo = BigDecimal.ZERO;
		List<BigDecimal> codigos = new ArrayList<BigDecimal>();

		ResultSet resu = null;
		try {
			resu = query.executeQuery();
			int tamMask = BuilderHierarqUtil.getMaskLength(BuilderHierarqUtil.buildMascara(getMascara()));
			while (resu.next()) {
				BigDecimal value = resu.getBigDecimal("CODIGO");
				if (value.toString().length() == tamMask || value.toString().length() + 1 == tamMask) {
					codigos.add(value);
				}
			}
			do {
				codigo = imcrementaCodigoPorPosicao(0, codigo);
			} while (codigos.contains(codigo));
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02759", new Exception("Erro interno: Não foi possível gerar o código do layout."));
		} finally {
			resu.close();
		}

		return codigo;
	}

	/**
	 * The session property br.com.meldaria.edi.modulo picks the mask. Null uses the retorno
	 * movimento bancario mask, "B" the formatador remessa mask, and any other value the formatador
	 * EDI mask.
	 */
	public static String getMascara() throws Exception {
		String modulo = (String) JapeSession.getProperty("br.com.meldaria.edi.modulo");
		if (modulo == null) {
			return (String) MGECoreParameter.getParameter("mge.mascara.retornomovimentobancario");
		} else if ("B".equals(modulo)) {
			return (String) MGECoreParameter.getParameter("mge.mascara.formatadorremessa");
		} else {
			return (String) MGECoreParameter.getParameter("mge.mascara.formatadoredi");
		}
	}

	/**
	 * Rejects a quantity larger than the biggest number that the mask group at posicao can hold. A
	 * 2-digit group allows up to 99, so 100 throws CORE_E02760.
	 */
	public static void validaQtdFilhosPelaMascara(int posicao, int quantidade) throws Exception {
		int[] mask = BuilderHierarqUtil.buildMascara(getMascara());
		int qtdMask = Integer.parseInt(StringUtils.replicate("9", mask[posicao]));
		if (quantidade > qtdMask) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02760", new BusinessException(
					getAvisoMascara(posicao, String.valueOf(qtdMask).length(), String.valueOf(quantidade).length())));
		}
	}

	/**
	 * Adds one to the group at posicao, keeps the groups before it and resets every group after it
	 * to zeros of its mask width. With three 2-digit groups, 10305 at posicao 1 becomes 1, then
	 * 04, then 00, which gives 10400.
	 */
	public static BigDecimal imcrementaCodigoPorPosicao(int posicao, BigDecimal codigo) throws Exception {
		int[] mask = BuilderHierarqUtil.buildMascara(getMascara());

		String[] codigoGrupo = MGEUtils.applyMask(mask, String.valueOf(codigo)).split("\\.");
		String codigoPosMasc = StringUtils.replicate("9", codigoGrupo[posicao].length());
		int codigoPos = Integer.parseInt(codigoGrupo[posicao]);

		// A group already at all nines cannot advance: a 2-digit group at 99 throws CORE_E02761.
		if (codigoPos + 1 > Integer.parseInt(codigoPosMasc)) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02761", new BusinessException(
					getAvisoMascara(posicao, codigoPosMasc.length(), String.valueOf(codigoPos + 1).length())));
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < codigoGrupo.length; i++) {
			int maskCod = Integer.parseInt(codigoGrupo[i]);
			if (i > posicao) {
				buffer.append(StringUtils.replicate("0", mask[i]));
			} else {
				if (i == posicao) {
					maskCod++;
					validaQtdFilhosPelaMascara(i, codigoGrupo[i].length());
				}

				// Groups after the first are left-padded to their mask width, but the first is
				// not, so the first group's leading zeros disappear from the resulting number.
				if (i > 0 && String.valueOf(maskCod).length() < mask[i]) {
					buffer.append(StringUtils.replicate("0", (mask[i] - String.valueOf(maskCod).length())));
				}

				buffer.append(String.valueOf(maskCod));
			}
		}

		return (BigDecimalUtil.valueOf(buffer.toString()));
	}

	/**
	 * Builds the message used by both mask checks. It names the current mask, the group position,
	 * the digits that group allows and the digits the layout would need.
	 */
	private static String getAvisoMascara(int posicao, int qtdMasc, int qtdLayout) throws Exception {
		StringBuffer msg = new StringBuffer();
		msg.append("A máscara definida \"");
		msg.append(getMascara());
		msg.append("\" só tem espaço na posicao[");
		msg.append(posicao);
		msg.append("] para ");
		msg.append(qtdMasc);
		msg.append(" dígito. Este layout para ser importado nesta base, precisa de espaço para ");
		msg.append(qtdLayout);
		msg.append(" dígito.");
		return msg.toString();
	}

}
