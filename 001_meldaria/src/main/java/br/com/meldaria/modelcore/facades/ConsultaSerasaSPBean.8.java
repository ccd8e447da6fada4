package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jdom.Element;

import meldaria.crypt.Base64;

public class ConsultaSerasaSPBean implements SessionBean {
    /**
     * Set only by buildParametersUrl and read by consultaUrlSerasa to pick the endpoint, so the
     * parameters must be built on the same instance before the query is sent, or the previous
     * setting (production by default) is used.
     */
    private boolean homologacao;

    private Map<String, String> consultaUrlSerasa(String queryUrl) throws Exception {
        StringBuffer body = null;
        BufferedReader reader = null;
        String strURL = null;
        HttpsURLConnection conn = null;
        Map<String, String> resposta = new HashMap<>();

        if (this.homologacao) {
            strURL = "https://mqlinuxext.serasa.com.br/Homologa/consultahttps";
        } else {
            strURL = "https://sitenet43.serasa.com.br/Prod/consultahttps";
        }

        // Force TLS 1.2 while keeping the default certificate validation
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new java.security.SecureRandom());
            // This replaces the default factory for the whole JVM, so every later
            // HttpsURLConnection also uses this context. If the context cannot be created, the
            // error is swallowed and the existing default stays in effect.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }


