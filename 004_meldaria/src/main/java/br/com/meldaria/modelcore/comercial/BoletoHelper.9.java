package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoBoletoHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.FinderException;

public class BoletoHelper {

	private int qtdEmailEnviados;
	private Collection emailsNaoEnviados;

	private ConfiguracaoBoleto configBoleto;

	private static EntityFacade dwfEntityFacade;

	/*
	 * Guarda informacoes relevantes sobre o arquivo para posterior gravacao do
	 * anexo com prefixo da nota equivalente
	 */
	private static class NotaImpressa {
		private byte[] pdf;
		private String numeroNota;
		private BigDecimal nuNota;
		private String prefixoAnexo;

		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
		}
		
		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
			this.prefixoAnexo = prefixoAnexo;
		}
	}

	public static class AnexosFunctions{
		Collection porNome;
		public AnexosFunctions(Collection c) {
			this.porNome = c;
		}
		
		/**
		 * A trailing "%" turns the name into a case-insensitive prefix match: "Boleto%" matches
		 * "boleto_2.pdf". Without it the whole name must match, ignoring case.
		 */
		public boolean TEM_ANEXO(String nome){
			boolean startsWith = false;			
			if (nome.endsWith("%")){
				startsWith = true;
				nome = nome.substring(0, nome.length()-1);
			}
			Iterator ite = porNome.iterator();
			while (ite.hasNext()) {
				String itemNome = (String) ite.next();
				if (startsWith){
					// o "nome" nao pode ser maior que o item
					if (nome.length() <= itemNome.length() && itemNome.substring(0, nome.length()).equalsIgnoreCase(nome))
						return true;							
				}
				else{
					if (itemNome.equalsIgnoreCase(nome))
						return true;			
				}
			}
			return false;			
		}
	}
	
	/**
	 * Queues one e-mail per partner in the map, with its boletos, invoices and other reports as
	 * attachments. Returns true if at least one message was queued. An empty map returns false
	 * before any session is opened.
	 */
	private boolean enviarEmails(Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
		boolean temAlgumEnvioEmail = false;
		if (anexosParceiro.isEmpty()) {
			return temAlgumEnvioEmail;
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Only partners from this call are listed here, while qtdEmailEnviados keeps adding up
			// across calls.
			emailsNaoEnviados.clear();
			Iterator<?> ite = anexosParceiro.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) ite.next();
				Object chave = entry.getKey();
				BigDecimal codParc = (BigDecimal) chave;
				
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

				BoletosAnexo anexos = (BoletosAnexo) entry.getValue();
				
				DynamicVO filaVO;
				String emailDestinatario = null;
				// Contatos que vao receber o email
				Collection<String> emailsContatosDestinatarios = new ArrayList<String>();

				if (configBoleto.isEnviarEmailParceiro() && StringUtils.getEmptyAsNull(parcVO.asString("EMAIL")) != null) {
					emailDestinatario = parcVO.asString("EMAIL").trim();
				}
				
				/*
				 * Contatos do parceiro conforme o tipo de envio configurado
				 */
				if (StringUtils.getEmptyAsNull(configBoleto.getTipoEnvioContatoParceiro()) != null) {
					if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(configBoleto.getTipoEnvioContatoParceiro())) {
						emailsContatosDestinatarios.addAll(buildEmailContatosUsaFiltro(codParc, jdbcWrapper));
					} else {
						emailsContatosDestinatarios.addAll(getEmailsContatosRecebemBoleto(parcVO));
					}
				}
				
				// A partner with no destination is recorded as not sent and skipped before any
				// attachment is created for it. With compensation destinations enabled it always
				// goes on, since the recipients are resolved further down.
				if (!configBoleto.isDestinatariosCompensacao() && emailDestinatario == null && emailsContatosDestinatarios.isEmpty()) {
					emailsNaoEnviados.add(parcVO);
					continue;
				}

				int count = 1;
				Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();
				Iterator<?> iteAnexo = anexos.getBoletos().iterator();
				while (iteAnexo.hasNext()) {
					byte[] anexo = (byte[]) (byte[]) iteAnexo.next();
					
					String prefixo = StringUtils.getNullAsEmpty(anexos.getPrefixoBoletoAnexo());
					if(prefixo.length()==0)
						prefixo = "Boleto";

					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					// Boleto files are numbered from 1 in iteration order: with no prefix, three
					// boletos become Boleto_1.pdf, Boleto_2.pdf and Boleto_3.pdf.
					String nomeArq = prefixo + "_"+ (count) + ".pdf";
					anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
					anexoMsgVO.setProperty("TIPO", "application/pdf");
					anexoMsgVO.setProperty("ANEXO", anexo);
					
					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
					count += 1;
					anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
				}
				
				
				Iterator<NotaImpressa> iteNota = anexos.getNotas().iterator();
				while (iteNota.hasNext()) {
					NotaImpressa anexo = iteNota.next();

					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					
					String nomeArq = null;
					
					if (anexo.prefixoAnexo != null)
						nomeArq = anexo.prefixoAnexo + "_" + anexo.numeroNota +".pdf";
					else
						nomeArq = "Nota_fiscal_" + anexo.numeroNota +".pdf";
					
					anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
					anexoMsgVO.setProperty("TIPO", "application/pdf");
					anexoMsgVO.setProperty("ANEXO", anexo.pdf);

					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
					anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
				}
				
				// Outros relatorios
				Iterator iteOutros = anexos.getOutrosRelatorios().entrySet().iterator();
				while (iteOutros.hasNext()) {
					Entry item = (Entry) iteOutros.next();
					String nomeArq = item.getKey()+".pdf";
					byte[] anexo = (byte[]) (byte[]) item.getValue();

					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
					anexoMsgVO.setProperty("TIPO", "application/pdf");
					anexoMsgVO.setProperty("ANEXO", anexo);

					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
					anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
				}

				/*
				 * Para boleto eh necessario encontrar o modelo de email na empresa
				 */
				String modeloEMail = null;
				BigDecimal codSMTP = null;
				// If the company has no financial record, the model and SMTP stay null. The
				// message then falls back to the fixed text below and the default SMTP.
				try {
					DynamicVO empresaVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", anexos.getCodEmp());

					modeloEMail = empresaVO.asString("ARQMODBOLETO");
					codSMTP = empresaVO.asBigDecimal("CODSMTP");
				} catch (FinderException e) {}

				String nomeProcConfigBoletoSmtp = StringUtils
						.getNullAsEmpty(MGECoreParameter.getParameter("mge.nome.procedure.configura.smtp.boleto"));
				String nufinBoletoProcedure = "";

				// Only the NUFIN of the first row is passed to the procedure. With no rows it
				// stays empty and the procedure is not called.
				for (Map<String, Object> linha : anexos.getDados()) {
					if (nufinBoletoProcedure.isEmpty()) {
						nufinBoletoProcedure = ((BigDecimal) linha.get("NUFIN")).toString();
						break;
					}
				}

				if (!StringUtils.isEmpty(nomeProcConfigBoletoSmtp) && !StringUtils.isEmpty(nufinBoletoProcedure)) {
					ProcedureCaller procCaller = new ProcedureCaller(nomeProcConfigBoletoSmtp);
					procCaller.addInputParameter(nufinBoletoProcedure);
					procCaller.addOutputParameter(Types.VARCHAR, "ARQMODBOLETO");
					procCaller.addOutputParameter(Types.DECIMAL, "CODSMTP");
					try {
						procCaller.execute(jdbcWrapper.getConnection());
						// The procedure overrides the company settings only when it returns both a
						// model and an SMTP code. A partial answer is ignored.
						if (!StringUtils.isEmpty(procCaller.resultAsString("ARQMODBOLETO")) && !BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODSMTP"))) {
							modeloEMail = StringUtils.getEmptyAsNull(procCaller.resultAsString("ARQMODBOLETO"));
							codSMTP = procCaller.resultAsBigDecimal("CODSMTP");
						}
						nufinBoletoProcedure = "";
					} catch (Exception e) {
						// Any procedure failure aborts sending for all remaining partners, with a
						// message naming the procedure.
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01402",
								new Exception("Verifique a Procedure " + nomeProcConfigBoletoSmtp + "."));
					}
				}

				String assunto;
				String mensagem;
				/* Quando nao houver modelo de email */
				if (modeloEMail == null) {
					assunto = "Boleto(s) Sistema Gestor";
					// Data atual formatada para a mensagem
					SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					String strDataAgora = dtFormat.format(new Timestamp(System.currentTimeMillis()));
			
					StringBuffer mensagemBuff = new StringBuffer();
					mensagemBuff.append("Em anexo consta o(s) boleto(s)");
					mensagemBuff.append(" em formato pdf gerado em ");
					mensagemBuff.append(strDataAgora);
					mensagemBuff.append(".\n\nEsta é uma mensagem automática, favor não respondê-la.");
					mensagem = mensagemBuff.toString();				
				} else {		
					Collection anexosPorNome = new ArrayList();
					// Only the attachments created so far are listed, so template TEM_ANEXO checks
					// see boletos, invoices and reports. Inline images created below are not
					// listed.
					Iterator ite2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
								"AnexoMensagem",
								"$IN{this.NUANEXO}IN$ inCollection[]",
								new Object[]{ anexosEmail })).iterator();
				    while (ite2.hasNext()){
				    	DynamicVO aneVO = (DynamicVO) ite2.next();
				    	anexosPorNome.add(aneVO.asString("NOMEARQUIVO"));
				    }

				    AnexosFunctions af = new AnexosFunctions(anexosPorNome);
					AmbienteImpressaoBoletoHelper ambienteImpressao = AmbienteImpressaoBoletoHelper.build(anexos.getDados());
					ambienteImpressao.getEnvironment().addInstanceFunctions(af);
					ambienteImpressao.getEnvironment().putVariable("nomeParc", parcVO.asString("NOMEPARC"));
					ambienteImpressao.getEnvironment().putVariable("razaoSocial", parcVO.asString("RAZAOSOCIAL"));
					// Disponibiliza as variaveis do primeiro boleto para o modelo do email
					Map<String, Object> mapaBoletos = ambienteImpressao.getEnvironment().getVariables();
					ArrayList<Map<String,Object>> boletos = (ArrayList<Map<String, Object>>) mapaBoletos.get("BOLETOS");
					ambienteImpressao.getEnvironment().putVariable("codParc", boletos.get(0).get("codParc"));
					ambienteImpressao.getEnvironment().putVariable("vlrLiq", boletos.get(0).get("vlrLiq"));
					ambienteImpressao.getEnvironment().putVariable("dtVenc", boletos.get(0).get("dtVenc"));
					ambienteImpressao.getEnvironment().putVariable("dtNeg", boletos.get(0).get("dtNeg"));
					ambienteImpressao.getEnvironment().putVariable("nuFin", boletos.get(0).get("nuFin"));
					ambienteImpressao.getEnvironment().putVariable("obs", boletos.get(0).get("obs"));
					EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());
					EMailProcessor.Message msgProcessada = eMailProcessor.process(modeloEMail);
					assunto = msgProcessada.getSubject();
					mensagem = msgProcessada.getBody();
					
					// Template images are stored as attachments keyed by CID, so the HTML body can
					// reference them inline.
					if (msgProcessada.getImages() != null) {
						for (Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
							DynamicVO anexoMsgVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
							EMailProcessor.Attachment attachment = img.getValue();
							anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
							anexoMsgVO.setProperty("ANEXO", attachment.getData());
							anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
							anexoMsgVO.setProperty("CID", img.getKey());
							PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
							anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

							BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
							anexosEmail.add(nuAnexo);
						}
					}										
				}
				
				// Configured destinations replace the partner e-mail. Without them the partner and
				// its boleto contacts are used. The LinkedHashSet drops repeats and keeps their
				// order, and blank entries are skipped. "a@x", "b@x", "a@x" becomes "a@x,b@x".
				if (configBoleto.isDestinatariosCompensacao()) {
					// usa os destinatarios configurados; sem eles, o email do parceiro e dos contatos
					emailDestinatario = configBoleto.destinatarios;		
					if (emailDestinatario == null) {
						Collection<String> listaEmail = new LinkedHashSet<String>();
						listaEmail.add(parcVO.asString("EMAIL"));
						listaEmail.addAll(getEmailsContatosRecebemBoleto(parcVO));
						
						StringBuffer buf = new StringBuffer();
						for (String e : listaEmail){
							e = StringUtils.getEmptyAsNull(e);
							if (e != null){
								if (buf.length() > 0)
									buf.append(",");
								buf.append(e);
							}
						}
						emailDestinatario = buf.toString();		
					}
				}

				if (emailDestinatario != null || !emailsContatosDestinatarios.isEmpty()) {
					filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					if (emailDestinatario != null){
						filaVO.setProperty("EMAIL", emailDestinatario);
					}
					else{
						if (emailsContatosDestinatarios.isEmpty()){
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01403", new Exception("Não foi possível resolver os destinatários"));
						}
						else{
							// With no main address, the first contact becomes the queue EMAIL. It
							// is removed from the list so it is not added again as an extra
							// destination.
							Iterator iteContatos = emailsContatosDestinatarios.iterator();
							filaVO.setProperty("EMAIL", iteContatos.next());
							iteContatos.remove();
						}
					}
					filaVO.setProperty("CODCON", BigDecimal.ZERO);

					filaVO.setProperty("CODMSG", null);
					filaVO.setProperty("STATUS", "Pendente");			
					filaVO.setProperty("TIPOENVIO", "E");
					// The queue tries sending at most three times.
					filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
					filaVO.setProperty("ASSUNTO", assunto);
					filaVO.setProperty("TIPODOC", "B");
					filaVO.setProperty("CODSMTP", codSMTP);
					// Encoding to ISO-8859-1 turns any character outside Latin-1 into "?" before
					// the text is stored.
					filaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
					
					/* Fixa o mime pra enviar como HTML */
					if (modeloEMail != null) {
						filaVO.setProperty("MIMETYPE", "text/html");
					}

					// The queue row must be created first, because its generated CODFILA links the
					// extra destinations, attachments and boleto records below.
					PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
					filaVO = (DynamicVO) filaEntity.getValueObject();
					BigDecimal codFila = filaVO.asBigDecimal("CODFILA");
					
					if (!emailsContatosDestinatarios.isEmpty()) {
						for (String email : emailsContatosDestinatarios) {
							DynamicVO emailContatoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
							emailContatoVO.setProperty("CODFILA", codFila);
							emailContatoVO.setProperty("EMAIL", email);
							dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailContatoVO);
						}
					}					
					Iterator<?> iteAnexosEmail = anexosEmail.iterator();
					
					while (iteAnexosEmail.hasNext()) {
						BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();
						DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
						anexoPorMsgVO.setProperty("CODFILA", codFila);
						anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);
						dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
					}
					
					/*
					 * Insere os boletos na tabela de controle de boletos acessados e
					 * envio de e-mail
					 */
					for (Map<String, Object> linha : anexos.getDados()) {
						BigDecimal nuFin = (BigDecimal) linha.get("NUFIN");
						DynamicVO ligacaoFinanceiroEmailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmailBoletos");
						ligacaoFinanceiroEmailVO.setProperty("CODFILA", codFila);						
						ligacaoFinanceiroEmailVO.setProperty("NUFIN", nuFin);
						dwfEntityFacade.createEntity("EmailBoletos", (EntityVO) ligacaoFinanceiroEmailVO);					
					}					
					qtdEmailEnviados++;
					temAlgumEnvioEmail = true;
				}
			}
		} finally {
			// The session is closed even when a procedure or entity call throws partway through a
			// partner.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return temAlgumEnvioEmail;
	}
}
