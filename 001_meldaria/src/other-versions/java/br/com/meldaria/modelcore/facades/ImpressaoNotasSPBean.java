/*
 * Handles print requests from the service layer. It fills a sheet-drawing report with an uploaded
 * image and keeps the result as a PDF in the session, prints or previews notes, boletos and
 * shipping documents for a list of notes, and checks a user's credentials. Each public method
 * opens a JapeSession, reads attributes from the request XML and writes results into the response
 * body. Each closes the session in finally and rethrows failures through
 * MGEModelException.throwMe. In imprimeDocumentos every note runs in its own transaction, and any
 * warnings and pending print jobs are added to the response after the loop.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class ImpressaoNotasSPBean implements SessionBean {
    /**
     * Type code for the ArquivoPdf rows that gerarEGravarPDFGerado deletes; it appears in both the
     * criteria and the primary key.
     */
    private static final String TIPO_IMPRESSAO = "N";

    /**
     * Print codes carried in each note's tipoImp attribute. Some branches of imprimeDocumentos
     * compare against these names and others against the same numbers written as literals, so a
     * change must be made in both places.
     */
    private static final int IMPRIMIR_NOTA = 1;
    private static final int IMPRIMIR_DUPLICATA = 2;
    private static final int IMPRIMIR_BOLETO = 3;
    private static final int IMPRIMIR_EXPEDICAO = 4;
    private static final int IMPRIMIR_NOTA_ADICIONAL = 5;

    /**
     * Preview counterparts of the print codes. For 9, 11 and 12 the session property
     * "pre.visualizar.documento" is set to the code before the helper runs, while 8 stores the
     * boleto PDF in the HTTP session instead.
     */
    private static final int VISUALIZAR_BOLETO = 8;
    private static final int VISUALIZAR_NOTA = 9;
    private static final int VISUALIZAR_EXPEDICAO = 11;
    private static final int VISUALIZAR_NOTA_ADICIONAL = 12;

    /**
     * Assigned by setSessionContext.
     */
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Reads nuRfe, nuNota, sequencia and the Base64 image text from <source>. It writes the image
     * to a temporary PNG and passes that file's path to report nuRfe as IMG_DESENHO_DOBRA,
     * together with NUNOTA and SEQUENCIA. The filled bytes go into the HTTP session as a PDF named
     * after the report's DESCRICAO, and the response returns the key in <chave valor>.
     */
    public void imprimirRelatorioDesenhoChapas(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element sourceElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "source");

            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(sourceElem, "nuRfe");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(sourceElem, "nuNota");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(sourceElem, "sequencia");

            byte[] img = Base64Impl.decode(sourceElem.getText());

            JdbcWrapper jdbc = null;
            FileOutputStream fos = null;
            byte[] result = null;
            // One key serves as the temporary file's base name and as the session attribute name,
            // so the value the client receives is the one it uses to fetch the PDF.
            String chave = "vRfe_" + UIDGenerator.getNextID();
            try {
                Report report = ReportManager.getInstance().getReport(nuRfe, dwfFacade);

                Map<String, Object> parameters = new HashMap<String, Object>();
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();

                String tempDir = serviceCtx.getTempFolder().getCanonicalPath();
                File tmpFile = new File(tempDir, String.format("%s.png", chave));

                fos = new FileOutputStream(tmpFile);
                // The report receives only the file path, so the bytes are written before fill
                // runs.
                fos.write(img, 0, img.length);

                parameters.put("IMG_DESENHO_DOBRA", tmpFile.getCanonicalPath());
                parameters.put("NUNOTA", nuNota);
                parameters.put("SEQUENCIA", sequencia);

                // The fill uses the connection of the JDBC session opened above, which stays open
                // until the inner finally closes it.
                result = report.fill(parameters, jdbc.getConnection());

                tmpFile.delete();
            } finally {
                if (fos != null) {
                    fos.close();
                }

                JdbcWrapper.closeSession(jdbc);
            }

            // The report record is looked up again only to get its description for the download
            // file name.
            RelatorioVO reportVO = (RelatorioVO) dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nuRfe},
                    RelatorioVO.class);

            Element chaveElement = new Element("chave");
            chaveElement.setAttribute("valor", chave);

            SessionFile sessionFile = SessionFile.createSessionFile(reportVO.getDESCRICAO() + ".pdf",
                    "application/pdf", result);
            serviceCtx.putHttpSessionAttribute(chave, sessionFile);
            serviceCtx.getBodyElement().addContent(chaveElement);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Validates the notes listed under <notas>, orders them and then handles each one in its own
     * transaction: a note print, a preview, an additional note, a shipping document, a boleto or a
     * stored PDF. When a single note fails, its message becomes a warning and the loop moves on to
     * the next note. The response receives <avisos>, <impressoes> and <codUsuLogado>.
     */
    public void imprimeDocumentos(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            // The logged user's ID goes into the session context, and the same value is passed to
            // the permission lookup for each note.
            JapeSessionContext.putProperty("usuario_logado", codUsuLogado);

            JapeSession.putProperty("impressaoNotas", true);

            Element notasEl = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

            // pedidoWeb selects the web movement-type permission lookup. gerarpdf turns codes 1
            // and 9 into a stored PDF and skips the print permission check.
            boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notasEl, "pedidoWeb");
            boolean gerarPDF = XMLUtils.getAttributeAsBoolean(notasEl, "gerarpdf");

            // A value of zero or less turns off the pre-sale rejection below.
            int paramCodTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");

            // The list holds the request's own elements, so the numNota attribute set in the first
            // loop can be read by the sort and by the per-note loop.
            Collection<Element> notasElem = new ArrayList<>();
            notasElem.addAll(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas").getChildren("nota"));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // This first pass runs before anything is printed. A pre-sale note throws out of the
            // whole method, so no note of the request is printed.
            for (Element notaElem : notasElem) {
                DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        XMLUtils.getAttributeAsBigDecimal(notaElem, "nuNota"));

                // For example, with the parameter at 900, a note with SERIENOTA "PV" and
                // CODTIPOPER 900 is rejected, while a note with series "1" under the same TOP
                // passes.
                if (paramCodTopPreVenda > 0 && "PV".equals(notaVO.asString("SERIENOTA"))
                        && paramCodTopPreVenda == notaVO.asInt("CODTIPOPER")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00768",
                            new Exception("Nota " + notaVO.asBigDecimal("NUNOTA")
                                    + " é utilizada como pré-venda, e a SEFAZ não permite impressão da mesma."));
                }

                // NUMNOTA is recorded on the element as zero when it is empty, which gives the
                // comparator a number to compare.
                notaElem.setAttribute("numNota", notaVO.asBigDecimalOrZero("NUMNOTA").toString());
            }

            // The check comes after the loop, which does nothing when there are no <nota>
            // children.
            if (notasElem.size() <= 0)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00769",
                        new IllegalArgumentException("Não há documentos para imprimir!"));

            // Unless the parameter says to keep the request order, notes are sorted by ascending
            // numNota. For example, numbers 15, 3 and 7 are handled as 3, 7, 15.
            if (!MGECoreParameter.getParameterAsBoolean("com.central.respeita.ordem.documentos")) {
                Collections.sort((List) notasElem, new Comparator<Element>() {
                    public int compare(Element el1, Element el2) {
                        BigDecimal numNota1 = XMLUtils.getAttributeAsBigDecimal(el1, "numNota");
                        BigDecimal numNota2 = XMLUtils.getAttributeAsBigDecimal(el2, "numNota");

                        return numNota1.compareTo(numNota2);
                    }
                });
            }

            Collection<AvisoImpressao> avisos = new ArrayList<AvisoImpressao>();
            Collection<Element> impressoes = new ArrayList<Element>();
            PendingPrintingJobData pppData = new PendingPrintingJobData();

            // Second pass: each note gets a separate transaction, so the work done for one note is
            // kept or undone on its own.
            for (final Element notaElem : notasElem) {
                final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                final BigDecimal conta1 = XMLUtils.getAttributeAsBigDecimal(notaElem, "conta1");
                final BigDecimal conta2 = XMLUtils.getAttributeAsBigDecimal(notaElem, "conta2");

                // Catches any exception from the transaction block, including a permission
                // refusal. The message is stored against nuNota and the loop continues.
                try {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            // The note is locked inside the transaction before its header is read
                            // or printed.
                            LockTableUtils.lockNotaBD(nuNota);

                            int tipoImp = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "tipoImp").intValue();

                            // Codes 3 and 8 are boletos. Every other code goes through
                            // ImpressaoNotaHelpper, which loads the note header first.
                            if (3 != tipoImp && 8 != tipoImp) {
																
                                ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
                                impressaoNotaHelpper.inicializaNota(nuNota);

                                String tipMov = impressaoNotaHelpper.getCabVO().asString("TIPMOV");

                            	// The Imprimir permission is checked against the note's TIPMOV
                            	// only when printing. PDF generation skips the check.
                            	if (!gerarPDF) {
	                                ComercialUtils.TipoMovimentoAccess tipMovAccess = null;
	
	                                if (ehPedidoWeb) {
	                                    tipMovAccess = ComercialUtils.getTipoMovimentoWebWithAccess(tipMov, codUsuLogado);
	                                } else {
	                                    tipMovAccess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsuLogado);
	                                }
	
	                                boolean hasAccess = tipMovAccess.getAuthorization().hasAuthorization("Imprimir");
	
	                                if (!hasAccess) {
	                                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00770",
	                                            new IllegalStateException("Usuário logado não possui permissão para imprimir este documento."));
	                                }
                            	}
                            	
                                // The credentials and the client-event flag are read from the
                                // shared <notas> element, so every note in the request uses the
                                // same values.
                                if (5 == tipoImp || VISUALIZAR_NOTA_ADICIONAL == tipoImp) {
                                    String usuario = XMLUtils.getAttributeAsString(notasEl, "usuario");
                                    String senha = XMLUtils.getAttributeAsString(notasEl, "senha");
                                    boolean canCallClientEvent = XMLUtils.getAttributeAsBoolean(notasEl, "canCallClientEvent");

                                    if (tipoImp == VISUALIZAR_NOTA_ADICIONAL) {
                                        JapeSession.putProperty("pre.visualizar.documento", tipoImp);
                                    }

                                    impressaoNotaHelpper.imprimirNotaAdicional(false, usuario, senha, canCallClientEvent);
                                }

                                if (4 == tipoImp || VISUALIZAR_EXPEDICAO == tipoImp) {
                                    String usuario = XMLUtils.getAttributeAsString(notasEl, "usuario");
                                    String senha = XMLUtils.getAttributeAsString(notasEl, "senha");

                                    if (VISUALIZAR_EXPEDICAO == tipoImp) {
                                        JapeSession.putProperty("pre.visualizar.documento", tipoImp);
                                    }

                                    impressaoNotaHelpper.imprimirExpedicao(usuario, senha);
                                }

                                // The helper validates the note before either path. With gerarPDF,
                                // only the first generated attachment is exported and saved, and
                                // nothing is saved when the collection is empty.
                                if (1 == tipoImp || 9 == tipoImp) {
                                    if (9 == tipoImp) {
                                        JapeSession.putProperty("pre.visualizar.documento", tipoImp);
                                    }

                                    impressaoNotaHelpper.validacoesImpressaoNota();
                                    
                                    if (gerarPDF) {
                                    	Collection<DynamicVO> c = impressaoNotaHelpper.gerarJasperPrintAnexo();
                                    	if (!c.isEmpty()) gerarEGravarPDFGerado(c.iterator().next());
                                    } else {
                                    	impressaoNotaHelpper.imprimirNota();
                                    }
                                }

                                // Pending print jobs and helper messages are gathered for all
                                // notes and written to the response after the loop.
                                if (impressaoNotaHelpper.hasImpressoesPendentes()) {
                                    impressoes.addAll(impressaoNotaHelpper.getImpressoesSolicitadasElement()
                                            .getChildren("impressao"));
                                }

                                if (impressaoNotaHelpper.hasMensagens()) {
                                    for (String msg : impressaoNotaHelpper.getMensagens()) {
                                        avisos.add(new AvisoImpressao(nuNota, msg));
                                    }
                                }

                            } else {

                                // The header is reloaded here because this branch did not create a
                                // helper. When AGRUPFINNOTA is "S", the grouped financial print
                                // handles the note, so the account change, the BoletoHelper jobs
                                // and the preview file are all skipped.
                                DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                if ("S".equals(notaVO.asString("AGRUPFINNOTA"))) {
                                    FinanceiroUtils.imprimirBoletoAgrupamentoMisto(notaVO);
                                }else {
                                	// The collection accounts are changed only when the request
                                	// supplies both conta1 and conta2.
                                	if (conta1 != null && conta2 != null) {
                                		BoletoHelper.alterarContas(nuNota, conta1, conta2);
                                	}

                                	BoletoHelper boletoHelper = new BoletoHelper();
                                	boletoHelper.gerarBoletoPorNota(nuNota);

                                	if (boletoHelper.hasImpressoesPendentes())
                                		impressoes.addAll(boletoHelper.getImpressoesSolicitadasElement()
                                				.getChildren("impressao"));

                                    // A boleto preview stores the generated PDF in the HTTP
                                    // session under a "boleto_" key and returns that key in
                                    // <boleto valor>. When there is no current ServiceContext,
                                    // nothing is returned.
                                    if (VISUALIZAR_BOLETO == tipoImp) {

                                        ServiceContext ctx = ServiceContext.getCurrent();
                                        if (ctx != null) {
                                            byte[] boletosPDF = boletoHelper.getBoletosPDF();

                                            HttpSession session = ctx.getHttpRequest().getSession();

                                            Element chaveElement = new Element("boleto");

                                            String chave = "boleto_" + UIDGenerator.getNextID();

                                            session.setAttribute(chave, SessionFile.createSessionFile("boleto.pdf", "application/pdf",
                                                    boletosPDF));

                                            XMLUtils.setAttibuteValue(chaveElement, "valor", chave);

                                            ctx.getBodyElement().addContent(chaveElement);
                                        }
                                    }
                                }
                            } 
                        }
                        
                        // The CONTEUDO blob of the attachment is read as a serialized JasperPrint
                        // and exported to PDF. Existing ArquivoPdf rows for the note number taken
                        // from CODATA are removed, and a new row is created with the PDF bytes.
                        private void gerarEGravarPDFGerado(DynamicVO arquivoVO) throws Exception {
                        	byte[] jasperPrintAsByteArray = arquivoVO.asBlob("CONTEUDO");
                        	BigDecimal numeroNota = arquivoVO.asBigDecimal("CODATA");
                        	
                    		JasperPrint jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray)).readObject();
                    		byte[] pdf = JasperExportManager.exportReportToPdf(jp);
                    		
                    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    		
                    		// Old rows are removed by criteria on NUNOTA and TIPO first, and then
                    		// by primary key.
                    		dwfEntityFacade.removeByCriteria(new FinderWrapper("ArquivoPdf", "this.NUNOTA = ? AND this.TIPO = ? ", new Object[]{numeroNota, TIPO_IMPRESSAO}));
                    		
                    		try{
                    			dwfEntityFacade.removeEntity("ArquivoPdf", new Object[]{numeroNota, TIPO_IMPRESSAO});
                    		}catch (FinderException e) {
                    			//Ignora a exceção pois o registro não existe
							}

							// The new record starts from the entity's default values, and only
							// NUNOTA and PDFDANFE are set here.
							DynamicVO pdfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ArquivoPdf");
							pdfVO.setProperty("NUNOTA", numeroNota);
							pdfVO.setProperty("PDFDANFE", pdf);

							dwfEntityFacade.createEntity("ArquivoPdf", (EntityVO) pdfVO);                        	
                        }
                    });
                } catch (Exception e) {
                    // Only the exception message is kept. The note number is added in front of it
                    // when the response is built.
                    avisos.add(new AvisoImpressao(nuNota, e.getMessage()));
                    e.printStackTrace();
                }
            }

            // Each warning becomes an <aviso> whose text reads "Documento <nuNota>: <msg>".
            if (!avisos.isEmpty()) {
                Element avisosElem = new Element("avisos");

                for (AvisoImpressao aviso : avisos) {
                    Element msgElem = new Element("aviso");
                    msgElem.addContent("Documento " + aviso.nuNota + ": " + aviso.msg);

                    avisosElem.addContent(msgElem);
                }

                serviceCtx.getBodyElement().addContent(avisosElem);
            }

            if (!impressoes.isEmpty()) {
                Element impressoesElem = new Element("impressoes");

                for (Element impressaoElem : impressoes) {
                    // Each job element still belongs to the helper's element, and JDOM refuses to
                    // add an element that already has a parent, so it is detached first.
                    impressoesElem.addContent(impressaoElem.detach());
                }

                serviceCtx.getBodyElement().addContent(impressoesElem);
            }

            // Added to every successful response, even when nothing was printed.
            Element usuLogado = new Element("codUsuLogado");
            XMLUtils.setText(usuLogado, codUsuLogado);
            serviceCtx.getBodyElement().addContent(usuLogado);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Authenticates the given user name and password through AuthorizationHelper. When
     * gerentePortais is set, the user must also be a stock manager. On success the response
     * receives the user code as codUsu, and any failure is rethrown through
     * MGEModelException.throwMe.
     */
    public void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String nomeUsuario = XMLUtils.getAttributeAsString(params, "nomeUsu");
            String senhaUsuario = XMLUtils.getAttributeAsString(params, "senhaUsu");
            boolean validarGerentePortais = XMLUtils.getAttributeAsBoolean(params, "gerentePortais");

            UsuarioVO usuarioVO = AuthorizationHelper.getUserAuthenticate(nomeUsuario, senhaUsuario);

            // The manager check runs only when the request asks for it, and it runs after
            // authentication has succeeded.
            if (validarGerentePortais && !ComercialUtils.isGerenteEstoque(usuarioVO.getCODUSU())) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00771",
                        new IllegalArgumentException("Usuário deve ser gerente dos portais!"));
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "codUsu", usuarioVO.getCODUSU());
        } catch (Exception error) {
            MGEModelException.throwMe(error);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }


    /**
     * A single warning line for the response: the note number and the message raised or reported
     * while handling that note.
     */
    private static class AvisoImpressao {
        BigDecimal nuNota;
        String msg;

        AvisoImpressao(BigDecimal nuNota, String msg) {
            this.nuNota = nuNota;
            this.msg = msg;
        }
    }
}
