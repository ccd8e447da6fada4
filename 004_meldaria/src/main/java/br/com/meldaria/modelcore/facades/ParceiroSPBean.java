/*
 * Exposes partner-registry service operations as session-bean methods. Each method reads an XML or
 * JSON request from the ServiceContext, then queries or updates partner, contact and prospect
 * records, and writes the outcome back as XML elements or a JSON response. Every method opens its
 * own Jape session or JDBC session and closes it in a finally block. Failures go either to
 * MGEModelException.throwMe or, for methods that write data, to throwExceptionRollingBack. The
 * only shared state is the static table of transferable EDZ columns, built once at class load and
 * read by getOcorrenciaEdz. The import and status methods hand the external lookups to
 * ImportadorDadosParceiro, CACHelper and ServicosNFeHelper2.
 */
package br.com.meldaria.modelcore.facades;

import static com.meldaria.util.StringUtils.isEmpty;
import static com.meldaria.util.XMLUtils.setAttibuteValue;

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
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro.FonteDados;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.edz.RegistroEDZ;
import br.com.meldaria.modelcore.helper.ApiBancosHelper.Parceiro;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EnderecoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import console.ServerInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import license.LicenseResumeInfo;

import org.jdom.Element;

/**
 * Holds no per-request state apart from the session context set by the container; every service
 * method builds its own facade and session, so calls do not depend on each other's order.
 */
