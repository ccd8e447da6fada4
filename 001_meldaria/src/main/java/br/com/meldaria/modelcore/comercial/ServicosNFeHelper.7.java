package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.ssl.NotTrustCertificateException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Sends NF-e data to the tax service. It queries service status, registers DPEC and sends lotes,
 * and records the outcome on the note header (E sent in lote, S DPEC, R rejected).
 */
public class ServicosNFeHelper {

	private InformacoesLoteNfe informacoesLoteNfe;
	
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Returns 0 when there are no notes, 1 for the normal service, 2 when the server is
	 * unavailable (only while generating a lote) and 3 for SCAN. It also sets strUFServico to the
	 * accessed UF or to "SCAN".
	 */
	private int buscaServicoAtivo(boolean gerandoLote) throws Exception {
		int servicoAtivo = 0; /* Nenhum serviço ativo.*/
		String strUFAcessado;

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			/* Para não dar erro referente à impossibilidade de conexão
			 * chama-se o servidor apenas se houver notas a serem enviadas
			 */
			return servicoAtivo;
		}
		// -1 means the lote company was never set; continuing would query the status for a
		// nonexistent company.
		if (informacoesLoteNfe.getCodEmpLote() == -1) {
			throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03015",
					new Exception("Erro interno " +
							"informacoesLoteNfe.getCodEmpLote() com valor -1")));
		}

		/* Carrega a empresa*/
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Empresa",
						new Object[] {
								BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		NFeServiceReturn nfeServiceReturn = null;
		try {
			nfeServiceReturn = SanNFe.getInstance()
					.getSefazOuScanStatus(XMLUtils.buildDocumentFromString(
							this.montaCabServico("consStatServ", empVO)),
							this.buildParamSanNfe());
			if(nfeServiceReturn == null){
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03018",
						new Exception("Erro interno: retorno nulo de " +
								"getSefazOuScanStatus!")));
			}

			strUFAcessado = (String)nfeServiceReturn.getParameter(
					"servico.uf.acessado");
			// An empty UF is treated like a missing one, since it cannot be compared with the
			// company's UF.
			if (StringUtils.getEmptyAsNull(strUFAcessado) == null) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03019",
						new Exception("Parâmetro 'servico.uf.acessado' " +
								"igual a nulo!")));
			}
			// If the responding UF differs from the company's UF, the contingency service
			// answered, so the lote is routed to SCAN.
			if (strUFAcessado.equals(empVO.asString(
					"Cidade.UnidadeFederativa.UF"))) {
				informacoesLoteNfe.setStrUFServico(strUFAcessado);
				servicoAtivo = 1; /* Serviço normal.*/
			} else {
				informacoesLoteNfe.setStrUFServico("SCAN");
				servicoAtivo = 3; /* Serviço SCAN*/
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03016",
				new Exception("Não foi possível obter conexão com a internet")));
		} catch (InvalidXMLException ixmle) {
			String erros = this.analisaErros(ixmle.getMessage());
			// Only schema validation messages (those containing "cvc-") are registered as a
			// business error, keeping the original cause. Any other invalid XML is rethrown
			// unchanged.
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03017",
						new Exception(erros)));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (NotTrustCertificateException ntce) {
			throw ntce;
		} catch (SanNFeException snfeex) {
			// Outside lote generation a service failure propagates. During generation it is
			// reported as status 2 so the caller can still proceed.
			if (!gerandoLote) {
				throw snfeex;
			}
			servicoAtivo = 2; /* Servidor indisponível. */
		} catch (Exception e) {
			throw e;
		}

		return servicoAtivo;
	}
	
	
    /**
     * Check digit of the access key by modulus 11. Weights 2 to 9 repeat from the rightmost digit,
     * and a remainder of 0 or 1 gives "0". For "12": 2*2 + 1*3 = 7, remainder 7, digit 11-7 = 4. A
     * non-digit character makes parseInt throw NumberFormatException.
     */
    private static String calculoDigitoNFE(String chaveNFE)
    {
        int peso = 2;
        int soma = 0;
        int mult = peso;
        int resto = 0;

        for (int j = chaveNFE.length() - 1; j >= 0; j--)
        {
            int digito = Integer.parseInt(String.valueOf(chaveNFE.charAt(j)));
            soma += (digito * mult);
            if (mult == 9)
                mult = peso;
            else
                mult++;
        }

        resto = soma % 11;
        if (resto <= 1)
        	return "0";
        else
            return String.valueOf(11 - resto);
    }	
    
	private void dadosAcompanhamentoNota(BigDecimal nuNota,
			String ocorrencia) throws Exception {

		// A single instant feeds both the date-only DHOCOR and the HRACT time, so the two fields
		// always agree.
		long now = System.currentTimeMillis();
		DynamicVO acompNotaVO = 
			(DynamicVO)EntityFacadeFactory.getDWFFacade().
					getDefaultValueObjectInstance("AcompanhamentoNota");
		acompNotaVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(0L));
		acompNotaVO.setProperty("NUNOTA", nuNota);
		acompNotaVO.setProperty("DHOCOR", new Timestamp(
				TimeUtils.clearTime(now)));
		acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(
				new Timestamp(now)));
		// The logged-in user must be in the session context; getRequiredProperty is used for it.
		acompNotaVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext
				.getRequiredProperty("usuario_logado"));
		acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);
		EntityFacadeFactory.getDWFFacade().createEntity("AcompanhamentoNota",
				(EntityVO) acompNotaVO);
	}	
	
	
	private void enviarDPEC(boolean onlyDpec)
    throws Exception {

        // With no selected notes or no keyed notes, nothing is sent and no session is opened.
        if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
            return;
        }
        
        if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
        	return;
        }
        
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        EntityFacade dwfEntityFacade = null;
        NFeServiceReturn nfeServiceReturn = null;
        
        try {
            hnd = JapeSession.open();
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        /* Gera o XML e verifica o tamanho.*/
	        String strXmlNotasDpec = this.gerarXMLNotasDpec(ComercialNFEUtils.
	        		getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"));
	        // The XML is measured before it is signed, so a signature size is added per note. For
	        // example, 10 notes with an estimate of 5000 each add 50000 to the text length before
	        // the 500000 limit is checked.
	        int tamLote = strXmlNotasDpec.length() +
	        (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.
	        		getNotasPorChaveNfe().size());
	        if (tamLote > 500000) {
	        	throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03020",
	        		new Exception("XML gerado para a nota está muito grande. " +
	        				"O tamanho máximo permitido é de 500000 caracteres.")));
	        }
	        
            try {
                // The transaction is opened before calling the service, so the note updates below
                // are committed only after the response has been fully processed.
                tx = hnd.beginTransaction();
	            nfeServiceReturn = SanNFe.getInstance().sceRecepcaoDPEC(
	            		XMLUtils.buildDocumentFromString(
	            				strXmlNotasDpec), this.buildParamSanNfe());
				Element infDPECRegEl = nfeServiceReturn.getElement().
						getChild("infDPECReg", Constants.NAMESPACE);
	            if (infDPECRegEl == null) {
					throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03023",
							new Exception("Erro interno: retorno nulo de " +
									"sceRecepcaoDPEC!")));
				}
                Element cStatEl = infDPECRegEl.getChild("cStat", 
                		Constants.NAMESPACE);
                //verificar parse int
                int cStat = Integer.valueOf(cStatEl.getText());
                
                Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", 
                		Constants.NAMESPACE);
                // If the registration time is absent, DHREGDPEC is stored as null and NUMREGDPEC
                // as an empty string.
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;
                if(dhRegDPECEl != null) {
                	strDhRecbtoNota = ComercialNFEUtils.
                			formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                	dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota); 
                }

                Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", 
                		Constants.NAMESPACE);
                String nRegDPEC = "";
                if (nRegDPECEl != null) {
                	nRegDPEC = nRegDPECEl.getText();
                }
                
				Element chNFeEl = infDPECRegEl.getChild("chNFe", 
						Constants.NAMESPACE);
                String chNFeProblema = "";
                if(chNFeEl != null) {
                	chNFeProblema = chNFeEl.getText();
                }

                Element xMotivoNotaEl = infDPECRegEl.getChild("xMotivo", 
                		Constants.NAMESPACE);
				String xMotivo = xMotivoNotaEl.getText();
                
				PersistentLocalEntity cabNotaEntity;
				// 124 means DPEC was accepted. Every note in the DPEC XML leaves its lote, gets
				// status S and receives the registration number and time. Notes no longer found
				// are skipped.
				if (cStat == 124) {

					Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec()
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<?, ?> entry = 
							(Map.Entry<?, ?>) iterator.next();
						BigDecimal nuNota = (BigDecimal) entry.getKey();
						cabNotaEntity = null;
						try {
							cabNotaEntity = dwfEntityFacade
									.findEntityByPrimaryKey("CabecalhoNota",
											new Object[] { nuNota });
						} catch (FinderException e) {
							/* Apenas ignora*/
							continue;
						}

						DynamicVO cabVO = (DynamicVO) cabNotaEntity
								.getValueObject();
						// Notes covered by DPEC leave their lote, so the normal lote send no
						// longer claims them.
						cabVO.setProperty("NULOTENFE", null);
						cabVO.setProperty("STATUSNFE", "S");
						cabVO.setProperty("NUMREGDPEC", nRegDPEC);
						cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				} else if ((cStat >= 201 && cStat <= 299)
						|| (cStat >= 401 && cStat <= 488)
						|| cStat == 999) {
					
					/* Rejeição: grava o retorno no acompanhamento da nota
					 * e marca a nota como rejeitada (R).
					 */
					
					BigDecimal nuNota =
						(BigDecimal) informacoesLoteNfe.
							getNotasPorChaveNfe().get(chNFeProblema);
					
					if (nuNota != null) {
						
						cabNotaEntity = null;
						try {
							cabNotaEntity = dwfEntityFacade
									.findEntityByPrimaryKey("CabecalhoNota",
											new Object[] { nuNota });
						} catch (FinderException e) {/*VERIFICAR*/}
						Collection<String> mensagensNota = 
							new ArrayList<String>();
						mensagensNota = montaRetornoNotaDpec(
								nfeServiceReturn.getElement(), nuNota);
						this.gravaAcompanhamentoNota(nuNota, mensagensNota);

						DynamicVO cabVO = (DynamicVO) cabNotaEntity
								.getValueObject();
						cabVO.setProperty("STATUSNFE", "R");
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					
					} else {

						// Lote-level warnings use note number 0 because no single note can be
						// blamed.
						relatorioServicosNfe.addAviso(BigDecimalUtil
								.valueOf(0L), "DPEC->Stat: " + cStat +
										" Motivo: " + xMotivo);

						if (!onlyDpec) {
							/* Se ocorrer uma rejeição na nota não dever ser
							 * tentado o envio do lote mesmo que dpec
							 */
							informacoesLoteNfe.setLoteEnviado(false);
						}
					}
				} else {

					relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L),
							"DPEC->Stat: " + cStat + 
							" Motivo: " + xMotivo);

					if (!onlyDpec) {
						/* Se der uma rejeição na nota não dever ser tentado o
						 * envio do lote mesmo que dpec*/
						informacoesLoteNfe.setLoteEnviado(false);
					}
				}
                tx.commit();
            } catch (NotTrustCertificateException ntce) {
				throw ntce;
            } catch (InternetNotConnectedException ince) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03021",
					new Exception("Não foi possível obter conexão com a internet")));
            } catch (InvalidXMLException ixmle) {
            	String erros = this.analisaErros(ixmle.getMessage());
            	// Same "cvc-" rule as the status query, registered under its own error code.
            	if (erros.indexOf("cvc-") > -1) {
            		Exception ex = (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03022",
            				new Exception(erros)));
            		ex.initCause(ixmle.getCause());
            		throw ex;
            	}
            	throw ixmle;
            } catch (SanNFeException snfeex) {
            	// When only DPEC was requested the failure propagates. Otherwise the lote is
            	// marked as not sent, the DPEC transaction is undone, and the method returns
            	// normally.
            	if (onlyDpec) {
            		throw snfeex;
            	}
            	/* Falha no serviço: marca o lote como não enviado e
            	 * desfaz a transação.
            	 */
                informacoesLoteNfe.setLoteEnviado(false);
                if (tx != null) {
                	tx.rollback();
                }
            } catch (Exception e) {
				throw e;
            }
        } catch (Exception e) {
        	// tx is still null when the failure happens before beginTransaction, for example on
        	// the size check.
        	if (tx != null) {
        		tx.rollback();
        	}
			throw e;
        } finally {
            // The transaction context is cleared before the session it belongs to is closed.
            JapeSession.getCurrentSession().cleanContextTransaction();
        	JapeSession.close(hnd);
        }
    }
	
	private void enviarLote()
	    throws Exception {

	    // Same early exit as DPEC: no session and no lote number are used when there is nothing to
	    // send.
	    if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
	        return;
	    }
        
        if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
        	return;
        }
	    
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        EntityFacade dwfEntityFacade = null;
        NFeServiceReturn nfeServiceReturn = null;

        try {
            hnd = JapeSession.open();
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            /* Atualiza lote no BD.
             */        
	        this.novoNroLote();
	        String xmlLote = this.gerarXMLLote(ComercialNFEUtils.
	        		getVersaoLayout(informacoesLoteNfe.getCodEmpLote(),
	        		"enviNFe"), String.valueOf(informacoesLoteNfe.getNuLote()));
	        // Same estimate as for DPEC: the unsigned lote length plus one signature size per note
	        // must stay within 500000 characters.
	        int tamLote = xmlLote.length() +
	        (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.
	        		getNotasPorChaveNfe().size());
	        if (tamLote > 500000) {
	        	throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03024",
	        		new Exception("XML de lote está muito grande. " +
	        				"O tamanho máximo permitido é de 500000 caracteres.")));
	        }
	
            try {
                nfeServiceReturn = SanNFe.getInstance().nfeRecepcaoLote(
                		XMLUtils.buildDocumentFromString(xmlLote),
                		this.buildParamSanNfe());
                if (nfeServiceReturn == null) {
					throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03027",
							new Exception("Erro interno: retorno nulo de " +
									"nfeRecepcaoLote!")));
				}
                // The signed document returned by the service is the source of the per-note XML
                // stored below, not the unsigned xmlLote.
                Document doc = nfeServiceReturn.getXmlSigned();
                
                Element cStatEl = nfeServiceReturn.getElement().
                        getChild("cStat", Constants.NAMESPACE);
                //verificar parse int
                int cStat = Integer.valueOf(cStatEl.getText());              

                String strDhRecbto = null;
                Element infRecEl = nfeServiceReturn.getElement().
                        getChild("infRec", Constants.NAMESPACE);
                Element xMotivoEl = nfeServiceReturn.getElement().
                        getChild("xMotivo", Constants.NAMESPACE);

                if (infRecEl != null) {
                    Element nRecEl = infRecEl.getChild("nRec", 
                    		Constants.NAMESPACE);
                    // The receipt number and average time are kept on informacoesLoteNfe only when
                    // the response carries infRec.
                    informacoesLoteNfe.setNumReceb(nRecEl.getText());
                    Element dhRecbtoEl = infRecEl.getChild("dhRecbto", 
                    		Constants.NAMESPACE);
                    strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(
                    		dhRecbtoEl.getText());
                    Element tMedEl = infRecEl.getChild("tMed", 
                    		Constants.NAMESPACE);
                    informacoesLoteNfe.setTMed(tMedEl.getText());
                }

                DynamicVO loteVO = (DynamicVO) dwfEntityFacade
                        .getDefaultValueObjectInstance(
                        		"LoteNotaFiscalEletronica");
                loteVO.setProperty("NULOTE", 
                		BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()));

                // 103 means the lote was received. The lote row, its receipt number and each
                // note's status E are written in one transaction.
                if (cStat == 103) {

                    tx = hnd.beginTransaction();
                    loteVO.setProperty("NUMRECEB", informacoesLoteNfe.
                    		getNumReceb());
                    loteVO.setProperty("DHRECEB", TimeUtils.
                    		buildTimestamp(strDhRecbto));
                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica",
                    		(EntityVO) loteVO);
                    /* Atualiza as notas no BD, colocando-as com status E 
                     * (Enviadas ao lote).*/
                    Element rootElem = doc.getRootElement();
                    rootElem.getAttributeValue("versao");
                    rootElem.getChild("idLote", Constants.NAMESPACE).getText();
                    List<?> notasRecebidasXml = rootElem.getChildren("NFe", 
                    		Constants.NAMESPACE);
                    PersistentLocalEntity cabNotaEntity;
                    Iterator<?> iterator = notasRecebidasXml.iterator();
                    while (iterator.hasNext()) {
                        Element nfeElement = (Element) iterator.next();
                        Element infNFeElem = nfeElement.getChild("infNFe", 
                        		Constants.NAMESPACE);
                        String chaveNFE = infNFeElem.getAttributeValue("Id");
                        
                        //Retira os 3 primeiros caracteres do Id (prefixo "NFe")
                        //para comparar com a chave que está no BD.
                        chaveNFE = chaveNFE.substring(3, chaveNFE.length());
                        //Tenta pegar o Nro Único e utilizá-lo na atualização.
                        BigDecimal nuNota = 
                            (BigDecimal) informacoesLoteNfe.
                                getNotasPorChaveNfe().get(chaveNFE);
                        
                        // A note in the response that was not selected for this send is only
                        // reported; its row is left untouched.
                        if (nuNota == null) {
                            relatorioServicosNfe.addAviso(BigDecimalUtil
                            		.valueOf(0L), 
                                    "Nota recebida com chave [" + chaveNFE +
                                    "] do envio do lote não selecionada " +
                                    "para este envio.");
                            continue;
                        }

                        cabNotaEntity = null;
                        try {
                            cabNotaEntity = dwfEntityFacade.
                            	findEntityByPrimaryKey("CabecalhoNota",
                            			new Object[] { nuNota });
                        } catch (FinderException e) {/*VERIFICAR*/
                        	continue;
                        }
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.
                        	getValueObject();
                        // The signed XML of each note is stored before the note is marked as sent
                        // in lote E.
                        this.gravaXmlNotaSigned(XMLUtils.elementToString(
                        		(Element) nfeElement.clone(), "UTF-8"), nuNota,
                        		chaveNFE, "");
                        cabVO.setProperty("NULOTENFE", BigDecimalUtil.
                        		valueOf(informacoesLoteNfe.getNuLote()));
                        cabVO.setProperty("STATUSNFE", "E");
                        cabNotaEntity.setValueObject((EntityVO) cabVO);
                    }
                    
                    tx.commit();

                } else {

                    // On any status other than 103 the lote row is still recorded with the status
                    // and reason, and no note is changed.
                    tx = hnd.beginTransaction();
                    // substring(1, 255) keeps 254 characters of the padded text. It throws if padl
                    // returns fewer than 255 characters.
                    String observacao = StringUtils.padl(cStatEl.getText() +
                    		"-" + xMotivoEl.getText(), 255).substring(1, 255);
                    loteVO.setProperty("OBSERVACAO", observacao);
                    loteVO.setProperty( "DHRECEB", TimeUtils
                    		.buildTimestamp(strDhRecbto));
                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica",
                    		(EntityVO) loteVO);
                    tx.commit();
                    // Only 108 and 109 (service paused) mark the lote as not sent. Other
                    // rejections leave the flag as it was.
                    if (cStat == 108) {
                        // serviço paralisado momentaneamente
                        informacoesLoteNfe.setLoteEnviado(false);
                    } else if(cStat == 109) {
                        // serviço paralisado por mais tempo
                        informacoesLoteNfe.setLoteEnviado(false);
                    }
                }

            } catch (NotTrustCertificateException ntce) {
				throw ntce;
            } catch (InternetNotConnectedException ince) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03025",
					new Exception("Não foi possível obter conexão com a internet")));
            } catch (InvalidXMLException ixmle) {
            	String erros = this.analisaErros(ixmle.getMessage());
            	if (erros.indexOf("cvc-") > -1) {
            		Exception ex = (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E03026",
            				new Exception(erros)));
            		ex.initCause(ixmle.getCause());
            		throw ex;
            	}
            } catch (SanNFeException snfeex) {
                // Unlike DPEC, a service failure here is never rethrown. The lote is marked as not
                // sent and any open transaction is rolled back.
                informacoesLoteNfe.setLoteEnviado(false);
                if (tx != null) {
                	tx.rollback();
                }
            } catch (Exception e) {
				throw e;
            }
        } catch (Exception e) {
        	if (tx != null) {
        		tx.rollback();
        	}
			throw e;
        } finally {
            JapeSession.getCurrentSession().cleanContextTransaction();
        	JapeSession.close(hnd);
        }
	}	
}
