package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoEmailFotosHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.templates.TemplateResource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.net.ftp.FTPFile;

public class AutorizacaoEnvioFotosHelper {

	public static final String EMAIL_TEMPLATE = "email.html.template";

	public static final int DEFAULT_LANDSCAPE_WIDTH = 150;
	public static final int DEFAULT_LANDSCAPE_HEIGHT = 100;
	public static final int DEFAULT_PORTRAIT_WIDTH = 100;
	public static final int DEFAULT_PORTRAIT_HEIGHT = 160;

	public static final String DEFAULT_THUMBNAIL_FOLDER = "thumb";
	public static final String DEFAULT_THUMBNAIL_FORMAT = "jpg";

	private EntityFacade dwfEntityFacade;
	private EmailResult emailResult = null;
	private boolean recriarThumbnail = false;
	private Collection<String> mensagens = null;

	private String configFtp = null;

	/**
	 * Método que construe a classe 
	 * @throws Exception
	 */
	public AutorizacaoEnvioFotosHelper() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.emailResult = new EmailResult();
		this.mensagens = new ArrayList<String>();

		// The FTP configuration is read once per instance, so later parameter changes are not seen
		// by it.
		configFtp = (String) MGECoreParameter.getParameter("mge.config.ftp.album");
	}

	/**
	 * Método responsável por enviar e-mails para os parceiros das empresa (Pedidos) que possuem registros fotográficos para visualização pelo mesmo
	 * @param pedidosPorEvento Collection<EmailParam>	Coleção de EmailParam com as PKs de PedidoPorEvento (PEV) e CabecalhoNota
	 * @return						EmailResult					Objeto contendo o resultado do processo
	 * @throws Exception
	 */
	public EmailResult enviarEmail(Collection<EmailParam> pedidosPorEvento) throws Exception {
		Collection<ParceiroInfo> parceiroInfoList = new ArrayList<ParceiroInfo>();

		for (EmailParam emailParam : pedidosPorEvento) {
			DynamicVO pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] {emailParam.nupev});
			ParceiroInfo info = new ParceiroInfo();
			info.pasta = pedidoPorEventoVO.asString("CAMINHOPASTA");
			info.nomeParceiro = pedidoPorEventoVO.asString("CabecalhoNota.Parceiro.NOMEPARC");

			parceiroInfoList.add(info);
		}

		// Every folder is checked before any message is queued. If the check fails, nothing is
		// sent, the returned result has no partners, and the reasons are in getMensagens().
		if (!validarFtp(parceiroInfoList))
			return emailResult;

		for (EmailParam emailParam : pedidosPorEvento) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {emailParam.nunota});

			DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
			String emailParceiro = cabVO.asString("Parceiro.EMAIL");

			// Partners without e-mail are keyed by CODPARC, so a partner repeated across orders is
			// listed once.
			if (StringUtils.getEmptyAsNull(emailParceiro) == null) {
				emailResult.parceirosSemEmail.put(cabVO.asBigDecimal("CODPARC"), parceiroVO);
				continue;
			}

			Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();

			AmbienteImpressaoEmailFotosHelper ambienteImpressao = AmbienteImpressaoEmailFotosHelper.build(cabVO);

			EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());

			// The parameter is read for every order. An empty value falls back to the bundled
			// template resource.
			String modeloEMail = (String) MGECoreParameter.getParameter("mge.modelo.email.album");

			EMailProcessor.Message msgProcessada = null;

			if (StringUtils.getEmptyAsNull(modeloEMail) == null) {
				InputStream in = TemplateResource.class.getResourceAsStream(EMAIL_TEMPLATE);
				if (in == null)
					throw (new Exception("Arquivo n\u00e3o encontrado: " + TemplateResource.class.getName() + EMAIL_TEMPLATE));
				msgProcessada = eMailProcessor.process(in);
			} else
				msgProcessada = eMailProcessor.process(modeloEMail);

			String assunto = msgProcessada.getSubject();
			String mensagem = msgProcessada.getBody();

			if (msgProcessada.getImages() != null) {
				for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
					// insere anexo mensagem
					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					EMailProcessor.Attachment attachment = img.getValue();

					anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
					anexoMsgVO.setProperty("ANEXO", attachment.getData());
					anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
					anexoMsgVO.setProperty("CID", img.getKey());

					// Attachments are saved first because their generated NUANEXO values are
					// needed to link them to the queue entry. That link can only be made once
					// CODFILA exists.
					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);

					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject(); // Objeto retornado após salvar de persistentWrapper pelo Entity
					BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");

					anexosEmail.add(nuAnexo);
				}
			}

			DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			filaVO.setProperty("EMAIL", emailParceiro);
			filaVO.setProperty("CODCON", BigDecimal.ZERO);
			filaVO.setProperty("CODMSG", null);
			filaVO.setProperty("STATUS", "Pendente");
			filaVO.setProperty("TIPOENVIO", "E");
			filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
			filaVO.setProperty("ASSUNTO", assunto);
			filaVO.setProperty("TIPODOC", "E");
			filaVO.setProperty("NUCHAVE", emailParam.nupev);
			// Round-tripping through ISO-8859-1 turns any character outside that charset into '?'.
			filaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			// MIMETYPE is set only when the parameter is non-null, so messages built from the
			// bundled template carry none.
			if (modeloEMail != null) {
				filaVO.setProperty("MIMETYPE", "text/html");
			}

			PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			filaVO = (DynamicVO) filaEntity.getValueObject(); // Objeto retornado após salvar de PersistentWrapper pelo Entity
			BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

			for (Iterator<?> iteAnexosEmail = anexosEmail.iterator(); iteAnexosEmail.hasNext();) {
				BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();
				DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
				anexoPorMsgVO.setProperty("CODFILA", codFila);
				anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);

				dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
			}
		}

		return emailResult;
	}

	/**
	 * Método responsável por construir um link para visualização, edição ou votação das fotos de registro fotográfico
	 * @param nupev		BigDecimal	PK do PedidoPorEvento (PEV)
	 * @param tipoLink	String			Tipo de link ("voto", "edit" ou "view")
	 * @param external	boolean		Param que indica se o link será usado para acesso interno ou externo
	 * @return				String			Retorna String contendo o link construído
	 * @throws Exception
	 */
	public static String buildLink(BigDecimal nupev, String tipoLink, boolean external) throws Exception {
		String enderecoExterno = null;

		StringBuffer link = new StringBuffer();
		if (external) {
			enderecoExterno = (String) ParameterUtils.getParameter("endereco.acesso.externo.wge");
			
			if (StringUtils.getEmptyAsNull(enderecoExterno) == null) {
				throw(new Exception("N\u00e3o foi poss\u00edvel gerar o link para o acesso externo: o par\u00e2metro 'Endere\u00e7o para acesso externo ao WGE' n\u00e3o foi cadastrado no sistema."));
			}
			
			// Everything from the first "/mge" to the end of the configured address is dropped,
			// because "/mge/..." is appended next. If the address has no "/mge", nothing from it
			// is used and the link starts at "/mge".
			int posMge = enderecoExterno.indexOf("/mge");
			if (posMge > -1)
				link.append(StringUtils.replaceString(enderecoExterno, enderecoExterno.substring(posMge, enderecoExterno.length()), ""));
		}

		link.append("/mge/selecaofotos.jsp?i=");
		String paramLink = null;

		if ("voto".equals(tipoLink))
			paramLink = "type=voto;nupev=" + nupev;
		else if ("edit".equals(tipoLink))
			paramLink = "nupev=" + nupev + "type=edit";
		else if ("view".equals(tipoLink))
			paramLink = "nupev=" + nupev + "type=view";
		else
			throw (new Exception("Erro Interno! Tipo de link não previsto!"));

		// The parameters travel Base64-encoded in the "i" query value. Any tipoLink other than the
		// three listed, including null, throws before this point.
		link.append(Base64Impl.encode(paramLink.getBytes())); // Codifica em Base64 os parâmetros do link

		return link.toString().trim();
	}

	/**
	 * Método responsável por validar se as informações de FTP estão corretas e se a pasta FTP de
	 * cada parceiro existe e possui arquivos de registro fotográfico. Em caso de erro, retorna
	 * falso e as mensagens de erro ficam disponíveis em getMensagens()
	 * @param thumbsInfoList	Collection<ParceiroInfo>	Coleção de ParceiroInfo contendo as informações para validação da pasta FTP do Parceiro
	 * @return			boolean						Valor de retorno indicando o resultado da validação
	 * @throws Exception
	 */
	public boolean validarFtp(Collection<ParceiroInfo> thumbsInfoList) throws Exception {
		if (!testarConexaoFtp()) {
			return false;
		}

		for (ParceiroInfo info : thumbsInfoList)
			verificarDiretorioFtp(info.pasta, info.nomeParceiro);

		// mensagens is never cleared. Once a message is recorded, later calls on the same instance
		// also return false.
		if (!mensagens.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Método responsável por retornar as mensagens de erro após uma operação com a classe AutorizacaoEnvioFotosHelper
	 * @return	Coleção de String	Coleção de Strings contendo as mensagens de erro após uma operação
	 */
	public Collection<String> getMensagens() {
		return this.mensagens;
	}

	/**
	 * Método responsável por validar a conexão com o FTP. Se a String de configuração
	 * não foi informada, retorna falso e adiciona ao objeto mensagens uma String
	 * contendo uma mensagem sobre a configuração da String
	 * @return				boolean	Valor de retorno indicando o resultado do teste de conexão
	 * @throws Exception
	 */
	private boolean testarConexaoFtp() throws Exception {
		boolean testeConexao = true;

		if (StringUtils.getEmptyAsNull(configFtp) == null) {
			testeConexao = false;
			mensagens.add("Configure as informa\u00e7\u00f5es do ftp em: Configura\u00e7\u00f5es \u00bb Avan\u00e7ado \u00bb Fotos de Eventos \u00bb Configura\u00e7\u00e3o de Envio de Fotos.");
		}

		FtpHelper ftpHelper = null;

		try {
			// Opening the helper is the connection test itself. It is closed right away in
			// finally. An empty configuration still reaches this attempt, so it can add a second
			// message.
			ftpHelper = new FtpHelper(configFtp, true);
		} catch (Exception e) {
			testeConexao = false;
			mensagens.add(e.getMessage());
			return testeConexao;
		} finally {
			FtpHelper.close(ftpHelper);
		}

		return testeConexao;
	}

	/**
	 * Método responsável por validar se a pasta FTP do parceiro existe e se contém
	 * arquivos. Em caso de erro, adiciona uma mensagem ao objeto mensagens informando qual é o erro
	 * @param pastaFotos					String	Nome da pasta FTP
	 * @param nomeParc						String	Nome do parceiro que será usado para compor a mensagem de erro em caso de pasta inexistente ou sem arquivos
	 */
	private void verificarDiretorioFtp(String pastaFotos, String nomeParc) {
		if (StringUtils.getEmptyAsNull(pastaFotos) == null) {
			mensagens.add("Favor configurar a pasta data fotos no FTP do parceiro \"" + nomeParc + "\".");
		} else {
			FtpHelper ftp = null;
			try {
				// Each folder check opens its own connection.
				ftp = new FtpHelper(configFtp, true);
				ftp.selectFolder(pastaFotos);

				if (ftp.listFiles().size() <= 0) {
					mensagens.add("Pasta \"" + pastaFotos + "\", do parceiro \"" + nomeParc + "\", n\u00e3o tem arquivo.");
				}
			} catch (Exception e) {
				// Any failure, including one while listing, is reported as a folder that does not
				// exist.
				mensagens.add("Pasta \"" + pastaFotos + "\", do parceiro \"" + nomeParc + "\", n\u00e3o existe.");
			} finally {
				FtpHelper.close(ftp);
			}
		}
	}

	/**
	 * Método responsável por gerar Thumbnails para os registros fotográficos das pastas FTP dos parceiros
	 * @param thumbsInfoList	Coleção de ParceiroInfo com as pastas FTP dos parceiros
	 * @throws Exception
	 */
	public void gerarThumbnails(Collection<ParceiroInfo> thumbsInfoList) throws Exception {
		if (!validarFtp(thumbsInfoList)) {
			return;
		}

		// Descobrir o total de imagens
		FtpHelper ftp = null;
		// All folders are counted over one connection before any thumbnail is made, so the total
		// is known from the first image on.
		int totalArquivos = 0;
		try {
			ftp = new FtpHelper(configFtp, true);
			for (ParceiroInfo info : thumbsInfoList) {
				ftp.selectFolder(info.pasta);
				totalArquivos += ftp.listFiles().size();
			}
		} finally {
			FtpHelper.close(ftp);
		}

		// Zerar a quantidade de imagens geradas (para controle de progresso)
		ThumbGeneratorProgress thumbGeneratorProgress = getThumbGeneratorProgress(true);
		thumbGeneratorProgress.totalFotos = totalArquivos;

		// Gerar das thumbnails para todas as imagens do PedidoPorEvento
		for (ParceiroInfo info : thumbsInfoList) {
			if (recriarThumbnail || !existeTumbnails(info.pasta)) { // Recriar ou nao existem thumbnails:
				gerarThumbnails(info.pasta);
			}
		}
	}

	/**
	 * Indica que mais uma imagem foi processada (após a geração da Thumbnail)
	 */
	private static void addOneMoreThumbGenerated() {
		ThumbGeneratorProgress thumbProgress = getThumbGeneratorProgress();
		// Outside a ServiceContext there is no session, so nothing is counted.
		if (thumbProgress != null) {
			thumbProgress.qtdFotosGeradas++;
			// The progress is an integer percentage. For example, 3 of 7 gives 300/7 = 42.
			// totalFotos counts every file in every folder, including skipped ones and folders
			// whose thumbnails already exist, so progress can stay below 100.
			if (thumbProgress.totalFotos > 0)
				thumbProgress.progress = thumbProgress.qtdFotosGeradas * 100 / thumbProgress.totalFotos;
		}
	}

	/**
	 * Método responsável por retornar um objeto de controle de progresso da geração de thumbnails na sessão
	 * @return Objeto de controle de progresso da geração de thumbnails na sessão
	 */
	public static ThumbGeneratorProgress getThumbGeneratorProgress() {
		return getThumbGeneratorProgress(false);
	}

	/**
	 * Método responsável por retornar um objeto de controle de progresso da geração de thumbnails na sessão ou criar um novo objeto
	 * retorna o novo objeto de controle na sessão
	 * @return Objeto de controle de progresso da geração de thumbnails
	 */
	public static ThumbGeneratorProgress getThumbGeneratorProgress(boolean createNew) {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			HttpSession session = ctx.getHttpRequest().getSession();
			ThumbGeneratorProgress thumbProgress = (ThumbGeneratorProgress) session.getAttribute(ThumbGeneratorProgress.SESSION_ID);
			if (thumbProgress == null || createNew) {
				thumbProgress = new ThumbGeneratorProgress();
				session.setAttribute(ThumbGeneratorProgress.SESSION_ID, thumbProgress);
			}
			return thumbProgress;
		}
		return null;
	}

	/**
	 * Método responsável por limpar o objeto de controle de progresso da geração de thumbnails da sessão
	 */
	public static void cleanThumbGeneratorProgress() {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			HttpSession session = ctx.getHttpRequest().getSession();
			session.removeAttribute(ThumbGeneratorProgress.SESSION_ID);
		}
	}

	/**
	 * Método responsável por validar se existe Thumbnail em uma pasta FTP
	 * @param pastaFotos	String	Diretório FTP com as imagens e Thumbnails
	 * @return				boolean	Valor de retorno indicando se existe thumbnail
	 * @throws Exception
	 */
	private boolean existeTumbnails(String pastaFotos) throws Exception {
		FtpHelper ftp = null;

		try {
			ftp = new FtpHelper(configFtp, true);
			// Returns true when the thumb subfolder holds at least one file, whether or not every
			// photo has its thumbnail.
			ftp.selectFolder(pastaFotos + "/" + DEFAULT_THUMBNAIL_FOLDER, true);

			return ftp.listFiles().size() > 0;
		} finally {
			FtpHelper.close(ftp);
		}
	}

	/**
	 * Método responsável por gerar uma Thumbnail para todos os arquivos contidos
	 * em um diretório FTP
	 * @param pastaFotos		String					Diretório FTP
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private void gerarThumbnails(String pastaFotos) throws Exception {
		FtpHelper ftp = null;

		try {
			ftp = new FtpHelper(configFtp, true);
			ftp.selectFolder(pastaFotos);

			for (FTPFile file : ftp.listFiles()) {
				if (file.getName().startsWith("marcadagua"))
					continue; // Não gerar thumbnail para imagens com marca d'água

				BufferedImage image = ImageIO.read(new ByteArrayInputStream(ftp.retrieveFileAsBytes(file.getName())));

				// ImageIO returns null for formats it cannot decode. Those files, like the
				// "marcadagua" ones, get no thumbnail and are not counted as generated.
				if (image != null) {

					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();

					int resizeRatio = 0;

					int defaultWidth = 0;
					int defaultHeight = 0;

					// The ratio is the percentage to cut so the shorter side lands on the default
					// size, and integer division truncates it. Example: 1024x768 is landscape,
					// ratio = 100*668/768 = 86, so the resize below gives 144x108, not 150x100.
					// Square images take the portrait branch. Images smaller than the default give
					// a negative ratio and are enlarged.
					if (imageWidth > imageHeight) { // Imagens horizontais
						defaultWidth = DEFAULT_LANDSCAPE_WIDTH;
						defaultHeight = DEFAULT_LANDSCAPE_HEIGHT;
						resizeRatio = 100 * (imageHeight - defaultHeight) / imageHeight;
					} else { // imageHeight > imageWidth -> Imagens verticais
						defaultWidth = DEFAULT_PORTRAIT_WIDTH;
						defaultHeight = DEFAULT_PORTRAIT_HEIGHT;
						resizeRatio = 100 * (imageWidth - defaultWidth) / imageWidth;
					}

					//Redimensiona a imagem de acordo com a razao calculada
					int newHeight = imageHeight - (imageHeight * resizeRatio / 100);
					int newWidth = imageWidth - (imageWidth * resizeRatio / 100);

					// Thumbnails keeps the aspect ratio within the requested box, so the result
					// can still overshoot one default side. For example, 2000x1000 becomes
					// 200x100.
					BufferedImage thumbnail = Thumbnails.of(image).size(newWidth, newHeight).asBufferedImage();

					//Recorta a imagem para ficar no tamanho default especificado
					int imageX = 0;
					int imageY = 0;

					//Se a imagem for maior que o tamanho cortar ela no centro
					if (thumbnail.getWidth() > defaultWidth) {
						// The offset centres the crop. For 200x100, imageX = 100 - 75 = 25. For
						// 144x108, imageY = 54 - 50 = 4.
						imageX = thumbnail.getWidth() / 2 - defaultWidth / 2;
					}
					if (thumbnail.getHeight() > defaultHeight) {
						imageY = thumbnail.getHeight() / 2 - defaultHeight / 2;
					}

					// A crop happens only when an offset is non-zero. An image that already fits
					// the default size is left as resized.
					if (imageX != 0 || imageY != 0) {
						thumbnail = Thumbnails.of(thumbnail).size(defaultWidth, defaultHeight).sourceRegion(imageX, imageY, defaultWidth, defaultHeight).asBufferedImage();
					}

					// The raster size is only an initial capacity hint for the buffer.
					ByteArrayOutputStream out = new ByteArrayOutputStream(thumbnail.getRaster().getDataBuffer().getSize());

					try {
						// The thumbnail is always JPEG at 0.7 quality, yet it is stored under the
						// source file's name in the thumb subfolder.
						Thumbnails.of(thumbnail).size(thumbnail.getWidth(), thumbnail.getHeight()).outputQuality(0.7f).outputFormat(DEFAULT_THUMBNAIL_FORMAT).toOutputStream(out);

						// Salva a thumbnail no FTP
						ftp.selectFolder(pastaFotos + "/" + DEFAULT_THUMBNAIL_FOLDER, true);
						ftp.uploadFile(out.toByteArray(), file.getName());
						out.flush();
					} finally {
						out.close();
					}

					// The upload moved the connection into the thumb subfolder. It must return to
					// the source folder before the next file is read, although the file list was
					// taken once, before the loop.
					ftp.selectFolder(pastaFotos);

					// Indica que mais uma imagem foi processada (após a geração da Thumbnail)
					addOneMoreThumbGenerated();
				}
			}
		} finally {
			FtpHelper.close(ftp);
		}
	}

	/**
	 * Indica se para TODOS os parceiros, as thumbnails das imagens serão sempre recriadas
	 * @param recriarThumbnail Se devem ser recriadas todas as thumbnails, mesmo que estas possam já existir em todos os parceiros
	 */
	public void setRecriarThumbnail(boolean recriarThumbnail) {
		this.recriarThumbnail = recriarThumbnail;
	}

	/**
	 * Classe contendo os dados de uma pasta FTP de um parceiro usada para validações do diretório
	 */
	public static class ParceiroInfo {
		public String pasta; // Pasta FTP do parceiro
		public String nomeParceiro; // O nome do parceiro
	}

	/**
	 * Classe contendo os dados das empresas/parceiros para gerar os emails de notificação
	 */
	public static class EmailParam {
		/**
		 * Recupera o nupev da classe EmailParam
		 * @return Valor de nupev do tipo BigDecimal
		 */
		public BigDecimal getNupev() {
			return nupev;
		}

		/**
		 * Define o valor de nupev da classe EmailParam
		 * @param nupev Valor de nupev
		 */
		public void setNupev(BigDecimal nupev) {
			this.nupev = nupev;
		}

		/**
		 * Recupera o nunota da classe EmailParam
		 * @return Valor de nunota do tipo BigDecimal
		 */
		public BigDecimal getNunota() {
			return nunota;
		}

		/**
		 * Define o valor de nunota da classe EmailParam
		 * @param nunota Valor de nunota
		 */
		public void setNunota(BigDecimal nunota) {
			this.nunota = nunota;
		}

		BigDecimal nupev;
		BigDecimal nunota;

	}

	/**
	 * Classe contendo as informações a serem mostradas na tela como resultado do processamento de envio de E-mail aos Parceiros
	 */
	public class EmailResult {
		Map<BigDecimal, DynamicVO> parceirosSemEmail = new HashMap<BigDecimal, DynamicVO>();

		/**
		 * Retorna uma coleção de parceiros que não possuem e-mail
		 * @return Coleção de Parceiros que não possuem e-mail
		 */
		public Collection<DynamicVO> getParceirosSemEmail() {
			return parceirosSemEmail.values();
		}
	}

	/**
	 * Classe contendo informações sobre o progresso do processo de geração de thumbnail, guardada na sessão
	 */
	public static class ThumbGeneratorProgress implements Serializable {
		private static final long serialVersionUID = -4119839169341315249L;
		private static final String SESSION_ID = "br.com.meldaria.mge.ThumbGeneratorProgress";

		private int totalFotos;
		private int qtdFotosGeradas;
		private int progress;

		/**
		 * Recupera o atributo totalFotos da classe ThumbGeneratorProgress
		 * @return Valor do atributo totalFotos
		 */
		public int getTotalFotos() {
			return totalFotos;
		}

		/**
		 * Recupera o atributo qtdFotosGeradas da classe ThumbGeneratorProgress
		 * @return Valor do atributo qtdFotosGeradas
		 */
		public int getQtdFotosGeradas() {
			return qtdFotosGeradas;
		}

		/**
		 * Recupera o atributo progress da classe ThumbGeneratorProgress
		 * @return Valor do atributo progress
		 */
		public int getProgress() {
			return progress;
		}
	}

}