public class ParceiroSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Maps an EDZ registro id ("1" or "2") to the set of column names that may be copied to the
	 * partner. Only the keys of the inner maps are used; every value is null. It is filled once in
	 * the static block below and only read afterwards.
	 */
	private static Map<String, Map<String, String>> colunasParaTransferirEdz = new HashMap<String, Map<String, String>>();
	
	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Written to SITCADSEFAZ by suspenderValidacaoSefaz; its value is BigDecimal.ONE.
	 */
	private static BigDecimal HABILITADO_SEFAZ = BigDecimal.ONE;
	/**
	 * Read once at class load from the system property, with "prod" as the default. getParceiro
	 * uses it to decide whether test identity properties may be used.
	 */
	private static String API_BANCO_ENVIRONMENT = System.getProperty("api.bancos.environment", "prod");
	/**
	 * Appended to the exception message in atualizaSituacaoCadastroSefaz and
	 * importarDadosParceiroToJson, so the user sees the likely causes after the original error
	 * text.
	 */
	private static String MSG_ADICIONAL_CONSCAD = "Causas: Serviço não disponível para esta UF ou com IE/CNPJ inválidos. Tente consultar apenas o CNPJ ou utilizar a importação via ReceitaWS.";

	static {
		// Six address columns shared by both registro types. They are merged into each type's map,
		// so registro 1 ends with 8 keys and registro 2 with 7.
		Map<String, String> colunasComuns = new HashMap<String, String>();
		colunasComuns.put("LOGRADOURO", null);
		colunasComuns.put("NROENDER", null);
		colunasComuns.put("COMPLENDER", null);
		colunasComuns.put("CEP", null);
		colunasComuns.put("BAIRRO", null);
		colunasComuns.put("CIDADE", null);
		
		Map<String, String> colunasRegistro1 = new HashMap<String, String>();
		colunasRegistro1.put("RAZSOCIAL", null);
		colunasRegistro1.put("NOMEFANTASIA", null);
		colunasRegistro1.putAll(colunasComuns);
		
		Map<String, String> colunasRegistro2 = new HashMap<String, String>();
		colunasRegistro2.put("TELEFONE", null);
		colunasRegistro2.putAll(colunasComuns);
		
		// The string keys must match IDREGISTRO values exactly, because getOcorrenciaEdz looks
		// them up with the raw IDREGISTRO string.
		colunasParaTransferirEdz.put("1", colunasRegistro1);
		colunasParaTransferirEdz.put("2", colunasRegistro2);
	}
	
	/**
	 * Sugere o código da matriz do parceiro de acordo com o CNPJ Raiz
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void sugereParcMatriz(ServiceContext ctx) throws MGEModelException {

		// Declared outside the try so the finally block can close the session even when opening or
		// querying fails.
		JdbcWrapper jdbc = null;

		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();

			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");
			String cgcCpf = XMLUtils.getAttributeAsString(param, "cgcCpf");

			NativeSql sql = new NativeSql(jdbc);

			// Only headquarters rows qualify, meaning rows whose CODPARC equals their own
			// CODPARCMATRIZ.
			sql.appendSql("SELECT CODPARC, NOMEPARC, CGC_CPF");
			sql.appendSql(" FROM TGFPAR");
			sql.appendSql(" WHERE CODPARC = CODPARCMATRIZ");

			// When a partner code is given, it is excluded so that a partner is never suggested as
			// its own headquarters.
			if (codParc != null) {
				sql.appendSql(" AND CODPARC <> ?");
				sql.addParameter(codParc);
			}

			// The dialect decides the prefix function: dialect 0 uses SUBSTR, and any other
			// dialect uses LEFT. Both compare the first 12 characters of CGC_CPF.
			if (jdbc.getDialect() == 0)
				sql.appendSql(" AND SUBSTR(CGC_CPF, 1, 12) = ?");
			else
				sql.appendSql(" AND LEFT(CGC_CPF, 12) = ?");

			// Builds the headquarters CNPJ prefix from the 8-digit root plus branch "0001". For
			// example, cgcCpf "12345678000290" yields "123456780001". cgcCpf must be non-null and
			// at least 8 characters long; otherwise the exception goes to throwMe.
			sql.addParameter(cgcCpf.substring(0, 8) + "0001");

			ResultSet rset = sql.executeQuery();

			// Only the first matching row is reported. If nothing matches, the response body gets
			// no attributes.
			if (rset.next()) {
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "codParc", rset.getString(1));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "nomeParc", rset.getString(2));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "cgcCpf", rset.getString(3));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Recebe um cgcCpf e um inscEstadual e busca por um registro duplicado
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void verificaExistenciaCpfInscEstRepetido(ServiceContext ctx) throws MGEModelException {

		JdbcWrapper jdbc = null;

		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();

			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");
			// Empty attributes are turned into null, so a blank field counts as absent when the
			// WHERE clause is chosen below.
			String cgcCpf = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "cgcCpf"));
			String inscEstadual = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "inscEstadual"));

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODPARC,");
			sql.appendSql(" RTRIM(NOMEPARC)");

			sql.appendSql(" FROM TGFPAR");

			// The WHERE keyword is placed here. When codParc is present, the current partner is
			// excluded so that editing a record does not report the record itself as a duplicate.
			if (codParc != null) {
				sql.appendSql(" WHERE CODPARC <> ? AND");
				sql.addParameter(codParc);
			} else
				sql.appendSql(" WHERE");

			// CNPJ/CPF takes precedence: the state registration is only searched when no cgcCpf
			// was sent.
			if (cgcCpf != null) {
				sql.appendSql(" CGC_CPF = ?");
				sql.addParameter(cgcCpf);
			} else if (inscEstadual != null) {
				sql.appendSql(" IDENTINSCESTAD = ?");
				sql.addParameter(inscEstadual);
			}

			ResultSet rset = sql.executeQuery();

			// Only the first duplicate found is returned, as code and trimmed name. No output
			// means no duplicate.
			if (rset.next()) {
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "codParc", rset.getString(1));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "nomeParc", rset.getString(2));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Seta o campo selecionado como o valor informado
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void arterarSelecaoParceiros(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element parceiros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parceiros");
			// One selection value applies to every listed partner. An empty value is stored as
			// null, which clears SELECIONADO.
			String vlrSelecao = XMLUtils.getAttributeAsString(parceiros, "selecao");

			// Each child element must carry a codParc attribute naming an existing Parceiro. Every
			// change is made inside the same Jape session, and a failure goes through
			// throwExceptionRollingBack.
			for (Object parceiro : parceiros.getChildren()) {

				PersistentLocalEntity persistentParceiro = EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKey("Parceiro",
								XMLUtils.getAttributeAsBigDecimal((Element) parceiro, "codParc"));

				DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();
				parceiroVO.setProperty("SELECIONADO", StringUtils.getEmptyAsNull(vlrSelecao));

				// Writing the value object back is what saves the change; changing parceiroVO
				// alone does not save it.
				persistentParceiro.setValueObject((EntityVO) parceiroVO);
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Altera a senha de acesso de um contato de um parceiro.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void alteraSenhaContato(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element contatoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "contato");

			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(contatoElement, "parceiro");
			BigDecimal codContato = XMLUtils.getRequiredAttributeAsBigDecimal(contatoElement, "codContato");
			String novaSenha = XMLUtils.getRequiredAttributeAsString(contatoElement, "senha");
			// When this flag is true, the caller must also send the current password in
			// senhaAtual, which is checked below before the new one is stored.
			boolean validateCurrentPassword = XMLUtils.getAttributeAsBoolean(contatoElement, "validarSenhaAtual");

			PersistentLocalEntity contato = EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKey("Contato", new Object[] { codParc, codContato });
			DynamicVO contatoVO = (DynamicVO) contato.getValueObject();

			// The owning partner is loaded through the contact's CODPARC to check whether it is
			// enabled for the EConect integration.
			DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { contatoVO.asBigDecimal("CODPARC") });
			// The extra rules apply only when the licensed optional is present and the partner has
			// INTEGRAECONECT set. In that case the new password must be non-empty and made only of
			// digits; for example, "1234" passes and "12a4" is rejected with CORE_E05254.
			if (SASUtil.temOpcional("30676") && parceiroVO.asBoolean("INTEGRAECONECT")) {
				if (StringUtils.isEmpty(novaSenha))
					throw SKError.registry(TSLevel.ERROR, "CORE_E05255", new IllegalArgumentException(
							"O campo 'Senha'  obrigatrio pois o parceiro est habilitado para Integrao EConect."));

				if (!StringUtils.isEmpty(novaSenha) && !StringUtils.getNullAsEmpty(novaSenha).matches("^([0-9]+)$"))
					throw SKError.registry(TSLevel.ERROR, "CORE_E05254",
							new IllegalArgumentException("A senha de acesso deve possuir apenas dgitos."));
			}

			if (validateCurrentPassword) {
				String currentPassword = XMLUtils.getAttributeAsString(contatoElement, "senhaAtual");

				// Stored passwords are MD5 hex strings, so the current password is hashed the same
				// way and compared with SENHAACESSO. A blank current password is rejected without
				// hashing.
				if (StringUtils.isEmpty(currentPassword) || getMD5Hexa(currentPassword) == null
						|| !getMD5Hexa(currentPassword).equals(contatoVO.asString("SENHAACESSO"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01805",
							new MGEModelException("Senha atual inválida!"));
				}
			}

			// The new password is stored only as its MD5 hex digest, never in plain text.
			contatoVO.setProperty("SENHAACESSO", getMD5Hexa(novaSenha));

			contato.setValueObject((EntityVO) contatoVO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna os dados de um registro.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getOcorrenciaEdz(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codOcorrencia = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codocc");
			BigDecimal numMovimento = XMLUtils.getAttributeAsBigDecimal(paramsElement, "numov");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");

			DynamicVO ocorrenciaParceiroVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OcorrenciaParceiro", codOcorrencia);
			String idRegistro = ocorrenciaParceiroVO.asString("IDREGISTRO");

			Element registroElement = new Element("registro");

			// An empty IDREGISTRO or the value "99" ends the call with an empty response body,
			// because no registro entity is looked up for them.
			if (StringUtils.getEmptyAsNull(idRegistro) == null || "99".equals(idRegistro))
				return;

			// The registro id selects which entity holds the movement, and numMovimento is that
			// entity's primary key. The entity's data-dictionary fields drive the output.
			String entityName = RegistroEDZ.getNomeEntidade(idRegistro);

			Collection fieldsMetadata = DataDictionaryUtils.getFieldsMetadata(entityName);
			DynamicVO registroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, numMovimento);

			for (Iterator ite = fieldsMetadata.iterator(); ite.hasNext();) {
				FieldMetadata fieldMetadata = (FieldMetadata) ite.next();

				String fieldName = fieldMetadata.getName();

				Element field = new Element("field");
				// "1-2".indexOf matches the ids that have a column map: "1" gives index 0 and "2"
				// gives index 2, while "3" gives -1. A field can be transferred only if its name
				// is also a key in that registro's map.
				boolean campoHabilitadoParaTransferir = "1-2".indexOf(idRegistro) > -1
						&& colunasParaTransferirEdz.get(idRegistro).containsKey(fieldName);
				field.setAttribute("podeTransferir", String.valueOf(campoHabilitadoParaTransferir));
				field.setAttribute("name", fieldMetadata.getName());

				Element label = new Element("label");
				label.setText(fieldMetadata.getDescription());
				Element value = new Element("value");

				String strValue = null;
				// Type "H" fields are written as date and time (dd/MM/yyyy HH:mm), and type "D"
				// fields as date only. A null timestamp leaves strValue null for these two types,
				// while other types show a null as "".
				if ("H".equals(fieldMetadata.getUserType())) {
					if (registroVO.asTimestamp(fieldName) != null)
						strValue = sdfDateTime.format(registroVO.asTimestamp(fieldName));
				} else if ("D".equals(fieldMetadata.getUserType())) {
					if (registroVO.asTimestamp(fieldName) != null)
						strValue = sdfDate.format(registroVO.asTimestamp(fieldName));
				} else
					strValue = registroVO.getProperty(fieldName) == null ? "" : registroVO.getProperty(fieldName).toString();

				// transferir is stricter than podeTransferir: the column must be transferable and
				// must hold a non-empty value.
				field.setAttribute("transferir",
						String.valueOf(campoHabilitadoParaTransferir && StringUtils.getEmptyAsNull(strValue) != null));

				value.setText(strValue);

				field.addContent(label);
				field.addContent(value);

				registroElement.addContent(field);
			}

			ctx.getBodyElement().addContent(registroElement);

			// Tells the client that this occurrence supports copying data to the partner, for the
			// same ids "1" and "2".
			if ("1-2".indexOf(idRegistro) > -1) {
				ctx.getBodyElement().setAttribute("transferirDados", "true");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna os dados de um registro para transferir para o parceiro.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getDadosParaTransferirEdz(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codOcorrencia = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codocc");
			BigDecimal numMovimento = XMLUtils.getAttributeAsBigDecimal(paramsElement, "numov");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO ocorrenciaParceiroVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OcorrenciaParceiro", codOcorrencia);

			String idRegistro = ocorrenciaParceiroVO.asString("IDREGISTRO");

			// Unlike getOcorrenciaEdz, there is no guard for an empty or "99" IDREGISTRO here; the
			// id is passed straight to RegistroEDZ.
			String entityName = RegistroEDZ.getNomeEntidade(idRegistro);

			Element fields = new Element("fields");

			DynamicVO registroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, numMovimento);

			// Each child of params names one requested column in its name attribute. The output
			// keeps the request order.
			for (Iterator ite = paramsElement.getChildren().iterator(); ite.hasNext();) {
				Element item = (Element) ite.next();
				String name = XMLUtils.getAttributeAsString(item, "name");

				String strValue = registroVO.asString(name);

				Element field = new Element("field");
				field.setAttribute("name", name);

				Element parcValue = new Element("parcValue");
				Element edzValue = new Element("edzValue");
				// edzValue always carries the raw registro text. parcValue carries what should be
				// written to the partner, which for address columns is a code rather than text.
				edzValue.setText(StringUtils.getNullAsEmpty(strValue));
				field.addContent(edzValue);
				field.addContent(parcValue);

				if (StringUtils.getEmptyAsNull(strValue) != null) {
					// Street, district and city descriptions are turned into registry codes. A
					// description that is not found gives an empty parcValue, and the edzValue
					// text is kept unchanged.
					if ("LOGRADOURO".equals(name)) {
						BigDecimal codEnd = EnderecoUtils.findCodigoEnderecoByDescription(strValue, dwfEntityFacade);
						strValue = codEnd == null ? "" : codEnd.toString();

						// The street type is looked up only for a non-zero code. getValueOrZero
						// maps a null code to 0, so a missing street adds no tipo attribute.
						if (BigDecimalUtil.getValueOrZero(codEnd).intValue() != 0) {
							DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco",
									new Object[] { codEnd });
							parcValue.setAttribute("tipo", enderecoVO.asString("TIPO"));
						}
					} else if ("BAIRRO".equals(name)) {
						BigDecimal codBai = EnderecoUtils.findCodigoBairroByDescription(strValue, dwfEntityFacade);
						strValue = codBai == null ? "" : codBai.toString();
					} else if ("CIDADE".equals(name)) {
						// The registro's UF narrows the city search. It is matched
						// case-insensitively against UnidadeFederativa, and the first match's
						// CODUF is used. Without a UF, codUf stays null and the city is searched
						// by description alone.
						String strUF = registroVO.asString("UF");

						BigDecimal codUf = null;
						if (StringUtils.getEmptyAsNull(strUF) != null) {
							edzValue.setAttribute("uf", strUF);

							Collection unidadeFederativa = dwfEntityFacade
									.findByDynamicFinderAsVO(new FinderWrapper("UnidadeFederativa", "ignorecase(this.UF) = ?", new Object[] { strUF }));

							if (!unidadeFederativa.isEmpty()) {
								codUf = ((DynamicVO) unidadeFederativa.iterator().next()).asBigDecimal("CODUF");
							}
						}

						BigDecimal codCid = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(strValue, codUf, dwfEntityFacade);
						strValue = codCid == null ? "" : codCid.toString();
					}
				}

				parcValue.setText(StringUtils.getNullAsEmpty(strValue));

				fields.addContent(field);
			}

			ctx.getBodyElement().addContent(fields);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Agenda uma consulta para preenchimento dos dados da ocorrência da EDZ. Para
	 * isso marca o parceiro como Pendente de Consulta.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void agendarConsultaEdz(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element parceirosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parceiros");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// This property is put into the Jape session before any partner is saved, so every
			// save in this loop runs with ValidarIE set to FALSE.
			JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);
			// Each child element's text is a partner code. Each partner is marked with STATUSEDZ
			// "P".
			for (Iterator ite = parceirosElement.getChildren().iterator(); ite.hasNext();) {
				Element parceiro = (Element) ite.next();

				PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro",
						BigDecimalUtil.valueOf(parceiro.getText()));

				DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();

				parceiroVO.setProperty("STATUSEDZ", "P");

				parceiroEntity.setValueObject((EntityVO) parceiroVO);
			}

			// The send job is triggered only after every status update, so the job sees the
			// partners already marked "P".
			EnviadorArquivoEDZJobBean.AgendadorEnvioArquivo.getInstance().executarAgora();
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Atualiza dados do parceiro a partir dos parâmetros passados.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void atualizaDados(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement, "codParc");
			String nomeParc = XMLUtils.getAttributeAsString(paramElement, "nome");
			String razaoSoc = XMLUtils.getAttributeAsString(paramElement, "razao");
			String telefone = XMLUtils.getAttributeAsString(paramElement, "telefone");
			BigDecimal codEnd = XMLUtils.getAttributeAsBigDecimal(paramElement, "codEnd");
			String numero = XMLUtils.getAttributeAsString(paramElement, "numero");
			String complemento = XMLUtils.getAttributeAsString(paramElement, "complemento");
			String cep = XMLUtils.getAttributeAsString(paramElement, "cep");
			BigDecimal codBai = XMLUtils.getAttributeAsBigDecimal(paramElement, "codBai");
			BigDecimal codCid = XMLUtils.getAttributeAsBigDecimal(paramElement, "codCid");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Parceiro",
					new Object[] { codParc });
			DynamicVO parceiroVO = (DynamicVO) persistent.getValueObject();

			// Attributes that are missing come back null and leave the stored column unchanged.
			if (nomeParc != null)
				parceiroVO.setProperty("NOMEPARC", nomeParc);
			if (razaoSoc != null)
				parceiroVO.setProperty("RAZAOSOCIAL", razaoSoc);
			if (telefone != null)
				parceiroVO.setProperty("TELEFONE", telefone);
			if (codEnd != null)
				parceiroVO.setProperty("CODEND", codEnd);
			if (numero != null)
				parceiroVO.setProperty("NUMEND", numero);
			// COMPLEMENTO is always overwritten, so omitting the complement attribute clears the
			// stored value.
			parceiroVO.setProperty("COMPLEMENTO", complemento);
			if (cep != null)
				parceiroVO.setProperty("CEP", cep);
			if (codBai != null)
				parceiroVO.setProperty("CODBAI", codBai);
			if (codCid != null)
				parceiroVO.setProperty("CODCID", codCid);

			persistent.setValueObject((EntityVO) parceiroVO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Hashes the ISO-8859-1 bytes of the text with MD5 and returns the hex string. The same
	 * encoding must be used wherever passwords are compared, or identical passwords give different
	 * digests. A null argument throws from getBytes.
	 */
	private String getMD5Hexa(String texto) throws Exception {

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] textoMD5 = md.digest(texto.getBytes("ISO-8859-1"));
		return StringUtils.toHexString(textoMD5);
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Stores the container-supplied context in the field inherited from BaseSPBean.
		context = ctx;
	}

	/**
	 * Asks CACHelper for the partner's registration status at SEFAZ, using the default company
	 * certificate, and appends the returned element to the response.
	 */
	public void atualizaSituacaoCadastroSefaz(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");
			boolean ehProspect = XMLUtils.getAttributeAsBoolean(param, "ehProspect");
			BigDecimal codEmp = ImportadorDadosParceiro.getEmpresaPadraoCertificadoDigital();

			CACHelper helper = new CACHelper();

			Element dados = helper.verificaSituacaoCadastroSefaz(codParc, codEmp, ehProspect, true);
			ctx.getBodyElement().addContent(dados);
		} catch (Exception e) {
			// Any failure is replaced by a new Exception carrying the original message plus
			// MSG_ADICIONAL_CONSCAD. Only that text is kept: the original exception is not
			// attached as the cause.
			throwExceptionRollingBack(new Exception(e.getMessage() + MSG_ADICIONAL_CONSCAD));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the partner's registration status at ReceitaWS through CACHelper and returns motivo,
	 * status and situacao as attributes, turning null results into "".
	 */
	public void atualizaSituacaoCadastroRF(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");

			CACHelper helper = new CACHelper();

			CACHelper.ReceitaWsResult dados = helper.verificaSituacaoCadastroReceitaFederal(EntityFacadeFactory.getDWFFacade(), codParc);
			Element dadosCadastro = new Element("dadosCadastro");
			dadosCadastro.setAttribute("motivo", dados.message != null ? dados.message : "");
			dadosCadastro.setAttribute("status", dados.status != null ? dados.status : "");
			dadosCadastro.setAttribute("situacao", dados.situacao != null ? dados.situacao : "");
			ctx.getBodyElement().addContent(dadosCadastro);
		} catch (IOException e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "CORE_E06291",
					new IllegalStateException("Erro ao consultar parceiro junto a ReceitaWS."));
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs a live SEFAZ registration query and returns its data as attributes of a parceiroSefaz
	 * element without saving anything. The caller's current address codes decide whether code
	 * lookups are attempted.
	 */
	public void importaDadosCadastroSefaz(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");
			boolean ehProspect = XMLUtils.getAttributeAsBoolean(param, "ehProspect");
			BigDecimal codEmp = ImportadorDadosParceiro.getEmpresaPadraoCertificadoDigital();
			BigDecimal endereco = XMLUtils.getAttributeAsBigDecimal(param, "endereco");
			BigDecimal bairro = XMLUtils.getAttributeAsBigDecimal(param, "bairro");
			BigDecimal cidade = XMLUtils.getAttributeAsBigDecimal(param, "cidade");

			String cepSefaz = null;
			String enderecoSefaz = null;
			String bairroSefaz = null;
			String cidadeSefaz = null;
			String ufSefaz = null;
			
			ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
			Element xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc, codEmp, ehProspect);

			Element infCons = SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
			Element infCad = ComercialNFEUtils.getInfCadPesquisaSefaz(infCons);
			// A null cSit means no registration block was found. In that case only the SEFAZ
			// status code and reason are returned, in the else branch below.
			String cSit = infCad != null ? SimpleXPath.getNodeText(infCad, ".//cSit") : null;
			Element dados = new Element("parceiroSefaz");

			if (cSit != null) {
				if (SimpleXPath.getNodeText(infCad, ".//UF") != null) {
					ufSefaz = SimpleXPath.getNodeText(infCad, ".//UF");
					setAttibuteValue(dados, "UF", ufSefaz);
				}
				if (SimpleXPath.getNodeText(infCad, ".//xNome") != null) {
					setAttibuteValue(dados, "RAZAOSOCIAL", SimpleXPath.getNodeText(infCad, ".//xNome"));
				}

				// When there is no trade name (xFant), the company name (xNome) is used as
				// NOMEPARC.
				if (SimpleXPath.getNodeText(infCad, ".//xFant") != null) {
					setAttibuteValue(dados, "NOMEPARC", SimpleXPath.getNodeText(infCad, ".//xFant"));
				} else {
					setAttibuteValue(dados, "NOMEPARC", SimpleXPath.getNodeText(infCad, ".//xNome"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//IE") != null) {
					setAttibuteValue(dados, "IE", SimpleXPath.getNodeText(infCad, ".//IE"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//CNAE") != null) {
					setAttibuteValue(dados, "CNAE", SimpleXPath.getNodeText(infCad, ".//CNAE"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//indCredNFe") != null) {
					setAttibuteValue(dados, "indCredNFe", SimpleXPath.getNodeText(infCad, ".//indCredNFe"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//indCredCTe") != null) {
					setAttibuteValue(dados, "indCredCTe", SimpleXPath.getNodeText(infCad, ".//indCredCTe"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//dIniAtiv") != null) {
					setAttibuteValue(dados, "dIniAtiv", SimpleXPath.getNodeText(infCad, ".//dIniAtiv"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//dUltSit") != null) {
					setAttibuteValue(dados, "dUltSit", SimpleXPath.getNodeText(infCad, ".//dUltSit"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//dBaixa") != null) {
					setAttibuteValue(dados, "dBaixa", SimpleXPath.getNodeText(infCad, ".//dBaixa"));
				}

				if (SimpleXPath.getNodeText(infCad, ".//xRegApur") != null) {
					setAttibuteValue(dados, "xRegApur", SimpleXPath.getNodeText(infCad, ".//xRegApur"));
				}

				// The address attributes CODCID, CODBAIRRO and CODEND hold SEFAZ text, not codes.
				// A resolved registry code, when one is found, is added under the matching _FIND
				// attribute.
				Element ender = SimpleXPath.selectSingleNode(infCad, ".//ender");
				if (ender != null) {
					if (SimpleXPath.getNodeText(ender, ".//CEP") != null) {
						cepSefaz = SimpleXPath.getNodeText(ender, ".//CEP");
						setAttibuteValue(dados, "CEP", cepSefaz);
					}

					if (SimpleXPath.getNodeText(ender, ".//xMun") != null) {
						cidadeSefaz = SimpleXPath.getNodeText(ender, ".//xMun");
						BigDecimal codigoCidade = null;
						// The city is searched only when the caller sent no city code. The UF code
						// comes from TSIUFS using the SEFAZ UF, and the CEP is passed to help the
						// search.
						if (cidade == null && cidadeSefaz != null) {
							BigDecimal codUf = (BigDecimal) NativeSql.getColumnValue("CODUF", "TSIUFS",
									"UF = ?", new Object[] { ufSefaz }, dwfFacade.getJdbcWrapper());
							codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(cidadeSefaz, codUf,
									dwfFacade, cepSefaz);
						}						
						setAttibuteValue(dados, "CODCID", cidadeSefaz);
						if (codigoCidade != null) {
							setAttibuteValue(dados, "CODCID_FIND", codigoCidade);
						}
					} else {
						SimpleXPath.getNodeText(ender, ".//cMun");
						cidadeSefaz = (String) NativeSql.getColumnValue("NOMECID",
								"TSICID", "CODMUNFIS = ?", new Object[] { cidadeSefaz }, dwfFacade.getJdbcWrapper());
					}

					if (SimpleXPath.getNodeText(ender, ".//xBairro") != null) {
						bairroSefaz = SimpleXPath.getNodeText(ender, ".//xBairro");
						BigDecimal codigoBairro = null;
						// The district is searched only when the caller's district code is null or
						// zero. For example, bairro=0 and xBairro "Centro" lead to a search by
						// description and CEP, and CODBAIRRO_FIND is set if a code is found.
						if ((bairro == null || bairro.compareTo(BigDecimal.ZERO) == 0) && bairroSefaz != null) {
							codigoBairro = EnderecoUtils.findCodigoBairroByDescription(bairroSefaz, dwfFacade, cepSefaz);
						}
						setAttibuteValue(dados, "CODBAIRRO", bairroSefaz);
						if (codigoBairro != null) {
							setAttibuteValue(dados, "CODBAIRRO_FIND", codigoBairro);
						}
					}

					if (SimpleXPath.getNodeText(ender, ".//xLgr") != null) {
						enderecoSefaz = SimpleXPath.getNodeText(ender, ".//xLgr");
						BigDecimal codigoEndereco = null;
						// The street is searched only when the caller's street code is null or
						// zero and SEFAZ also returned a CEP.
						if ((endereco == null || endereco.compareTo(BigDecimal.ZERO) == 0) && cepSefaz != null) {
							codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(enderecoSefaz, dwfFacade, cepSefaz);
						}
						setAttibuteValue(dados, "CODEND", enderecoSefaz);
						if (codigoEndereco != null) {
							setAttibuteValue(dados, "CODEND_FIND", codigoEndereco);
						}
					}

					if (SimpleXPath.getNodeText(ender, ".//xCpl") != null) {
						setAttibuteValue(dados, "COMPL", SimpleXPath.getNodeText(ender, ".//xCpl"));
					}

					if (SimpleXPath.getNodeText(ender, ".//nro") != null) {
						setAttibuteValue(dados, "NUMEND", SimpleXPath.getNodeText(ender, ".//nro"));
					}
				}
			} else {
				// Rejection path: cStat and xMotivo from infCons are returned as STATUS and MOTIVO
				// so the client can show why no data came back.
				if (SimpleXPath.getNodeText(infCons, ".//cStat") != null) {
					setAttibuteValue(dados, "STATUS", SimpleXPath.getNodeText(infCons, ".//cStat"));
				}

				if (SimpleXPath.getNodeText(infCons, ".//xMotivo") != null) {
					setAttibuteValue(dados, "MOTIVO", SimpleXPath.getNodeText(infCons, ".//xMotivo"));
				}
			}
			ctx.getBodyElement().addContent(dados);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the TIPO of the street whose code is in codigoEndereco. When no code is sent,
	 * nothing is written.
	 */
	public void getTipoEndereco(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			BigDecimal codigoEndereco = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), "codigoEndereco");

			if (codigoEndereco != null) {
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql("SELECT TIPO FROM TSIEND WHERE CODEND = ?");
				sql.addParameter(codigoEndereco);

				ResultSet rset = sql.executeQuery();

				Element tipoEndereco = new Element("tipoEndereco");

				if (rset.next())
					tipoEndereco.setText(rset.getString(1));

				// setContent replaces the whole response body with this element. An unknown code
				// gives an empty tipoEndereco element.
				ctx.getBodyElement().setContent(tipoEndereco);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the state abbreviation for a city code. Cities are linked to states through
	 * TSICID.UF = TSIUFS.CODUF.
	 */
	public void getUFCidade(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			BigDecimal codigoCidade = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), "codigoCidade");

			// With no city code, the call returns before any JDBC wrapper is fetched, leaving the
			// body empty.
			if (codigoCidade == null)
				return;

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(
					"SELECT UFS.UF FROM TSICID CID INNER JOIN TSIUFS UFS ON (CID.UF = UFS.CODUF) WHERE CID.CODCID = ?");
			sql.addParameter(codigoCidade);

			ResultSet rset = sql.executeQuery();

			Element ufXml = new Element("UF");
			if (rset.next()) {
				ufXml.setText(rset.getString(1));
			}

			ctx.getBodyElement().addContent(ufXml);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the CODUF of the first city whose name matches case-insensitively. LIKE is used, so
	 * the given name may contain SQL wildcards.
	 */
	public void getCodUFNomeCidade(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			String nomeCidade = XMLUtils.getContentChildAsString(ctx.getRequestBody(), "nomeCidade");

			if (nomeCidade == null)
				return;

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(
					"SELECT UFS.CODUF FROM TSICID CID INNER JOIN TSIUFS UFS ON (CID.UF = UFS.CODUF) WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?)");
			sql.addParameter(nomeCidade);

			ResultSet rset = sql.executeQuery();

			Element ufXml = new Element("CODUF");
			if (rset.next()) {
				ufXml.setText(rset.getString(1));
			}

			ctx.getBodyElement().addContent(ufXml);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Saves SEFAZ data that the client has already confirmed, either into a ParceiroProspect or
	 * into a Parceiro depending on ehProspect "S". When codParc is missing, nothing is done.
	 */
	public void importarDadosSefaz(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String codParc = XMLUtils.getAttributeAsString(paramElement, "codParc");
			String razaoSocial = XMLUtils.getAttributeAsString(paramElement, "razao");
			String nome = XMLUtils.getAttributeAsString(paramElement, "nome");
			String ie = XMLUtils.getAttributeAsString(paramElement, "ie");
			String cep = XMLUtils.getAttributeAsString(paramElement, "cep");
			BigDecimal cidade = XMLUtils.getAttributeAsBigDecimal(paramElement, "cidade");
			BigDecimal bairro = XMLUtils.getAttributeAsBigDecimal(paramElement, "bairro");
			BigDecimal endereco = XMLUtils.getAttributeAsBigDecimal(paramElement, "endereco");
			String compl = XMLUtils.getAttributeAsString(paramElement, "compl");
			String numero = XMLUtils.getAttributeAsString(paramElement, "numero");
			String ehProspect = XMLUtils.getAttributeAsString(paramElement, "ehProspect");

			if (codParc != null) {
				DynamicVO endVO;
				DynamicVO cidVO;
				DynamicVO baiVO;
				PersistentLocalEntity persistentParceiro = null;

				// Prospects keep address text rather than codes, so the chosen street, city and
				// district codes are looked up and their names stored in ENDERECO, NOMECID and
				// NOMEBAI.
				if ("S".equals(ehProspect)) {
					endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco",
							new Object[] { endereco });

					cidVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { cidade });

					baiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", new Object[] { bairro });

					persistentParceiro = dwfEntityFacade.findEntityByPrimaryKey("ParceiroProspect",
							new Object[] { codParc });

					DynamicVO parceiroProspectVO = (DynamicVO) persistentParceiro.getValueObject();

					if (razaoSocial != null)
						parceiroProspectVO.setProperty("RAZAOSOCIAL", razaoSocial);
					if (nome != null)
						parceiroProspectVO.setProperty("NOMEPAP", nome);
					processaInscricaoEstadual(ie, parceiroProspectVO);
					if (cep != null)
						parceiroProspectVO.setProperty("CEP", cep);
					if (cidade != null)
						parceiroProspectVO.setProperty("NOMECID", cidVO.asString("NOMECID"));
					if (bairro != null)
						parceiroProspectVO.setProperty("NOMEBAI", baiVO.asString("NOMEBAI"));
					if (endereco != null)
						parceiroProspectVO.setProperty("ENDERECO", endVO.asString("NOMEEND"));
					// As in atualizaDados, COMPLEMENTO and NUMEND are always overwritten, so
					// sending no value clears them.
					parceiroProspectVO.setProperty("COMPLEMENTO", compl);
					parceiroProspectVO.setProperty("NUMEND", numero);

					persistentParceiro.setValueObject((EntityVO) parceiroProspectVO);
				} else {
					// Regular partners store the address codes directly. Each one is written only
					// when it was sent.
					persistentParceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParc });
					DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();

					if (razaoSocial != null)
						parceiroVO.setProperty("RAZAOSOCIAL", razaoSocial);
					if (nome != null)
						parceiroVO.setProperty("NOMEPARC", nome);
					processaInscricaoEstadual(ie, parceiroVO);
					if (cep != null)
						parceiroVO.setProperty("CEP", cep);
					if (cidade != null)
						parceiroVO.setProperty("CODCID", cidade);
					if (bairro != null)
						parceiroVO.setProperty("CODBAI", bairro);
					if (endereco != null)
						parceiroVO.setProperty("CODEND", endereco);
					parceiroVO.setProperty("COMPLEMENTO", compl);
					parceiroVO.setProperty("NUMEND", numero);

					persistentParceiro.setValueObject((EntityVO) parceiroVO);
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates IDENTINSCESTAD only when the new state registration differs in substance. A null ie
	 * leaves it unchanged. The old value is normalized: any text containing "ISENTO" in any case
	 * becomes "ISENTO", and anything else keeps only its digits. For example, old "12.345.678-9"
	 * becomes "123456789", and a new "123456789" then leaves the formatted original in place.
	 */
	private void processaInscricaoEstadual(String ie, DynamicVO parceiroVO) {
		if (ie != null) {
			String identinscestadOld = parceiroVO.asString("IDENTINSCESTAD");

			if (StringUtils.getEmptyAsNull(identinscestadOld) != null) {
				if (identinscestadOld.toUpperCase().indexOf("ISENTO") >= 0) {
					identinscestadOld = "ISENTO";
				} else {
					identinscestadOld = StringUtils.trim(identinscestadOld.replaceAll("\\D+", ""));
				}
				
				if (!identinscestadOld.equals(StringUtils.trim(ie))) {
					parceiroVO.setProperty("IDENTINSCESTAD", ie);
				}
			} else {
				// When no registration was stored before, the new value is written as sent.
				parceiroVO.setProperty("IDENTINSCESTAD", ie);
			}
		}		
	}
	
	/**
	 * Kept as a separate entry point; it behaves exactly like importarDadosParceiro.
	 */
	public void importarDadosReceitaFederal(ServiceContext ctx) throws MGEModelException {
		importarDadosParceiro(ctx);
	}

	public void importarDadosReceitaFederalToJson(ServiceContext ctx) throws MGEModelException {
		importarDadosParceiroToJson(ctx);
	}

	public void importarDadosParceiro(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element param = ctx.getRequestBody().getChild("param");
			String cnpj = XMLUtils.getAttributeAsString(param, "cnpj");
			String uf = XMLUtils.getAttributeAsString(param, "uf");
			String inscricaoEstadual = XMLUtils.getAttributeAsString(param, "ie");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");
			BigDecimal codPap = XMLUtils.getAttributeAsBigDecimal(param, "codPap");
			boolean ehProspect = "S".equals(XMLUtils.getAttributeAsString(param, "ehProspect"));
			// Only "RF" and "SF" are recognised. A missing or unknown code falls back to the
			// Receita Federal source.
			ImportadorDadosParceiro.FonteDados fonteDados = getFonteDados(XMLUtils.getAttributeAsString(param, "fonteDados"));
			
			if (fonteDados == null)
				fonteDados = ImportadorDadosParceiro.FonteDados.RECEITA;
				
			ImportadorDadosParceiro importador = new ImportadorDadosParceiro();
			
			Element resultElem = null;
			// Prospects are keyed by codPap and do not send the state registration. Partners are
			// keyed by codParc and include it.
			if (ehProspect)
				resultElem = importador.importarDadosProspectToElement(dwfEntityFacade, cnpj, uf, codPap, fonteDados);
			else
				resultElem = importador.importarDadosParceiroToElement(dwfEntityFacade, cnpj, inscricaoEstadual, uf, codParc, fonteDados);

			ctx.getBodyElement().addContent(resultElem);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the opening
			// order.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	public void importarDadosParceiroToJson(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
			// There are two modes. With loadRecordsRequest, the importer fills the JSON response
			// with data. Without it, only the entity name and the list of dataset fields are
			// returned.
			if(request != null) {
				ImportadorDadosParceiro importador = new ImportadorDadosParceiro();
				importador.importarDadosParceiroToJson(dwfEntityFacade, ctx);
				
			} else {
				String fields = "RAZAOSOCIAL,NOMEPARC,CGC_CPF,CODBAI,CODCID,CODEND,CEP,NUMEND,COMPLEMENTO,TELEFONE,IDENTINSCESTAD";
				
				//inclui campos conforme a fonte de dados
				String fonteDados = JsonUtils.getString(requestBody, "fonteDados");
				// The field list depends on the source. For example, "SF" adds the SEFAZ-only
				// columns such as SITCADSEFAZ and DHCADSEFAZ, "RF" adds SCNAE and SITCADRF, and
				// any other value leaves the 11 base fields.
				if(fonteDados != null && getFonteDados(fonteDados) == ImportadorDadosParceiro.FonteDados.SEFAZ)
					fields += ",CNAE,INDCREDNFE,INDCREDCTE,DTINIATIV,DTULTSIT,DTBAIXA,REGAPUR,SITCADSEFAZ,DHCADSEFAZ";
				if(fonteDados != null && getFonteDados(fonteDados) == ImportadorDadosParceiro.FonteDados.RECEITA)
					fields += ",SCNAE,INDCREDNFE,INDCREDCTE,DTINIATIV,DTULTSIT,DTBAIXA,REGAPUR,SITCADRF";
				
				JsonObject response = new JsonObject();
				response.addProperty("entityName", "Parceiro");
				response.addProperty("dataSetFields", fields);
				ctx.setJsonResponse(response);
			}

		} catch (Exception e) {
			// As with the SEFAZ status check, failures are re-thrown with MSG_ADICIONAL_CONSCAD
			// appended to the message.
			throwExceptionRollingBack(new Exception(e.getMessage() + MSG_ADICIONAL_CONSCAD));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
	
	public void importarDadosProspectToJson(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
			if(request != null) {
				ImportadorDadosParceiro importador = new ImportadorDadosParceiro();
				// Same importer as for partners, with the extra true argument selecting prospect
				// mode.
				importador.importarDadosParceiroToJson(dwfEntityFacade, ctx, true);
				
			} else {
				String fields = "RAZAOSOCIAL,NOMEPAP,CGC_CPF,NOMEBAI,NOMECID,ENDERECO,CEP,NUMEND,COMPLEMENTO,TELEFONE,IDENTINSCESTAD";
				
				//inclui campos conforme a fonte de dados
				String fonteDados = JsonUtils.getString(requestBody, "fonteDados");
				if(fonteDados != null && getFonteDados(fonteDados) == ImportadorDadosParceiro.FonteDados.SEFAZ)
					fields += ",CNAE,INDCREDNFE,INDCREDCTE,DTINIATIV,DTULTSIT,DTBAIXA,REGAPUR,SITCADSEFAZ,DHCADSEFAZ";
				// For prospects, the Receita source adds only SITCADRF, unlike the longer list
				// used for partners.
				if(fonteDados != null && getFonteDados(fonteDados) == ImportadorDadosParceiro.FonteDados.RECEITA)
					fields += ",SITCADRF";
				
				JsonObject response = new JsonObject();
				response.addProperty("entityName", "ParceiroProspect");
				response.addProperty("dataSetFields", fields);
				ctx.setJsonResponse(response);
			}

		} catch (Exception e) {
			// Unlike the partner variant, the original exception is passed on unchanged, without
			// the extra message.
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Maps the request code to the data source: "RF" gives RECEITA and "SF" gives SEFAZ. The match
	 * is case-sensitive, so any other value, including null or "rf", gives null.
	 */
	private FonteDados getFonteDados(String fonte) throws Exception {
		FonteDados fonteDados = null;
		if ("RF".equals(fonte))
			fonteDados = ImportadorDadosParceiro.FonteDados.RECEITA;
		else if ("SF".equals(fonte))
			fonteDados = ImportadorDadosParceiro.FonteDados.SEFAZ;
		return fonteDados;
	}

	/**
	 * Suspende validação sefaz
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void suspenderValidacaoSefaz(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(param, "codParc");
			Timestamp data = XMLUtils.getAttributeAsTimestamp(param, "data");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParc });
			DynamicVO parceiroVO = (DynamicVO) persistent.getValueObject();

			// Sets SITCADSEFAZ to HABILITADO_SEFAZ and records the caller-supplied date in
			// DHCADSEFAZ. Nothing else on the partner is changed.
			parceiroVO.setProperty("SITCADSEFAZ", HABILITADO_SEFAZ);
			parceiroVO.setProperty("DHCADSEFAZ", data);

			persistent.setValueObject((EntityVO) parceiroVO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém o código e o nome do parceiro a partir dos dados de licenciamento.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getParceiro(ServiceContext ctx) throws MGEModelException {
		try {
			Parceiro parceiro = new Parceiro();
			// Identity sources are tried in order: the SAS pattern info first, then the license
			// summary if the code is still empty.
			SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
			if (patternInfo != null) {
				parceiro.setCodparc(patternInfo.getClientId());
				parceiro.setNome(patternInfo.getClientName());
			}
	
			if (isEmpty(parceiro.getCodparc())) {
				ServerInfo serverInfo = SASComm.getServerInfo();
				if (serverInfo != null) {
					LicenseResumeInfo licenseResume = serverInfo.getLicenses();
					parceiro.setCodparc(licenseResume.getClientID());
					parceiro.setNome(licenseResume.getClientName());
				}
			}
	
			// Outside the "prod" environment, when both code and name are still null, the identity
			// comes from the api.bancos.id.parceiro and api.bancos.nome.parceiro system
			// properties.
			if (!"prod".equalsIgnoreCase(API_BANCO_ENVIRONMENT) && parceiro.getCodparc() == null && parceiro.getNome() == null) {
				parceiro.setCodparc(System.getProperty("api.bancos.id.parceiro", null));
				parceiro.setNome(System.getProperty("api.bancos.nome.parceiro", null));
			}
	
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("codParc", parceiro.getCodparc());
			jsonObject.addProperty("nomeParc", parceiro.getNome());
	
			// The response always carries both keys, codParc and nomeParc, even when no source
			// supplied a value.
			ctx.setJsonResponse(jsonObject);
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		}
	}
}
