/*
 * Static helpers that decide which printer, printer type and template a print job uses, reading
 * system parameters and entity records through EntityFacade. They return an InfoImpressaoJRXML
 * when a NURFE report number applies and an InfoImpressaoTXT when a CAMINHO template path applies.
 * getFilaImpressao resolves the logged-in user's NOMEFILA record; setFilaImpressao or
 * registraContaDaFilaNosFinanceiros then copy that record's CODCTABCOINT, with the matching
 * CODBCO, onto Financeiro records. validarParametroImpressaoNota checks a report design for a
 * NUNOTA parameter and for its use in the query.
 */
package br.com.meldaria.modelcore.impressao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;

public class ImpressaoUtils {
	
	/**
	 * Does nothing when filaImpressaoVO is null, which is what getFilaImpressao returns when fila
	 * control is off or NOMEFILA is blank. For each id it loads the Financeiro entity and only
	 * considers rows where TimeUtils.getDifference(DTNEG, DTVENC) is positive.
	 */
	public static void setFilaImpressao(EntityFacade dwfEntityFacade, DynamicVO filaImpressaoVO, Collection<BigDecimal> financeiros) throws Exception {
		if (filaImpressaoVO != null) {
			boolean paramRenumeraNossoNumero = (Boolean) MGECoreParameter.getParameter("renumera.nosso.numero");
			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				BigDecimal nufin = (BigDecimal) ite.next();
				PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] {nufin});
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				if (TimeUtils.getDifference(finVO.asTimestamp("DTNEG"), finVO.asTimestamp("DTVENC")) > 0) {
					// Reassigns only when renumera.nosso.numero is on or NOSSONUM is empty, the
					// fila's CODCTABCOINT is nonzero, and it differs from the row's; e.g. fila 5,
					// row 3, empty NOSSONUM moves the row to 5 with that account's CODBCO.
					if (   (paramRenumeraNossoNumero || StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null)
							&& (filaImpressaoVO.asInt("CODCTABCOINT") != 0)
							&& (filaImpressaoVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT"))) {
						DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
						finVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
						finVO.setProperty("CODCTABCOINT", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
						// The changed VO is stored back on the entity loaded for this id, so the
						// next id starts from a fresh lookup.
						finEntity.setValueObject((EntityVO) finVO);
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same reassignment rule as setFilaImpressao to a VO the caller already holds, but
	 * with no date check and nothing saved here. It first throws IllegalStateException when the
	 * fila's ContaBancaria has EXCLUSIVA "S" and a CODEMP different from the row's.
	 */
	public static void registraContaDaFilaNosFinanceiros(DynamicVO filaImpressaoVO, DynamicVO finVO) throws Exception {
		boolean paramRenumeraNossoNumero = (Boolean) MGECoreParameter.getParameter("renumera.nosso.numero");
		// The account comes from the fila record itself, not from a lookup by CODCTABCOINT.
		DynamicVO contaBancariaVO = filaImpressaoVO.asDymamicVO("ContaBancaria");
		if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
			throw new IllegalStateException("Conta exclusiva de outra empresa!");
		}		
		if ((paramRenumeraNossoNumero || StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null)
				&& (filaImpressaoVO.asInt("CODCTABCOINT") != 0)
				&& (filaImpressaoVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT"))) {
			finVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
			finVO.setProperty("CODCTABCOINT", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
		}
	}

	/**
	 * Returns null when controla.boleta.por.fila.impressao is off or the user's NOMEFILA is empty.
	 * A name with no FilaImpressaoBoleta record raises an Exception that names it, while a failed
	 * user lookup propagates unchanged.
	 */
	public static DynamicVO getFilaImpressao(EntityFacade dwfEntityFacade) throws Exception {
		boolean paramControlaBoletoPorFila = (Boolean) MGECoreParameter.getParameter("controla.boleta.por.fila.impressao");
		DynamicVO filaImpressaoVO = null;
		if (paramControlaBoletoPorFila) {
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			String nomeFila = usuVO.asString("NOMEFILA");
			try {
				if (StringUtils.getEmptyAsNull(nomeFila) != null) {
					filaImpressaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FilaImpressaoBoleta", nomeFila);
				}
			} catch (FinderException e) {
				throw new Exception("Fila não cadastrada: " + nomeFila);
			}
		}
		return filaImpressaoVO;
	}

	/**
	 * Passes false for useJRXML, so this overload returns only the CAMINHO template info or
	 * throws.
	 */
	public static InfoImpressao getInfoImpressaoTGFNUM(String nomeArquivo, BigDecimal codEmp) throws Exception {
		return getInfoImpressaoTGFNUM(nomeArquivo, codEmp, false);
	}

	/**
	 * Looks up ControleNumeracao rows by ARQUIVO and CODEMP and uses the first one. A missing row,
	 * an absent MODNOTAFIS or an unknown model raises ModeloNaoEncontradoException. With useJRXML
	 * and a model NURFE it returns the JRXML info, otherwise the CAMINHO template, and with no
	 * CAMINHO a plain Exception.
	 */
	public static InfoImpressao getInfoImpressaoTGFNUM(String nomeArquivo, BigDecimal codEmp, boolean useJRXML) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?", new Object[] {nomeArquivo, codEmp});
		finderNumeracao.setMaxResults(-1);
		Collection<?> lstNumeracaoVO = dwfEntityFacade.findByDynamicFinderAsVO(finderNumeracao);
		DynamicVO numeracaoVO = null;
		DynamicVO modeloNotaVO = null;
		if (!lstNumeracaoVO.isEmpty()) {
			numeracaoVO = (DynamicVO) lstNumeracaoVO.iterator().next();
			String impressora = numeracaoVO.asString("IMPNOTA");
			// The printer name is upper-cased, and null becomes "SEM IMPRESSORA"; an empty name is
			// turned into that same placeholder later by the builders.
			impressora = (impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA");
			if (numeracaoVO.asBigDecimal("MODNOTAFIS") != null) {
				try {
					modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {
							numeracaoVO.asBigDecimal("MODNOTAFIS") });
				} catch (FinderException e) {
					throw new ModeloNaoEncontradoException("Não foi possível encontrar a entrada para o Modelo de Nota na tabela de Modelos!");
				}
				String caminhoTxt = modeloNotaVO.asString("CAMINHO");
				// Passing "0" means inicializaTipoImpressora never falls back to the
				// tipo.impressora parameter on this path.
				String tipoImpressora = "0";
				BigDecimal nuRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
				if ((nuRelatorioFormatado != null) && useJRXML) {
					return getInfoImpressaoJRXML(nuRelatorioFormatado, impressora, tipoImpressora);
				}
				if (caminhoTxt != null) {
					return getInfoImpressaoTXT(caminhoTxt, impressora, tipoImpressora);
				} else
					throw new Exception("Caminho da impressora não foi informado no modelo de impressão.");
			} else {
				throw new ModeloNaoEncontradoException("Não existe modelo(MODNOTAFIS) para '" + nomeArquivo
						+ "' na tabela de numeração(TGFNUM) para a empresa: " + codEmp);
			}
		} else {
			throw new ModeloNaoEncontradoException("Não foi possível encontrar a entrada '" + nomeArquivo
					+ "' na tabela de numeração(TGFNUM) para a empresa: " + codEmp);
		}
	}

	/**
	 * Null means unset: the tipo.impressora parameter, read as a BigDecimal, supplies the value as
	 * text, e.g. 2 yields "2". Any non-null input, even empty, is returned unchanged.
	 */
	public static String inicializaTipoImpressora(String tipoImpressora) throws Exception {
		if (tipoImpressora == null) {
			tipoImpressora = ((BigDecimal) MGECoreParameter.getParameter("tipo.impressora")).toString();
		}
		return tipoImpressora;
	}

	/**
	 * Requires nurfe, and a null or empty printer becomes "SEM IMPRESSORA". The Relatorio record
	 * is loaded by nurfe, and its NURFE fills both relatorio and descricao, so descricao is the
	 * number as text, e.g. "12".
	 */
	public static InfoImpressao getInfoImpressaoJRXML(BigDecimal nurfe, String impressora, String tipoImpressora) throws Exception {
		if (nurfe == null) {
			throw new Exception("O relatório formatado deve ser informado !");
		}
		impressora = StringUtils.getEmptyAsNull(impressora);
		if (impressora == null) {
			impressora = "SEM IMPRESSORA";
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO relatorioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", nurfe);
		tipoImpressora = inicializaTipoImpressora(tipoImpressora);
		InfoImpressaoJRXML infoImpressaoJRXML = new InfoImpressaoJRXML();
		infoImpressaoJRXML.setImpressora(impressora);
		infoImpressaoJRXML.setDescricao(relatorioVO.asBigDecimal("NURFE").toString());
		infoImpressaoJRXML.setRelatorio(relatorioVO.asBigDecimal("NURFE"));
		infoImpressaoJRXML.setTipoImpressora(tipoImpressora);
		return infoImpressaoJRXML;
	}

	public static InfoImpressao getInfoImpressaoTXT(String caminhoTxt, String impressora, String tipoImpressora) throws Exception {
		return getInfoImpressaoTXT(caminhoTxt, impressora, tipoImpressora, false);
	}

	/**
	 * With ehArquivoSw only the bare file name of caminhoTxt is kept. Otherwise that name is
	 * appended to the os.diretorio.modelos parameter by plain concatenation, so the parameter
	 * needs its own trailing separator; e.g. "/x/boleto.txt" with "/srv/mod/" gives
	 * "/srv/mod/boleto.txt".
	 */
	public static InfoImpressao getInfoImpressaoTXT(String caminhoTxt, String impressora, String tipoImpressora, boolean ehArquivoSw) throws Exception {
		InfoImpressaoTXT infoImpressaoTXT = new InfoImpressaoTXT();
		impressora = StringUtils.getEmptyAsNull(impressora);
		if (impressora == null) {
			impressora = "SEM IMPRESSORA";
		}
		infoImpressaoTXT.setImpressora(impressora);
		infoImpressaoTXT.setDescricao("modeloTXT");
		tipoImpressora = inicializaTipoImpressora(tipoImpressora);
		infoImpressaoTXT.setTipoImpressora(tipoImpressora);
		// getName drops every directory from the stored path, so only the last segment is used.
		String arquivo = new File(caminhoTxt).getName();
		if (ehArquivoSw) {
			infoImpressaoTXT.setNomeArquivo(arquivo);
		} else {
			String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
			infoImpressaoTXT.setNomeArquivo(pastaModelos + arquivo);
		}
		return infoImpressaoTXT;
	}

	public static InfoImpressao getInfoImpressaoModeloBoleto(EntityFacade dwfEntityFacade, DynamicVO contaBancariaVO, DynamicVO filaImpressaoVO) throws Exception {
		return getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, false);
	}

	/**
	 * Requires the account and its ModeloNotaFiscal. The printer is IMPBOLETA unless a fila is
	 * given, and the type is the account's TIPOIMPRESSORA or, when that is null, the model's.
	 * isBoleto selects the model's NURFE report, otherwise its CAMINHO template; either missing
	 * value throws an Exception quoting MODBOLETA.
	 */
	public static InfoImpressao getInfoImpressaoModeloBoleto(EntityFacade dwfEntityFacade, DynamicVO contaBancariaVO, DynamicVO filaImpressaoVO, boolean isBoleto) throws Exception {
		if (contaBancariaVO == null) {
			throw new Exception("Erro interno: Conta bancária não informada para impressão! ");
		}
		DynamicVO modeloImpressaoVO = contaBancariaVO.asDymamicVO("ModeloNotaFiscal");
		if (modeloImpressaoVO == null) {
			throw new Exception("Conta Bancária [ " + contaBancariaVO.asBigDecimal("CODCTABCOINT") + " ] não tem modelo de boleta informada!");
		}
		String impressora = contaBancariaVO.asString("IMPBOLETA");
		// A fila's IMPRESSORA replaces IMPBOLETA even when null; the builders then turn null or
		// empty into "SEM IMPRESSORA".
		if (filaImpressaoVO != null) {
			impressora = filaImpressaoVO.asString("IMPRESSORA");
		}
		String tipoImpressora = contaBancariaVO.asString("TIPOIMPRESSORA");
		if (tipoImpressora == null) {
			tipoImpressora = modeloImpressaoVO.asString("TIPOIMPRESSORA");
		}
		InfoImpressao infoImpressao = null;
		try {
			if (isBoleto) {
				BigDecimal nuRfe = modeloImpressaoVO.asBigDecimal("NURFE");
				if (nuRfe != null) {
					infoImpressao = getInfoImpressaoJRXML(nuRfe, impressora, tipoImpressora);
				} else {
					throw new Exception("Não tem o relatório formatado de boleto associado ao código do modelo [" + contaBancariaVO.asInt("MODBOLETA") + "] na tabela ModeloNotaFiscal (TGFMON)");
				}
			} else {
				String caminhoTxt = modeloImpressaoVO.asString("CAMINHO");
				if (caminhoTxt != null) {
					infoImpressao = getInfoImpressaoTXT(caminhoTxt, impressora, tipoImpressora);
				} else {
					throw new Exception("Não tem o modelo txt associado ao código do modelo [" + contaBancariaVO.asInt("MODBOLETA") + "] na tabela ModeloNotaFiscal (TGFMON)");
				}
			}
		} catch (FinderException e) {
			throw new IllegalStateException("Não foi possível encontrar informações de impressora para imprimir!");
		}
		return infoImpressao;
	}

	/**
	 * rotina de validação do modelo de impressão
	 * 
	 * @param modeloImpressao
	 * @throws Exception
	 */
	public static void validarParametroImpressaoNota(Report modeloImpressao) throws Exception {
		// The name match ignores case, so a parameter called nunota also passes.
		JRParameter[] params = modeloImpressao.getRootNode().getDesign().getParameters();
		boolean contemNuNota = false;
		for (JRParameter jrParam : params) {
			if ("NUNOTA".equals(jrParam.getName().toUpperCase())) {
				contemNuNota = true;
				break;
			}
		}
		if (!contemNuNota) {
			throw new Exception("Modelo de impressão de notas/pedidos formatados pelo Ireport "
					+ "deve possuir parâmetro com nome NUNOTA do tipo numérico. Corrija o modelo e tente novamente. "
					+ "(Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")");
		}
		// Only sql and xpath query languages are checked further; a design without a query, or
		// with another language, passes once NUNOTA exists.
		JRQuery query = modeloImpressao.getRootNode().getDesign().getQuery();
		if (query != null) {
			String lang = query.getLanguage().toLowerCase();
			if ("sql".equals(lang)) {
				// For sql the text must be non-empty and must contain $P{NUNOTA} literally.
				String strQuery = StringUtils.getEmptyAsNull(query.getText());
				if (strQuery == null) {
					throw new Exception("Modelo de impressão do iReport não possui uma query definida. (Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")");
				} else if (strQuery.indexOf("$P{NUNOTA}") == -1) {
					throw new Exception("A query do modelo de impressão de notas/pedidos formatados pelo Ireport não usa o parâmetro $P{NUNOTA}. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = "
							+ modeloImpressao.getNuRfe() + ")");
				}
			} else if ("xpath".equals(lang)) {
				// For xpath the br.com.meldaria.datasource.xml.query design property is checked
				// instead of the query text, and an empty or absent property passes.
				JRPropertiesMap rootProperties = modeloImpressao.getRootNode().getDesign().getPropertiesMap();
				String xmlQuery = StringUtils.getEmptyAsNull(rootProperties.getProperty("br.com.meldaria.datasource.xml.query"));
				if ((xmlQuery != null) && (xmlQuery.indexOf("$P{NUNOTA}") == -1)) {
					throw new Exception("A query do modelo de impressão de notas/pedidos formatados pelo Ireport não usa o parâmetro $P{NUNOTA}. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = "
							+ modeloImpressao.getNuRfe() + ")");
				}
			}
		}
	}
}
