package br.com.meldaria.modelcore.facades;
import br.com.meldaria.modelcore.util.BaseSPBean;
import javax.ejb.SessionBean;

/**
 * Session bean built on BaseSPBean. The part shown produces the closing HTML of the data
 * importer's help page.
 */
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean
{
	// Closing HTML of the help page: "Sim" shows examples of the standard registers,
	// any other value shows examples of the TGFVEI, TCBEMP and TGFCTB tables.
	private String geraHtmlFooter(String padrao) {
	    StringBuilder s = new StringBuilder();

	    // Null-safe because the literal is the receiver: a null or empty padrao falls through to
	    // the table examples instead of throwing. The match ignores case, so "SIM" and "sim" also
	    // select the standard-register examples.
	    if ("Sim".equalsIgnoreCase(padrao)) {

	        // Each example is a semicolon-separated header row, a <br>, and one value row that
	        // lines up with the header field by field. For instance, the cities example has four
	        // names (AD_IDEXTERNO;NOMECID;UF;CODMUNFIS) and four values (12345;UBERLANDIA;47;147).
	        // When adding or removing a column, edit both rows at the same position. The Java
	        // "\r\n" plus indentation inside a <p> renders as a space in the browser, so a row
	        // split across source lines still reads as one line.
	        s.append("  <div class=\"div002\">\r\n" +
	                "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
	                "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     preenchidos, sendo eles de empresas, parceiros e produtos.</p>\r\n" +

	                "\r\n" +
	                "<p></p>\r\n" +
	                "<p></p>\r\n" +
	                "    <p class=\"p002\"></p>\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de cidades</h3>\r\n" +
	                "<div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;NOMECID;UF;CODMUNFIS\r\n" +
	                "<br> \r\n" +
	                "            12345;UBERLANDIA;47;147</p>\r\n" +
	                "\r\n" +
	                "</div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de bairros</h3>\r\n" +
	                "<div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;NOMEBAI\r\n" +
	                "<br>\r\n" +
	                "            2222;LIBERDADE</p>\r\n" +
	                "\r\n" +
	                "</div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de endereços</h3>\r\n" +
	                "<div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;NOMEEND;TIPO\r\n" +
	                "<br>\r\n" +
	                "            1234;das palmeiras;Rua</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de empresas</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;CGC;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;NOMEFANTASIA;RAZAOABREV;RAZAOSOCIAL;EMAIL;\r\n" +
	                "            TELEFONE;INSCESTAD;ID_EXTERNO_CODEND;NUMEND;CEP;SIMPLES;CODREGTRIB\r\n" +
	                "<br>\r\n" +
	                "            36;24753500000162;22;2;\r\n" +
	                "            Exemplo;Exemplo LTDA;Exemplo Sistemas LTDA;exemplo@exemplo.example;34999999999;44455566677;\r\n" +
	                "            31;121;38405000;N;3</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de parceiros</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;ID_EXTERNO_CODEND;NOMEPARC;TIPPESSOA;\r\n" +
	                "            CEP;NUMEND;RAZAOSOCIAL;CGC_CPF;EMAIL;TELEFONE;IDENTINSCESTAD;ATIVO;FORNECEDOR;CLIENTE;OBSERVACOES;\r\n" +
	                "            CPL_ID_EXTERNO_CODBAIENTREGA;CPL_ID_EXTERNO_CODCIDENTREGA;CPL_ID_EXTERNO_CODENDENTREGA;CPL_CEPENTREGA;\r\n" +
	                "            CPL_NUMENTREGA\r\n" +
	                "            <br>\r\n" +
	                "            221292;24687;15555;23441;Loja Modelo;J;38400000;1678;Loja Modelo LTDA;40197471000156;\r\n" +
	                "            modelo@modelo.example;34999999999;00112233445;S;N;S;Importação teste;24687;15555;23441;38400000;1678</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "            \r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de produtos</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODGRUPOPROD;CODVOL;DESCRPROD;UNIDADE;USACODBARRASQTD;REFERENCIA;\r\n" +
	                "            TEMIPICOMPRA;TEMIPIVENDA;MARCA;REFFORN\r\n" +
	                "            <br>\r\n" +
	                "            19921222;7000000;UN;Batata Chips;M;N;912831028;20052000;N;N;Btt;9004502</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n");
	    } else {
	        // Same layout as the other branch: one header row and one value row per table,
	        // separated by <br>. Adjacent semicolons (";;") leave that column empty in the
	        // example, so the value row still has as many fields as the header. Any field added
	        // here must keep the two rows aligned.
	        s.append("  <div class=\"div002\">\r\n" +
	                "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
	                "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     preenchidos, sendo eles das tabelas TGFVEI, TCBEMP e TGFCTB.</p>\r\n" +
	                "\r\n" +
	                "    <p></p>\r\n" +
	                "    <p></p>\r\n" +
	                "    <p class=\"p002\"></p>\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFVEI</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;AFERICAO;ATIVO;CODCID;CODMOTORISTA;CODPARC;CODQUEST;CODVEICULO;COMBUSTIVEL;EMITEEXPED;\r\n" +
	                "            EMPPARC;PESOMAX;PLACA;PROPRIO;RESTRICAO;TIPOAFERICAO;VIATRANSP;ANOFABRIC;ANOMOD;ANTT;CAPPOTCIL;\r\n" +
	                "            CATEGORIA;CHASSIS;CMKG;CODBEM;CODCENCUS;CODEMBARCACAO;CODEMPFOLHA;CODFORMFRETE;CODFUNC;\r\n" +
	                "            CODMARCAMOD;CODPARCPROPANTT;CODPROD;CONDVEI;CONDVIN;COR;CORDENATRAN;CORFAB;DISTEIXOS;ESPECIETIPO;\r\n" +
	                "            ESPVEI;MARCAMODELO;MAXLOTACAO;M3MAX;NOMEEMBARCACAO;NUMMOTOR;POTENCIA;RENAVAM;SERIAL;\r\n" +
	                "            TARA;TIPFORMFRETE;TIPINT;TIPO;TIPOCAR;TIPOCOMBUST;TIPOEMBARCACAO;TIPOPROP;TIPOROD;TIPOVEICULO;\r\n" +
	                "            TIPVEI;VLRDEPRECMENSAL;VLRSEGMENSAL;VOLTAGEM\r\n" +
	                "            <br>\r\n" +
	                "            2212;N;S;5357;0;0;0;3;F;S;P;0;HEX4714;S;0;K;R;2020;2020;TESTE;;;RTDIWHI123123;100;;0;2122;0;;;2150B;;;1;N;BRANCO;\r\n" +
	                "            120;BRANCO;1;CARRO;CARRO;FOX CONNECT;5;100;EMBARCAÇÃO;1245466469892;118;97795555451155;\r\n" +
	                "            AS5D46;10;;1;;;1;;0;;1;10;10;10;110</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "           \r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TCBEMP</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;ACEITARHISTZERO;ACEITARVLRLANC;CODEMP;CODEMPPLACTA;CODINSTRESP;CONTADOR;CRC;DEREX;\r\n" +
	                "            DIFFCONT;DTABERTURA;DTFIMPERCTB;DTINICPERCTB;EMPCONSOLIDA;FORMATRIB;INDADMFUNCLU;INDALIQCSLL;INDAREACOM;INDATIVEXT;\r\n" +
	                "            INDATIVRURAL;INDCAPINF;INDCOMEXP;INDCOPADOMUNDO;INDDOAELEIT;INDECOMTI;INDFIN;INDINOVTEC;INDLUCEXP;INDOLIMPIADAS;\r\n" +
	                "            INDOPEXT;INDOPVINC;INDPADIS;INDPAISAPAIS;INDPARTCOLIG;INDPARTCONS;INDPARTEXT;INDPATVD;INDPGTOEXT;INDPGTOREM;\r\n" +
	                "            INDPJENQUAD;INDPJHAB;INDPOLOAM;INDRECAP;INDRECEXT;INDRECINE;INDRECOPA;INDRECRECEITA;INDREDISEN;INDREICOMP;INDREIDI;\r\n" +
	                "            INDREIF;INDRENDSERV;INDREPENEC;INDREPES;INDREPNBLREDES;INDRESIDUOSSOLID;INDRETAERO;INDRETID;INDROYPAG;INDROYREC;\r\n" +
	                "            INDVENDEXP;INDZONEXP;MASCCTA;NUMLOTESAUT;OPTEXTRTT;OPTPAES;OPTREFIS;PERCRATEIO;SIMBVLRNEG;TIPPERIODO;UTILCENCUS;\r\n" +
	                "            UTILPROJ;APURCSLL;ARQLOGOMARCA;CABDEM;CODCTACTBENCRES;CODEMPORIG;CTAREDAUT;DIGCTA;FORMAAPUR;FORMAAPURI;INDMUDANCPC;\r\n" +
	                "            NROLOTEMNUALFIM;NROLOTEMNUALINI;NROORDEM;NROORDEM_R;NUMDIARIO;PERALTQDCOM;PJSUJEITACSLL;REFERENCIA;TIPATUALSALDOS;\r\n" +
	                "            TIPENT;TIPESCPRE;TPOEMPRESA;UFCRCCONTADOR;ULTPAGDIARIO;USAEMPAUXCTBZ\r\n" +
	                "            <br>\r\n" +
	                "            TCBEMP 01;S;S;53;53;3;TESTE;0;S;N;07/07/2021 00:00:00;12/12/2021 00:00:00;07/07/2021 00:00:00;N;7;N;S;N;S;N;S;N;S;N;S;N;\r\n" +
	                "            S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;1;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;123456;R;S;N;S;0.5;2;B;S;N;D;TESTE;TESTE;0;53;0;\r\n" +
	                "            1;T;T;0;456;123;234;345;567;N;3;01/08/2021;L;03;L;1;MG;456;S</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "            \r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFCTB</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;CENCUSCONST;CODTIPOPER;CTACTBCONST;CODCTACTB;DC;LANCAMENTO;PROJCONST;SEQUENCIA;SINTETIZA;\r\n" +
	                "            TIPDT;CODCENCUS;CODCTACTBTRANS;CODEMP;CODHISTCTB;CODPROJ;CTACTBCONSTTRANS;FORMULA;HISTORICO;TIPCTBZCOMPANY;\r\n" +
	                "            TIPEMPCOMPANY;TIPOEMPORIG\r\n" +
	                "            <br>\r\n" +
	                "            901;S;1000;S;0;C;123;N;4;S;B;010500;0;4;0;R;N;4000;TESTE;E;M;C</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n");
	    }

	    // Shared closing for both branches. Its leading " </div>" closes the div002 container,
	    // which each branch opens and leaves open. Any new branch must likewise open exactly one
	    // div002 and leave it unclosed, or the markup nests wrongly. It also closes body and html,
	    // so this text must come last in the page, after a header that opened them.
	    s
	            .append(" <br>     <h2>Maiores informações</h2>\r\n" +
	                    "        <p>Para mais informações consulte o <span class=\"negrito-sublinhado\">Manual do Sistema</span> na <span class=\"negrito-sublinhado\">Central de Ajuda</span> e os links abaixo:</p>\r\n" +
	                    "    \t\t  <ul>\r\n" +
	                    "    \t\t    <li><a href=\"https://ajuda.exemplo.example/hc/pt-br/articles/5874837664023-Importador-de-dados\">Central de Ajuda do Importador de Dados</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://ajuda.exemplo.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">Central de Ajuda do Dicionário de Dados</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://ajuda.exemplo.example/hc/pt-br/articles/360044603894-DBExplorer\">Central de Ajuda do DBExplorer</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">[Vídeo] Criação da coluna AD_IDEXTERNO</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://docs.google.com/document/d/1CaMV_ALUeHxXker2xe90iV4EC8Ifgdk0-cjNUQoMw6s/edit?usp=sharing\">Dúvidas frequentes</a></li>\r\n" +
	                    "    \t\t  </ul>" +
	                    "<img class=\"img-logo-meldaria\" src=\"https://www.exemplo.example/wp-content/uploads/2021/02/logoexemplo-1.png\"> " +
	                    " </div>\r\n" +
	                    "\r\n" +
	                    "</body>\r\n" +
	                    "</html>");

	    // The result ends right after "</html>", with no trailing line break.
	    return s.toString();
	}
}
