/*
 * Serves the photo-album selection screens of an event order as service methods. Each method reads
 * parameters from the XML request body and writes its result as XML elements under the response
 * body. Most open a JapeSession and close it in finally. Most start from a PedidoPorEvento record
 * to reach its note, partner and project. Album and poster items come from getAlbunsVOList, photos
 * are ItemAlbum rows under an Album, and thumbnails and vote totals come from an FTP folder plus
 * vote records.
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
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.imageio.ImageIO;

import org.apache.commons.net.ftp.FTPFile;
import org.jdom.Element;

public class SelecaoFotosSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Lists every album or poster item of the order behind nupev, together with its Album record
	 * and the photos already chosen for it. Nothing is added to the body when the order has no
	 * matching items.
	 */
	public void getAlbuns(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nupev");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pedidoEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] { nupev });
			BigDecimal nuNota = pedidoEventoVO.asBigDecimal("NUNOTA");
			// The poster group falls back to zero when its parameter is unset; getAlbunsVOList
			// then filters on the album group only.
			BigDecimal codGrupoAlbuns = (BigDecimal) MGECoreParameter.getParameter("mge.codigo.grupo.produto.album");
			BigDecimal codGrupoPosters = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mge.codigo.grupo.produto.poster"));
			Collection<DynamicVO> itensPedidoList = getAlbunsVOList(nuNota, codGrupoAlbuns, codGrupoPosters);
			
			if (!itensPedidoList.isEmpty()) {
				Element albunsElem = new Element("albuns");
				for (DynamicVO itemPedido : itensPedidoList) {
					BigDecimal nunota = itemPedido.asBigDecimal("NUNOTA");
					BigDecimal seqNota = itemPedido.asBigDecimal("SEQUENCIA");
					
					Element albumElem = new Element("album");
					XMLUtils.addContentElement(albumElem, "nunota", nunota);
					XMLUtils.addContentElement(albumElem, "seqnota", seqNota);
					XMLUtils.addContentElement(albumElem, "descricao", itemPedido.asString("Produto.DESCRPROD"));
					// QTDPECA of the order item is sent as the photo limit that validarAlbuns
					// checks later.
					XMLUtils.addContentElement(albumElem, "qtdMaxFotos", Integer.valueOf(itemPedido.asInt("QTDPECA")));
					
					// Any item whose group is not the album group must be in the poster group,
					// because getAlbunsVOList only returns those two groups.
					if (itemPedido.asBigDecimal("Produto.CODGRUPOPROD").compareTo(codGrupoAlbuns) == 0) {
						XMLUtils.addContentElement(albumElem, "tipo", "album");
					}
					else {
						XMLUtils.addContentElement(albumElem, "tipo", "poster");
					}

					Collection<DynamicVO> albunsList = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("Album", "this.NUNOTA = ? AND this.SEQNOTA = ?", new Object[] { nunota, seqNota }));
					
					// An Album row is created the first time an item is listed. A plain listing
					// call can therefore write to the database, and errors go through
					// throwExceptionRollingBack. When several rows match, only the first one
					// returned is used.
					DynamicVO albumVO = null;
					if (albunsList.isEmpty()) {
						albumVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Album");
						albumVO.setProperty("NUNOTA", nunota);
						albumVO.setProperty("SEQNOTA", seqNota);
						albumVO = (DynamicVO) dwfEntityFacade.createEntity("Album", (EntityVO) albumVO).getValueObject();
					}
					else {
						albumVO = albunsList.iterator().next();
					}
					XMLUtils.addContentElement(albumElem, "nualbum", albumVO.asBigDecimal("NUALBUM"));
					
					Collection<DynamicVO> fotosList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemAlbum", "NUALBUM = ?", new Object[] { albumVO.asBigDecimal("NUALBUM") }));
					
					// qtdFotos counts photos of every TIPOFOTO, cover ones included, whereas
					// validarAlbuns checks only type 'O' against the limit.
					XMLUtils.addContentElement(albumElem, "qtdFotos", Integer.valueOf(fotosList.size()));
					
					for (DynamicVO fotoVO : fotosList) {
						Element fotoElem = new Element("foto");
						
						XMLUtils.addContentElement(fotoElem, "nualbum", fotoVO.asBigDecimal("NUALBUM"));
						XMLUtils.addContentElement(fotoElem, "sequencia", fotoVO.asBigDecimal("SEQUENCIA"));
						XMLUtils.addContentElement(fotoElem, "idfoto", fotoVO.asString("IDFOTO"));
						XMLUtils.addContentElement(fotoElem, "tipo", fotoVO.asString("TIPOFOTO"));
						
						albumElem.addContent(fotoElem);
					}
	
					albunsElem.addContent(albumElem);
				}
				ctx.getBodyElement().addContent(albunsElem);
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the thumbnails whose file names are listed as "id" attributes under the fotos
	 * element. They are read from the "thumb" subfolder of pastaFtp on the server named by the
	 * album FTP parameter.
	 */
	public void downloadFotos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			Element fotosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "fotos");
			String pastaFotos = XMLUtils.getRequiredAttributeAsString(fotosElem, "pastaFtp");
			
			String configFtp = (String) MGECoreParameter.getParameter("mge.config.ftp.album");
			// A set removes duplicate ids, so a photo requested twice is still downloaded once.
			Set<String> fotoIds = new HashSet<String>();
			List<Element> fotosList = fotosElem.getChildren();
			for (Element fotoElem : fotosList) {
				fotoIds.add(XMLUtils.getAttributeAsString(fotoElem, "id"));
			}

			List<Thumbnail> thumbnails = getThumbnails(fotoIds, pastaFotos, configFtp);
			Element fotosRespElem = new Element("fotos");
			for (Thumbnail t : thumbnails) {
				Element fotoRestElem = new Element("foto");
				fotoRestElem.setAttribute("id", t.id);
				fotoRestElem.setAttribute("width", String.valueOf(t.width));
				fotoRestElem.setAttribute("height", String.valueOf(t.height));
				// Image bytes go out as Base64 in CDATA. All whitespace, including any line breaks
				// the encoder inserts, is stripped so the client gets one continuous string.
				XMLUtils.addCDATAContentElement(fotoRestElem, "data", Base64Impl.encode(t.data).replaceAll("\\s", ""));
				fotosRespElem.addContent(fotoRestElem);
			}
			ctx.getBodyElement().addContent(fotosRespElem);
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the questionnaire of the project linked to the order, with its questions. When the
	 * order has no project, or no questionnaire is found up the project chain, the body stays
	 * empty.
	 */
	public void getQuestionario(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nupev");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pedidoEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] { nupev });
			BigDecimal nuNota = pedidoEventoVO.asBigDecimal("NUNOTA");
			DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			DynamicVO projetoVO = pedidoVO.asDymamicVO("Projeto");
	
			if (projetoVO != null) {
				// The questionnaire may sit on the project itself or on any ancestor, so the
				// lookup walks upward through getQuestionarioProjeto.
				DynamicVO questionarioVO = getQuestionarioProjeto(projetoVO);
	
				if (questionarioVO != null) {
					Element questionarioElem = new Element("questionario");
					BigDecimal nuque = questionarioVO.asBigDecimal("NUQUE");
	
					XMLUtils.addContentElement(questionarioElem, "nuque", questionarioVO.asBigDecimal("NUQUE"));
					XMLUtils.addCDATAContentElement(questionarioElem, "descricao", questionarioVO.asString("DESCRICAO"));
	
					// LISTANDO AS PERGUNTAS
					Collection<DynamicVO> perguntas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PerguntasQuestionarioPesquisa", "this.NUQUE = ?", new Object[] { nuque }));
	
					for (DynamicVO perguntaVO : perguntas) {
						Element perguntaElem = new Element("pergunta");
	
						XMLUtils.addContentElement(perguntaElem, "seqpergunta", perguntaVO.asBigDecimal("SEQUENCIA"));
						XMLUtils.addCDATAContentElement(perguntaElem, "texto", perguntaVO.asString("TEXTO"));
						XMLUtils.addContentElement(perguntaElem, "tipo", perguntaVO.asString("TIPO"));
						XMLUtils.addContentElement(perguntaElem, "requerida", perguntaVO.asString("OBRIGATORIA"));
	
						questionarioElem.addContent(perguntaElem);
					}
					ctx.getBodyElement().addContent(questionarioElem);
				}
			}
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Walks up the CODPROJPAI chain recursively until a project with a QuestionarioPesquisa is
	 * found. It returns null once a parent lookup throws FinderException. For example, with
	 * project 10 without a questionnaire and parent 5 with one, the result is project 5's
	 * questionnaire.
	 */
	private DynamicVO getQuestionarioProjeto(DynamicVO projetoVO) throws Exception {
		DynamicVO questionarioVO = projetoVO.asDymamicVO("QuestionarioPesquisa");
		
		if (questionarioVO != null) {
			return questionarioVO;
		}
		else {
			BigDecimal codProjPai = projetoVO.asBigDecimal("CODPROJPAI");
			try {
				DynamicVO projetoPaiVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto", codProjPai);
				return getQuestionarioProjeto(projetoPaiVO);
			}
			catch (FinderException e) {
				return null;
			}
		}
	}
	
	/**
	 * Checks every album item that already has an Album row and reports problems as HTML-formatted
	 * pendencia texts per product. Items never opened in getAlbuns have no Album row and are
	 * skipped. An absent pendencias element means every checked album passed.
	 */
	public void validarAlbuns(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nupev");

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pedidoEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] { nupev });
			BigDecimal nuNota = pedidoEventoVO.asBigDecimal("NUNOTA");
			BigDecimal codGrupoAlbuns = (BigDecimal) MGECoreParameter.getParameter("mge.codigo.grupo.produto.album");
			BigDecimal codGrupoPosters = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mge.codigo.grupo.produto.poster"));
			
			Collection<DynamicVO> itensPedidoList = getAlbunsVOList(nuNota, codGrupoAlbuns, codGrupoPosters);
			Element pendenciasElem = new Element("pendencias");
			for (DynamicVO itemPedido : itensPedidoList) {
				BigDecimal nunota = itemPedido.asBigDecimal("NUNOTA");
				BigDecimal seqNota = itemPedido.asBigDecimal("SEQUENCIA");
				int qtdMaxFotos = itemPedido.asInt("QTDPECA");
				Collection<DynamicVO> albunsList = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("Album", "this.NUNOTA = ? AND this.SEQNOTA = ?", new Object[] { nunota, seqNota }));
				
				if (!albunsList.isEmpty()) {
					List<String> pendencias = new ArrayList<String>();
					DynamicVO albumVO = albunsList.iterator().next();
					// Only body photos (TIPOFOTO 'O') count against QTDPECA, while cover and
					// back-cover photos are counted separately below.
					Collection<DynamicVO> fotosCorpo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemAlbum", "this.NUALBUM = ? AND this.TIPOFOTO = 'O'", new Object[] { albumVO.asBigDecimal("NUALBUM") }));
					
					if (qtdMaxFotos < fotosCorpo.size()) {
						// Excess worked example: with QTDPECA 20 and 22 body photos, the excess is
						// 2 and the plural message is used. An excess of 1 takes the singular
						// text.
						int qtdFotosPassando = fotosCorpo.size() - qtdMaxFotos;
						if (qtdFotosPassando == 1) {
							pendencias.add("Está passando <b>1 foto</b> na quantidade máxima de fotos do álbum");
						}
						else {
							pendencias.add("Estão passando <b>" + qtdFotosPassando + " fotos</b> na quantidade máxima de fotos do álbum");
						}
					}
					
					// Cover ('A') and back-cover ('T') rules apply only to items in the album
					// group, so posters are checked for the photo limit alone. Each side needs
					// between 1 and 3 photos.
					if (itemPedido.asBigDecimal("Produto.CODGRUPOPROD").compareTo(codGrupoAlbuns) == 0) {
						Collection<DynamicVO> fotosCapa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemAlbum", "this.NUALBUM = ? AND this.TIPOFOTO = 'A'", new Object[] { albumVO.asBigDecimal("NUALBUM") }));
						if (fotosCapa.size() == 0) {
							pendencias.add("Selecione ao <b>menos uma foto</b> para capa do álbum");
						}
						else if (fotosCapa.size() > 3) {
							pendencias.add("Selecione no <b>máximo 3 fotos</b> para capa do álbum");
						}
						
						Collection<DynamicVO> fotosContraCapa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemAlbum", "this.NUALBUM = ? AND this.TIPOFOTO = 'T'", new Object[] { albumVO.asBigDecimal("NUALBUM") }));
						if (fotosContraCapa.size() == 0) {
							pendencias.add("Selecione ao <b>menos uma foto</b> para contra-capa do álbum");
						}
						else if (fotosContraCapa.size() > 3) {
							pendencias.add("Selecione no <b>máximo 3 fotos</b> para contra-capa do álbum");
						}
					}
					
					// A product appears in the response only when at least one of its rules
					// failed.
					if (!pendencias.isEmpty()) {
						Element albumElem = new Element("album");
						XMLUtils.addContentElement(albumElem, "descricao", itemPedido.asString("Produto.DESCRPROD"));
						for (String pendencia : pendencias) {
							XMLUtils.addCDATAContentElement(albumElem, "pendencia", pendencia);
						}
						pendenciasElem.addContent(albumElem);
					}
				}
			}
			
			if (!pendenciasElem.getChildren().isEmpty()) {
				ctx.getBodyElement().addContent(pendenciasElem);	
			}
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists every thumbnail in the event's FTP folder with its vote total, most voted first, so
	 * the client can show popular photos at the top.
	 */
	public void getMetadadosFotos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nupev");
			String pastaFotos = XMLUtils.getRequiredAttributeAsString(params, "pastaFtp");

			String configFtp = (String) MGECoreParameter.getParameter("mge.config.ftp.album");
			hnd = JapeSession.open();
			List<ThumbnailMetadata> thumbnails = getThumbnailsMetadata(nupev, pastaFotos, configFtp);
			
			// Orders by descending qtdVotos. Collections.sort is stable, so photos with equal
			// votes keep the FTP listing order.
			Collections.sort(thumbnails, new Comparator<ThumbnailMetadata>() {

				@Override
				public int compare(ThumbnailMetadata o1, ThumbnailMetadata o2) {
					if (o1.qtdVotos > o2.qtdVotos) {
						return -1;
					}
					else if (o1.qtdVotos < o2.qtdVotos) {
						return 1;
					}
					
					return 0;
				}
			});
			
			Element fotosElem = new Element("fotos");
			for (ThumbnailMetadata t : thumbnails) {
				Element fotoElem = new Element("foto");
				fotoElem.setAttribute("id", t.id);
				fotoElem.setAttribute("qtdVotos", String.valueOf(t.qtdVotos));
				fotosElem.addContent(fotoElem);
			}
			ctx.getBodyElement().addContent(fotosElem);
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Downloads each listed thumbnail whose file name is in fotoIds and records its pixel size.
	 * Requested ids with no file in the folder are left out without error, and the result follows
	 * the server's listing order. The FTP connection is closed in finally even when reading fails.
	 */
	private List<Thumbnail> getThumbnails(Set<String> fotoIds, String pastaFotos, String configFtp) throws Exception {
		FtpHelper ftp = null;
		try {
			List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
			ftp = new FtpHelper(configFtp, true);
			ftp.selectFolder(pastaFotos + "/" + "thumb");
			for (FTPFile file : ftp.listFiles()) {
				String id = file.getName();
				if (fotoIds.contains(id)) {
					byte[] imageData = ftp.retrieveFileAsBytes(id);
					// The image is decoded only to read its width and height; the original bytes,
					// not a re-encoding, are returned in data.
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
					Thumbnail t = new Thumbnail();
					t.id = id;
					t.width = image.getWidth(null);
					t.height = image.getHeight(null);
					t.data = imageData;
					thumbnails.add(t);
				}
			}
			
			return thumbnails;
		}
		finally {
			FtpHelper.close(ftp);
		}
	}
	
	/**
	 * Builds one ThumbnailMetadata per file in the "thumb" folder. For each, it sums NROVOTOS for
	 * that photo id, limited to the partner and project of the order's note. Both the FTP
	 * connection and the JDBC session are released in finally.
	 */
	private List<ThumbnailMetadata> getThumbnailsMetadata(BigDecimal nupev, String pastaFotos, String configFtp) throws Exception {
		FtpHelper ftp = null;
		JdbcWrapper jdbc = null;
		try {
			DynamicVO pedidoPorEventoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] {nupev});
			List<ThumbnailMetadata> thumbnails = new ArrayList<ThumbnailMetadata>();
			ftp = new FtpHelper(configFtp, true);
			ftp.selectFolder(pastaFotos + "/" + "thumb");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			// The same statement runs once per file with only IDFOTO changing. Statement reuse and
			// setting CODPARC and CODPRJ once before the loop rely on that.
			sql.setReuseStatements(true);
			sql.appendSql("SELECT SUM(ALV.NROVOTOS) FROM TGFALV ALV WHERE ALV.IDFOTO = :IDFOTO AND ALV.CODPARC = :CODPARC AND ALV.CODPRJ = :CODPRJ");
			sql.setNamedParameter("CODPARC", pedidoPorEventoVO.asBigDecimal("CabecalhoNota.CODPARC"));
			sql.setNamedParameter("CODPRJ", pedidoPorEventoVO.asBigDecimal("CabecalhoNota.CODPROJ"));
			
			for (FTPFile file : ftp.listFiles()) {
				ThumbnailMetadata t = new ThumbnailMetadata();
				t.id = file.getName();
				
				sql.setNamedParameter("IDFOTO", t.id);
				ResultSet rs = sql.executeQuery();
				// SUM over no rows yields SQL NULL, which getInt reads as 0; when no row comes
				// back at all, the field keeps its default of 0. A photo nobody voted for
				// therefore reports 0.
				if (rs.next()) {
					t.qtdVotos = rs.getInt(1);
				}
				
				thumbnails.add(t);
			}
			
			return thumbnails;
		}
		finally {
			FtpHelper.close(ftp);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Confirms the client's selection. It stores the observation on the PedidoPorEvento, marks
	 * each listed album with STATUSALBUM 'C' (counted as concluded by getEventoInfo), and, when
	 * nuque is given, stores the questionnaire answers sent under each album.
	 */
	public void confirmarAlbuns(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element albunsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "albuns");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(albunsElem, "nupev");
			BigDecimal nuque = XMLUtils.getAttributeAsBigDecimal(albunsElem, "nuque");
			String observacao = XMLUtils.getContentChildAsString(albunsElem, "observacao");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity pedidoPorEventoEntity = dwfEntityFacade.findEntityByPrimaryKey("PedidoPorEvento", new Object[] {nupev});
			DynamicVO pedidoPorEventoVO = (DynamicVO) pedidoPorEventoEntity.getValueObject();
			// An absent observacao element is still written, so the stored OBSCLIENTE is replaced
			// by whatever getContentChildAsString returns in that case.
			pedidoPorEventoVO.setProperty("OBSCLIENTE", observacao);
			pedidoPorEventoEntity.setValueObject((EntityVO) pedidoPorEventoVO);
			
			List<Element> albunsList = albunsElem.getChildren("album");
			for (Element albumElem : albunsList) {
				BigDecimal nualbum = XMLUtils.getRequiredAttributeAsBigDecimal(albumElem, "nualbum");
				
				PersistentLocalEntity albumEntity = dwfEntityFacade.findEntityByPrimaryKey("Album", new Object[] {nualbum});
				DynamicVO albumVO = (DynamicVO) albumEntity.getValueObject();
				albumVO.setProperty("STATUSALBUM", "C");
				albumEntity.setValueObject((EntityVO) albumVO);
				
				if (nuque != null) {
					List<Element> respostasList = albumElem.getChildren("resposta");
					
					for (Element respostaElem : respostasList) {
						BigDecimal seqpergunta = XMLUtils.getRequiredAttributeAsBigDecimal(respostaElem, "seqpergunta");

						// The question is loaded by the composite key (nuque, seqpergunta), and
						// its TIPO decides which value column receives the answer.
						DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PerguntasQuestionarioPesquisa", new Object[] {nuque, seqpergunta});
						
						DynamicVO respostaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaQuestionarioPesquisa");
						
						respostaVO.setProperty("NUQUE", nuque);
						respostaVO.setProperty("SEQPERGUNTA", seqpergunta);

						String tipo = perguntaVO.asString("TIPO");
						// Types 1 and 2 store the content as text, and types 3 and 4 as numbers.
						// Any other type leaves every value column at its default, yet the answer
						// row is still created.
						if ("1".equals(tipo)) {
							respostaVO.setProperty("BOOLEANO", XMLUtils.getContentAsString(respostaElem));
						}
						else if ("2".equals(tipo)) {
							respostaVO.setProperty("TEXTOSIMPLES", XMLUtils.getContentAsString(respostaElem));
						}
						else if ("3".equals(tipo)) {
							respostaVO.setProperty("INTEIRO", XMLUtils.getContentAsBigDecimal(respostaElem));
						}
						else if ("4".equals(tipo)) {
							respostaVO.setProperty("DECIMAL", XMLUtils.getContentAsBigDecimal(respostaElem));
						}
						
						// The answer must be created before the link row, because the generated
						// NURQE is only known from the created entity. Each album gets its own
						// answer rows, even when the same answers are sent for several albums.
						respostaVO = (DynamicVO) dwfEntityFacade.createEntity("RespostaQuestionarioPesquisa", (EntityVO) respostaVO).getValueObject();
						
						DynamicVO questionarioPorAlbumVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("QuestionarioPorAlbum");
						questionarioPorAlbumVO.setProperty("NURQE", respostaVO.asBigDecimal("NURQE"));
						questionarioPorAlbumVO.setProperty("NUALBUM", nualbum);
						
						dwfEntityFacade.createEntity("QuestionarioPorAlbum", (EntityVO) questionarioPorAlbumVO);
					}
				}
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Records one like for a photo, keyed by the order's partner, project and photo id.
	 * getThumbnailsMetadata sums vote counts filtered on the same three values.
	 */
	public void curtirFoto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nupev");
			String idfoto = XMLUtils.getRequiredAttributeAsString(paramsElem, "idfoto");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] {nupev});
			BigDecimal codParc = pedidoPorEventoVO.asBigDecimal("CabecalhoNota.CODPARC");
			BigDecimal codPrj = pedidoPorEventoVO.asBigDecimal("CabecalhoNota.CODPROJ");
			
			Collection<PersistentLocalEntity> votosEntityList = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("AlbumVotacao", "this.CODPARC = ? AND this.CODPRJ = ? AND this.IDFOTO = ?", new Object[] {codParc, codPrj, idfoto}));
			
			// When several records match, only the first one returned is incremented. A missing
			// NROVOTOS counts as zero, so the result is 1.
			if (!votosEntityList.isEmpty()) {
				PersistentLocalEntity votosEntity = votosEntityList.iterator().next();
				DynamicVO votosVO = (DynamicVO) votosEntity.getValueObject();
				votosVO.setProperty("NROVOTOS", votosVO.asBigDecimalOrZero("NROVOTOS").add(BigDecimal.ONE));
				votosEntity.setValueObject((EntityVO) votosVO);
			}
			else {
				// The first like for this key creates the record with NROVOTOS already set to 1.
				DynamicVO votosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AlbumVotacao");
				votosVO.setProperty("CODPARC", codParc);
				votosVO.setProperty("CODPRJ", codPrj);
				votosVO.setProperty("IDFOTO", idfoto);
				votosVO.setProperty("NROVOTOS", BigDecimal.ONE);
				dwfEntityFacade.createEntity("AlbumVotacao", (EntityVO) votosVO);
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Undoes one like by subtracting 1 from the first matching vote record. When no record exists,
	 * nothing changes and no error is raised.
	 */
	public void deixarCurtirFoto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nupev");
			String idfoto = XMLUtils.getRequiredAttributeAsString(paramsElem, "idfoto");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] {nupev});
			BigDecimal codParc = pedidoPorEventoVO.asBigDecimal("CabecalhoNota.CODPARC");
			BigDecimal codPrj = pedidoPorEventoVO.asBigDecimal("CabecalhoNota.CODPROJ");
			
			Collection<PersistentLocalEntity> votosEntityList = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("AlbumVotacao", "this.CODPARC = ? AND this.CODPRJ = ? AND this.IDFOTO = ?", new Object[] {codParc, codPrj, idfoto}));
			
			if (!votosEntityList.isEmpty()) {
				PersistentLocalEntity votosEntity = votosEntityList.iterator().next();
				DynamicVO votosVO = (DynamicVO) votosEntity.getValueObject();
				votosVO.setProperty("NROVOTOS", votosVO.asBigDecimalOrZero("NROVOTOS").subtract(BigDecimal.ONE));
				votosEntity.setValueObject((EntityVO) votosVO);
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Adds the photos listed under the album element as ItemAlbum rows, creating the Album first
	 * when needed. It answers with the album key and the stored sequence, id and type of each new
	 * photo.
	 */
	public void addFotoAlbum(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element albumElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "album");
			BigDecimal nualbum = XMLUtils.getAttributeAsBigDecimal(albumElem, "nualbum");
			BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(albumElem, "nunota");
			BigDecimal seqnota = XMLUtils.getRequiredAttributeAsBigDecimal(albumElem, "seqnota");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			List<Element> fotosList = albumElem.getChildren();
			
			DynamicVO albumVO = null;
			// A missing or negative nualbum means the album does not exist yet. A new one is
			// created from nunota and seqnota, so the client must keep the nualbum returned here
			// for later calls. For example, nualbum -1 creates a new album, and 7 loads album 7.
			if (nualbum != null && nualbum.intValue() >= 0) {
				albumVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Album", new Object[] {nualbum});
			}
			else {
				albumVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Album");
				albumVO.setProperty("NUNOTA", nunota);
				albumVO.setProperty("SEQNOTA", seqnota);
				albumVO = (DynamicVO) dwfEntityFacade.createEntity("Album", (EntityVO) albumVO).getValueObject();
			}
			
			Element albumRespElem = new Element("album");
			XMLUtils.setAttibuteValue(albumRespElem, "nualbum", albumVO.asBigDecimal("NUALBUM"));
			
			// Every child of the album element is treated as a photo and must carry idfoto and
			// tipoFoto. No check is made here for a photo already present in the album.
			for (Element fotoElem : fotosList) {
				String idFoto = XMLUtils.getRequiredAttributeAsString(fotoElem, "idfoto");
				String tipoFoto = XMLUtils.getRequiredAttributeAsString(fotoElem, "tipoFoto");

				DynamicVO itemAlbumVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemAlbum");
				itemAlbumVO.setProperty("NUALBUM", albumVO.asBigDecimal("NUALBUM"));
				itemAlbumVO.setProperty("IDFOTO", idFoto);
				itemAlbumVO.setProperty("TIPOFOTO", tipoFoto);
				itemAlbumVO = (DynamicVO) dwfEntityFacade.createEntity("ItemAlbum", (EntityVO) itemAlbumVO).getValueObject();
				
				Element fotoRespElem = new Element("foto");
				// SEQUENCIA is filled on creation, and this seqfoto is the value that
				// removerFotoAlbum and alterarTipoFoto expect back.
				XMLUtils.setAttibuteValue(fotoRespElem, "seqfoto", itemAlbumVO.asBigDecimal("SEQUENCIA"));
				XMLUtils.setAttibuteValue(fotoRespElem, "idfoto", itemAlbumVO.asString("IDFOTO"));
				XMLUtils.setAttibuteValue(fotoRespElem, "tipoFoto", itemAlbumVO.asString("TIPOFOTO"));
				albumRespElem.addContent(fotoRespElem);
			}
			ctx.getBodyElement().addContent(albumRespElem);
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Deletes in one criteria call the ItemAlbum rows of the album whose SEQUENCIA is among the
	 * seqfoto values of the child elements. Sequences that do not exist are simply not matched.
	 */
	public void removerFotoAlbum(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element albumElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "album");
			BigDecimal nualbum = XMLUtils.getRequiredAttributeAsBigDecimal(albumElem, "nualbum");
	
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			List<Element> fotosList = albumElem.getChildren();
			
			Collection<BigDecimal> seqfotoList = new ArrayList<BigDecimal>();
			for (Element fotoElem : fotosList) {
				seqfotoList.add(XMLUtils.getRequiredAttributeAsBigDecimal(fotoElem, "seqfoto"));
			}
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemAlbum", "this.NUALBUM = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]", new Object[] {nualbum, seqfotoList}));
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Moves one album photo to another type (such as 'O', 'A' or 'T'). When the same photo id
	 * already has a row of the target type in the album, the current row is removed instead, so a
	 * photo is never stored twice with the same type. That check also matches the row itself when
	 * it already has the target type.
	 */
	public void alterarTipoFoto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element fotoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "foto");
			BigDecimal nualbum = XMLUtils.getRequiredAttributeAsBigDecimal(fotoElem, "nualbum");
			BigDecimal seqfoto = XMLUtils.getRequiredAttributeAsBigDecimal(fotoElem, "seqfoto");
			String tipoFoto = XMLUtils.getRequiredAttributeAsString(fotoElem, "tipoFoto");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			PersistentLocalEntity itemAlbumEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemAlbum", new Object[] {nualbum, seqfoto});
			DynamicVO itemAlbumVO = (DynamicVO) itemAlbumEntity.getValueObject();
			
			NativeSql queFotoJaExiste = new NativeSql(jdbc);
			queFotoJaExiste.appendSql("SELECT 1 FROM TGFIAL WHERE NUALBUM = :NUALBUM AND IDFOTO = :IDFOTO AND TIPOFOTO = :TIPO");
			queFotoJaExiste.setNamedParameter("NUALBUM", nualbum);
			queFotoJaExiste.setNamedParameter("IDFOTO", itemAlbumVO.asString("IDFOTO"));
			queFotoJaExiste.setNamedParameter("TIPO", tipoFoto);
			
			ResultSet rsQueFotoJaExiste = queFotoJaExiste.executeQuery();
			if (rsQueFotoJaExiste.next()) {
				// "alterou" is sent only in the update branch, which lets the client tell whether
				// the row was retyped or deleted.
				itemAlbumEntity.remove();
			}
			else {
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "alterou", "S");
				itemAlbumVO.setProperty("TIPOFOTO", tipoFoto);
				itemAlbumEntity.setValueObject((EntityVO) itemAlbumVO);
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Checks the access code for the order. It answers with the event's FTP folder and project
	 * identification, or with an error element; an invalid code never raises an exception.
	 */
	public void login(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nupev");
			String codAcesso = XMLUtils.getRequiredAttributeAsString(params, "codAcesso");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> pedidoEventoList = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("PedidoPorEvento", "this.NUPEV = ? AND this.CODACESSO = ?", new Object[] {nupev, codAcesso}));
			
			if (pedidoEventoList.isEmpty()) {
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "error", "Código de acesso inválido!");
			}
			else {
				DynamicVO pedidoEventoVO = pedidoEventoList.iterator().next();
				DynamicVO notaVO = pedidoEventoVO.asDymamicVO("CabecalhoNota");
				
				String descrEvento = null;
				// Without a project on the note, descrEvento stays null and is still written as an
				// element.
				if (notaVO.asBigDecimal("CODPROJ") != null) {
					DynamicVO projetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Projeto", new Object[] {notaVO.asBigDecimal("CODPROJ")});
					descrEvento = projetoVO.asString("IDENTIFICACAO");
				}
				
				Element eventoElem = new Element("eventoInfo");
				XMLUtils.addCDATAContentElement(eventoElem, "pastaFtp", pedidoEventoVO.asString("CAMINHOPASTA"));
				XMLUtils.addCDATAContentElement(eventoElem, "descrEvento", descrEvento);
				ctx.getBodyElement().addContent(eventoElem);
			}
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Finds the note items whose product belongs to the album group or, when the poster code is
	 * positive, to either group. For example, with posters 12 the query becomes "NUNOTA = ? AND
	 * (group = ? OR group = ?)" with parameters [nuNota, album code, 12]. With 0, the
	 * parenthesised OR is dropped and only [nuNota, album code] is bound.
	 */
	private Collection<DynamicVO> getAlbunsVOList(BigDecimal nuNota, BigDecimal codGrupoAlbuns, BigDecimal codGrupoPosters) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<Object> queryParams = new ArrayList<Object>();
		StringBuffer where = new StringBuffer();

		where.append("this.NUNOTA = ?");
		queryParams.add(nuNota);
		
		// Parameters are appended in the same order as their placeholders, because the finder
		// binds them by position.
		if (codGrupoPosters.intValue() > 0) {
			where.append(" AND (Produto->CODGRUPOPROD = ? OR Produto->CODGRUPOPROD = ?)");
			queryParams.add(codGrupoAlbuns);
			queryParams.add(codGrupoPosters);
		}
		else {
			where.append(" AND Produto->CODGRUPOPROD = ?");
			queryParams.add(codGrupoAlbuns);
		}

		return dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", where.toString(), queryParams.toArray()));
	}
	
	/**
	 * Returns the same event data as login without checking an access code, plus
	 * existemAlbunsAbertos. That flag tells whether some album item of the order is still not
	 * concluded.
	 */
	public void getEventoInfo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nupev");
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Collection<DynamicVO> pedidoEventoList = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("PedidoPorEvento", "this.NUPEV = ?", new Object[] {nupev}));
			
			if (pedidoEventoList.isEmpty()) {
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "error", "Código de acesso inválido!");
			}
			else {
				DynamicVO pedidoEventoVO = pedidoEventoList.iterator().next();
				DynamicVO notaVO = pedidoEventoVO.asDymamicVO("CabecalhoNota");
				BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
				
				String descrEvento = null;
				if (notaVO.asBigDecimal("CODPROJ") != null) {
					DynamicVO projetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Projeto", new Object[] {notaVO.asBigDecimal("CODPROJ")});
					descrEvento = projetoVO.asString("IDENTIFICACAO");
				}
				
				BigDecimal codGrupoAlbuns = (BigDecimal) MGECoreParameter.getParameter("mge.codigo.grupo.produto.album");
				BigDecimal codGrupoPosters = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mge.codigo.grupo.produto.poster"));
				Collection<DynamicVO> albunsList = getAlbunsVOList(nuNota, codGrupoAlbuns, codGrupoPosters);
				
				// The flag starts as true and becomes false only when at least one album is
				// concluded and the concluded count equals the number of album items. For example,
				// 3 items with 3 concluded give "N", and 3 items with 2 concluded give "S". No
				// items and no concluded albums also give "S".
				boolean existemAlbunsAbertos = true;
				
				NativeSql queQtdAlbunsConcluidos = new NativeSql(jdbc);
				queQtdAlbunsConcluidos.appendSql("SELECT COUNT(1) FROM TGFALB WHERE NUNOTA = :NUNOTA AND STATUSALBUM = 'C'");
				queQtdAlbunsConcluidos.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				ResultSet rs = queQtdAlbunsConcluidos.executeQuery();
				if (rs.next()) {
					int qtdAlbunsConcluidos = rs.getInt(1);
					if (qtdAlbunsConcluidos > 0 && qtdAlbunsConcluidos == albunsList.size()) {
						existemAlbunsAbertos = false;
					}
				}
				
				Element eventoElem = new Element("eventoInfo");
				XMLUtils.addCDATAContentElement(eventoElem, "pastaFtp", pedidoEventoVO.asString("CAMINHOPASTA"));
				XMLUtils.addCDATAContentElement(eventoElem, "descrEvento", descrEvento);
				XMLUtils.addCDATAContentElement(eventoElem, "existemAlbunsAbertos", existemAlbunsAbertos ? "S" : "N");
				ctx.getBodyElement().addContent(eventoElem);
			}
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Holds one downloaded thumbnail: the id is the FTP file name, width and height are in pixels,
	 * and data holds the raw file bytes.
	 */
	private static class Thumbnail {
		String id;
		int width;
		int height;
		byte[] data;
	}
	
	/**
	 * Holds a thumbnail file name with its summed vote count, which stays 0 when no votes were
	 * found.
	 */
	private static class ThumbnailMetadata {
		String id;
		int qtdVotos;
	}
}
