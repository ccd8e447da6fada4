/*
 * Session bean whose service methods read parameters from the XML request body and delegate to
 * helpers. The helpers cover bank balance queries and corrections, boleto number and
 * digitable-line previews, placeholder lists for message templates, an agency name lookup, the
 * last boleto number, and credential fields on a bank account record. Most methods open a
 * JapeSession (getAgencia uses a JDBC session instead), call a helper, append its result to the
 * response body or set a JSON response, and close the session in finally. Methods that write data
 * call setRollbackOnly on the container-supplied SessionContext before rethrowing, so
 * setSessionContext must have run before any of them can fail.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.helper.SaldoBancarioHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jboleto.JBoletoBean;
import org.jdom.Element;

public class ContaBancariaSPBean implements SessionBean {
    /**
     * Container-supplied context, stored by setSessionContext. The failure paths of writing
     * methods use it to mark the transaction rollback-only, so it must be set before they run.
     */
    protected SessionContext context;

    /**
     * Unlike the correction methods, this read opens no JapeSession and does not mark rollback. A
     * missing "param" child or a bad attribute is converted by throwMe only. Both attributes use
     * the non-required getters, so their absence is left for the helper to handle.
     */
    public void getSaldosRealNaReferencia(ServiceContext ctx) throws MGEModelException {
        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Timestamp dtImplant = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
            Element saldosRealConta = SaldoBancarioHelpper.getSaldosRealNaReferencia(codCtaBcoInt, dtImplant);
            ctx.getBodyElement().addContent(saldosRealConta);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Bank-side counterpart of getSaldosRealNaReferencia. It reads the same "param" attributes and
     * appends the helper's element unchanged to the response body.
     */
    public void getSaldosBancoNaReferencia(ServiceContext ctx) throws MGEModelException {
        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Timestamp dtImplant = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
            Element saldosBanco = SaldoBancarioHelpper.getSaldosBancoNaReferencia(codCtaBcoInt, dtImplant);
            ctx.getBodyElement().addContent(saldosBanco);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Runs the real-balance correction inside a Jape session opened before the parameters are
     * parsed. Any failure, including a parse error, goes through throwMGEModelExceptionRollingBack
     * so partial writes in the container transaction are discarded.
     */
    public void corrigirSaldoReal(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Timestamp dtImplant = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
            SaldoBancarioHelpper.corrigirSaldoReal(codCtaBcoInt, dtImplant);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as corrigirSaldoReal, but the helper corrects the bank balance.
     */
    public void corrigirSaldoBanco(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Timestamp dtImplant = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
            SaldoBancarioHelpper.corrigirSaldoBanco(codCtaBcoInt, dtImplant);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same session and rollback pattern as the corrections, applied to the monthly balance
     * adjustment for the account and implantation date.
     */
    public void ajustaMesesSaldoBancario(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Timestamp dtImplant = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
            SaldoBancarioHelpper.ajustaMesesSaldoBancario(codCtaBcoInt, dtImplant);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Needs only the account code, with no date. Unlike the other writing methods, it also returns
     * the helper's result element to the caller, and rolls back on failure.
     */
    public void ajustarFechamentoDoSaldoBanco(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Element resultado = SaldoBancarioHelpper.ajustarFechamentoDoSaldoBanco(codCtaBcoInt);
            ctx.getBodyElement().addContent(resultado);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Marks rollback before converting the exception. If the order were reversed, throwMe would
     * leave the method before setRollbackOnly ran. A null context here would raise a
     * NullPointerException instead of the intended model exception.
     */
    private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Uses a different request shape: a "saldo" child with a required camelCase codCtaBco
     * attribute instead of "param"/CODCTABCOINT. Failures are rethrown without marking rollback,
     * since this path only reads.
     */
    public void getDadosSaldoConta(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldo");
            BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
            ctx.getBodyElement().addContent(SaldoBancarioHelpper.getDadosSaldoConta(codCtaBco));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Only codCtaBco is required here. dtImplantacao is read with the optional getter and passed
     * through to the helper as returned.
     */
    public void getInfoSaldo(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldo");
            BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
            Timestamp dtImplantacao = XMLUtils.getAttributeAsTimestamp(root, "dtImplantacao");
            ctx.getBodyElement().addContent(SaldoBancarioHelpper.getInfoSaldo(codCtaBco, dtImplantacao));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * All four attributes of "saldoHist" are required, so a missing balance or reference date
     * fails before anything is saved. The rollback is done inline rather than through
     * throwMGEModelExceptionRollingBack, with the same order of steps.
     */
    public void salvarSaldos(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldoHist");
            BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
            Timestamp dtRef = XMLUtils.getRequiredAttributeAsTimestamp(root, "referencia");
            BigDecimal saldoReal = XMLUtils.getRequiredAttributeAsBigDecimal(root, "saldoReal");
            BigDecimal saldoBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "saldoBco");
            SaldoBancarioHelpper.salvarSaldos(codCtaBco, dtRef, saldoReal, saldoBco);
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Previews twenty consecutive nosso número values for an account, starting at NOSSONUMINI. If
     * the account configuration fails validaMontaNossoNum, an empty "mensagens" element is
     * returned instead of an error.
     */
    public void testarNossoNumero(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            // The start number arrives as a required string and is converted by BigDecimalUtil, so
            // each later add works on a BigDecimal.
            BigDecimal nossoNumIni = BigDecimalUtil.valueOf(
                    XMLUtils.getRequiredAttributeAsString(criterio, "NOSSONUMINI")
            );
            Element msgs = new Element("mensagens");
            DynamicVO contaVO = null;
            try {
                contaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                        "ContaBancaria",
                        codCtaBcoInt
                );
            } catch (FinderException e) {
                // A missing account is registered under an error code and thrown as an
                // IllegalStateException. The FinderException is attached as its cause so the
                // lookup failure stays in the trace.
                IllegalStateException ile = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03799",
                        new IllegalStateException("Impossível localizar a conta " + codCtaBcoInt)
                );
                ile.initCause(e);
                throw ile;
            }
            ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaVO);
            if (contaHelper.validaMontaNossoNum()) {
                // Inclusive bounds give 20 entries. For example, NOSSONUMINI 100 yields
                // montaNossoNum(100) through montaNossoNum(119), one "mensagem" each, in ascending
                // order.
                for (int i = 0; i <= 19; i++) {
                    Element msg = new Element("mensagem");
                    msg.setText(contaHelper.montaNossoNum(nossoNumIni.add(BigDecimal.valueOf(i))));
                    msgs.addContent(msg);
                }
            }
            ctx.getBodyElement().addContent(msgs);
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Previews twenty digitable lines for consecutive nosso número values. Both
     * validaMontaNossoNum and validaMontaLinhaDigitavel must pass; otherwise the "mensagens"
     * element is empty. All request attributes here use the optional getters.
     */
    public void testarLinhaDigitavel(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            BigDecimal nossoNumIni = BigDecimalUtil.valueOf(XMLUtils.getAttributeAsString(criterio, "NOSSONUMINI"));
            // A missing VLRBOLETO becomes zero rather than null, so the doubleValue() call inside
            // the loop cannot fail on an absent value.
            BigDecimal curValorBoleto = BigDecimalUtil.getValueOrZero(
                    XMLUtils.getAttributeAsBigDecimal(criterio, "VLRBOLETO")
            );
            Timestamp dtVencto = XMLUtils.getAttributeAsTimestamp(criterio, "DTVENCTO");
            DynamicVO contaVO = null;
            try {
                contaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                        "ContaBancaria",
                        codCtaBcoInt
                );
            } catch (FinderException e) {
                // Same not-found handling as testarNossoNumero, registered under its own error
                // code.
                IllegalStateException ile = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03800",
                        new IllegalStateException("Impossível localizar a conta " + codCtaBcoInt)
                );
                ile.initCause(e);
                throw ile;
            }
            ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaVO);
            // One JBoletoBean is reused for every iteration. linhaDigitavelConfigurada fills it
            // and the line is read immediately afterwards, so the read must stay right after each
            // fill or entries would repeat the previous line.
            JBoletoBean jBoletoBean = new JBoletoBean();
            Element msgs = new Element("mensagens");
            if (contaHelper.validaMontaNossoNum() && contaHelper.validaMontaLinhaDigitavel()) {
                // Each pass builds the nosso número for start+i, i from 0 to 19, and passes it
                // with the same value, account and due date. Only the number differs between the
                // 20 lines.
                for (int i = 0; i <= 19; i++) {
                    Element msg = new Element("mensagem");
                    BoletoHelper.linhaDigitavelConfigurada(
                            contaHelper.montaNossoNum(nossoNumIni.add(BigDecimal.valueOf(i))),
                            jBoletoBean,
                            curValorBoleto.doubleValue(),
                            contaVO,
                            dtVencto
                    );
                    // JDOM's setText returns the element itself, so this line sets the text and
                    // appends the element in one call.
                    msgs.addContent(msg.setText(jBoletoBean.getLinhaDigitavel()));
                }
            }
            ctx.getBodyElement().addContent(msgs);
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns a fixed list of nine placeholders for boleto observation text, in the order they are
     * added. No request input is read; the session is opened only around building the response.
     */
    public void getVariaveisObservacao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element variaveisElem = new Element("variaveis");
            // Each call appends one "variavel" with a display name, the expression to substitute
            // and a description. The output order follows the call order.
            adicionaVariavel("DATA DE VENCIMENTO", "&DTVENC", "Data de Vencimento ", variaveisElem);
            adicionaVariavel("CPF / CNPJ", "&CGC_CPF", "CPF/CNPJ do cliente", variaveisElem);
            adicionaVariavel("RAZÃO SOCIAL", "&RAZAOSOCIAL", "Nome do cliente", variaveisElem);
            adicionaVariavel("EMAIL", "&EMAIL", "E-mail do cliente", variaveisElem);
            adicionaVariavel("VALOR ", "&VRBOLETO", "Valor do boleto", variaveisElem);
            adicionaVariavel("MULTA", "&PERCMULTA", "Valor da multa", variaveisElem);
            adicionaVariavel("JUROS", "&TAXADIAATRASO", "Valor do juros diário", variaveisElem);
            adicionaVariavel("DESCONTO", "&VLRDESC", "Valor do desconto", variaveisElem);
            adicionaVariavel("NUMERO DA NOTA", "&NUMNOTA", "Número da Nota", variaveisElem);
            ctx.getBodyElement().addContent(variaveisElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns a fixed list of eleven placeholders for titles and messages. Several expressions
     * (&DTVENC, &CGC_CPF, &RAZAOSOCIAL, &EMAIL, &PERCMULTA, &TAXADIAATRASO, &VLRDESC) also appear
     * in the observation list, here with partner-oriented labels.
     */
    public void getVariaveisTituloMensagem(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element variaveisElem = new Element("variaveis");
            adicionaVariavel("CHAVE PIX", "&CHAVEPIX", "Chave Pix", variaveisElem);
            adicionaVariavel("DATA DE VENCIMENTO", "&DTVENC", "Data de Vencimento ", variaveisElem);
            adicionaVariavel("VALOR APÓS VENCIMENTO", "&QTDDIASVALPIX", "Valor após vencimento", variaveisElem);
            adicionaVariavel("CPF / CNPJ PARC.", "&CGC_CPF", "CPF/CNPJ do parceiro", variaveisElem);
            adicionaVariavel("RAZÃO SOCIAL PARC.", "&RAZAOSOCIAL", "Razao Social do parceiro", variaveisElem);
            adicionaVariavel("EMAIL PARC.", "&EMAIL", "Email do parceiro", variaveisElem);
            adicionaVariavel("VALOR DESDOB.", "&VLRDESDOB", "Valor desdob.", variaveisElem);
            adicionaVariavel("PERC. MULTA", "&PERCMULTA", "Percentual de Multa", variaveisElem);
            adicionaVariavel("PERC. JUROS", "&TAXADIAATRASO", "Percentual de Juros", variaveisElem);
            adicionaVariavel("VALOR ABATIMENTO", "&ABATIMENTO", "Valor do abatimento", variaveisElem);
            adicionaVariavel("VALOR DESCONTO", "&VLRDESC", "Valor do desconto", variaveisElem);
            ctx.getBodyElement().addContent(variaveisElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Looks up an agency name with plain SQL over a JDBC session instead of a Jape session. codAge
     * is bound as a string and codBco as a number, matching the declared parameter types.
     */
    public void getAgencia(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        NativeSql queAgencia = null;
        try {
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queAgencia = new NativeSql(jdbc);
            queAgencia.appendSql("SELECT NOMEAGE");
            queAgencia.appendSql(" FROM ");
            queAgencia.appendSql(" TSIAGE ");
            queAgencia.appendSql(" WHERE CODAGE =:CODAGE ");
            queAgencia.appendSql(" AND CODBCO =:CODBCO ");
            queAgencia.setNamedParameter("CODAGE", XMLUtils.getAttributeAsString(params, "codAge"));
            queAgencia.setNamedParameter("CODBCO", XMLUtils.getAttributeAsBigDecimal(params, "codBco"));
            ResultSet rs = null;
            rs = queAgencia.executeQuery();
            JsonObject jsonObject = new JsonObject();
            // Only the first matching row is used. When no agency matches, the response is an
            // empty JSON object rather than an error.
            if (rs.next()) {
                jsonObject.addProperty("nomeAge", rs.getString("NOMEAGE"));
            }
            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Passes the account code to the helper as the raw string attribute, without numeric
     * conversion, and returns the helper's JSON unchanged.
     */
    public void getUltimoNumeroBoleto(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String codCtabCoint = XMLUtils.getAttributeAsString(params, "codCtabCoint");
            JsonObject ultimoNrBoleto = ContaBancariaHelper.getUltimoNrBoleto(codCtabCoint);
            ctx.setJsonResponse(ultimoNrBoleto);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Writes the API credential settings from "params" onto the bank account record. The JDBC
     * session is opened before the Jape session, and the finally block closes them in the reverse
     * order.
     */
    public void salvaCredencial(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");

            // The property is set on the Jape session before the record is read and updated, so it
            // is in effect for both.
            JapeSession.putProperty("CREDENCIAMENTO", true);

            // The current registration date is read before the update is prepared, so the branch
            // below can keep it instead of overwriting it. If no account is found, it is treated
            // as absent.
            DynamicVO contaVO = contaDAO.findByPK(new Object[] {
                    XMLUtils.getAttributeAsBigDecimal(params, "codcta") });

            Timestamp dataRegistroConta = contaVO != null ? contaVO.asTimestamp("DTREGCONTA") :  null;

            FluidUpdateVO contaNewVO = contaDAO.prepareToUpdateByPK(new Object[] {
                    XMLUtils.getAttributeAsBigDecimal(params, "codcta") });

            contaNewVO.set("IDAPIBANCO", XMLUtils.getAttributeAsBigDecimal(params, "idConta"));
            contaNewVO.set("STATUSAPI", XMLUtils.getAttributeAsString(params, "statusapi"));
            // The boleto type and API type are fixed values written on every call, whatever the
            // request carries.
            contaNewVO.set("TIPOBOLETO", "R");
            contaNewVO.set("TIPOAPIBOLETO", "B");
            contaNewVO.set("VARIACAO", XMLUtils.getAttributeAsBigDecimal(params, "variacao"));
            contaNewVO.set("MODALIDADE", XMLUtils.getAttributeAsBigDecimal(params, "modalidade"));
            contaNewVO.set("CARTEIRA", XMLUtils.getAttributeAsBigDecimal(params, "carteira"));
            contaNewVO.set("CONVENIO", XMLUtils.getAttributeAsBigDecimal(params, "convenio"));
            // REMBCO takes the request's "ultnumbol" value.
            contaNewVO.set("REMBCO", XMLUtils.getAttributeAsBigDecimal(params, "ultnumbol"));
            contaNewVO.set("INDICADORPIX", XMLUtils.getAttributeAsString(params, "indicadorPix"));
            
			// With statusapi "S", an existing DTREGCONTA is kept and only a missing one gets
			// today's date. Any other status records today as DTDESCREDCONTA and clears
			// DTREGCONTA. For example, an account registered earlier keeps its original date when
			// resent with "S". After a call with "N", DTREGCONTA is empty, so the next "S" stamps
			// the current day.
			if ("S".equals(XMLUtils.getAttributeAsString(params, "statusapi"))) {
				// Formatting the current time as dd/MM/yyyy and rebuilding a timestamp from it
				// drops the time of day, so the stored date falls at the start of the day.
				contaNewVO.set("DTREGCONTA", dataRegistroConta != null ? dataRegistroConta :  TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy")));
			} else {
				contaNewVO.set("DTDESCREDCONTA", TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy")));
				contaNewVO.set("DTREGCONTA", null);
			}

			contaNewVO.set("VALORMULTA", XMLUtils.getAttributeAsBigDecimal(params, "valormulta"));
			contaNewVO.set("VALORJUROS", XMLUtils.getAttributeAsBigDecimal(params, "valorjuros"));
			contaNewVO.set("DIASPROTESTO", XMLUtils.getAttributeAsBigDecimal(params, "diasprotesto"));

            // All fields set above are applied in this single update. A failure here or earlier
            // marks the transaction rollback-only before rethrowing.
            contaNewVO.update();
            
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Builds one "variavel" element with nome, expressao and descricao attributes and appends it
     * to the given parent. Callers control the output order through the order of their calls.
     */
    private void adicionaVariavel(String nome, String expressao, String descricao, Element variaveisElem) {
        Element variavelElem = new Element("variavel");
        variavelElem.setAttribute("nome", nome);
        variavelElem.setAttribute("expressao", expressao);
        variavelElem.setAttribute("descricao", descricao);
        variaveisElem.addContent(variavelElem);
    }

    /**
     * Called by the container. The stored context is what the failure paths use for
     * setRollbackOnly.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * The lifecycle callbacks are empty: apart from the context, the bean keeps no state or
     * resources between calls, so there is nothing to save, restore or release.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }
}
