/*
 * Runs a two-step password reset by e-mail. enviarEmailRecuperacaoSenha finds the user by
 * upper-cased login name and stores a request ID and timestamp as XML in INFRECSEN. It then queues
 * a message with a link whose query parameter is the Base64 of ID, user code and e-mail.
 * enviarEmailConfirmacaoNovaSenha takes a user code and request ID, checks them against INFRECSEN
 * and the expiry parameter, sets a random password, clears INFRECSEN, and queues a second message
 * containing the password. Messages are inserted into MSDFilaMensagem, not sent directly. Both
 * public methods route any failure through throwExceptionRollingBack.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.exceptions.RequisicaoSenhaException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.SessionBean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.jdom.Element;

public class RecuperadorSenhaUsuarioBean extends BaseSPBean implements SessionBean {

	private final String ASSUNTO_EMAIL_REDEFINIR_SENHA = "Redefinição de Senha do Meldaria-W";
	private final String ASSUNTO_EMAIL_CONFIRMAR_SENHA = "Confirmação de Redefinição de Senha do Meldaria-W";
	private final String MSG_REQUISICAO_INVALIDA = "Requisição inválida.";

	public RecuperadorSenhaUsuarioBean() {
	}

	public String enviarEmailRecuperacaoSenha(String nomeUsu) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// The facade is obtained before the session is opened, and both public methods share this
		// pattern.
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		String emailUsuario = null;
		try {
			hnd = JapeSession.open();
			String nomeUsuario = StringUtils.getEmptyAsNull(nomeUsu);
			if (nomeUsuario == null) {
				throw  SKError.registry(TSLevel.ERROR,"CORE_E00689", new Exception("Usuário inválido"));
			}
			// The name is upper-cased and compared with upper(NOMEUSU), so the lookup ignores
			// case. If several users match, the first returned one is used.
			nomeUsuario = nomeUsuario.toUpperCase();
			FinderWrapper finderUsuario = new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?",new Object[] { nomeUsuario });
			Collection<PersistentLocalEntity> usuarios = entity.findByDynamicFinder(finderUsuario);
			DynamicVO usuarioVO = null;
			PersistentLocalEntity usuarioEntity = null;
			// The external address is checked before the lookup result, so a missing setting is
			// reported even for an unknown name. buildLinkResetarSenha checks it again.
			String enderecoExterno = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("endereco.acesso.externo.wge"));
			if (enderecoExterno == null) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00691", new Exception("Consulte o manual do Meldaria-W para obter informações de como utilizar esta opção."));
			}

			// An unknown name raises CORE_E00690, whose message does not state that the user is
			// missing.
			if (usuarios.isEmpty()) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00690", new Exception("Caso as informações estejam corretas, um e-mail será enviado a esse usuário para que a troca da senha possa ser feita."));
			}
			usuarioEntity = usuarios.iterator().next();
			usuarioVO = (DynamicVO) usuarioEntity.getValueObject();
			emailUsuario = usuarioVO.asString("EMAIL");
			BigDecimal codUsuario =  usuarioVO.asBigDecimal("CODUSU");
			// The e-mail is validated before any ID is generated or saved, so a user without a
			// valid address gets no stored request.
			validarEmailUsuario(emailUsuario);
			String idRequisicao = UIDGenerator.getNextID();
			String dataRequisicao = TimeUtils.getNow("dd/MM/yyyy HH:mm:ss");
			String linkResetarSenha = buildLinkResetarSenha(codUsuario, idRequisicao, emailUsuario);
			String corpoEmail = buildEmailRecuperacaoSenhaBody(nomeUsuario, linkResetarSenha);
			// The request is saved on the user before the message is queued. Both happen in the
			// same session, and a failure in either goes through throwExceptionRollingBack.
			salvarInfoRecuperacaoSenha(usuarioEntity, usuarioVO,idRequisicao, dataRequisicao);
			enviarEmail(entity, emailUsuario, corpoEmail, ASSUNTO_EMAIL_REDEFINIR_SENHA);
		} catch (Exception ex) {
			throwExceptionRollingBack(ex);
		} finally {
			JapeSession.close(hnd);
		}
		return emailUsuario;
	}

	private void enviarEmail(EntityFacade entity, String emailUsuario, String corpoEmail, String assunto)
			throws Exception {
		// Each queued message has CODCON zero, status Pendente, send type E, no CODMSG and at most
		// 3 send attempts.
		DynamicVO filaVO = (DynamicVO) entity.getDefaultValueObjectInstance("MSDFilaMensagem");
		filaVO.setProperty("CODCON", BigDecimal.ZERO);
		filaVO.setProperty("EMAIL", emailUsuario);
		filaVO.setProperty("CODMSG", null);
		filaVO.setProperty("STATUS", "Pendente");
		filaVO.setProperty("TIPOENVIO", "E");
		filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
		// The round trip through ISO-8859-1 turns any character outside that charset into '?'
		// before the body is stored as a char array.
		filaVO.setProperty("MENSAGEM", new String(corpoEmail.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
		filaVO.setProperty("ASSUNTO", assunto);
		entity.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
	}

	private String buildEmailRecuperacaoSenhaBody(String nomeUsuario, String linkResetarSenha) throws Exception {
		StringBuffer bufEmail = new StringBuffer();
		bufEmail.append("<html><head><title></title></head><body>");
		bufEmail.append("<p>Caro(a) " + nomeUsuario + ",</p>");
		bufEmail.append(
				"<div>Houve uma solicitação para redefinição de senha do seu usuario do Meldaria-W. Clique no link abaixo para confirmar e aguarde um novo email com a nova senha.<br/>");
		// The same link is used both as the href and as the visible text.
		bufEmail.append("<a href=" + linkResetarSenha + ">" + linkResetarSenha + "</a></div></br>");
		bufEmail.append("<p>Caso não tenha solicitado esta operação, favor ignorar este email.</p>");
		bufEmail.append("</body></html>");
		return bufEmail.toString();
	}

	private String buildEmailConfirmacaoSenhaBody(String nomeUsuario, String senha) throws Exception {
		StringBuffer bufEmail = new StringBuffer();
		bufEmail.append("<html><head><title></title></head><body>");
		bufEmail.append("<p>Caro(a) " + nomeUsuario + ",</p>");
		bufEmail.append("<p>Você solicitou a geração de uma nova senha para seu usuário do Meldaria-W.</p>");
		bufEmail.append(
				"<p>Uma senha aleatória foi gerada. Após o login no Meldaria-W com esta senha, você será solicitado a definir a nova senha.<p/>");
		bufEmail.append("<p>Senha aleatória: " + senha + "</p>");
		bufEmail.append("</body></html>");
		return bufEmail.toString();
	}

	private String buildLinkResetarSenha(BigDecimal codUsuario, String idRequisicao, String email) throws Exception {

		String enderecoExterno = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("endereco.acesso.externo.wge"));
		if (enderecoExterno == null) {
			throw  SKError.registry(TSLevel.ERROR, "CORE_E00691", new Exception("Consulte o manual do Meldaria-W para obter informações de como utilizar esta opção."));
		}
		StringBuffer url = new StringBuffer();
		url.append(enderecoExterno);
		// Guarantees exactly one slash before RecuperarSenha.mge. An address ending in "/" gets
		// "RecuperarSenha.mge?", and any other address gets "/RecuperarSenha.mge?". The null check
		// above means the address is never empty, so charAt is always in range.
		String recuperarSenhaServlet = enderecoExterno.charAt(enderecoExterno.length() - 1) == '/' ? "RecuperarSenha.mge?": "/RecuperarSenha.mge?";
		url.append(recuperarSenhaServlet);
		StringBuffer p64Buf = new StringBuffer();
		// The payload is ID, user code and e-mail joined by semicolons. For ID abc and user 7 it
		// starts "abc;7;". It is Base64-encoded from the platform default charset and sent as
		// parameter p.
		String p = idRequisicao + ';' + codUsuario.toString() + ';' + email;
		String p64 = new String(Base64.encodeBase64(p.getBytes()));
		p64Buf.append("p=" + p64);
		url.append(p64Buf.toString());
		return url.toString();
	}

	private void salvarInfoRecuperacaoSenha(PersistentLocalEntity usuarioEntity, DynamicVO usuarioVO,String idRequisicao, String dataRequisicao)throws Exception {
		// INFRECSEN holds an inf element with idRequisicao and dataRequisicao attributes. Each new
		// request overwrites it, so only the latest link's ID can match later.
		Element conf = new Element("inf");
		XMLUtils.addAttributeElement(conf, "idRequisicao", idRequisicao);
		XMLUtils.addAttributeElement(conf, "dataRequisicao", dataRequisicao);
		usuarioVO.setProperty("INFRECSEN", XMLUtils.elementToString(conf));
		usuarioEntity.setValueObject((EntityVO) usuarioVO);
	}

	public void enviarEmailConfirmacaoNovaSenha(String codUsuario, String idRequisicao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			// An empty user code and an empty request ID are rejected with separate error codes
			// before any lookup.
			if (StringUtils.isEmpty(codUsuario))
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00692", new RequisicaoSenhaException("Código do usuário da requisição inválido."));
			if (StringUtils.isEmpty(idRequisicao)) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00693", new RequisicaoSenhaException("ID da requisição inválido."));
			}
			PersistentLocalEntity usuarioEntity = null;
			DynamicVO usuarioVO = null;
			try {
				// Any lookup failure, including a non-numeric code that new BigDecimal rejects, is
				// reported as CORE_E00694.
				usuarioEntity = entity.findEntityByPrimaryKey("Usuario",new Object[] { new BigDecimal(codUsuario) });
				usuarioVO = (DynamicVO) usuarioEntity.getValueObject();
			} catch (Exception ex) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00694", new RequisicaoSenhaException("Usuário da requisição não encontrado."));
			}
			// A user with no pending request in INFRECSEN is rejected as an invalid request.
			if (!StringUtils.isNotEmpty(usuarioVO.asString("INFRECSEN"))) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00695", new RequisicaoSenhaException(this.MSG_REQUISICAO_INVALIDA));
			}
			Element informacaoRequisicao = XMLUtils.buildDocumentFromString(usuarioVO.asString("INFRECSEN")).detachRootElement();
			String idReq = XMLUtils.getAttributeAsString(informacaoRequisicao, "idRequisicao");
			Timestamp dataReq = XMLUtils.getAttributeAsTimestamp(informacaoRequisicao, "dataRequisicao");
			// The incoming ID must equal the stored one, and a mismatch uses the same code and
			// message as a missing request.
			if (!idRequisicao.equals(idReq)) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00695", new RequisicaoSenhaException(this.MSG_REQUISICAO_INVALIDA));
			}
			BigDecimal tempoPrazoReqSenha = (BigDecimal) MGECoreParameter.getParameter("tmp.expira.email.req.senha");
			Timestamp dtAgora = TimeUtils.getNow();
			// The parameter is a limit in minutes, and zero or a negative value disables expiry.
			// With 60, a request is rejected once 60 or more minutes have passed since
			// dataRequisicao.
			if ((tempoPrazoReqSenha.intValue() > 0) && (TimeUtils.getDifferenceInMinutes(dataReq, dtAgora) >= tempoPrazoReqSenha.intValue())) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E00696", new RequisicaoSenhaException("Requisição com tempo de validade expirado."));
			}
			// Generates six characters, restricted to letters and digits, with a SecureRandom
			// source.
			String novaSenha = RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
			// The password is stored before the e-mail is built, and the message uses NOMEUSU and
			// EMAIL as now held on the user record.
			configurarNovaSenha(usuarioEntity, usuarioVO, novaSenha);
			String corpoEmail = buildEmailConfirmacaoSenhaBody(usuarioVO.asString("NOMEUSU"), novaSenha);
			enviarEmail(entity, usuarioVO.asString("EMAIL"), corpoEmail, ASSUNTO_EMAIL_CONFIRMAR_SENHA);
		} catch (Exception ex) {
			throwExceptionRollingBack(ex);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void configurarNovaSenha(PersistentLocalEntity usuarioEntity, DynamicVO usuarioVO, String senha)
			throws Exception {
		// INTERNO receives the generated password, and DTULTIMASENHA is cleared. Clearing
		// INFRECSEN makes the check on INFRECSEN reject any second use of the same link.
		usuarioVO.setProperty("INTERNO", senha);
		usuarioVO.setProperty("DTULTIMASENHA", null);
		usuarioVO.setProperty("INFRECSEN", null);
		// The session flag is set before setValueObject, so it is already present while the user
		// entity is saved.
		JapeSession.putProperty("usuario.requisitando.senha.por.email", Boolean.TRUE);
		usuarioEntity.setValueObject((EntityVO) usuarioVO);
	}

	private void validarEmailUsuario(String email) throws Exception {
		// The empty check runs before the format check, so the two cases raise different error
		// codes, CORE_E00697 and CORE_E00698.
		if (StringUtils.isEmpty(email)) {
			throw  SKError.registry(TSLevel.ERROR, "CORE_E00697", new Exception("Usuário não tem e-mail cadastrado no cadastro de usuários."));
		}
		if (!ValidadorEmail.isValid(email))
			throw  SKError.registry(TSLevel.ERROR, "CORE_E00698", new Exception("Usuário não tem um E-Mail válido no cadastro de usuários."));
	}
}
