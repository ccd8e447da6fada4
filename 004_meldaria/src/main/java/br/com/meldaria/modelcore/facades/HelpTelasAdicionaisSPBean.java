/*
 * Manages PDF help files in the server's file repository: salvaArquivo stores an upload taken from
 * the HTTP session, abreArquivo loads a repository file into the HTTP session for download, and
 * deletaPasta removes a file or folder. Each entry point reads a "path" attribute from the
 * request's "config" element. verificaRepositorio checks that the canonical form of that path lies
 * under the repository base folder before anything is written, read or deleted. Any failure is
 * passed to MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class HelpTelasAdicionaisSPBean implements SessionBean {

	/**
	 * The upload is first written to a temporary "help.pdf" and then copied into the destination
	 * directory, so the repository copy is always named help.pdf inside the folder given by path.
	 */
	public void salvaArquivo(ServiceContext ctx) throws MGEModelException {
		try {
			JapeSession.open();
			Element config = ctx.getRequestBody().getChild("config");
			Element propsElem = config.getChild("txProperties");
			
			String path = StringUtils .getNullAsEmpty(XMLUtils.getAttributeAsString(config, "path"));
			String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
			// The upload must already sit in the HTTP session under the key the client sends as
			// chaveSessao.
			FileItem file = (FileItem)ctx.getHttpRequest().getSession().getAttribute(chaveSessao);
			if(file == null) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02549", new Exception("Arquivo não encontrado"));
			} else if (!(file instanceof FileItem)) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02550", new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}
			
			byte[] data = file.get();
			File arquivo = new File(ctx.getTempFolder(), "help.pdf");
			FileUtils.writeByteArrayToFile(arquivo, data);

			File destino;
			try {
				// When getFile raises FileNotFoundException, the destination does not exist yet
				// and the catch below creates it, so no replacement check is needed.
				destino = verificaRepositorio(SWRepositoryUtils.getFile(path));
				// Existing destination: only overwrite when the client confirmed replacement via tx properties
				Boolean canReplaceFile = "true".equals(this.setupTxProps(propsElem).get("br.com.meldaria.mgecore.help.tela.adicional.subtituir_" + destino.getPath()));
				// The client event carries the path so the client can ask the user and resend. To
				// allow replacement of "/repo/telas/x", the client sends a prop named
				// "br.com.meldaria.mgecore.help.tela.adicional.subtituir_/repo/telas/x" with value
				// "true".
				if(!canReplaceFile) {
						Element eventElement = new Element("event");
						eventElement.setAttribute("path",destino.getPath());
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecore.help.tela.adicional.existente",eventElement);
						throw (ServiceCanceledException)SKError.registry(TSLevel.ERROR, "CORE_E02551", new ServiceCanceledException());
				}	
			} catch(FileNotFoundException e) {
				// The base path and the raw request path are joined as strings, so path needs a
				// leading separator. Base "/repo" plus "/telas/a" gives "/repo/telas/a", while
				// "telas/a" gives "/repotelas/a", which verificaRepositorio rejects.
				String rootPath = SWRepositoryUtils.getBaseFolder().getPath();
				destino = verificaRepositorio(new File(rootPath + path));
				// Creates the missing folder chain so copyFileToDirectory has a target directory.
				destino.mkdirs();
			}	
			
			FileUtils.copyFileToDirectory(arquivo, destino);
			// Removes the temporary copy once it is in the repository.
			arquivo.delete();

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	@SuppressWarnings("rawtypes")
	public void abreArquivo(ServiceContext ctx) throws MGEModelException {
		try {
			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			if (path == null)
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02552", new Exception("Diretório base para o repositório de arquivos configurado incorretamente."));
	        Element reponse = new Element("chave");
	        File arquivo;
	        try {
		        arquivo = SWRepositoryUtils.getFile(path);
		        // The return value is not needed; the call only throws if the path leaves the
		        // repository, and that error goes to the outer catch rather than the empty-key
		        // reply.
		        verificaRepositorio(arquivo);
	        } catch(FileNotFoundException e) {
	        	reponse.setAttribute("valor", "");
		        ctx.getBodyElement().addContent(reponse);
	        	return;
	        }
	        String chave = "ARQUIVO" + UIDGenerator.getNextID();
            SessionFile sessionFile = SessionFile.createSessionFile(arquivo.getName(), "application/pdf", FileUtils.readFileToByteArray(arquivo));
            ctx.putHttpSessionAttribute(chave, sessionFile);
	        reponse.setAttribute("valor", chave);
	        ctx.getBodyElement().addContent(reponse);
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * forceDelete removes a plain file or a whole directory tree. The reply's filefound attribute
	 * tells whether the path existed.
	 */
	public void deletaPasta(ServiceContext ctx) throws MGEModelException {
		try {
			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
	        Element reponse = new Element("result");
			File root;
			try {
				root = verificaRepositorio(SWRepositoryUtils.getFile(path));
	        	FileUtils.forceDelete(root);
	        	reponse.setAttribute("filefound","true");
			} catch(FileNotFoundException e) {
				reponse.setAttribute("filefound","false");
			} catch(Exception e) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02553", new MGEModelException("Não é possível remover o diretório. Acesso negado."));
			}
	        ctx.getBodyElement().addContent(reponse);
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
	}
	
	/**
	 * Walks from the canonical file up through its parents until it meets the canonical base
	 * folder. With base /repo, "/repo/a/../b" resolves to /repo/b, whose parent matches.
	 * "/repo/../etc" resolves to /etc, then /, then null, so it throws. The caller gets the
	 * original, non-canonical file back.
	 */
	private static File verificaRepositorio(File arquivo) throws Exception {
		File base = SWRepositoryUtils.getBaseFolder().getCanonicalFile();
		for (File f = arquivo.getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return arquivo;
			}
		}
		throw new Exception("Caminho inválido para o repositório de arquivos.");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map setupTxProps(Element elementProps) throws Exception {
		HashMap props = new HashMap();
		if (elementProps != null) {
			List list = elementProps.getChildren("prop");
			if (list != null) {
				Iterator ite = list.iterator();

				while (ite.hasNext()) {
					Element child = (Element) ite.next();
					props.put(XMLUtils.getRequiredAttributeAsString(child,
							"name"), XMLUtils.getRequiredAttributeAsString(
							child, "value"));
				}
			}
		}
		return props;
	}
}
