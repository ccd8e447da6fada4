/*
 * Session-bean service methods that read parameters from the request body XML, work on
 * company-related entities through the DWF entity facade or native SQL, and append their results
 * as elements under the response body. The operations cover a product-account combo list, a
 * per-company lot-number sequence kept in ControleNumeracao, copying periodic events from one
 * company to another, an e-mail connection test, and NFS-e lookups handed off to helper classes.
 * getSequenciaNumeroLote and salvarSequenciaNumeroLote both find the sequence through
 * buscarSequenciadoLoteTGFNUM, so reads and writes address the same row. Every public method
 * passes any exception to MGEModelException.throwMe, and most open a JapeSession that they close
 * in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.connection.MeldariaMsNfse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.Certificado;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.MeldariaNfseEmpresaModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper.CertificadoHelper;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper.EmpresaHelper;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper.MeldariaMsNFSeHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.recivers.EmailJobHelpper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Extends BaseSPBean, which supplies the context field that copiarEventosReinf uses to mark the
 * transaction for rollback.
 */
public class EmpresaFinanceiroSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds a rowsCombo list in a fixed order: a blank entry, then CONTAPRODUTO1 to
	 * CONTAPRODUTO4, then one CONTAPRODUTOn for each qualifying TGFPRO additional field, and last
	 * each non-null CTACTB returned by queContaEFD.sql for the company.
	 */
	public void resolveCombosH010(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rsetContaEFD = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element params = XMLUtils.getChild(ctx.getRequestBody(), "param");
			// If the CODEMP attribute is absent, getValueOrZero makes it zero, so the query runs
			// for company 0 rather than failing.
			BigDecimal codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "CODEMP"));

			List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais("TGFPRO");

			NativeSql sqlContaEFD = new NativeSql(jdbc);
			sqlContaEFD.loadSql(getClass(), "queContaEFD.sql");
			sqlContaEFD.setNamedParameter("CODEMP", codEmp);

			rsetContaEFD = sqlContaEFD.executeQuery();

			Element rowsComboElem = new Element("rowsCombo");
			// The defaults are added before anything else, so the combo offers the blank option
			// and the four base accounts even when no additional field or query row qualifies.
			preencheValoresDefault(rowsComboElem);
			String PREFIXO_CAMPO_ADICIONAL = "AD_CODCTACTB";

			for (String nomeCampo : camposAdicionais) {
				if (nomeCampo.startsWith(PREFIXO_CAMPO_ADICIONAL)) {
					String strNumeroContaAdicional = nomeCampo.substring(PREFIXO_CAMPO_ADICIONAL.length());

					// Only a suffix made entirely of digits reaches parseInt, so names such as
					// AD_CODCTACTBX are skipped rather than raising NumberFormatException.
					if (!strNumeroContaAdicional.matches("\\d+")) {
						continue;
					}
					int numeroContaAdicional = Integer.parseInt(strNumeroContaAdicional);

					// For example, AD_CODCTACTB7 adds CONTAPRODUTO7. AD_CODCTACTB3 is excluded
					// because the defaults already cover 1 to 4, and AD_CODCTACTB100 is excluded
					// by the upper bound.
					if (numeroContaAdicional > 4 && numeroContaAdicional < 100) {
						String conta = "CONTAPRODUTO" + numeroContaAdicional;
						populaCombo(rowsComboElem, conta);
					}
				}
			}

			// Query accounts are appended after the additional-field entries. Values that match an
			// earlier entry are not filtered out.
			while (rsetContaEFD.next()) {
				String conta = rsetContaEFD.getString("CTACTB");
				if (conta != null) {
					populaCombo(rowsComboElem, conta);
				}
			}

			ctx.getBodyElement().addContent(rowsComboElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The result set is closed before the JapeSession, and this runs whether or not the
			// query succeeded.
			JdbcUtils.closeResultSet(rsetContaEFD);
			JapeSession.close(hnd);
		}
	}

	private void preencheValoresDefault(Element rowsComboElem) throws Exception {
		// The empty string yields a row whose attribute and text are both empty; it stays the
		// first option.
		populaCombo(rowsComboElem, "");
		for (int i = 1; i <= 4; i++) {
			populaCombo(rowsComboElem, "CONTAPRODUTO" + i);
		}
	}

	private void populaCombo(Element rowsComboElem, String value) throws Exception {
		// Each row carries the value twice, in the contaEFD attribute and as text content.
		Element rowComboElem = new Element("rowCombo");
		rowComboElem.setAttribute("contaEFD", value);
		rowComboElem.addContent(value);
		rowsComboElem.addContent(rowComboElem);
	}

	/**
	 * Responds with a param element holding numLote, the stored ULTCOD for codEmpresa. If no
	 * ControleNumeracao row exists, the FinderException is swallowed and param is still appended,
	 * only without numLote.
	 */
	public void getSequenciaNumeroLote(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();

			Element paramXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element responseBody = ctx.getBodyElement();
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramXML, "codEmpresa");

			Element param = new Element("param");

			try {
				PersistentLocalEntity ret = buscarSequenciadoLoteTGFNUM(codEmp, entity);
				DynamicVO paramsVO = (DynamicVO) ret.getValueObject();
				// ULTCOD is sent as its plain BigDecimal string form.
				param.setAttribute("numLote", paramsVO.asBigDecimal("ULTCOD").toString());
			} catch (javax.ejb.FinderException e) {
				// Não existe sequenciador para esta empresa devolve numLote vazio para não
				// quebrar o codigo.
			}

			responseBody.addContent(param);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Works as an upsert on the lot-number sequence: ULTCOD is overwritten when the row exists and
	 * a new row is created when it does not. Nothing is written to the response body.
	 */
	public void salvarSequenciaNumeroLote(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = entity.getJdbcWrapper();
			jdbcWrapper.openSession();
			Element paramXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramXML, "codEmpresa");
			BigDecimal nuLote = XMLUtils.getAttributeAsBigDecimal(paramXML, "nuLote");

			try {
				PersistentLocalEntity ret = buscarSequenciadoLoteTGFNUM(codEmp, entity);
				DynamicVO retVO = (DynamicVO) ret.getValueObject();
				retVO.setProperty("ULTCOD", nuLote);
				// Setting the property changes only the value object; the change reaches the
				// entity when setValueObject is called.
				ret.setValueObject((EntityVO) retVO);
			} catch (javax.ejb.FinderException e1) {
				// A FinderException here means the company has no sequence row yet. The row is
				// created with the same key values, so later reads find it.
				criaSequenciadorLoteTgfNum(codEmp, nuLote);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private PersistentLocalEntity buscarSequenciadoLoteTGFNUM(BigDecimal codEmp, EntityFacade entity) throws Exception {
		// The key values "SeqNumLote", codEmp, "." and zero match what criaSequenciadorLoteTgfNum
		// writes to ARQUIVO, CODEMP, SERIE and CODMODDOC. Changing one side requires changing the
		// other, or the getter will stop finding rows this class creates.
		PersistentLocalEntity ret = entity.findEntityByPrimaryKey("ControleNumeracao",
				new Object[] { "SeqNumLote", codEmp, ".", BigDecimal.ZERO });

		return ret;
	}

	private void criaSequenciadorLoteTgfNum(BigDecimal codEmp, BigDecimal ultimoCodigo) throws Exception {
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();

		DynamicVO vo = (DynamicVO) entity.getDefaultValueObjectInstance("ControleNumeracao");

		vo.setProperty("ARQUIVO", "SeqNumLote");
		vo.setProperty("CODEMP", codEmp);
		vo.setProperty("SERIE", ".");
		vo.setProperty("CODMODDOC", BigDecimal.ZERO);
		vo.setProperty("ULTCOD", ultimoCodigo);
		// TIPOIMPRESSORA is stored as the string "1", not as a number.
		vo.setProperty("TIPOIMPRESSORA", BigDecimal.ONE.toString());

		entity.createEntity("ControleNumeracao", (EntityVO) vo);
	}

	/**
	 * Copies EventoPeriodico rows from codEmpOrigem to codEmpDest. If sobreporConfig is true,
	 * every destination event is deleted first and every origin event is copied. If it is false,
	 * only origin events whose EVENTO the destination does not already have in TGFEPS are copied.
	 */
	public void copiarEventosReinf(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmpOrigem = XMLUtils.getAttributeAsBigDecimal(param, "codEmpOrigem");
			BigDecimal codEmpDest = XMLUtils.getAttributeAsBigDecimal(param, "codEmpDest");
			boolean sobreporConfig = XMLUtils.getAttributeAsBoolean(param, "sobreporConfig");
			StringBuilder whereEventos = new StringBuilder(" this.CODEMP = ? ");
			if (sobreporConfig) {
				// At this point the clause has a single placeholder bound to codEmpDest, so this
				// removes every event of the destination company.
				entity.removeByCriteria(
						new FinderWrapper("EventoPeriodico", whereEventos.toString(), new Object[] { codEmpDest }));
			} else {
				whereEventos.append(" AND NOT EXISTS(SELECT 1 ");
				whereEventos.append("				FROM TGFEPS EPS");
				whereEventos.append("				WHERE EPS.CODEMP = ? ");
				whereEventos.append("					AND EPS.EVENTO = this.EVENTO) ");
			}
			// codEmpOrigem binds the first placeholder. codEmpDest binds the NOT EXISTS
			// placeholder when that subquery was appended.
			Collection eventos = entity.findByDynamicFinder(new FinderWrapper("EventoPeriodico",
					whereEventos.toString(), new Object[] { codEmpOrigem, codEmpDest }));
			
			Iterator ite = eventos.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity per = (PersistentLocalEntity) ite.next();
				DynamicVO vo = (DynamicVO) per.getValueObject();
				// The origin row's value object is reused with only CODEMP changed, so
				// createEntity inserts a new destination row; the origin entity is not written
				// back.
				vo.setProperty("CODEMP",codEmpDest);
				entity.createEntity("EventoPeriodico", (EntityVO)vo);
			}
		} catch (Exception e) {
			// Marking rollback keeps the destination deletion from being committed when a later
			// createEntity fails.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void testarImap(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(config, "codemp");

			EmailJobHelpper emailHelpper = new EmailJobHelpper();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The company is found only when SMTP server, user, password and connection type are
			// all filled. Otherwise the list is empty and the CORE_E04102 error below is raised.
			List<DynamicVO> empresasSMTP = (List<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"EmpresaFinanceiro",
					"this.CODEMP = ? AND this.SERVIDORSMTPXML IS NOT NULL AND this.USUARIOSMTPXML IS NOT NULL AND this.SENHASMTPXML IS NOT NULL AND this.TIPCONEXSMTPXML IS NOT NULL", new Object[]
					{ codEmp }));
			if (empresasSMTP.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04102", new Exception(
						"Faltam informações para testar a conexão verifique:/nServidor/Usuário/Senha/tipo conexão/Ignorar validação de certificado!"));
			}
			DynamicVO empresaVO = empresasSMTP.get(0);
			// QTDDIAS is set as a transient property, which must be enabled first. It is fixed at
			// zero before the helper takes its configuration from this value object.
			empresaVO.setAceptTransientProperties(true);
			empresaVO.setProperty("QTDDIAS", BigDecimal.ZERO);
			emailHelpper.setConfiguracao(empresaVO);
			// A successful test adds nothing to the response; a failure surfaces as the exception
			// passed to throwMe.
			emailHelpper.connectionTest();

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Counts the distinct ATIVONT groups among the company's TGFNFENT rows with VERSAONT 1 or 2.
	 * The response carries resposta="1" only when there are exactly two groups. For example, rows
	 * with two different ATIVONT values give a count of 2 and set the flag, while rows that all
	 * share one value give 1 and return an empty resposta.
	 */
	public void getConfigNtAtiva(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element resposta = new Element("resposta");
			
	        BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmpresa");
	        ResultSet rs = null;
	        jdbc  = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        NativeSql sqlNtAtiva = new NativeSql(jdbc);
	        try {
		        StringBuffer sql = new StringBuffer();
		        sql.append("SELECT COUNT(1) AS RESULTADO FROM ");
				sql.append("(SELECT 1 AS CONTADOR");
				sql.append(" FROM TGFNFENT ");
				sql.append(" WHERE CODEMP = :CODEMP");
				sql.append(" AND VERSAONT IN (1,2) ");
				sql.append(  " GROUP BY ATIVONT) t ");
				
				sqlNtAtiva.appendSql(sql.toString());					
				sqlNtAtiva.setNamedParameter("CODEMP", codEmp);
				
				rs = sqlNtAtiva.executeQuery();
				
				if(rs.next()) {
					if(rs.getInt("RESULTADO") == 2) {
						resposta.setAttribute("resposta", "1");
					}
				}
				// The resposta element is appended whether or not the flag was set.
				ctx.getBodyElement().addContent(resposta);
			}finally {	
				// Cleanup runs in the inner finally, closing the result set, then the JDBC
				// session, then releasing the NativeSql resources.
				JdbcUtils.closeResultSet(rs);
				JdbcWrapper.closeSession(jdbc);
				NativeSql.releaseResources(sqlNtAtiva);
			}
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	/**
	 * Verifica se o município fiscal da empresa é atendido pelo serviço de NFS-e.
	 * 
	 * @param ctx -> Contexto de serviço
	 * @throws MGEModelException -> Meldaria
	 */
	public void verificaCidadeAtendida(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element resposta = new Element("resposta");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmpresa");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					new Object[] { codEmp });
			// The fiscal municipality code is read through the company's city. A value of 0 is
			// treated below as not informed.
			int codMunFisc = empresaVO.asInt("Empresa.Cidade.CODMUNFIS");

			if (codMunFisc == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04102", new Exception(
						"Prefeitura não identificada. Código do Mun. domicílio fiscal não informado no cadastro de cidade."));
			}
			// Sends the municipality code and the company CGC to the NFS-e service. Whatever
			// element it returns becomes the content of resposta.
			resposta.addContent(MeldariaMsNfse.getInstance().verificaMunicipioAtendido(codMunFisc,
					empresaVO.asString("Empresa.CGC")));
			ctx.getBodyElement().addContent(resposta);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna os dados da empresa junto ao certificado valido encontrado a partir do cnpj
	 * 
	 * @param ctx -> Contexto de serviço
	 * @throws MGEModelException -> Meldaria
	 */
	public void obterDadosEmpresaCertificado(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Starts from an empty Certificado so the isEmpty checks below still work when the
			// certifying company has no CNPJ.
			Certificado certificado = new Certificado();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element resposta = new Element("resposta");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmpresa");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			String cnpjEmpresaCertificadora = empresaVO.asString("EmpresaFinanceiro.EmpresaMatrizNfse.CGC");

			// Certificates are searched in order: certifying company (EmpresaMatrizNfse), then the
			// company's own CGC, then the matrix company. The first non-empty result wins.
			if (StringUtils.isNotEmpty(cnpjEmpresaCertificadora))
				certificado = CertificadoHelper.getCertificadoValido(cnpjEmpresaCertificadora);

			/*
			 * Caso não exista certificado na empresa certificadora, buscar pelo CNPJ da
			 * própria empresa (filial).
			 */
			if (certificado.isEmpty()) {
				String cnpjEmpresa = empresaVO.asString("CGC");
				certificado = CertificadoHelper.getCertificadoValido(cnpjEmpresa);
			}

			/*
			 * Caso não exista nenhum certificado na FILIAL buscar na EMPRESA MATRIZ
			 */
			if (certificado.isEmpty()) {
				String cnpjMatriz = empresaVO.asString("EmpresaMatriz.CGC");
				certificado = CertificadoHelper.getCertificadoValido(cnpjMatriz);
			}

			
			MeldariaNfseEmpresaModel empModel = EmpresaHelper.constroiMeldariaNfseEmpresa(codEmp);
			
			Gson gson = new Gson();
			String empJson = gson.toJson(empModel);
			String certificadoJson = gson.toJson(certificado);
			
			JsonParser jsonParser = new JsonParser();
			JsonObject jsonObjectEmpresa = jsonParser.parse(empJson).getAsJsonObject();
			JsonObject jsonObjectCertificado = jsonParser.parse(certificadoJson).getAsJsonObject();
			
			// The certificate is nested as a "certificado" member of the company JSON. The
			// combined JSON goes out as plain text inside resposta.
			jsonObjectEmpresa.add("certificado", jsonObjectCertificado);
			String jsonEmpresaCertificado = gson.toJson(jsonObjectEmpresa);
			
			resposta.addContent(jsonEmpresaCertificado);
			ctx.getBodyElement().addContent(resposta);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	/**
	 * Verifica se a empresa requisitada possui estabilidade.
	 * 
	 * @param ctx -> Contexto de serviço
	 * @throws MGEModelException
	 */
	public void consultarEstabilidade(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		MeldariaMsNFSeHelper meldariaMsNFSeHelper = new MeldariaMsNFSeHelper();
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmp");
			// resposta with "1" is appended only when the helper returns true. Otherwise the body
			// gets no element, so callers must treat a missing resposta as false.
			if (meldariaMsNFSeHelper.consultarEstabilidade(codEmp)) {
				Element resposta = new Element("resposta");
				resposta.addContent(String.valueOf(1));
				ctx.getBodyElement().addContent(resposta);
				
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Retorna o endpoint do serviço de NFS-e.
	 * 
	 * @param ctx -> Contexto de serviço
	 * @throws MGEModelException
	 */
	public void obterUrlTpAmbiente(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		MeldariaMsNFSeHelper meldariaMsNFSeHelper = new MeldariaMsNFSeHelper();
		try {
			hnd = JapeSession.open();
			Element resposta = new Element("resposta");
			// The endpoint string resolved by the helper is returned as the text of resposta.
			resposta.addContent(meldariaMsNFSeHelper.resolveEndPointMsNFSe());
			ctx.getBodyElement().addContent(resposta);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
