/*
 * Queues e-mails and SMS messages by inserting MSDFilaMensagem rows. enviaEmail and enviaSMS hand
 * off to enviaMsg, which checks the input, opens a JDBC session and calls insereTMDFMG for either
 * one row covering all recipients or one row per recipient. For an e-mail, each row then gets its
 * attachments through anexaArquivos. FilaMsg carries the recipients, the message and the
 * single-message flag, and EnvioSMS and Email add their account and e-mail fields. The generated
 * queue code is written back into the object that was passed in.
 */
package br.com.meldaria.modelcore.util.email;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class FilaMsgUtil {

	/**
	 * An SMS needs a contaSMS account before anything is queued; otherwise error CORE_E01738 is
	 * registered and thrown.
	 */
	public static void enviaSMS(EntityFacade dwfFacade, EnvioSMS sms) throws Exception {
		if (sms.contaSMS == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01738", new Exception("Não foi informado nenhuma conta SMS"));
		}
		
		enviaMsg(dwfFacade, sms);
	}
	
	public static void enviaEmail(EntityFacade dwfFacade, Email email) throws Exception {
		enviaMsg(dwfFacade, email);
	}

	/**
	 * Builds one pending row with three maximum send attempts. Copy recipients are appended with a
	 * comma, so in per-recipient mode every row carries the full copy list: "a@x" with copies
	 * "c@x" gives "a@x,c@x". An Email instance gives TIPOENVIO "E", and anything else gives an SMS
	 * row with "C".
	 */
	private static void insereTMDFMG(JdbcWrapper jdbc, EntityFacade dwfFacade, String dest, char[] msg, FilaMsg filaMsg) throws Exception {
		DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		vo.setProperty("CODCON", BigDecimal.ZERO);
		vo.setProperty("CODMSG", null);
		vo.setProperty("STATUS", "Pendente");
		vo.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
		vo.setProperty("MENSAGEM", msg);
		
		String destinatariosCopia = StringUtils.getEmptyAsNull(filaMsg.getDestinatariosCopia());
		if (destinatariosCopia != null) {
			dest += "," + destinatariosCopia;
		}
		
		if (filaMsg instanceof Email) {
			vo.setProperty("ASSUNTO", ((Email) filaMsg).getAssunto());
			vo.setProperty("CODSMTP", ((Email) filaMsg).getContaSMTP());
			vo.setProperty("EMAIL", dest);
			vo.setProperty("TIPOENVIO", "E");
			vo.setProperty("CODUSUREMET", ((Email) filaMsg).getCodUsuRemet());
		} else {
			vo.setProperty("CODCONTASMS", ((EnvioSMS) filaMsg).getContaSMS());
			vo.setProperty("CELULAR", dest);
			vo.setProperty("TIPOENVIO", "C");
		}

		PersistentLocalEntity ple = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) vo);
		vo = (DynamicVO) ple.getValueObject();
		// Overwritten on each call, so after a per-recipient send filaMsg keeps only the last
		// row's code.
		filaMsg.setCodFila(vo.asBigDecimal("CODFILA"));
		// TIPOENVIO is "E" only when filaMsg is an Email, so this cast matches the branch taken
		// above.
		if ("E".equals(vo.asString("TIPOENVIO")) && ((Email) filaMsg).anexos != null) {
			anexaArquivos(jdbc, vo.asBigDecimal("CODFILA"), ((Email) filaMsg).anexos);
		}
	}

	/**
	 * A null or empty recipient list or message is rejected before a session is opened. The
	 * message is converted to a char array once and shared by every row.
	 */
	private static void enviaMsg(EntityFacade dwfFacade, FilaMsg filaMsg) throws Exception {
		String destinatarios = StringUtils.getEmptyAsNull(filaMsg.getDestinatarios());
		if (destinatarios == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01739", new Exception("Não foi informado nenhum destinatário"));
		}
	
		String mensagem = StringUtils.getEmptyAsNull(filaMsg.getMensagem());
		if (mensagem == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01740", new Exception("Não foi informado nenhuma mensagem"));
		}
		
		JdbcWrapper jdbc = null;
		try {
			char[] msg = mensagem.toCharArray();
			jdbc = dwfFacade.getJdbcWrapper();
			if (filaMsg.isMensagemUnica()) {
				insereTMDFMG(jdbc, dwfFacade, destinatarios, msg, filaMsg);
			} else {
				// Recipients are split on ';' or ',' and empty pieces are skipped, so "a@x;;b@x,"
				// creates two rows.
				for (String dest : destinatarios.split("[;,]")) {
					if (StringUtils.isNotEmpty(dest)) {
						insereTMDFMG(jdbc, dwfFacade, dest, msg, filaMsg);
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For each attachment without a nuAnexo, reads the whole stream in 2048-byte chunks, stores
	 * the bytes as an AnexoMensagem and keeps the generated NUANEXO. Each attachment is then
	 * linked to codFila by an AnexoPorMensagem row. Because nuAnexo stays on the Anexo, later rows
	 * from the same Email reuse the stored attachment and do not read the stream again, which is
	 * already closed by then.
	 */
	private static void anexaArquivos(JdbcWrapper jdbc, BigDecimal codFila, Collection<Anexo> anexos) throws Exception {
		for (Anexo anexo : anexos) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			if (anexo.nuAnexo == null) {
				DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
				vo.setProperty("NOMEARQUIVO", anexo.nome);				
				vo.setProperty("TIPO", anexo.tipo);
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[2048];
					int length;
					while ((length = anexo.inputStream.read(buf)) > 0) {
						baos.write(buf, 0, length);
					}
					baos.flush();
					vo.setProperty("ANEXO", baos.toByteArray());
				} finally {
					anexo.inputStream.close();
				}				
				PersistentLocalEntity ple = dwfFacade.createEntity("AnexoMensagem", (EntityVO) vo);
				vo = (DynamicVO) ple.getValueObject();
				anexo.nuAnexo = vo.asBigDecimal("NUANEXO");
			}
			DynamicVO axnVo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			axnVo.setProperty("CODFILA", codFila);
			axnVo.setProperty("NUANEXO", anexo.nuAnexo);
			dwfFacade.createEntity("AnexoPorMensagem", (EntityVO) axnVo);
		}
	}
	
	/**
	 * nuAnexo stays null until anexaArquivos stores the attachment, and after that inputStream is
	 * not read again.
	 */
	public static class Anexo {
		
		BigDecimal nuAnexo;
		
		String nome;
		
		String tipo;
		
		InputStream inputStream;

		public Anexo(InputStream in, String nome, String tipo) {
			inputStream = in;
			this.nome = nome;
			this.tipo = tipo;
		}
		
	}
	
	public static class FilaMsg {

		private BigDecimal codFila;

		private String destinatarios;
		
		private String destinatariosCopia;

		private String mensagem;

		private boolean mensagemUnica;
		
		public BigDecimal getCodFila() {
			return codFila;
		}

		public void setCodFila(BigDecimal codFila) {
			this.codFila = codFila;
		}

		public String getDestinatarios() {
			return destinatarios;
		}

		public void setDestinatarios(String destinatarios) {
			this.destinatarios = destinatarios;
		}

		public String getDestinatariosCopia() {
			return destinatariosCopia;
		}

		public void setDestinatariosCopia(String destinatariosCopia) {
			this.destinatariosCopia = destinatariosCopia;
		}

		public String getMensagem() {
			return mensagem;
		}

		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}
	
		public boolean isMensagemUnica() {
			return mensagemUnica;
		}
	
		public void setMensagemUnica(boolean mensagemUnica) {
			this.mensagemUnica = mensagemUnica;
		}		
	}
	
	public static class EnvioSMS extends FilaMsg {
		
		private BigDecimal contaSMS;
	
		public BigDecimal getContaSMS() {
			return contaSMS;
		}
	
		public void setContaSMS(BigDecimal contaSMS) {
			this.contaSMS = contaSMS;
		}		
		
	}
	
	public static class Email extends FilaMsg {

		private BigDecimal contaSMTP;

		private BigDecimal codUsuRemet;

		private String assunto;
		
		private Collection<Anexo> anexos = new ArrayList<>();
		
		public Email() {
		}
		
		/**
		 * Sets the parent's fields directly, and the single-message flag stays false, so each
		 * recipient gets its own row.
		 */
		public Email(String destinatarios, String assunto, String mensagem) {
			this.assunto = assunto;
			super.destinatarios = destinatarios;
			super.mensagem = mensagem;
		}
		
		public BigDecimal getContaSMTP() {
			return contaSMTP;
		}

		public void setContaSMTP(BigDecimal contaSMTP) {
			this.contaSMTP = contaSMTP;
		}

		public BigDecimal getCodUsuRemet() {
			return codUsuRemet;
		}

		public void setCodUsuRemet(BigDecimal codUsuRemet) {
			this.codUsuRemet = codUsuRemet;
		}

		public String getAssunto() {
			return assunto;
		}

		public void setAssunto(String assunto) {
			this.assunto = assunto;
		}

		public void addAll(Collection<Anexo> anexosAdicionais) {
			anexos.addAll(anexosAdicionais);
		}
		
		public void addAnexo(InputStream input, String nomeArquivo, String tipo) {
			anexos.add(new Anexo(input, nomeArquivo, tipo));
		}
	}
	
}