        DataOutputStream dos = null;
        // The whole fixed-width string becomes the value of form field p. Padding spaces are
        // encoded as '+' and decoded back by the server, so each field keeps its width.
        String encodedParamUrl = URLEncoder.encode(queryUrl, "UTF-8");
        String parametros = "p=" + encodedParamUrl;
        URL url = new URL(strURL);

        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true); // Makes sure we receive response from remote
            conn.setDoOutput(true); // Prepares connection to send request
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.connect();

            dos = new DataOutputStream(conn.getOutputStream()); // Opens connection stream
            dos.writeBytes(parametros);
            dos.flush();

            int statusHttp = conn.getResponseCode();

            // Only status 500 is mapped to this registered error. Other statuses fall through to
            // reading the body.
            if (statusHttp == 500) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03522",
                        new Exception("Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage()));
            }

            body = new StringBuffer();
            // A non-2xx status other than 500 makes getInputStream throw. That lands here and
            // leaves as IllegalStateException, not IOException, so the connectivity handler below
            // never sees it.
            try {
                InputStream inputStream = conn.getInputStream();
                byte[] buf = new byte[1024];
                int length;
                while ((length = inputStream.read(buf)) > 0) {
                    // ISO-8859-1 maps each byte to exactly one char, so decoding each 1024-byte
                    // chunk separately cannot split a character across reads.
                    body.append(new String(buf, 0, length, "ISO-8859-1"));
                }

            } catch (Exception e) {
                throw new IllegalStateException("Falha ao ler resposta do serviço do Serasa. " + "\nURL: " + strURL + "\nErro: " + e.getMessage(), e);
            }

            String urlEnvio = strURL + "|" + parametros;
            // The map always holds exactly one entry. Its key is the Base64 of endpoint plus "|"
            // plus the posted body, so it includes the padded user and password.
            resposta.put(Base64.encodeString(urlEnvio), body != null ? body.toString() : null);
        } catch (IOException ioException) {
            // The message shows only the endpoint. The form body with the credentials is never
            // included.
            String strUrl = url.toString();
            if (strUrl != null && strUrl.indexOf("?") > -1) {
                strUrl = strUrl.substring(0, strUrl.indexOf("?"));
            }
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append("Não foi possível realizar a consulta no Serasa.");
            msgBuf.append("\nProváveis causas:");
            msgBuf.append("\n - O Servidor do Serasa está indisponível");
            msgBuf.append("\n - O Servidor MeldariaW não tem acesso à internet");
            msgBuf.append("\n - A configuração do serviço está incorreta");
            msgBuf.append("\n\nA URL desta tentativa foi: ").append(strUrl);

            Exception friendlyException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03521", new Exception(msgBuf.toString()));
            // Keeps the original IOException as the cause so logs still show the network error
            // behind the user-facing text.
            friendlyException.initCause(ioException);
            throw friendlyException;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (dos != null) {
                dos.close();
            }
        }

        return resposta;
    }

    /**
     * The configuration is stored as Base64-encoded JSON inside the XML element. Returns null when
     * no configuration exists for the resource.
     */
    private JsonObject getConfig(BigDecimal codUsu, String resouceID) throws Exception {
        Element configElem = ConfigUtils.getConfigAsXML(codUsu, resouceID);

        if (configElem != null) {
            String conteudo = Base64.decodeToString(XMLUtils.getContentAsString(configElem));
            return JsonUtils.convertStringToJsonObject(conteudo);
        }
        return null;
    }

    private String buildParametersUrl(EntityFacade dwfEntityFacade, BigDecimal codUsuLogado, String cpfCnpj, String produtoSerasa) throws Exception {
        StringBuffer paramUrl = null;

        // Pega os dados do usuário/senha já computados
        JsonObject globalConf = getConfig(codUsuLogado, "configuracao.serasa.sup");

        if (globalConf == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03523",
                    new Exception("Configuração da consulta não encontrada, é necessário que essa seja feita na tela Configuração Serasa."));
        }
        // Only the exact value "S" selects the homologation endpoint. A missing or any other value
        // means production.
        this.homologacao = "S".equals(JsonUtils.getString(globalConf, "homologacao"));
        String usuario = JsonUtils.getString(globalConf, "usuario");
        String senha = JsonUtils.getString(globalConf, "senha");

        // Pega as configurações defaults, onde contém os códigos utilizados para concatenar nos campos da url de consulta
        JsonObject conf = getConfig(codUsuLogado, "configuracao.serasa");

        // Without a specific "configuracao.serasa" entry, the product options are read from the
        // global configuration.
        if (conf == null) {
            conf = globalConf;
        }

        // Blank or missing user or password is rejected before anything is built or sent.
        if (StringUtils.getEmptyAsNull(usuario) == null || StringUtils.getEmptyAsNull(senha) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03524",
                    new Exception("Usuário/Senha não foram definidos. Verifique na tela Configuração Serasa se os dados foram informados."));
        }

        paramUrl = new StringBuffer();
        // Credentials take the first 24 positions: the user is padded to 8 and the password to 16.
        // For example, user "AB12" occupies "AB12" plus four spaces.
        paramUrl.append(StringUtils.padr(usuario, 8, ' '));
        paramUrl.append(StringUtils.padr(senha, 16, ' '));

        if (isProdutoRelato(produtoSerasa)) {
            JsonObject relato = JsonUtils.getJsonObject(conf, "relato");
            boolean riscoCredEmpSetor = "S".equals(JsonUtils.getString(relato, "riscoCredEmp"));
            boolean riscoCredSetor = "S".equals(JsonUtils.getString(relato, "riscoCredSetor"));
            boolean spcRelato = "S".equals(JsonUtils.getString(relato, "spcRelato"));
            boolean recCredito = "S".equals(JsonUtils.getString(relato, "recCredito"));
            boolean quadroSocial = "S".equals(JsonUtils.getString(relato, "quadroSocial"));
            boolean participacao = "S".equals(JsonUtils.getString(relato, "participacao"));
            boolean endTelAdic = "S".equals(JsonUtils.getString(relato, "endTelAdic"));
            boolean historicoQuadroSocial = "S".equals(JsonUtils.getString(relato, "historicoQuadroSocial"));
            boolean historicoParticipantes = "S".equals(JsonUtils.getString(relato, "historicoParticipantes"));
            boolean rendaEstimada = "S".equals(JsonUtils.getString(relato, "rendaEstimada"));
            boolean spcSocioAdmRelato = "S".equals(JsonUtils.getString(relato, "spcSocioAdmRelato"));
            boolean fatPresumido = "S".equals(JsonUtils.getString(relato, "fatPresumido"));
            boolean gastoEstimado = "S".equals(JsonUtils.getString(relato, "gastoEstimado"));
            boolean relMercado = "S".equals(JsonUtils.getString(relato, "relMercado"));
            boolean limCredPJ = "S".equals(JsonUtils.getString(relato, "limCredPJ"));
            boolean collectionScore = "S".equals(JsonUtils.getString(relato, "collectionScore"));
            boolean sitFiscal = "S".equals(JsonUtils.getString(relato, "sitFiscal"));
            boolean alertaIdent = "S".equals(JsonUtils.getString(relato, "alertaIdent"));
            boolean pagamento = "S".equals(JsonUtils.getString(relato, "pagamento"));
            boolean consDetalhado = "S".equals(JsonUtils.getString(relato, "consDetalhado"));

            // The sector risk option wins. The two options are never both sent, and the combined
            // one is written last in the layout.
            if (riscoCredSetor && riscoCredEmpSetor) {
                riscoCredEmpSetor = false;
            }

            boolean novoQuadroSocial = false;
            // Quadro social code: "1" for quadroSocial alone, "2" for quadroSocial plus
            // participacao, "3" for participacao alone, blank for neither. The novoQuadroSocial
            // flag marks any of the first three.
            String qdSoc = " ";
            if (quadroSocial && participacao) {
                qdSoc = "2";
                novoQuadroSocial = true;
            } else if (quadroSocial) {
                qdSoc = "1";
                novoQuadroSocial = true;
            } else if (participacao) {
                qdSoc = "3";
                novoQuadroSocial = true;
            }

            // Campos do layout IP20/RELA em posições fixas
            paramUrl.append("IP20");
            paramUrl.append("RELA");
            paramUrl.append("N");
            paramUrl.append("2");
            paramUrl.append(StringUtils.padl(" ", 8));
            // Only the first 8 characters of cpfCnpj are sent, left-padded with zeros to 9. For
            // example, "12345678000199" gives "012345678". Input shorter than 8 characters makes
            // substring throw.
            paramUrl.append(StringUtils.padl(cpfCnpj.substring(0, 8), 9, '0'));
            paramUrl.append("2");
            paramUrl.append("2");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append(StringUtils.padl(qdSoc, 1));
            paramUrl.append("3");
            paramUrl.append("3");
            paramUrl.append(StringUtils.padl(recCredito ? "E" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 68));
            paramUrl.append(StringUtils.padl(recCredito ? "CK50" : " ", 4));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 3));
            paramUrl.append(StringUtils.padl(" ", 20));
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append(StringUtils.padl(" ", 9));
            paramUrl.append(StringUtils.padl("N", 1));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append(StringUtils.padl(" ", 9));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append(StringUtils.padl(" ", 32));
            paramUrl.append(StringUtils.padl(" ", 8));
            paramUrl.append(StringUtils.padl(" ", 100));
            // This position gets "S" only when alertaIdent is off. When it is on, the three alert
            // fields further down carry the codes instead.
            paramUrl.append(StringUtils.padl(!alertaIdent ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 20));
            paramUrl.append(StringUtils.padl(fatPresumido ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl("S", 1));
            // Unlike its neighbours, this field is sent as "N" rather than blank when the option
            // is off.
            paramUrl.append(limCredPJ ? "S" : "N");
            paramUrl.append(StringUtils.padl(collectionScore ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 25));
            paramUrl.append(StringUtils.padl(" ", 6));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 9));
            paramUrl.append(StringUtils.padl(consDetalhado ? "H" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(rendaEstimada ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(historicoQuadroSocial ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(historicoParticipantes ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl("N", 1));
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(fatPresumido ? "CFP3" : " ", 4));
            paramUrl.append(StringUtils.padl(novoQuadroSocial ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(relMercado ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "CRES" : " ", 4));
            paramUrl.append(StringUtils.padl(gastoEstimado ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(gastoEstimado ? "CGEJ" : " ", 4));
            paramUrl.append(StringUtils.padl(alertaIdent ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(alertaIdent ? "CRA5" : " ", 4));
            paramUrl.append(StringUtils.padl(alertaIdent ? "NRI3" : " ", 4));
            paramUrl.append(StringUtils.padl("S", 1));
            paramUrl.append(StringUtils.padl(" ", 17));
            paramUrl.append(StringUtils.padl("N", 1));
            paramUrl.append(StringUtils.padl(endTelAdic ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(sitFiscal ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(pagamento ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(pagamento ? "CIPJ" : " ", 4));
            paramUrl.append(StringUtils.padl(spcSocioAdmRelato ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(riscoCredEmpSetor ? "S" : " ", 1));
        } else {
            JsonObject bureau = JsonUtils.getJsonObject(conf, "bureau");

            // Unlike the relato flags, these are "S" whenever getString returns a non-null value,
            // whatever that value is. Only a null result gives "N".
            String resuGrafia = JsonUtils.getString(bureau, "resuGrafia") == null ? "N" : "S";
            String regConsulta = JsonUtils.getString(bureau, "regConsulta") == null ? "N" : "S";
            String partSocietaria = JsonUtils.getString(bureau, "partSocietaria") == null ? "N" : "S";
            String resumoAnotacoes = JsonUtils.getString(bureau, "resumoAnotacoes") == null ? "N" : "S";
            String pendPagamento = JsonUtils.getString(bureau, "pendPagamento") == null ? "N" : "S";
            String dividaVencida = JsonUtils.getString(bureau, "dividaVencida") == null ? "N" : "S";
            String chequeSemFundo = JsonUtils.getString(bureau, "chequeSemFundo") == null ? "N" : "S";
            String chequeSustado = JsonUtils.getString(bureau, "chequeSustado") == null ? "N" : "S";
            String protestos = JsonUtils.getString(bureau, "protestos") == null ? "N" : "S";
            String acoesJudiciais = JsonUtils.getString(bureau, "acoesJudiciais") == null ? "N" : "S";
            String falencia = JsonUtils.getString(bureau, "falencia") == null ? "N" : "S";
            String referencias = JsonUtils.getString(bureau, "referencias") == null ? "N" : "S";
            String docRoubFurtExtra = JsonUtils.getString(bureau, "docRoubFurtExtra") == null ? "N" : "S";
            String habPagamento = JsonUtils.getString(bureau, "habPagamento") == null ? "N" : "S";
            String histPagamento = JsonUtils.getString(bureau, "histPagamento") == null ? "N" : "S";
            String identPessoal = JsonUtils.getString(bureau, "identPessoal") == null ? "N" : "S";
            String profissionais = JsonUtils.getString(bureau, "profissionais") == null ? "N" : "S";
            String patrimonio = JsonUtils.getString(bureau, "patrimonio") == null ? "N" : "S";
            String outrasAtividades = JsonUtils.getString(bureau, "outrasAtividades") == null ? "N" : "S";

            // Campos do layout B49C em posições fixas
            paramUrl.append("B49C");
            paramUrl.append(StringUtils.padl(" ", 6));
            // The full document is left-padded with zeros to 15. For example, "12345678901" gives
            // "000012345678901" and type "F". Any length other than 11, including formatted input,
            // is sent as "J".
            paramUrl.append(StringUtils.padl(cpfCnpj, 15, '0'));
            paramUrl.append(cpfCnpj.length() == 11 ? "F" : "J");
            paramUrl.append(StringUtils.padr("C", 6));
            paramUrl.append("FI");
            paramUrl.append("0000000");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append("N");
            paramUrl.append("99");
            paramUrl.append("N");
            paramUrl.append("INI");
            paramUrl.append("A");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 42));
            paramUrl.append(StringUtils.padl(" ", 2));
            paramUrl.append("P");
            paramUrl.append(StringUtils.padl(" ", 7));
            paramUrl.append(" ");
            paramUrl.append(StringUtils.padl(" ", 10));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append("S");
            paramUrl.append(StringUtils.padl(" ", 8));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append("1");
            paramUrl.append(StringUtils.padl(" ", 259));
            paramUrl.append("P006");
            paramUrl.append(resuGrafia);
            paramUrl.append("N");
            paramUrl.append("S");
            paramUrl.append(regConsulta);
            paramUrl.append(partSocietaria);
            paramUrl.append("00");
            paramUrl.append("99");
            paramUrl.append(resumoAnotacoes);
            paramUrl.append(pendPagamento);
            paramUrl.append(dividaVencida);
            paramUrl.append(chequeSemFundo);
            paramUrl.append(chequeSustado);
            paramUrl.append(protestos);
            paramUrl.append(acoesJudiciais);
            paramUrl.append(falencia);
            paramUrl.append(" ");
            paramUrl.append("N");
            paramUrl.append("N");
            paramUrl.append("N");
            paramUrl.append(referencias);
            // When the option is present this field carries "T" rather than "S". Otherwise it
            // carries "N".
            paramUrl.append(docRoubFurtExtra == "S" ? "T" : docRoubFurtExtra);
            paramUrl.append(StringUtils.padl(" ", 88));
            paramUrl.append("P007");
            paramUrl.append("S");
            paramUrl.append(habPagamento);
            paramUrl.append(histPagamento);
            paramUrl.append(identPessoal);
            paramUrl.append(profissionais);
            paramUrl.append(patrimonio);
            paramUrl.append(outrasAtividades);
            paramUrl.append("N");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 102));
            paramUrl.append("T999");
        }

        return paramUrl != null ? paramUrl.toString() : null;
    }
}
