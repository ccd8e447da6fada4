/*
 * Works out where and how documents are printed, and moves financial records to the bank account
 * of the logged-in user's boleto print queue. getInfoImpressaoTGFNUM reads a numbering row and its
 * note model. getInfoImpressaoModeloBoleto reads a bank account's model. Both hand off to
 * getInfoImpressaoJRXML or getInfoImpressaoTXT, which default a blank printer name to "SEM
 * IMPRESSORA" and fill the printer type through inicializaTipoImpressora. Each failure is
 * registered through SKError under a CORE code and rethrown. Other helpers check that a formatted
 * note report declares and uses NUNOTA, and find a temp folder for downloadable print files.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * A null queue does nothing; otherwise each id in financeiros is loaded as a Financeiro entity
	 * and may be moved to the queue's account. A record is changed only when getDifference(DTNEG,
	 * DTVENC) is positive, its NOSSONUM is blank or renumbering is enabled, and the queue has a
	 * nonzero account different from the record's. Example: queue account 5 and record account 3
	 * move the record to 5, taking CODBCO from account 5; a record already on 5 is skipped.
	 */
	public static void setFilaImpressao(EntityFacade dwfEntityFacade, DynamicVO filaImpressaoVO, Collection<BigDecimal> financeiros) throws Exception{
		if(filaImpressaoVO!=null){
			// Read once before the loop, so one parameter value applies to every record.
			boolean paramRenumeraNossoNumero = (Boolean)MGECoreParameter.getParameter("renumera.nosso.numero");

			Iterator<?> ite = financeiros.iterator();
			while(ite.hasNext()){
				BigDecimal nufin = (BigDecimal)ite.next();
				PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nufin});
				DynamicVO finVO =(DynamicVO) finEntity.getValueObject();
				if(TimeUtils.getDifference(finVO.asTimestamp("DTNEG"),finVO.asTimestamp("DTVENC"))>0){
					if(paramRenumeraNossoNumero || StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM"))==null){
						if(filaImpressaoVO.asInt("CODCTABCOINT")!=0 && filaImpressaoVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT")){
							// The queue's own account row is fetched here because only
							// CODCTABCOINT is on the queue VO; CODBCO comes from that row.
							DynamicVO contaBancariaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
							finVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
							finVO.setProperty("CODCTABCOINT",filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
							// The edited VO is handed back to the entity so the new bank and
							// account are stored on it.
							finEntity.setValueObject((EntityVO)finVO);
						}
					}
				}
			}
		}
	}

	/**
	 * Método registra o código da conta associada ao registro financeiro.
	 * 
	 * @param filaImpressaoVO
	 * @param finVO
	 * @throws Exception
	 */
	public static void registraContaDaFilaNosFinanceiros(DynamicVO filaImpressaoVO, DynamicVO finVO) throws Exception {

		// Unlike setFilaImpressao, there is no date check here, the account comes from the queue's
		// ContaBancaria relation rather than a lookup, and finVO is only edited, with nothing
		// written to an entity.
		boolean paramRenumeraNossoNumero = (Boolean) MGECoreParameter.getParameter("renumera.nosso.numero");
		DynamicVO contaBancariaVO = filaImpressaoVO.asDymamicVO("ContaBancaria");
		// An account flagged EXCLUSIVA = "S" may serve only its own company, so a finance record
		// of another CODEMP raises CORE_E02220 before any field is touched.
		if ("S".equals(contaBancariaVO.asString("EXCLUSIVA"))) {
			if (contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP"))
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02220", new IllegalStateException("Conta exclusiva de outra empresa!"));
		}

		if (paramRenumeraNossoNumero || StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null) {
			if (filaImpressaoVO.asInt("CODCTABCOINT") != 0 && filaImpressaoVO.asInt("CODCTABCOINT") != finVO.asInt("CODCTABCOINT")) {
				finVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
				finVO.setProperty("CODCTABCOINT", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
			}
		}
	}

	public static DynamicVO getFilaImpressao(EntityFacade dwfEntityFacade) throws Exception {
		// The result is null when queue control is off or the user has no NOMEFILA, so callers
		// must handle a null queue.
		boolean paramControlaBoletoPorFila = (Boolean) MGECoreParameter.getParameter("controla.boleta.por.fila.impressao");
		DynamicVO filaImpressaoVO = null;
		if (paramControlaBoletoPorFila) {
			// Verifica no usuário logado se tem uma fila de impressão e valida
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			String nomeFila = usuVO.asString("NOMEFILA");
			try {
				if (StringUtils.getEmptyAsNull(nomeFila) != null)
					filaImpressaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FilaImpressaoBoleta", nomeFila);
			} catch (FinderException e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02221", new Exception("Fila não cadastrada: " + nomeFila));
			}
		}
		return filaImpressaoVO;
	}

	/**
	 * With useJRXML false a model's NURFE is ignored, so the result is a TXT descriptor or an
	 * error.
	 */
	public static InfoImpressao getInfoImpressaoTGFNUM(String nomeArquivo, BigDecimal codEmp) throws Exception {
		return getInfoImpressaoTGFNUM(nomeArquivo, codEmp, false);
	}
	
	/**
	 * Consulta numeração de nota por arquivo e empresa e retorna as informações necessárias para impressão
	 * @param nomeArquivo	Nome do arquivo
	 * @param codEmp	Codigo da empresa
	 * @param useJRXML Valor booleano para usar a abordagem JRXML
	 * @return InfoImpressao	Objeto InfoImpressao de acordo com a consulta.
	 * @throws Exception
	 */
	public static InfoImpressao getInfoImpressaoTGFNUM(String nomeArquivo, BigDecimal codEmp, boolean useJRXML) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// setMaxResults(-1) lifts the row limit, yet only the first row found is used below.
		FinderWrapper finderNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?", new Object[] { nomeArquivo, codEmp });
		finderNumeracao.setMaxResults(-1);
		Collection<?> lstNumeracaoVO = dwfEntityFacade.findByDynamicFinderAsVO(finderNumeracao);
		DynamicVO numeracaoVO = null;
		DynamicVO modeloNotaVO = null;
		if (!lstNumeracaoVO.isEmpty()) {
			numeracaoVO = (DynamicVO) lstNumeracaoVO.iterator().next();
			String impressora = numeracaoVO.asString("IMPNOTA");
			// A null IMPNOTA becomes "SEM IMPRESSORA"; any other name is upper-cased.
			impressora = impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA";

			// A numbering row without MODNOTAFIS fails before the model lookup, as CORE_E02223.
			if (numeracaoVO.asBigDecimal("MODNOTAFIS") == null) {
				throw (ModeloNaoEncontradoException) SKError.registry(TSLevel.ERROR, "CORE_E02223", new ModeloNaoEncontradoException("Não existe modelo(MODNOTAFIS) para '" + nomeArquivo
						+ "' na tabela de numeração(TGFNUM) para a empresa: " + codEmp));
			}

			try {
				modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] { numeracaoVO.asBigDecimal("MODNOTAFIS") });
			} catch (FinderException e) {
				throw (ModeloNaoEncontradoException) SKError.registry(TSLevel.ERROR, "CORE_E02224", new ModeloNaoEncontradoException("Não foi possível encontrar a entrada para o Modelo de Nota na tabela de Modelos!"));
			}

			String caminhoTxt  = (String)modeloNotaVO.asString("CAMINHO");
			  
			// Passing "0" keeps inicializaTipoImpressora from reading the tipo.impressora
			// parameter on this path.
			String tipoImpressora = "0";

			BigDecimal nuRelatorioFormatado = (BigDecimal) modeloNotaVO.asBigDecimal("NURFE");

			// NURFE wins only when useJRXML is true; next comes CAMINHO; otherwise CORE_E02225.
			// Example: NURFE 12, CAMINHO null and useJRXML false end in CORE_E02225.
			if(nuRelatorioFormatado != null && useJRXML) {

				return (InfoImpressaoJRXML) getInfoImpressaoJRXML(nuRelatorioFormatado , impressora, tipoImpressora);

			} else if (caminhoTxt != null) {

				return (InfoImpressaoTXT) getInfoImpressaoTXT(caminhoTxt, impressora, tipoImpressora);

			} else {

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02225", new Exception("Caminho da impressora não foi informado no modelo de impressão."));
			}

		}

		else {
			// No numbering row for this file and company raises CORE_E02222.
			throw (ModeloNaoEncontradoException) SKError.registry(TSLevel.ERROR, "CORE_E02222", new ModeloNaoEncontradoException("Não foi possível encontrar a entrada '" + nomeArquivo
					+ "' na tabela de numeração(TGFNUM) para a empresa: " + codEmp));
		}

	}

	public static String inicializaTipoImpressora(String tipoImpressora) throws Exception {
		// Only null is replaced; an empty string passes through unchanged.
		if (tipoImpressora == null) {
			tipoImpressora = ((BigDecimal) MGECoreParameter.getParameter("tipo.impressora")).toString();
		}
		return tipoImpressora;
	}
	
	public static InfoImpressao getInfoImpressaoJRXML(BigDecimal nurfe, String impressora, String tipoImpressora) throws Exception {

		if (nurfe == null) {

			// A null report number fails as CORE_E02226 before any lookup.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02226", new Exception("O relatório formatado deve ser informado !"));
		}

		// Both null and empty printer names collapse to "SEM IMPRESSORA".
		impressora = StringUtils.getEmptyAsNull(impressora);

		if (impressora == null) {
			impressora = "SEM IMPRESSORA";
		}

		DynamicVO relatorioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Relatorio", nurfe);

		tipoImpressora = ImpressaoUtils.inicializaTipoImpressora(tipoImpressora);

		InfoImpressaoJRXML infoImpressaoJRXML = new InfoImpressaoJRXML();
		infoImpressaoJRXML.setImpressora(impressora);
		// Description and report number come from the loaded Relatorio row, so a missing row fails
		// before the descriptor is built.
		infoImpressaoJRXML.setDescricao(relatorioVO.asBigDecimal("NURFE").toString());
		infoImpressaoJRXML.setRelatorio(relatorioVO.asBigDecimal("NURFE"));
		infoImpressaoJRXML.setTipoImpressora(tipoImpressora);

		return infoImpressaoJRXML;
	}

	public static InfoImpressao getInfoImpressaoTXT(String caminhoTxt, String impressora, String tipoImpressora) throws Exception{

		return getInfoImpressaoTXT(caminhoTxt, impressora, tipoImpressora, false);
	}

	/**
	 * With ehArquivoSw only the bare file name is kept; otherwise the name is appended to
	 * os.diretorio.modelos with no separator added. Example: caminhoTxt "/x/y/nota.txt" and a
	 * folder "/opt/modelos/" give "/opt/modelos/nota.txt".
	 */
	public static InfoImpressao getInfoImpressaoTXT(String caminhoTxt, String impressora, String tipoImpressora, boolean ehArquivoSw) throws Exception {

		InfoImpressaoTXT infoImpressaoTXT = new InfoImpressaoTXT();

		impressora = StringUtils.getEmptyAsNull(impressora);

		if (impressora == null) {
			impressora = "SEM IMPRESSORA";
		}

		infoImpressaoTXT.setImpressora(impressora);
		// TXT descriptors always carry the fixed description "modeloTXT".
		infoImpressaoTXT.setDescricao("modeloTXT");

		tipoImpressora = inicializaTipoImpressora(tipoImpressora); 
		
		infoImpressaoTXT.setTipoImpressora(tipoImpressora);

		String arquivo = new File(caminhoTxt).getName();

		if(ehArquivoSw) {
			
			infoImpressaoTXT.setNomeArquivo(arquivo);

		} else {
			
			String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));

			infoImpressaoTXT.setNomeArquivo(pastaModelos + arquivo);
		}

		return infoImpressaoTXT;
	}

	public static InfoImpressao getInfoImpressaoModeloBoleto(EntityFacade dwfEntityFacade, DynamicVO contaBancariaVO, DynamicVO filaImpressaoVO) throws Exception {

		// isBoleto false sends this overload down the TXT branch.
		return getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, false);
	}

	public static InfoImpressao getInfoImpressaoModeloBoleto(EntityFacade dwfEntityFacade, DynamicVO contaBancariaVO, DynamicVO filaImpressaoVO, boolean isBoleto) throws Exception {

		if (contaBancariaVO == null) {
			// A null account fails as CORE_E02227 before any field is read.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02227", new Exception("Erro interno: Conta bancária não informada para impressão! "));
		}

		// The model comes from the account's ModeloNotaFiscal relation; an account without one
		// fails as CORE_E02228.
		DynamicVO modeloImpressaoVO = contaBancariaVO.asDymamicVO("ModeloNotaFiscal");
		
		if (modeloImpressaoVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02228", new Exception("Conta Bancária [ " + contaBancariaVO.asBigDecimal("CODCTABCOINT") + " ] não tem modelo de boleta informada!"));
		}

		String impressora = contaBancariaVO.asString("IMPBOLETA");

		// A queue's IMPRESSORA replaces the account's IMPBOLETA even when it is null, which then
		// becomes "SEM IMPRESSORA" downstream.
		if (filaImpressaoVO != null) {
			impressora = filaImpressaoVO.asString("IMPRESSORA");
		}

		// The printer type falls back from account to model, and to the tipo.impressora parameter
		// when both are null.
		String tipoImpressora = contaBancariaVO.asString("TIPOIMPRESSORA");

		if (tipoImpressora == null) {
			tipoImpressora = modeloImpressaoVO.asString("TIPOIMPRESSORA");
		}

		InfoImpressao infoImpressao = null;

		try {
			// Boletos take the model's formatted report (NURFE, or CORE_E02231); otherwise its TXT
			// path (CAMINHO, or CORE_E02230). Both messages quote the account's MODBOLETA.
			if(isBoleto) {

				BigDecimal nuRfe = (BigDecimal) modeloImpressaoVO.asBigDecimal("NURFE");

				if (nuRfe == null) {

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02231",  new Exception("Não tem o relatório formatado de boleto associado ao código do modelo [" + contaBancariaVO.asInt("MODBOLETA") + "] na tabela ModeloNotaFiscal (TGFMON)"));
				}

				infoImpressao = getInfoImpressaoJRXML(nuRfe , impressora, tipoImpressora);

			} else {
				
				String caminhoTxt = (String) modeloImpressaoVO.asString("CAMINHO");
	
				if (caminhoTxt == null) {
	
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02230",  new Exception("Não tem o modelo txt associado ao código do modelo [" + contaBancariaVO.asInt("MODBOLETA") + "] na tabela ModeloNotaFiscal (TGFMON)"));
				}

				infoImpressao = (InfoImpressaoTXT) getInfoImpressaoTXT(caminhoTxt , impressora, tipoImpressora);
			}

			return infoImpressao;

		} catch (FinderException e) {
			// A FinderException from either branch is reported as CORE_E02229.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02229", new IllegalStateException("Não foi possível encontrar informações de impressora para imprimir!"));
		}
	}
	
	public static void validarParametroImpressaoNota(Report modeloImpressao) throws Exception {
		JRParameter[] params = modeloImpressao.getRootNode().getDesign().getParameters();
		boolean contemNuNota = false;
		for (JRParameter jrParam: params) {
			// Names are compared upper-cased, so a parameter named "nuNota" also counts.
			if ("NUNOTA".equals(jrParam.getName().toUpperCase())) {
				contemNuNota = true;
				break;
			}
		}
		if (!contemNuNota) {			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02232", new Exception("Modelo de impressão de notas/pedidos formatados pelo Ireport deve possuir parâmetro com nome NUNOTA do tipo numérico. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = " + 	modeloImpressao.getNuRfe() + ")"));
		}
		
		// validar se a query usa o parametro NUNOTA		
		JRQuery query = modeloImpressao.getRootNode().getDesign().getQuery();
		// A report with no query, or a language other than sql or xpath, passes with just the
		// parameter check.
		if (query != null) {
			String lang = query.getLanguage().toLowerCase();
			if ("sql".equals(lang)) {
				String strQuery = StringUtils.getEmptyAsNull(query.getText());
				// An SQL query that is null or empty fails as CORE_E02234 before the usage check.
				if (strQuery == null) 
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02234", new Exception("Modelo de impressão do iReport não possui uma query definida. (Modelo do Relatório Formatado = " + 	modeloImpressao.getNuRfe() + ")"));

				// The match is literal, so a query written with "$P{nunota}" fails this check even
				// though the parameter check above passes.
				if (strQuery.indexOf("$P{NUNOTA}") == -1) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02233", new Exception("A query do modelo de impressão de notas/pedidos formatados pelo Ireport não usa o parâmetro $P{NUNOTA}. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = " + 	modeloImpressao.getNuRfe() + ")"));
				}
			} else if ("xpath".equals(lang)) {
				JRPropertiesMap rootProperties = modeloImpressao.getRootNode().getDesign().getPropertiesMap();
				String xmlQuery = StringUtils.getEmptyAsNull(rootProperties.getProperty("br.com.meldaria.datasource.xml.query"));
				// For xpath the query lives in a report property; when it is absent the check
				// passes.
				if (xmlQuery != null && xmlQuery.indexOf("$P{NUNOTA}") == -1) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02233", new Exception("A query do modelo de impressão de notas/pedidos formatados pelo Ireport não usa o parâmetro $P{NUNOTA}. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = " + 	modeloImpressao.getNuRfe() + ")"));
				}
			}
		}
	}
	
	/**
	 * Candidate directories are tried in order, and the first one whose subfolder exists or can be
	 * created is returned. An exception on one candidate is printed and the next is tried; if none
	 * works, CORE_E02235 is thrown.
	 */
	public static File getDiretorioTemporario() {
		// propriedades de sistema com diretórios candidatos, em ordem de preferência
		String [] paths = {"jboss.server.temp.dir","java.io.tmpdir","user.home","user.dir"};
		for (String p : paths) {
			try {
				String dir = System.getProperty(p);
				if (dir == null) continue;
				File f = new File(dir,"impskw-altsession");
				// An existing folder is returned without testing whether it can be written.
				if (f.exists()) return f;
				if (f.mkdirs()) return f;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02235", new IllegalStateException("Não foi possível criar o diretório temporário com permissão de escrita para armazenar os arquivos de impressões para download"));
	}
	
	/**
	 * The key is resolved inside the temp folder, which is created if needed; a missing file
	 * returns null rather than throwing.
	 */
	public static File getArquivoFromTemp(String chave) throws Exception {
		File f = new File(ImpressaoUtils.getDiretorioTemporario(), chave);
		if (f.exists()) return f;
		return null;
	}
}
