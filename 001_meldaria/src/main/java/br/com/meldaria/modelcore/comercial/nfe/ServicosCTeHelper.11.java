package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Sends the CT-e service disagreement event (610110), then stores the request and response in
	 * EventoServicoDesacordo.
	 */
	private class EventoPrestacaoServicoDesacordoCTe extends EventoCTe {
        /** Texto com nota de uso de desacordo da prestacao de servico */
        protected String observacao;
        
        /** Data e hora do evento */
        protected Timestamp dhEvento;
        
        /** Codigo do usuario que registrou o evento */
        protected BigDecimal codUsu;
        
        protected Element xmlEnv;
        
        protected String versao;
        
        private EventoPrestacaoServicoDesacordoCTe() {
            super();
        }
        
        public void enviarEventoPrestServDesacordo(InfoEventoPrestServDesacordo info) throws MGEModelException {
            BigDecimal codStatus;
            NFeServiceReturn cteRet;
            Document xml;
            Map<String, String> param;
            
            try {
                // The session opened here is always closed in the finally block, even when sending
                // fails.
                hnd = JapeSession.open();
                DynamicVO empresaVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", info.getCodEmp());
                empresa = new Empresa(empresaVo);
                codUsu = info.getCodUsu();
                chaveCte = info.getChaveCTe();
                observacao = info.getObservacao();
                
                versao = "3.00";
                // chaveCte, empresa and observacao must already be set, because building the XML
                // reads all three.
                Element eventoElem = gerarXmlEnvioEvento(info.getSequencia());
                opcaoEnvio = "1";
                param = buildParams(empresa);
                param.put("xmlAssinado", "true");
                // The first two digits of the access key give the state code. A key shorter than
                // two characters or with non-digits there throws.
                param.put("uf", Estado.getSiglaEstado(Integer.parseInt(chaveCte.substring(0, 2))));
                param.put("cnpj", empresa.cgc);
                param.put("tipoAmbiente", empresa.ambiente);

                param.put("opcaoEnvio", opcaoEnvio);
                param.put("versao", versao);
                
                try {
                	// If the parameter lookup fails, debug.xml.log is simply left out of the map.
                	param.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {}
                
                // A JDOM element can have only one parent, so the event element is detached before
                // it becomes the root of the new document.
                xml = new Document((Element) eventoElem.detach());
                
                // Mantem somente o xmlns (default), com isso as declaracoes de prefixo sao removidas
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);

                // Selects the signer for the company CNPJ before signing.
                AssinadorNFe.setCurrent(empresa.cgc);
                cteRet = assinarXmlEvento(xml, param);

                // Without a signing result, the unsigned document is sent, while xmlAssinado is
                // already "true".
                if (cteRet != null){
                	param.put("xmlAssinado", "true");
                    xml = cteRet.getXmlSigned();
                }
                
                xmlEnv = xml.getRootElement();
                cteRet = cteRecepcaoEvento(xml, param);
                codStatus = null;

                if (cteElement == null){
                    // Detaching the root leaves xmlEnv parentless, so getXMLEnvCli can later add
                    // it under procEventoCTe.
                    cteElement = xml.detachRootElement();
                }
                // On the XML import portal path, the event is recorded through EventoDFe and
                // codStatus stays null.
                if("PORTALIMPORTACAOXML".equals(info.getTelaOrigem())) {
                	EventoDFe eventoDFe = new EventoDFeCTe();
                	eventoDFe.setXmlEvento(cteRet.getElement());
                	eventoDFe.setChaveAcesso(info.getChaveCTe());
                	eventoDFe.setCodEmp(info.getCodEmp());
                	
                	processaRetorno(eventoDFe);
                	MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                } else {
                	codStatus = processaRetorno(cteRet.getElement());
                }
                
            } catch (Exception e) {
                // Every exception, including ones from parsing and signing, leaves this method
                // wrapped by MGEModelException.
                MGEModelException.throwMe(e);
            }  finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * Processa o retorno da SEFAZ e grava o evento com o numero do protocolo
         * 
         * @param retEnvEventoElem Elemento de retorno do envio do evento.
         * 
         * @throws Exception Excecao ocorrida durante o processamento do retorno da SEFAZ.
         */
        @Override
        protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
            Element infRetornoElem;
            Element cStatProcEventElem;
            Element xMotivoElem;
            Element dhRegEventoElem;
            SimpleDateFormat sdf;
            Element nProtElement;
            
            infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            xmlRet = retEnvEventoElem;
            cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//cStat");
            if (cStatProcEventElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992", new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));
            }
            
            // Non-numeric cStat text makes this throw NumberFormatException.
            codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

            xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//xMotivo");
            xMotivo = (xMotivoElem == null) ? "Sem motivo" : xMotivoElem.getText();

            dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//dhRegEvento");
            // Date and protocol are overwritten only when present and non-empty; otherwise the
            // values already held are kept. SimpleDateFormat.parse ignores trailing text, so any
            // zone offset in dhRegEvento is dropped and the time is read in the JVM default zone.
            if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dhRecibo = new java.sql.Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
            }
            
            nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//nProt");
            if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                nroRecibo = nProtElement.getText();
            }

            // Verifica se o retorno da SEFAZ registrou o evento
            if (codStatusProcEvento.intValue() != 135) {
                verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);
            }
            
            salvaXmlAutorizacao();
            
            return codStatusProcEvento;
        }

        /**
         * Runs the normal return processing but holds back its exception, so the import record is
         * still updated before the error is rethrown.
         */
        private void processaRetorno(EventoDFe eventoDFe) throws Exception {
        	Collection<PersistentLocalEntity> importacoes;
        	Exception exception = null;
        	DynamicVO importacaoVO;
        	boolean cteCancelado;
        	
        	try {
        		processaRetorno(eventoDFe.getXmlEvento());
        	} catch (Exception e) {
        		exception = e;
        	}
        	
        	// The status stays null when processing failed before cStat was read, and null counts
        	// as not cancelled.
        	cteCancelado = codStatusProcEvento != null?new BigDecimal(218).compareTo(codStatusProcEvento) == 0 : false;
        	
        	if(!cteCancelado) {
        		eventoDFe.setDescrEvento("Desacordo da Prestação de Serviço");
	            eventoDFe.setStatus("M");
	            eventoDFe.setDhEvento(dhRecibo);
	            eventoDFe.setNumProtocolo(nroRecibo);
	            eventoDFe.setCodEmp(empresa.codigo);
	            eventoDFe.setInfComplementar(observacao);
	            eventoDFe.setTipoAmbiente(empresa.ambiente);
	            eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo("5"));
        	}
        	
        	// Looks up the import by access key and company; only the first match is updated.
        	importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
					new Object[] {eventoDFe.getChaveAcesso(), eventoDFe.getCodEmp()}));
			
			if(!importacoes.isEmpty()) {
				PersistentLocalEntity importacao = importacoes.iterator().next();
				importacaoVO = (DynamicVO) importacao.getValueObject();
				
				// An import already marked "C" falls through to the else branch and gets the
				// disagreement MDe situation instead.
				if(cteCancelado && !"C".equals(importacaoVO.asString("SITUACAOCTE"))) {
					importacaoVO.setProperty("SITUACAOCTE", "C");
					importacaoVO.setProperty("STATUS", 1);
					importacaoVO.setProperty("ULTEVEDFE", "CT-e cancelado");
				} else {
					importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("5"));
					importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
				}
					
				importacao.setValueObject((EntityVO) importacaoVO);
			}
			
			// Only the original message is carried into the new exception.
			if(exception != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04007", new Exception(exception.getMessage()));
			}	
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return null;
        }

        @Override
        protected Element getDetElemento() throws Exception {
            Element detEventoElem = new Element("detEvento");
            detEventoElem.setAttribute("versaoEvento", "3.00");
            
            Element evPrestDesacordo = new Element("evPrestDesacordo");
            
            Element descEvento = new Element("descEvento");
            descEvento.setText("Prestacao do Servico em Desacordo");
            evPrestDesacordo.addContent(descEvento);
            
            Element indDesacordoOper = new Element("indDesacordoOper");
            indDesacordoOper.setText("1");
            evPrestDesacordo.addContent(indDesacordoOper);
            
            Element xObs = new Element("xObs");
            
            // The 15 to 255 length check applies to the raw text before special characters are
            // removed, so the text sent may be shorter than 15. A null observation is rejected
            // here.
            if (StringUtils.isEmpty(observacao) || (observacao.length() < 15) || (observacao.length() > 255)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04008", new Exception("Observação deve ter tamanho mínimo de 15 e máximo de 255 caracteres"));
            } else {
                xObs.setText(NFeUtils.removeCaracteresEspeciais(observacao));
            }
            evPrestDesacordo.addContent(xObs);
            
            detEventoElem.addContent(evPrestDesacordo);
            
            return detEventoElem;
        }

        @Override
        protected BigDecimal getCodigoEvento() {
            return new BigDecimal("610110");
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {
            // Nada a salvar no envio para este evento.
        }

        /**
         * Each call creates a new EventoServicoDesacordo row; nothing is updated in place.
         */
        @Override
        protected void salvaXmlAutorizacao() throws Exception {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO eventoServicoDesacordoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoServicoDesacordo");
            
            eventoServicoDesacordoVO.setProperty("CODEMP", empresa.codigo);
            eventoServicoDesacordoVO.setProperty("DHEVENTO", dhEvento);
            eventoServicoDesacordoVO.setProperty("DHPROTOC", dhRecibo);
            eventoServicoDesacordoVO.setProperty("NUMPROTOC", nroRecibo);
            eventoServicoDesacordoVO.setProperty("OBS", observacao);
            eventoServicoDesacordoVO.setProperty("TPAMB", empresa.ambiente);
            // XML and XMLPROTAUT must be serialized before getXMLEnvCli runs, because that call
            // moves xmlEnv and xmlRet under a new procEventoCTe element.
            eventoServicoDesacordoVO.setProperty("XML", XMLUtils.elementToString(xmlEnv).toCharArray());
            eventoServicoDesacordoVO.setProperty("XMLPROTAUT", XMLUtils.elementToString(xmlRet).toCharArray());
            eventoServicoDesacordoVO.setProperty("XMLENVCLI", getXMLEnvCli().toCharArray());
            eventoServicoDesacordoVO.setProperty("CODUSU", codUsu);
            eventoServicoDesacordoVO.setProperty("CHAVECTE", chaveCte);

            dwfEntityFacade.createEntity("EventoServicoDesacordo", (EntityVO) eventoServicoDesacordoVO);
        }
        
        private String getXMLEnvCli() throws Exception {
            // gera o xml para exibicao
            Element xmlEnvCli = new Element("procEventoCTe");
            xmlEnvCli.setAttribute("versao", versao);
            xmlEnvCli.addContent(xmlEnv);
            // Detaching first is required because JDOM refuses to add an element that still has a
            // parent.
            xmlRet.detach();
            xmlEnvCli.addContent(xmlRet);
            
            return XMLUtils.elementToString(xmlEnvCli);
        }
        
        @Override
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            Element eventoCTeElem = new Element("eventoCTe");
            eventoCTeElem.setAttribute("versao", "3.00");
            Element infEventoElem = new Element("infEvento");
            eventoCTeElem.addContent(infEventoElem);
            
            // definindo o Id 
            StringBuilder idBuf = new StringBuilder();
            // The Id is "ID", then the event code, the access key and the sequence padded to two
            // digits. For example, sequence 1 gives "ID610110" + key + "01".
            idBuf.append("ID").append(getCodigoEvento()).append(chaveCte).append(StringUtils.stringZero(sequenciaEnvio, 2));
            infEventoElem.setAttribute("Id", idBuf.toString());
            
            // Codigo do Orgao de Recepcao do Evento
            XMLUtils.addContentElement(infEventoElem, "cOrgao", chaveCte.substring(0, 2));
            
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);
            
            // CNPJ
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            
            // Chave de acesso do CTe
            XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCte);
            
            //data/hora atual com o fuso do estado da empresa
            Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
            SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // The formatted time has no offset, so the state's zone suffix is appended to it.
            String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
            this.dhEvento = new Timestamp(dhEvento.getTime());
            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

            // Código do tipo de evento
            XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
            
            // Sequência do evento para o mesmo tipo de evento
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
            
            // Detalhes do evento
            Element detEventoElem = getDetElemento();
            infEventoElem.addContent(detEventoElem);                   

            // The namespace is set last so that every child, including detEvento, receives it.
            XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);
            return eventoCTeElem;
        }

        @Override
        protected DynamicVO getEventoCTeVO() throws Exception {
            return null;
        }

        @Override
        protected String getDescricaoEvento() {
            return null;
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {}

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {}

        /**
         * Throws for every status passed in, with the SEFAZ reason as the message.
         */
        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
        }

        @Override
        protected void atualizaInformacoesEvento() throws Exception {
            // Nao ha informacoes a atualizar para este evento.
        }
    }
}
