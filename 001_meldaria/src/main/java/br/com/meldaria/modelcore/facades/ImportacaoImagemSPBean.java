/*
 * Keeps product alternative images in two places at once: as ImagemAlternativaProduto rows and as
 * files under the repository's imagem/imagensprodutos folder. Session uploads and path imports
 * both build the stored name with buildNomeArquivo, so NOMEARQ and the file name match; for
 * example, dog.jpg for product 101 becomes dog_101.jpg. Deletion takes those stored names and
 * removes both the file and the rows, and listing returns NOMEARQ per product. Helper methods read
 * a path's bytes or modification time. Service methods open a JapeSession or JDBC session and
 * close it in finally, and several mark the container context rollback-only before rethrowing
 * through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class ImportacaoImagemSPBean implements SessionBean {

	/**
	 * Supplied by the container through setSessionContext; salvaArquivo, deletaArquivos and the
	 * two-argument salvaArquivoImportacao call setRollbackOnly on it when they fail.
	 */
	private SessionContext context;

	// MÉTODOS UPLOAD
	/**
	 * Salva a imagem alternativa enviada e guardada na sessão HTTP.
	 */
	public void salvaArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			// The config element's chaveSessao names the HTTP session attribute holding the
			// uploaded FileItem, and codProduto is the product the image is attached to.
			Element config = ctx.getRequestBody().getChild("config");
			String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
			BigDecimal codProduto = XMLUtils.getAttributeAsBigDecimal(config, "codProduto");

			FileItem file = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveSessao);
			if (file == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00429", new Exception("Arquivo não encontrado"));
			}

			if (!(file instanceof FileItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00430",
						new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}

			byte[] data = file.get();
			// The upload is staged in the request temp folder under its client file name so
			// salvaImagemServidor can copy it from a path; the staged copy is deleted only after
			// every step succeeded.
			File arquivo = new File(ctx.getTempFolder(), file.getName());
			FileUtils.writeByteArrayToFile(arquivo, data);

			// The row comes first, with CODUSU set to the current user because isSUP is false,
			// then the file copy; both derive the same dog_101.jpg-style name from the original
			// name.
			salvaImagemBanco(codProduto, file.getName(), false);
			salvaImagemServidor(codProduto, arquivo.getAbsolutePath(), file.getName());
			arquivo.delete();
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Alterar o nome do arquivo adicionando o código do produto no nome antes da
	 * extensão. Ex.: dog.jpg de produto 101 -> dog_101.jpg Alterar espaço em branco
	 * por underline, pois esse caracter afeta na hora de usar a imagem por meio de
	 * uma URL ->teste.png
	 * 
	 * @param nomeArquivo nome do arquivo original
	 * @return Novo nome para o arquivo
	 * @throws Exception
	 */
	public String buildNomeArquivo(String nomeArquivo, final BigDecimal codProduto) throws Exception {

		if (nomeArquivo != null) {
			nomeArquivo = StringUtils.trim(nomeArquivo);
		}

		// Validação de imagem, regex busca arquivo com extenção jpg, jpeg, png, gif,
		// bmp
		// Formato : nomearquivo.extenção (Extenção maisculas ou minusculas)
		String IMAGE_PATTERN = "([^\\s]+(\\.(?i)(jpg|jpeg|png|gif|bmp))$)";
		String novoNome = null;
		Pattern p = Pattern.compile(IMAGE_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(nomeArquivo);

		// find() accepts any whitespace-free substring ending in the extension. For "dog.jpg" and
		// 101, group(1) is "dog.jpg" and group(2) is ".jpg", so the result is "dog" + "_101" +
		// ".jpg". For "my dog.jpg" the match starts after the space, giving the same
		// "dog_101.jpg". The extension keeps its original case.
		if (m.find()) {
			novoNome = m.group(1).replace(m.group(2), "") + "_" + codProduto + m.group(2);

			// Alterar espaço em branco por underline, pois esse caracter afeta na hora de
			// usar a imagem por meio de uma URL -> teste.png
			novoNome = novoNome.replace(" ", "_");
			return novoNome;
		}

		// Reached when no such ending exists, e.g. "readme.txt" or "dog", and raised as registered
		// error CORE_E00431.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00431", new Exception("O arquivo " + StringUtils.trim(nomeArquivo)
				+ " do produto " + codProduto + " não tem extensão (jpg, jpeg, png, gif, bmp)"));
	}

	// MÉTODO DELETE
	/**
	 * Remove as imagens alternativas informadas, do disco e do banco.
	 */
	public void deletaArquivos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			// Each child of arquivos holds one stored name relative to imagem/imagensprodutos, the
			// same value kept in NOMEARQ.
			Element arquivos = ctx.getRequestBody().getChild("arquivos");
			for (Object arq : arquivos.getChildren()) {
				String path = XMLUtils.getContentAsString((Element) arq);
				File repo = SWRepositoryUtils.getBaseFolder();
				File caminhoPadrao = new File(repo, File.separator + "imagem" + File.separator + "imagensprodutos");
				File arquivo = new File(caminhoPadrao, path);
				// A name such as "../x.jpg" resolves outside the image folder and aborts the whole
				// request before anything for that name is deleted.
				if (!contidoEm(caminhoPadrao, arquivo)) {
					throw new IllegalArgumentException("Arquivo inválido: " + path);
				}
				arquivo.delete();

				// Matches every ImagemAlternativaProduto row with exactly that NOMEARQ, whatever
				// its product.
				FinderWrapper finderDeleta = new FinderWrapper("ImagemAlternativaProduto",
						"this.NOMEARQ = ?", new Object[] { path });
				finderDeleta.setMaxResults(-1);
				EntityFacadeFactory.getDWFFacade().removeByCriteria(finderDeleta);
			}
		} catch (Exception e) {
			// Marking rollback does not bring back files already deleted from disk in earlier
			// iterations.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lista os nomes das imagens alternativas do produto informado.
	 */
	public void getImagensAlternativaProduto(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();

			// Rows come back as one imgAlternativa text element per NOMEARQ inside
			// imgAlternativas, which is added to the response even when no row matches.
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

			Element imgAlternativas = new Element("imgAlternativas");

			if (codProd != null) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT IMG.NOMEARQ FROM TGFIMAL IMG WHERE IMG.CODPROD = ? ");

				PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, codProd); // IMG.CODPROD = ? 

				ResultSet rs = pstm.executeQuery();

				while (rs.next()) {
					Element imgAlternativa = new Element("imgAlternativa");
					imgAlternativa.addContent(rs.getString("NOMEARQ"));
					imgAlternativas.addContent(imgAlternativa);
				}
			}
			ctx.getBodyElement().addContent(imgAlternativas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Lê o arquivo de imagem e retorna seu conteúdo
	 */
	public byte[] getImagensProdutoByPath(final String path) throws MGEModelException, IOException {
		InputStream is = null;
		byte[] data = null;
		try {
			File file = new File(path);
			is = new FileInputStream(file);
			// Loads the whole file into memory; failures go through MGEModelException.throwMe and
			// the stream is closed in finally.
			data = IOUtils.toByteArray(is);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return data;
	}

	/**
	 * Retornar um array de bytes a partir da leitura do arquivo
	 */
	public byte[] readAllBytes(final String path) throws IOException {
		File file = null;
		ByteArrayOutputStream ous = null;
		InputStream ios = null;
		long size = 0;
		try {
			file = new File(path);
			size = file.length();
			// A length above Integer.MAX_VALUE cannot fit one byte array, so it is rejected as
			// registered error CORE_E00432.
			if (size > Integer.MAX_VALUE) {
				throw (OutOfMemoryError) SKError.registry(TSLevel.ERROR, "CORE_E00432", new OutOfMemoryError("Imagem com tamanho muito grande!"));
			}
			// buffer de ao menos 1 byte, senão read() de arquivo vazio nunca retorna -1
			byte[] buffer = new byte[(int) Math.max(size, 1L)];
			ous = new ByteArrayOutputStream();
			ios = new FileInputStream(file);
			int read = 0;
			// Reads until end of stream instead of trusting the length, so a file that changes
			// size during the read still yields what was actually read.
			while ((read = ios.read(buffer)) != -1) {
				ous.write(buffer, 0, read);
			}
		} finally {
			if (ous != null) {
				ous.close();
			}
			if (ios != null) {
				ios.close();
			}
		}
		// Calling toByteArray after close works because closing a ByteArrayOutputStream leaves its
		// contents intact.
		return ous.toByteArray();
	}

	public long getLastModfiedImagensProduto(final String path) throws MGEModelException {
		try {
			File file = new File(path);
			// A missing path gives -1; otherwise the result is File.lastModified in milliseconds
			// since the epoch.
			if (file == null || !file.exists()) {
				return -1;
			}
			return file.lastModified();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return -1;
	}

	// MÉTODOS APLICADOS NA IMPORTAÇÃO DE IMAGENS DE PRODUTOS
	@SuppressWarnings("unchecked")
	public Map<String, Collection<String>> buscaCaminhosImagensParaImportacao(final BigDecimal codProd) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();
			
			Map<String, Collection<String>> listaCaminhoImagensPorProduto = new HashMap<String, Collection<String>>();
			Collection<String> caminhos;
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROD.CODPROD, PROD.ENDIMAGEM FROM TGFPRO PROD WHERE ");
			// With codProd null the filter is skipped and every product with a non-null ENDIMAGEM
			// is returned; the parameter is bound only when its placeholder was added, keeping
			// index 1 aligned.
			if (codProd != null) { // PROD.CODPROD = ?
				sql.append(" PROD.CODPROD = ? AND ");
			}
			sql.append(" PROD.ENDIMAGEM IS NOT NULL");
			
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
			if (codProd != null) { // PROD.CODPROD = ?
				pstm.setBigDecimal(1, codProd);
			}
			
			ResultSet rs = pstm.executeQuery();
			
			while (rs.next()) {
				caminhos = new ArrayList<String>();
				// Each list starts with the raw ENDIMAGEM value. If the trimmed path is a
				// non-empty directory, the absolute paths of the regular files directly inside it
				// are appended and subdirectories are skipped, e.g. ["/img/101", "/img/101/a.jpg",
				// "/img/101/b.png"].
				File file = new File(StringUtils.trim(rs.getString("ENDIMAGEM")));

				caminhos.add(rs.getString("ENDIMAGEM"));
				if (file.isDirectory() && file.list().length > 0) {
					for (File arquivo : file.listFiles()) {
						if (arquivo.isFile()) {
							caminhos.add(arquivo.getAbsolutePath());
						}
					}
				}
				// Keyed by CODPROD as text; a later row with the same key would replace the
				// earlier list.
				listaCaminhoImagensPorProduto.put(rs.getString("CODPROD"), caminhos);
			}
			return listaCaminhoImagensPorProduto;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		// Reached only if throwMe returns without throwing.
		return Collections.emptyMap();
	}

	/** 
	 * Importa para o produto a imagem do caminho informado, ou cada arquivo quando o caminho é um diretório
	 */
	public void salvaArquivoImportacao(final BigDecimal codProd, final String caminhoImagem) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			File arquivoOrigem = new File(caminhoImagem);
			// Every entry of a non-empty directory is imported, subdirectories included. The first
			// entry name without an image extension makes buildNomeArquivo throw and the
			// transaction is marked rollback-only. An empty directory or a plain file falls to the
			// else branch.
			if (arquivoOrigem.isDirectory() && arquivoOrigem.list().length > 0) {
				for (final File file : arquivoOrigem.listFiles()) {
					adicionaImagemImportacao(codProd, caminhoImagem, file);
				}
			} else {
				final File file = new File(caminhoImagem);
				adicionaImagemImportacao(codProd, caminhoImagem, file);
			}
		} catch (Exception e) {
			context.setRollbackOnly();

			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvaArquivoImportacao(final BigDecimal codProd, final String caminhoImagem, byte[] conteudoImg) throws MGEModelException {
		FileOutputStream fout = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
				
			final File file = new File(caminhoImagem);
			// The result is stored as name_codProd.ext in imagem/imagensprodutos. The row, with
			// CODUSU 0 because isSUP is true, is created before the bytes are written.
			final String newNomeImagem = buildNomeArquivo(file.getName(), codProd);
			File repo = SWRepositoryUtils.getBaseFolder();
			File caminhoPadrao = new File(repo, File.separator + "imagem" + File.separator + "imagensprodutos");
			File caminhoCompleto = new File(caminhoPadrao, newNomeImagem);
				
			salvaImagemBanco(codProd, file.getName(), true);
			
			// FileOutputStream replaces any existing file with the built name.
			fout = new FileOutputStream(caminhoCompleto);
			fout.write(conteudoImg);
			fout.flush();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Importa um único arquivo de imagem para o produto
	 */
	
	private void adicionaImagemImportacao(final BigDecimal codProd, final String caminhoImagem, final File f) throws Exception, MGEModelException {
		// Uses the file's own name rather than caminhoImagem, so each directory entry gets its own
		// dog_101.jpg-style name.
		String nomeImagem = f.getName();
		salvaImagemBanco(codProd, nomeImagem, true);
		salvaImagemServidor(codProd, f.getAbsolutePath(), nomeImagem);
	}
	
	private void salvaImagemBanco(final BigDecimal codProd, String nomeImagem, Boolean isSUP) throws Exception {
		// The lookup uses the built name alone, so re-importing dog.jpg for product 101 finds
		// dog_101.jpg and adds no second row; callers still copy the file.
		String newNomeImagem = buildNomeArquivo(nomeImagem, codProd);

		FinderWrapper finderAcesso = new FinderWrapper("ImagemAlternativaProduto", " this.NOMEARQ = ? ",
				new Object[] { newNomeImagem });
		Collection<DynamicVO> caminhoImgVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
				
		if (caminhoImgVO.isEmpty()) { // nenhuma imagem com esse nome cadastrada
			DynamicVO imagenAltVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ImagemAlternativaProduto");
				
			imagenAltVO.setProperty("CODPROD", codProd);								// CODPROD
			imagenAltVO.setProperty("NOMEARQ", newNomeImagem);							// NOMEARQ
			// Imports pass true and record user 0; uploads pass false and record the authenticated
			// user's ID.
			if (isSUP) {
				imagenAltVO.setProperty("CODUSU", BigDecimal.valueOf(0));
			} else {
				imagenAltVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			}
			
			EntityFacadeFactory.getDWFFacade().createEntity("ImagemAlternativaProduto", (EntityVO) imagenAltVO);
		}
	}
	
	private void salvaImagemServidor(final BigDecimal codProd, final String caminhoOriginal, final String nomeImagem) throws MGEModelException {
		try {
			final String newNomeImagem = buildNomeArquivo(nomeImagem, codProd);

			final File arquivo = new File(caminhoOriginal);
			
			File repo = SWRepositoryUtils.getBaseFolder();
			File caminhoPadrao = new File(repo, File.separator + "imagem" + File.separator + "imagensprodutos");
			File caminhoCompleto = new File(caminhoPadrao, newNomeImagem);
			// Rejects a built name that would resolve outside imagem/imagensprodutos before
			// anything is copied.
			if (!contidoEm(caminhoPadrao, caminhoCompleto)) {
				throw new IllegalArgumentException("Arquivo inválido: " + nomeImagem);
			}
			copyFile(arquivo, caminhoCompleto);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Verifica se o arquivo fica dentro da pasta base informada
	 */
	private static boolean contidoEm(final File base, final File arquivo) throws IOException {
		String basePath = base.getCanonicalPath();
		String caminho = arquivo.getCanonicalPath();
		// The separator is appended so a sibling such as /repo/imagensprodutosX does not count as
		// inside /repo/imagensprodutos; the base folder itself also fails the test.
		return caminho.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/** 
	 * Metodo utilizado para copiar a imagem para imagem/imagensprodutos
	 */
	public void copyFile(final File source, final File destination) throws IOException {
		final File imagesFolder = new File(destination.getParent());
		// Creates the destination folder on first use; the empty destination file is created only
		// in that case.
		if (!imagesFolder.exists()) {
			 imagesFolder.mkdirs();
			 destination.createNewFile();
		}

		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;

		try {
			// A source that is not a regular file copies nothing and returns normally.
			if (source.isFile()) {
				
				sourceChannel = new FileInputStream(source).getChannel();
				destinationChannel = new FileOutputStream(destination).getChannel();
				sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
			}
		} finally {
			if (sourceChannel != null && sourceChannel.isOpen()) {
				sourceChannel.close();
			}
			if (destinationChannel != null && destinationChannel.isOpen()) {
				destinationChannel.close();
			}
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Keeps the context that the failure paths use for setRollbackOnly.
		this.context = ctx;
	}
	
	/**
	 * Same query and map key as buscaCaminhosImagensParaImportacao, but each list holds only the
	 * raw ENDIMAGEM value, with no directory expansion.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Collection<String>> buscaCaminhoImagensParaImportacaoWC(final BigDecimal codProd) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();
			
			Map<String, Collection<String>> listaCaminhoImagensPorProduto = new HashMap<String, Collection<String>>();
			Collection<String> caminhos;
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROD.CODPROD, PROD.ENDIMAGEM FROM TGFPRO PROD WHERE ");
			if (codProd != null) { // PROD.CODPROD = ?
				sql.append(" PROD.CODPROD = ? AND ");
			}
			sql.append(" PROD.ENDIMAGEM IS NOT NULL");
			
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
			if (codProd != null) { // PROD.CODPROD = ?
				pstm.setBigDecimal(1, codProd);
			}
			
			ResultSet rs = pstm.executeQuery();
			
			while (rs.next()) {
				caminhos = new ArrayList<String>();
				File file = new File(StringUtils.trim(rs.getString("ENDIMAGEM")));

				caminhos.add(rs.getString("ENDIMAGEM"));
				listaCaminhoImagensPorProduto.put(rs.getString("CODPROD"), caminhos);
			}
			return listaCaminhoImagensPorProduto;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return Collections.emptyMap();
	}
}
