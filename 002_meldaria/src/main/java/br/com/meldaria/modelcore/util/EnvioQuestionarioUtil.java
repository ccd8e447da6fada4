/*
 * Builds and queues the invitation e-mail for a questionnaire dispatch record. enviaQuestionario
 * reads the dispatch entity's value object and fills the planning's e-mail template. The values
 * come from setEmailVars, which also builds the answer link through buildQuestionarioLink, and
 * buildEmailBody applies them. putEmailFilaMensagens then creates a pending message-queue entity,
 * and the dispatch record gets the send count, last send time and queue code. All entity access
 * goes through one facade obtained when the class loads.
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

public class EnvioQuestionarioUtil {

	private static final EntityFacade dwfEntityFacade;
	
	/**
	 * Maps an instance name (Instancia.NOMEINSTANCIA) to the code sent as the link's tipo
	 * parameter; a name not listed here gives null.
	 */
	public static final Map<String, String> mapDescricaoInstanciaTipoPesquisa = new HashMap<>();

	public static String EMAIL = "4";
	
	static {
		mapDescricaoInstanciaTipoPesquisa.put("Candidato", "C");
		mapDescricaoInstanciaTipoPesquisa.put("ContatoProspect", "CE");
		mapDescricaoInstanciaTipoPesquisa.put("Contato", "CP");
		mapDescricaoInstanciaTipoPesquisa.put("Funcionario", "F");
		mapDescricaoInstanciaTipoPesquisa.put("Parceiro", "P");
		mapDescricaoInstanciaTipoPesquisa.put("ParceiroProspect", "R");
		mapDescricaoInstanciaTipoPesquisa.put("Usuario", "U");
		
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}
	

	private EnvioQuestionarioUtil() {
	}

	
	/**
	 * Loads the persistent EnvioQuestionario entity for the VO's primary key and delegates, so the
	 * updates go through that entity rather than through the VO passed in.
	 */
	public static void enviaQuestionario(DynamicVO envioQuestionarioVO) throws Exception {
		// Pegando pk do DynamicVO
		EntityPrimaryKey pk = (EntityPrimaryKey) envioQuestionarioVO.getPrimaryKey();
		// Pegando a entidade pelo pk
		enviaQuestionario((PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("EnvioQuestionario", pk));
	}

	/**
	 * Does nothing when the planning has no template, or when both the subject and the planning
	 * description are null.
	 */
	public static void enviaQuestionario(PersistentLocalEntity entityEnvio) throws Exception {
		DynamicVO envioQuestionarioVO = (DynamicVO) entityEnvio.getValueObject();
		
		char [] modeloEmail = (char[]) envioQuestionarioVO.getProperty("Planejamento.MODELOEMAIL");
		String assuntoEmail = envioQuestionarioVO.asString("Planejamento.ASSUNTOEMAIL");
		
		// Obtem o assunto, se vazio coloca a descricao do planejamento.
		if (assuntoEmail == null) 
			assuntoEmail = envioQuestionarioVO.asString("Planejamento.DESCRICAO");
		
		BigDecimal codFila = null;
		
		// Se existirem, modelo e assunto do e-mail disponiveis, envia o email, senao, nao faz nada..
		if ((modeloEmail != null) && (assuntoEmail != null)) {
	
			// Placeholders are resolved before the queue entry is created, so a failure in
			// setEmailVars leaves no message queued and the record unchanged.
			String corpoEmail = buildEmailBody(modeloEmail, setEmailVars(envioQuestionarioVO));
			codFila = putEmailFilaMensagens(envioQuestionarioVO.asString("EMAIL"), corpoEmail, assuntoEmail,
						envioQuestionarioVO.asBigDecimal("Planejamento.CODSMTP"));
			
			// Obtem a quantidade de envios e soma +1
			BigDecimal qtdEnvio = envioQuestionarioVO.asBigDecimalOrZero("QTDENVIO");
			// A missing QTDENVIO counts as zero, so the first send stores 1.
			envioQuestionarioVO.setProperty("QTDENVIO", qtdEnvio.add(BigDecimal.ONE));

			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			envioQuestionarioVO.setProperty("DHULTENVIO", timestamp);
			// setando o codigo da fila.
			envioQuestionarioVO.setProperty("CODFILA", codFila);
			
			// Hands the VO carrying the new QTDENVIO, DHULTENVIO and CODFILA back to the entity.
			entityEnvio.setValueObject((EntityVO) envioQuestionarioVO);
		}
	}
	
	/**
	 * Copies the template into a buffer and, for each map key, passes the placeholder, its value
	 * text and the buffer to StringUtils.replaceString; a null value becomes an empty string.
	 * HashMap order is unspecified, so the result depends on order only if a value itself contains
	 * a placeholder.
	 */
	private static String buildEmailBody(char[] modeloEmail, Map<String, Object> mapVarsValues) throws Exception {
		StringBuffer strbufModelo = new StringBuffer();

		strbufModelo.append(modeloEmail);

		Iterator<String> ite = mapVarsValues.keySet().iterator();
		while (ite.hasNext()) {
			String variable = ite.next();

			Object value = mapVarsValues.get(variable);

			String valueText = ((value != null) ? value.toString() : "");

			StringUtils.replaceString(variable, valueText, strbufModelo, true);
		}

		return strbufModelo.toString();
	}
	
	/**
	 * Returns an HTML anchor to the external integration address, with the guest-access parameters
	 * Base64-encoded in pb64. If the endereco.acesso.externo.wge parameter is empty or missing, it
	 * returns a fixed error text, which then goes into the e-mail in place of the link.
	 */
	private static String buildQuestionarioLink(DynamicVO envQuestVO) throws Exception {

		String enderecoExterno = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("endereco.acesso.externo.wge"));

		if (enderecoExterno != null) {
			StringBuffer url = new StringBuffer(256);
			url.append(enderecoExterno);
			url.append("/MGEIntegracao?");

			StringBuffer pb64Buf = new StringBuffer();

			pb64Buf.append("servico=guestacess");
			// The redirect page extension is flex only when the questionario.modo.flex system
			// property equals true, ignoring case; otherwise it is xhtml5.
			pb64Buf.append("&redirect=/mgepesq/PreenchimentoQuestionario.{ext}?".replace("{ext}",
					("true".equalsIgnoreCase(System.getProperty("questionario.modo.flex")) ? "flex" : "xhtml5")));
			
			pb64Buf.append("nupla=" + envQuestVO.asBigDecimal("NUPLA"));
			
			pb64Buf.append("@nuinst=" + envQuestVO.asBigDecimal("NUINSTANCIA"));
			
			BigDecimal chave = envQuestVO.asBigDecimal("CHAVE");
			BigDecimal chave2 = envQuestVO.asBigDecimal("CHAVE2");
			String tipo 	 = mapDescricaoInstanciaTipoPesquisa.get(envQuestVO.asString("Instancia.NOMEINSTANCIA"));
			
			// For employee instances (code F), CHAVE goes out as codemp, CHAVE2 as codigo, and
			// codigo2 is fixed at 0. Every other type, including an unmapped name with a null
			// tipo, sends CHAVE and CHAVE2 as codigo and codigo2.
			if ("F".equals(tipo)) {
				pb64Buf.append("@codemp=" + chave);
				pb64Buf.append("@codigo=" + chave2);
				pb64Buf.append("@codigo2=" + 0);	
			} else {
				pb64Buf.append("@codigo=" + chave);
				pb64Buf.append("@codigo2=" + chave2); 
			}

			pb64Buf.append("@sequencia=" + envQuestVO.asBigDecimal("SEQUENCIA"));
			pb64Buf.append("@tipo=" + tipo);

			// getBytes uses the platform default charset.
			String pb64 = Base64Impl.encode(pb64Buf.toString().getBytes());

			// Any line breaks in the encoder output are removed so the value stays on one line in
			// the URL.
			pb64 = pb64.replaceAll("\\r", "");
			pb64 = pb64.replaceAll("\\n", "");

			url.append("pb64=").append(pb64);

			return "<a href=\"" + url + "\">Clique aqui para responder ao questionário</a>";
		} else
			return "Erro ao obter endereço externo";
	}

	/**
	 * Creates a pending e-mail queue entry (TIPOENVIO E) with up to 3 send attempts. It returns
	 * the CODFILA read from the VO after createEntity.
	 */
	private static BigDecimal putEmailFilaMensagens(String enderecoEmail, String conteudoEmail, String assunto, BigDecimal codSmtp)
					throws Exception {

		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);

		filaVO.setCODCON(BigDecimal.ZERO);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E"); // email
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		filaVO.setMENSAGEM(conteudoEmail.toCharArray());
		filaVO.setEMAIL(enderecoEmail);
		filaVO.setASSUNTO(assunto);
		filaVO.setCODSMTP(codSmtp);
		 
		dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
		
		return filaVO.getCODFILA();
	}

	/**
	 * Returns the four placeholders the template may use, each mapped to its value.
	 * Planejamento.DTFIM must be set, since its timestamp is formatted here.
	 */
	private static Map<String, Object> setEmailVars(DynamicVO envQuestVO) throws Exception {
		Map<String, Object> emailVars = new HashMap<String, Object>();

		String instanciaDesc = ControleUtils.getValorCampoDescricao(envQuestVO.asBigDecimal("NUINSTANCIA"), envQuestVO.asBigDecimal("CHAVE"), envQuestVO.asBigDecimal("CHAVE2"));
		emailVars.put("${instancia.descricao}", instanciaDesc);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Timestamp.toString gives date, time and a trailing fraction; parse reads the leading
		// date and time and ignores the fraction. applyPattern then reformats the same instant as
		// day/month/year.
		Date dataLimite = dateFormat.parse(envQuestVO.asTimestamp("Planejamento.DTFIM").toString());

		dateFormat.applyPattern("dd/MM/yyyy");
		String dataLimiteStr = dateFormat.format(dataLimite);
		emailVars.put("${planejamento.datalimite}", dataLimiteStr);

		emailVars.put("${questionario.descricao}", envQuestVO.asString("Planejamento.Questionario.DESCRQUEST"));

		String link = buildQuestionarioLink(envQuestVO);
		emailVars.put("${questionario.link}", link);

		return emailVars;
	}
	
}
