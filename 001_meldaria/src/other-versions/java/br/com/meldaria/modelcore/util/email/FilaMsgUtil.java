/*
 * Queues e-mail and SMS messages for later delivery. A caller fills an Email or EnvioSMS and
 * passes it to enviaEmail or enviaSMS. Both validate the recipients and the message, then insert
 * MSDFilaMensagem rows under one JDBC session. There is either one row for the whole recipient
 * list or one row per recipient, depending on mensagemUnica. For e-mails, each attachment is
 * stored as an AnexoMensagem and linked to the queue row through AnexoPorMensagem. The generated
 * CODFILA is written back to the message object.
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

public class FilaMsgUtil
{
  /**
   * The SMS account is checked before the shared recipient and message checks, so a missing
   * account is reported first.
   */
  public static void enviaSMS(EntityFacade dwfFacade, EnvioSMS sms)
    throws Exception
  {
    if (sms.contaSMS == null)
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01738", new Exception("Não foi informado nenhuma conta SMS")));

    enviaMsg(dwfFacade, sms);
  }

  /**
   * No SMTP account check is made here. A null contaSMTP is stored as-is on the queue row.
   */
  public static void enviaEmail(EntityFacade dwfFacade, Email e) throws Exception
  {
    enviaMsg(dwfFacade, e);
  }

  /**
   * Creates one queue row as Pendente with CODCON zero and at most 3 send attempts. The copy list
   * is appended to this row's destination, so in per-recipient mode every row carries it; for
   * example, "a@x" with copies "c@x" is stored as "a@x,c@x".
   */
  private static void insereTMDFMG(JdbcWrapper jdbc, EntityFacade dwfFacade, String dest, char[] msg, FilaMsg e)
    throws Exception
  {
    DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
    vo.setProperty("CODCON", BigDecimal.ZERO);
    vo.setProperty("CODMSG", null);
    vo.setProperty("STATUS", "Pendente");
    vo.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
    vo.setProperty("MENSAGEM", msg);

    String destinatariosCopia = StringUtils.getEmptyAsNull(e.getDestinatariosCopia());
    if (destinatariosCopia != null) {
      dest = dest + "," + destinatariosCopia;
    }

    // Email fills subject, SMTP account and e-mail address with type "E". Any other FilaMsg is
    // cast to EnvioSMS and stored as type "C" with a mobile number.
    if ((e instanceof Email)) {
      vo.setProperty("ASSUNTO", ((Email)e).getAssunto());
      vo.setProperty("CODSMTP", ((Email)e).getContaSMTP());
      vo.setProperty("EMAIL", dest);
      vo.setProperty("TIPOENVIO", "E");
    } else {
      vo.setProperty("CODCONTASMS", ((EnvioSMS)e).getContaSMS());
      vo.setProperty("CELULAR", dest);
      vo.setProperty("TIPOENVIO", "C");
    }

    PersistentLocalEntity ple = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO)vo);
    // The VO is read back from the created entity to obtain the generated CODFILA.
    vo = (DynamicVO)ple.getValueObject();
    // Each call overwrites codFila, so after per-recipient queuing the object holds the key of the
    // last row created.
    e.setCodFila(vo.asBigDecimal("CODFILA"));

    // Attachments are linked only to e-mail rows. The list starts empty, so an e-mail without
    // attachments inserts nothing further.
    if (("E".equals(vo.asString("TIPOENVIO"))) && (((Email)e).anexos != null))
      anexaArquivos(jdbc, vo.asBigDecimal("CODFILA"), ((Email)e).anexos);
  }

  private static void enviaMsg(EntityFacade dwfFacade, FilaMsg filaMsg)
    throws Exception
  {
    // Null and empty recipient strings are both rejected through the registered CORE_E01739 error.
    String destinatarios = StringUtils.getEmptyAsNull(filaMsg.getDestinatarios());
    if (destinatarios == null) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01739", new Exception("Não foi informado nenhum destinário")));
    }

    String mensagem = StringUtils.getEmptyAsNull(filaMsg.getMensagem());
    if (mensagem == null) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01740", new Exception("Não foi informado nenhuma mensagem")));
    }

    JdbcWrapper jdbc = null;
    try
    {
      char[] msg = mensagem.toCharArray();
      jdbc = dwfFacade.getJdbcWrapper();

      // With mensagemUnica, one row receives the whole recipient string unchanged. Otherwise the
      // string is split on ';' or ',' and empty pieces are skipped; for example, "a@x;;b@x"
      // produces two rows.
      if (filaMsg.isMensagemUnica())
        insereTMDFMG(jdbc, dwfFacade, destinatarios, msg, filaMsg);
      else
        for (String dest : destinatarios.split("[;,]"))
          if (StringUtils.isNotEmpty(dest))
            insereTMDFMG(jdbc, dwfFacade, dest, msg, filaMsg);
    }
    finally {
      // Runs even when an insert throws, so the session is released on failure too.
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * For each attachment, reads its stream fully into memory, stores the bytes as an AnexoMensagem,
   * takes the generated NUANEXO and creates the AnexoPorMensagem row that ties it to codFila.
   */
  private static void anexaArquivos(JdbcWrapper jdbc, BigDecimal codFila, Collection<Anexo> anexos)
    throws Exception
  {
    for (Anexo anexo : anexos)
    {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
      vo.setProperty("NOMEARQUIVO", anexo.nome);
      vo.setProperty("TIPO", anexo.tipo);

      InputStream ins = anexo.inputStream;
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int length;
        // Copies in 2048-byte chunks until read signals the end of the stream.
        while ((length = ins.read(buf)) > 0)
        {
          baos.write(buf, 0, length);
        }
        baos.flush();
        vo.setProperty("ANEXO", baos.toByteArray());
      } finally {
        // The caller's stream is closed here even if reading fails, so an Anexo's stream can be
        // consumed only once.
        ins.close();
      }

      PersistentLocalEntity ple = dwfFacade.createEntity("AnexoMensagem", (EntityVO)vo);
      vo = (DynamicVO)ple.getValueObject();
      BigDecimal nuAnexo = vo.asBigDecimal("NUANEXO");

      DynamicVO axnVo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
      axnVo.setProperty("CODFILA", codFila);
      axnVo.setProperty("NUANEXO", nuAnexo);
      dwfFacade.createEntity("AnexoPorMensagem", (EntityVO)axnVo);
    }
  }

  /**
   * Adds the SMS account that enviaSMS requires to be non-null.
   */
  public static class EnvioSMS extends FilaMsgUtil.FilaMsg
  {
    private BigDecimal contaSMS;

    public BigDecimal getContaSMS()
    {
      return this.contaSMS;
    }

    public void setContaSMS(BigDecimal contaSMS) {
      this.contaSMS = contaSMS;
    }
  }

  /**
   * Holds the data shared by both message kinds. codFila is filled in by the queue insertion and
   * not by the caller.
   */
  public static class FilaMsg
  {
    private BigDecimal codFila;
    private String destinatarios;
    private String destinatariosCopia;
    private String mensagem;
    /**
     * Defaults to false, which means one queue row per recipient.
     */
    private boolean mensagemUnica;

    public BigDecimal getCodFila()
    {
      return this.codFila;
    }

    public void setCodFila(BigDecimal codFila) {
      this.codFila = codFila;
    }

    public String getDestinatarios() {
      return this.destinatarios;
    }

    public void setDestinatarios(String destinatarios) {
      this.destinatarios = destinatarios;
    }

    public String getDestinatariosCopia() {
      return this.destinatariosCopia;
    }

    public void setDestinatariosCopia(String destinatariosCopia) {
      this.destinatariosCopia = destinatariosCopia;
    }

    public String getMensagem() {
      return this.mensagem;
    }

    public void setMensagem(String mensagem) {
      this.mensagem = mensagem;
    }

    public boolean isMensagemUnica() {
      return this.mensagemUnica;
    }

    public void setMensagemUnica(boolean mensagemUnica) {
      this.mensagemUnica = mensagemUnica;
    }
  }

  /**
   * Attachment data kept until queuing. The stream is read to the end and closed by anexaArquivos.
   */
  public static class Anexo
  {
    String nome;
    String tipo;
    InputStream inputStream;

    public Anexo(InputStream in, String nome, String tipo)
    {
      this.inputStream = in;
      this.nome = nome;
      this.tipo = tipo;
    }
  }

  /**
   * E-mail message with subject, SMTP account and attachments. The reply address is held but is
   * not written to the queue row.
   */
  public static class Email extends FilaMsgUtil.FilaMsg
  {
    private BigDecimal contaSMTP;
    private String enderecoResposta;
    private String assunto;
    /**
     * Starts as an empty list, so addAll and addAnexo always have a collection to append to.
     */
    private Collection<FilaMsgUtil.Anexo> anexos = new ArrayList();

    public Email()
    {
    }

    /**
     * Sets only the recipients, subject and message. The SMTP account, copies and the
     * mensagemUnica flag keep their defaults.
     */
    public Email(String destinatarios, String assunto, String mensagem) {
      this.assunto = assunto;
      super.setDestinatarios(destinatarios);
      super.setMensagem(mensagem);
    }

    public BigDecimal getContaSMTP() {
      return this.contaSMTP;
    }

    public void setContaSMTP(BigDecimal contaSMTP) {
      this.contaSMTP = contaSMTP;
    }

    public String getEnderecoResposta() {
      return this.enderecoResposta;
    }

    public void setEnderecoResposta(String enderecoResposta) {
      this.enderecoResposta = enderecoResposta;
    }

    public String getAssunto() {
      return this.assunto;
    }

    public void setAssunto(String assunto) {
      this.assunto = assunto;
    }

    public void addAll(Collection<FilaMsgUtil.Anexo> anexosNovos)
    {
      this.anexos.addAll(anexosNovos);
    }

    public void addAnexo(InputStream in, String nomeArquivo, String tipo)
    {
      this.anexos.add(new FilaMsgUtil.Anexo(in, nomeArquivo, tipo));
    }
  }
}
