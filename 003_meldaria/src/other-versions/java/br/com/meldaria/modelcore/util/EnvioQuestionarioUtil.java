/*
 * Sends a questionnaire invitation by email and records the send on the EnvioQuestionario entity.
 * The entity's planning email template is filled with placeholder values for instance description,
 * deadline, questionnaire description and a response link, then queued as an MSDFilaMensagem
 * record. Control runs from enviaQuestionario through setEmailVars and buildQuestionarioLink, then
 * buildEmailBody and putEmailFilaMensagens. The static dwfEntityFacade is shared by the entity
 * lookup and the queue insert.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnvioQuestionarioUtil
{
	/**
	 * Turns the name read from Instancia.NOMEINSTANCIA into the tipo code of the link; a name not
	 * listed yields null, which is appended as the text "null".
	 */
	public static final Map<String, String> mapDescricaoInstanciaTipoPesquisa = new HashMap<String, String>();
	static
	{
		mapDescricaoInstanciaTipoPesquisa.put("Candidato", "C");
		mapDescricaoInstanciaTipoPesquisa.put("ContatoProspect", "CE");
		mapDescricaoInstanciaTipoPesquisa.put("Contato", "CP");
		mapDescricaoInstanciaTipoPesquisa.put("Funcionario", "F");
		mapDescricaoInstanciaTipoPesquisa.put("Parceiro", "P");
		mapDescricaoInstanciaTipoPesquisa.put("ParceiroProspect", "R");
		mapDescricaoInstanciaTipoPesquisa.put("Usuario", "U");
	}

	public static String EMAIL = "4";

	private EnvioQuestionarioUtil()
	{
	}
	

	public static void enviaQuestionario(DynamicVO envioQuestionarioVO) throws Exception
	{
		EntityPrimaryKey pk = (EntityPrimaryKey) envioQuestionarioVO.getPrimaryKey();
		// Reloads the persistent entity by the VO's primary key so the later setValueObject writes
		// to it.
		enviaQuestionario(dwfEntityFacade.findEntityByPrimaryKey("EnvioQuestionario", pk));
	}
		
	public static void enviaQuestionario(PersistentLocalEntity entityEnvio) throws Exception
	{
		
		DynamicVO envioQuestionarioVO = (DynamicVO) entityEnvio.getValueObject();
		char[] modeloEmail = (char[]) envioQuestionarioVO.getProperty("Planejamento.MODELOEMAIL");
		String assuntoEmail = envioQuestionarioVO.asString("Planejamento.ASSUNTOEMAIL");
		// Without a planning subject, the planning description is used as the subject.
		if (assuntoEmail==null)
		  assuntoEmail = envioQuestionarioVO.asString("Planejamento.DESCRICAO");

		// If the template or both subject sources are null, nothing is queued and the entity is
		// left unchanged.
		if (modeloEmail != null && assuntoEmail != null) {
			String corpoEmail = buildEmailBody(modeloEmail, setEmailVars(envioQuestionarioVO));
			BigDecimal codFila = putEmailFilaMensagens(envioQuestionarioVO.asString("EMAIL"), corpoEmail, assuntoEmail, envioQuestionarioVO.asBigDecimal("Planejamento.CODSMTP"));
			// A null QTDENVIO counts as zero, so the first send stores 1.
			BigDecimal qtdEnvio = envioQuestionarioVO.asBigDecimalOrZero("QTDENVIO");
			envioQuestionarioVO.setProperty("QTDENVIO",qtdEnvio.add(BigDecimal.ONE));
			envioQuestionarioVO.setProperty("DHULTENVIO", new Timestamp(System.currentTimeMillis()));
			envioQuestionarioVO.setProperty("CODFILA",codFila);
			entityEnvio.setValueObject((EntityVO) envioQuestionarioVO);
		}
	}
	
	/**
	 * Each key is a literal placeholder such as ${questionario.link}, handed with its value to
	 * replaceString; a null value becomes the empty string, and keys come in HashMap order.
	 */
	private static String buildEmailBody(char[] modeloEmail, Map<String, Object> mapVarsValues) throws Exception {
		StringBuffer strbufModelo = new StringBuffer();
		strbufModelo.append(modeloEmail);
		String variable;
		String r;

		Iterator<String> ite = mapVarsValues.keySet().iterator();

		while (ite.hasNext()) {
			variable = ite.next();
			Object value = mapVarsValues.get(variable);
			r = value != null ? value.toString() : "";
			StringUtils.replaceString(variable, r, strbufModelo, true);
		}

		return strbufModelo.toString();

	}

	/**
	 * Parameters after the first '?' are joined with '@' instead of '&' and sent Base64-encoded as
	 * pb64; CR and LF are stripped so the encoded value stays on one line in the URL.
	 */
	private static String buildQuestionarioLink(DynamicVO envQuestVO) throws Exception {
		String enderecoExterno = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("endereco.acesso.externo.wge"));

		if (enderecoExterno != null) {
			StringBuffer url = new StringBuffer(256);
			url.append(enderecoExterno);
			url.append("/MGEIntegracao?");

			StringBuffer pb64Buf = new StringBuffer();
			pb64Buf.append("servico=guestacess");
			pb64Buf.append("&redirect=/mgepesq/PreenchimentoQuestionario.{ext}?"
					.replace("{ext}", "true".equalsIgnoreCase(System.getProperty("questionario.modo.flex")) ? "flex" : "xhtml5"));
			pb64Buf.append("nupla=" + envQuestVO.asBigDecimal("NUPLA"));
			pb64Buf.append("@nuinst=" + envQuestVO.asBigDecimal("NUINSTANCIA"));
			BigDecimal chave = envQuestVO.asBigDecimal("CHAVE");
			BigDecimal chave2 = envQuestVO.asBigDecimal("CHAVE2");
			String tipo = mapDescricaoInstanciaTipoPesquisa.get(envQuestVO.asString("Instancia.NOMEINSTANCIA"));
			// For tipo F, CHAVE goes out as codemp, CHAVE2 as codigo and codigo2 is fixed at 0;
			// other types send CHAVE as codigo and CHAVE2 as codigo2.
			if ("F".equals(tipo)) {
				pb64Buf.append("@codemp=" + chave);
				pb64Buf.append("@codigo=" + chave2);
				pb64Buf.append("@codigo2=0");
			} else {
				pb64Buf.append("@codigo=" + chave);
				pb64Buf.append("@codigo2=" + chave2);
			}
			pb64Buf.append("@sequencia=" + envQuestVO.asBigDecimal("SEQUENCIA"));
			pb64Buf.append("@tipo=" + tipo);

			String pb64 = Base64Impl.encode((pb64Buf.toString()).getBytes());
			pb64 = pb64.replaceAll("\\r", "");
			pb64 = pb64.replaceAll("\\n", "");
			url.append("pb64=" + pb64);

			return "<a href=\"" + url + "\">Clique aqui para responder ao questionário</a>";
		} else {
			// This text replaces ${questionario.link} in the body when the external address
			// parameter is empty.
			return "Erro ao obter endereço externo";
		}
	}

	/**
	 * Queues the email with status Pendente, send type E and at most 3 attempts, returning the
	 * CODFILA the VO holds after createEntity.
	 */
	private static BigDecimal putEmailFilaMensagens(String enderecoEmail, String conteudoEmail, String assunto, BigDecimal codSmtp) throws Exception {

		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);

		filaVO.setCODCON(BigDecimal.ZERO);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		filaVO.setMENSAGEM(conteudoEmail.toCharArray());
		filaVO.setEMAIL(enderecoEmail);
		filaVO.setASSUNTO(assunto);
		filaVO.setCODSMTP(codSmtp);
		
		dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);

		return filaVO.getCODFILA();
	}

	

	private static Map<String, Object> setEmailVars(DynamicVO envQuestVO) throws Exception {

		Map<String, Object> emailVars = new HashMap<String, Object>();

		String instanciaDesc = ControleUtils.getValorCampoDescricao(envQuestVO.asBigDecimal("NUINSTANCIA"), envQuestVO.asBigDecimal("CHAVE"),
				envQuestVO.asBigDecimal("CHAVE2"));
		emailVars.put("${instancia.descricao}", instanciaDesc);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The timestamp's text form starts with year-month-day hour:minute:second; parse reads
		// that prefix, so the trailing fraction is ignored, and the result is reformatted as
		// day/month/year without the time.
		Date dataLimite = sdf.parse(envQuestVO.asTimestamp("Planejamento.DTFIM").toString());
		sdf.applyPattern("dd/MM/yyyy");
		String dataLimiteStr = sdf.format(dataLimite);

		emailVars.put("${planejamento.datalimite}", dataLimiteStr);
		emailVars.put("${questionario.descricao}", envQuestVO.asString("Planejamento.Questionario.DESCRQUEST"));

		String link = buildQuestionarioLink(envQuestVO);
		emailVars.put("${questionario.link}", link);

		return emailVars;
	}
	
	/** Entity Facade do DWF */
	private static final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
}
