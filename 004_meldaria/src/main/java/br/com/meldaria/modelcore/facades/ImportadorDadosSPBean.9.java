package br.com.meldaria.modelcore.facades;
import br.com.meldaria.modelcore.util.BaseSPBean;
import javax.ejb.SessionBean;

/**
 * Session bean for the data importer. The method shown builds the readme HTML that goes with
 * downloaded templates.
 */
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Builds the start of the readme HTML for the data importer. The section on
	 * relationships between tables depends on whether the template follows the
	 * importer standard ("Sim").
	 */
	private String geraHtmlHeader(String padraoImportador) {
		
		// Fragments are appended in display order. The sections are separated by s002 divs, which
		// are opened and closed across fragment boundaries rather than within single strings.
		StringBuilder builder = new StringBuilder();
		// The stylesheet defines the classes that the fragments below use, such as s001, s002,
		// italico, negrito, negrito-sublinhado, margem30 and center-img. Renaming a class here
		// means renaming it in every class attribute that uses it. Within the p rule, the later
		// font-family declaration overrides the earlier one under normal CSS cascade rules.
		// Embedded line breaks are only layout in the generated source and do not change how the
		// page renders.
		builder.append("<!DOCTYPE html> \r\n" + 
				"<html>\r\n" + 
				"<head>\r\n" + 
				"    <link href='https://fonts.googleapis.com/css?family=Roboto' rel='stylesheet'>\r\n" + 
				"<style>\r\n" + 
				"\r\n" + 
				"    .div001 {\r\n" + 
				"        margin-left: 250px;\r\n" + 
				"     margin-bottom: 30px;\r\n" + 
				"     text-align: justify;\r\n" + 
				"        width: 70%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .div003 {\r\n" + 
				"        margin-left: 100px;\r\n" + 
				"        margin-bottom: 30px;\r\n" + 
				"  text-align: justify;\r\n" + 
				"     width: 80%;\r\n" + 
				"        margin-top: 30px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .div002 {\r\n" + 
				"        margin-left: auto;\r\n" + 
				"        margin-right: auto;\r\n" + 
				"  text-align: justify;\r\n" + 
				"     width: 80%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .img-logo {\r\n" + 
				"        height: 300px;\r\n" + 
				"  width: 80%;\r\n" + 
				"     margin-left: 150px;\r\n" + 
				"        margin-top: 5%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .img-logo-meldaria {\r\n" + 
				"        height: 50;\r\n" + 
				"        width: 200px;\r\n" + 
				"        margin-left: 150px;\r\n" + 
				"        margin-top: 10%;\r\n" + 
				"        float: right;\r\n" + 
				"        margin-bottom: 10%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .s001 {\r\n" + 
				"     text-align: center;\r\n" + 
				"        margin-bottom: 50px;\r\n" + 
				"        color: #66cc66;\r\n" + 
				"        font-family: 'Roboto';\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .s002 {\r\n" + 
				"     text-align: left;\r\n" + 
				"        margin-bottom: 20px;\r\n" + 
				"        margin-left: auto;\r\n" + 
				"        margin-right: auto;\r\n" + 
				"     text-align: justify;\r\n" + 
				"        line-height: 1.5;\r\n" + 
				"     width: 80%;\r\n" + 
				"        font-family: 'Roboto';" + 
				"        font-size: 18px;" + 
				"        color: #2e3c50;" + 
				"}\r\n" + 
				"\r\n" + 
				"    .center-table {\r\n" + 
				"         margin-left: auto;\r\n" + 
				"         margin-right: auto;\r\n" + 
				"         margin-bottom: 50px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    h2,h1,h3,h4 {\r\n" + 
				"        font-family: 'Roboto';\r\n" + 
				"        color: #66cc66;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    p {\r\n" + 
				"     font-family: arial, sans-serif;\r\n" + 
				"     font-size: 18px;\r\n" + 
				"        text-align: justify;\r\n" + 
				"        text-indent: 50px;\r\n" + 
				"        line-height: 1.5;\r\n" + 
				"        color: #2e3c50;\r\n" + 
				"        font-family: 'Roboto';" + 
				"}\r\n" + 
				"\r\n" + 
				"    li {\r\n" + 
				"     font-family: arial, sans-serif;\r\n" + 
				"        font-size: 18px;\r\n" + 
				"        text-align: justify;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .p001 {\r\n" + 
				"        font-family: arial, sans-serif;\r\n" + 
				"        font-size: 18px;\r\n" + 
				"        font-style: italic;  \r\n" + 
				"        text-align: justify;\r\n" + 
				"        text-indent: 0px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .p002 {\r\n" + 
				"        margin-bottom: 50px;\r\n" + 
				"        text-align: justify;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    table {\r\n" + 
				"        font-family: arial, sans-serif;\r\n" + 
				"        border-collapse: collapse;\r\n" + 
				"     width: 80%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    td, th {\r\n" + 
				"        border: 1px solid #0c0c0c;\r\n" + 
				"        text-align: left;\r\n" + 
				"        padding: 8px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .th-center {\r\n" + 
				"        border: 1px solid #0c0c0c;\r\n" + 
				"        text-align: center;\r\n" + 
				"        padding: 8px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    tr:nth-child(even) {\r\n" + 
				"        background-color:#f2f0ef;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .tr-white{\r\n" + 
				"        background-color: rgb(134, 45, 45);\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    div.scrollmenu {\r\n" + 
				"        background-color:#f2f0ef;\r\n" + 
				"        overflow: auto;\r\n" + 
				"        white-space: nowrap;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				".center-img {\r\n" + 
				"  display: block;\r\n" + 
				"  margin-left: auto;\r\n" + 
				"  margin-right: auto;\r\n" + 
				"  width: 95%;\r\n" + 
				"}\r\n" + 
				"    div.scrollmenu p {\r\n" + 
				"        display: inline-block;\r\n" + 
				"        color: #2b2727;\r\n" + 
				"        text-align: left;\r\n" + 
				"        padding: 14px;\r\n" + 
				"        text-decoration: none;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    div.scrollmenu a:hover {\r\n" + 
				"        background-color: #777;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .verde {\r\n" + 
				"        color:#66cc66;\r\n" +
				"    font-weight: bold;\r\n" +
				"}\r\n" + 
				"\r\n" + 
				"    .negrito {\r\n" + 
				"        font-weight: bold;\r\n" + 
				"}\r\n" +
				"\r\n" + 
				"    .italico {\r\n" + 
				"        font-style: italic; \r\n" +
				"}\r\n" +
				"    .negrito-sublinhado {\r\n" + 
				"        font-weight: bold;\r\n" +
				"        text-decoration: underline;\r\n" +
				"}\r\n" +
				"    .margem30 {\r\n" + 
				"        margin-bottom: 30px;\r\n" + 
				"}\r\n" +
				"    .margem-left-150 {\r\n" + 
				"        margin-left: 150px;\r\n" + 
				"}\r\n" +
				"    .margem-left-100 {\r\n" +
				"        margin-left: 100px;\r\n" +
				"}\r\n" +
				"\r\n" + 
				"    .justo {\r\n" +
				"        text-align: justify;\r\n" + 
				"}\r\n" +
				"    .centralizado {\r\n" +
				"        text-align: center;\r\n"+
				"}\r\n" +
				"</style>\r\n" + 
				"</head>\r\n" + 
				"<body>\r\n" + 
				"\r\n" + 
				"    <img class=\"img-logo\" src=\"http://www.nexora.example/files-extras/lps/ind-manual/Topobanner.png\">\r\n" + 
				"\r\n" + 
				"    <div class=\"s001\">\r\n" + 
				"        <h2>Importador de Dados</h2>\r\n" + 
				"</div>");
		// The introduction is the same for every template, whatever padraoImportador holds.
		builder.append("<div class=\"s002\"> \r\n" + 
				"\r\n" + 
				"        <h2>Introdução</h2>\r\n" + 
				"\r\n" + 
				"        <p>Este documento tem por finalidade orientar quanto às regras e forma de preenchimento \r\n" + 
				"        das colunas dos <span class=\"italico\">templates</span> \r\n" + 
				"        disponíveis para serem baixados e importados no Importador de Dados.\r\n" + 
				"</p>\r\n" + 
				"        \r\n" + 
				"</div>");
		// This opens the s002 div that holds the rest of the shared text and then the
		// branch-specific sections. Whichever branch runs, one s002 div must still be open when
		// the closing fragment near the end is appended.
		builder.append("<div class=\"s002\">\r\n");
		
		// This explains both the "Sim" and "Não" standards, so it is emitted unconditionally
		// before the branch. The wording must stay consistent with the "Padrão" column values that
		// the branch below tests.
		builder.append("\r\n" + 
				"        <h2>Padrão Importador</h2>\r\n" + 
				"\r\n" +
				"        <p>Os <span class=\"italico\">templates</span> disponíveis estão categorizados por dois padrões \r\n" + 
				"           de importação: Os que seguem do importador e os que não seguem. \r\n" + 
				"           Esta indicação está disponível na coluna \"Padrão\" da aba \"Baixar <span class=\"italico\">Templates</span>\" do \r\n" + 
				"           Importador de Dados.</p>\r\n" + 
				"\r\n" + 
				"        <p>Desta forma, os <span class=\"italico\">templates</span> que possuírem a informação \"Sim\", nesta coluna, seguem \r\n" + 
				"           o padrão do importador; já os <span class=\"italico\">templates</span> que possuírem a informação \"Não\", não \r\n" + 
				"           utilizam do padrão. Esta indicação deve ser observada, e seguida, para o correto \r\n" + 
				"           preenchimento dos <span class=\"italico\">templates</span>, e para o bom comportamento da importação de \r\n" + 
				"           dados em si.</p>\r\n" + 
				"\r\n" + 
				"        <p>A seguir estão as diferenças entre os dois tipos de padrão.</p>\r\n" + 
				"\r\n" + 
				"        <h3><span class=\"italico\">Templates</span> que seguem o padrão do importador</h3>\r\n" + 
				"\r\n" + 
				"        <p>Os <span class=\"italico\">templates</span> que seguem o padrão possuem tratativas específicas que \r\n" + 
				"           possibilitam, ao usuário, escolher entre importar <span class=\"italico\">templates</span> contendo apenas as colunas \r\n" + 
				"           essenciais, ou todas as colunas de um determinado cadastro ou movimentação.</p>\r\n" + 
				"\r\n" + 
				"        <p>Além desta, existem tratativas específicas para otimizar o preenchimento dos \r\n" + 
				"           <span class=\"italico\">templates</span> e a importação em si, no que tange o relacionamento de dados através das \r\n" + 
				"           colunas iniciadas com o prefixo  \"ID_EXTERNO_+[nome da coluna]\".</p>\r\n" + 
				"\r\n" + 
				"        <h3><span class=\"italico\">Templates</span> que NÃO seguem o padrão do importador</h3>\r\n" + 
				"\r\n" + 
				"        <p>Os <span class=\"italico\">templates</span> que NÃO seguem o padrão, não possuem as tratativas \r\n" + 
				"           específicas mencionadas para os <span class=\"italico\">templates</span> que seguem o padrão.</p>\r\n" + 
				"\r\n" + 
				"        <p>Estes <span class=\"italico\">templates</span> possuem apenas o \".csv\" contendo todas as colunas presentes na \r\n" + 
				"           respectiva tabela. Além disso, as tratativas para relacionamento de dados, que são as \r\n" + 
				"           colunas iniciadas com o prefixo \"ID_EXTERNO_+[nome da coluna]\", não estão disponíveis \r\n" + 
				"           para <span class=\"italico\">templates</span> que não possuem o padrão do importador.</p>\r\n" + 
				"\r\n" + 
				"        <p>Acesse o manual do Importador de Dados <a href=\"https://ajuda.nexora.example/hc/pt-br/articles/5874837664023-Importador-de-dados\">clicando aqui</a> para consultar mais detalhes.</p>\r\n" + 
				"\r\n");		
		
		// The comparison ignores case, so "sim" and "SIM" also select this branch. Calling
		// equalsIgnoreCase on the literal means a null padraoImportador does not throw. Null,
		// "Não" and any other value fall through to the else branch.
		if ("Sim".equalsIgnoreCase(padraoImportador)) { 
			// Only templates that follow the importer standard get the ID_EXTERNO linking text,
			// the entity/template-type explanation and the Busca CEP section. The else branch
			// carries none of these.
			builder.append("\r\n" + 
					"        <h2 class=\"margem30\">Relacionamento entre tabelas</h2>\r\n" + 
					"        <p>Caso o arquivo \".csv\" possua colunas que fazem referência a dados de outras tabelas, a seguir estão apresentadas \r\n" + 
					"           as formas disponíveis para uma correta importação dos arquivos.</p>\r\n" + 
					"\r\n");
			
			// This fragment ends with "</div>", which closes the s002 div opened earlier. That is
			// why the next two fragments each open their own s002 div. Removing this closing tag
			// without also removing the following opening tag leaves the divs unbalanced.
			builder.append("        <h3>Coluna \"AD_IDEXTERNO\"</h3>\r\n" + 
					"\r\n" + 
					"        <p>Quando os registros do <span class=\"italico\">template</span> a ser importado \r\n" + 
					"        servirem de referência para relacionamento de dados \r\n" + 
					"        com registros de outros <span class=\"italico\">templates</span>, será necessário criar a coluna \"AD_IDEXTERNO\" \r\n" + 
					"        no dicionário de dados do Nexora ERP, bem como o seu índice no banco de dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Além disso, será necessário adicionar a coluna \"AD_IDEXTERNO\" aos arquivos \".csv\" quando os registros \r\n" + 
					"        dos <span class=\"italico\">templates</span> a serem importados servirem de referência para relacionamento de dados \r\n" + 
					"        com registros de outros <span class=\"italico\">templates</span>. A coluna deve ser criada de acordo com a imagem a seguir:</p>\r\n" + 
					"\r\n" +
					"     <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/1500011197562/mceclip2.png\">\r\n" +
					"\r\n" +
					"        <p>A coluna \"AD_IDEXTERNO\" também será utilizada como chave para verificar se um \r\n" + 
					"        registro que será importado para uma determinada tabela já existe na base. Os registros já \r\n" + 
					"        existentes serão atualizados de acordo com os dados informados no <span class=\"italico\">template</span> \".csv\", caso \r\n" + 
					"        a opção \"Atualizar os registros\" tenha sido selecionada para a pergunta \"Deseja atualizar \r\n" + 
					"        os registros existentes?\" na aba \"Importar Dados\" do Importador de Dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Caso a opção \"Não atualizar\" tenha sido selecionada, os registros que possuírem o \r\n" + 
					"        valor da coluna \"AD_IDEXTERNO\", coincidente com algum valor na coluna de mesmo \r\n" + 
					"        nome no \".csv\", serão ignorados na importação e os dados já existentes na base serão \r\n" + 
					"        mantidos.</p>\r\n" + 
					"\r\n" + 
					"        <p>Esta coluna deve ser utilizada para preenchimento dos <span class=\"italico\">ID's</span> de cada um dos registros que serão importados \r\n" + 
					"        de acordo com o sistema legado. Estes <span class=\"italico\">ID's</span> serão a referência para a realização dos vínculos existentes \r\n" + 
					"        entre os cadastros e movimentações a serem importados, por isso devem ser corretamente preenchidos \r\n" +
					"        quando forem utilizados, caso contrário os vínculos não serão realizados e irão acarretar em \r\n" +
					"        problemas durante a importação ou inconsistências nos dados importados.</p>\r\n" + 
					"\r\n" + 
					"        <p><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">Clique aqui</a> para visualizar um vídeo com o procedimento de criação da coluna \"AD_IDEXTERNO\".</p>\r\n" + 
					"\r\n" + 
					"        <p>Conforme mencionado neste documento, é recomendável criar também um índice \r\n" + 
					"        para as colunas \"AD_IDEXTERNO\". Este índice, ao ser criado, irá contribuir, \r\n" +
					"        consideravelmente para uma melhor performance da importação, reduzindo o tempo \r\n" +
					"        necessário para consulta de dados relacionados aos registros que serão processados.</p>\r\n" + 
					"\r\n" +
					"        <p>Abaixo, você poderá visualizar uma imagem com um exemplo de criação de índice \r\n" +
					"        para a coluna \"AD_IDEXTERNO\" na tabela \"TGFPAR\": </p>\r\n" + 
					"\r\n" +
					"     <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/4410942854039/imagem.png\">\r\n" +
					"\r\n" +
					"        <p>Para mais informações sobre a criação de índice para a coluna \"AD_IDEXTERNO\", \r\n" +
					"        você pode consultar também um post na Comunidade Nexora, <a href=\"https://comunidade.nexora.example/t/dica-ja-criou-seu-indice-para-melhorar-a-performance-do-legacy-generico/1210\">clicando aqui</a>.</p>\r\n" +
					"\r\n" +
					"        <p>Para maiores informações sobre a criação de colunas no dicionário de \r\n" +
					"        dados <a href=\"https://ajuda.nexora.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">clique aqui</a> \r\n" +
					"        para acessar a <span class=\"negrito-sublinhado\">Central de Ajuda</span> do Nexora ERP.</p>\r\n" +
					"\r\n" +
					"    </div>");
			
			// This block is self-contained: it opens and closes its own s002 div. It can be moved
			// or dropped without affecting the div count.
			builder.append("<div class=\"s002\">\r\n" + 
					"\r\n" + 
					"        <h3>Colunas iniciadas com \"ID_EXTERNO\"</h3>\r\n" + 
					"\r\n" + 
					"        <p>Os <span class=\"italico\">templates</span> que possuírem colunas iniciadas com o prefixo  \"ID_EXTERNO_+[nome da coluna]\" \r\n" + 
					"        fazem referência a coluna \"AD_IDEXTERNO\" de outros <span class=\"italico\">templates</span> de tabela, por isso devem ser \r\n" + 
					"        preenchidos com o valor do \"AD_IDEXTERNO\" correspondente ao registro no qual deve ser realizado o vínculo.</p>\r\n" + 
					"\r\n" + 
					"        <p>Um exemplo para esta situação é o <span class=\"italico\">template</span> de empresas, que se relaciona \r\n" + 
					"        com os <span class=\"italico\">templates</span> de bairro,\r\n" + 
					"        cidade e endereço. Desta forma as colunas \"ID_EXTERNO_CODBAI\", \"ID_EXTERNO_CODCID\" e \"ID_EXTERNO_CODEND\" \r\n" + 
					"        do <span class=\"italico\">template</span> de empresas deve ser preenchido com os respectivos valores dos \r\n" + 
					"        registros na coluna \"AD_IDEXTERNO\" \r\n" + 
					"        dos <span class=\"italico\">templates</span> correspondentes.</p>\r\n" + 
					"\r\n" +
					"        <p>Caso seja necessário, é possível referenciar registros em um <span class=\"italico\">template</span> utilizando, \r\n" +
					"        como dado para o vínculo,\r\n" +
					"        o código do Nexora ERP. Para isso é necessário que a coluna iniciada com \"ID_EXTERNO_\", que não será \r\n" +
					"        utilizada, seja removida do arquivo \".csv\"; em seu lugar deverá ser inserida a coluna (com o mesmo nome \r\n" +
					"        no banco de dados) correspondente ao dado a ser vinculado, bastando preenchê-la com o código do Nexora ERP \r\n" +
					"        do registro em questão.</p>\r\n" +
					"\r\n" +
					"        <p>Utilizando novamente o <span class=\"italico\">template</span> de empresas para exemplificar essa situação, \r\n" +
					"        caso seja necessário \r\n" +
					"        utilizar o código de bairro, cidade e endereço do Nexora ERP ao invés dos <span class=\"italico\">ID's</span> externos \r\n" +
					"        nos <span class=\"italico\">templates</span> \r\n" +
					"        correspondentes, basta remover as colunas \"ID_EXTERNO_CODBAI\", \"ID_EXTERNO_CODCID\" e \"ID_EXTERNO_CODEND\" \r\n" +
					"        do arquivo \".csv\", adicionar as colunas \"CODBAI\", \"CODCID\" e \"CODEND\", e preencher as mesmas com os \r\n" +
					"        respectivos códigos de registros que serão utilizados para realizar os vínculos.</p>\r\n" +
					"\r\n" +
					"    </div>\r\n");
			
			// This opens an s002 div that stays open deliberately. The shared tail of the method
			// closes it, mirroring the else branch, where the div opened before the branch is
			// still open. Adding a closing tag here would make the final "</div>" close an element
			// that is no longer open.
			builder.append("<div class=\"s002\">\r\n" + 
					"\r\n" + 
					"        <h2>Tipos de <span class=\"italico\">Templates</span></h2>\r\n" + 
					"        <p>Todos os arquivos baixados serão salvos com a extensão \".zip\" por contemplarem, \r\n" + 
					"        pelo menos, um arquivo \".csv\" separados por \";\" e um \"leia-me.html\". Vale destacar que dependendo \r\n" + 
					"        do tipo de <span class=\"italico\">template</span> selecionado haverá mais de um arquivo \".csv\", como veremos a seguir:</p>\r\n" + 
					"\r\n" + 
					"\r\n" + 
					"        <h3><span class=\"italico\">Templates</span> de tabelas</h3>\r\n" + 
					"        <p><span class=\"italico\">Templates</span> de tabelas são os arquivos \".zip\" compostos por um arquivo \".csv\" que \r\n" + 
					"        contém as colunas a serem preenchidas e um arquivo \".html\" com as \r\n" + 
					"        instruções para o preenchimento.</p>\r\n" + 
					"\r\n" + 
					"        <h3><span class=\"italico\">Templates</span> de entidades</h3>\r\n" + 
					"        <p><span class=\"italico\">Templates</span> de entidades são arquivos \".zip\" compostos  pelos arquivos \".csv\" \r\n" + 
					"        de um grupo de tabelas que compõem a entidade selecionada e o arquivo \".html\" \r\n" + 
					"        com as instruções para o preenchimento de cada um dos arquivos.</p>\r\n" + 
					"\r\n" + 
					"\r\n" + 
					"        <h3>Colunas dos <span class=\"italico\">templates</span></h3>\r\n" + 
					"        <p>No momento de baixar os <span class=\"italico\">templates</span>, o Importador de Dados oferece \r\n" + 
					"        duas opções de <span class=\"italico\">download</span> tanto para \r\n" + 
					"        <span class=\"italico\">templates</span> de tabela, quanto \r\n" + 
					"        para os <span class=\"italico\">templates</span> de entidades. São elas:</p>\r\n" + 
					"         \r\n" + 
					"        <h4><span class=\"italico\">Template</span> apenas com as colunas essenciais</h4>\r\n" + 
					"        <p>O arquivo \".zip\" baixado irá conter um arquivo leia-me \".html\" e o(s) \r\n" + 
					"        <span class=\"italico\">template(s)</span> \".csv\" com as colunas essenciais da tabela ou entidade selecionada.</p>\r\n" + 
					"         \r\n" + 
					"        <h4><span class=\"italico\">Template</span> com todas as colunas</h4>\r\n" + 
					"        <p>O arquivo \".zip\" irá conter um arquivo leia-me \".html\" e o(s) \r\n" + 
					"        <span class=\"italico\">template(s)</span> \".csv\" com todas as colunas da tabela ou entidade selecionada.</p>\r\n" + 
					"\r\n" + 
					"        <h2>Busca CEP</h2>\r\n" + 
					"        <p>A fim de se gerar ganho no processo de preenchimento e importação de dados, \r\n" + 
					"        os <span class=\"italico\">templates</span> marcados como \"Padrão\" poderão utilizar o serviço de Busca CEP para o preenchimento automático de dados de Endereço, Cidade e Bairro.</p>\r\n" + 
					"\r\n" + 
					"        <p>Através desta funcionalidade, as colunas referentes a endereço, bairro e cidade deixam de ser essenciais.</p>\r\n" + 
					"\r\n" + 
					"        <p>Assim, antes de realizar a importação, selecione primeiramente, qual regra abaixo será considerada para realizar a importação de endereço: <span class=\"negrito\">Como deseja realizar a importação de Endereço?</span></p>\r\n" + 
					"\r\n" + 
					"        <span class=\"negrito\">Utilizar Correios priorizando a planilha:</span>\r\n" + 
					"        O Importador de Dados utilizará dos dados preenchidos na planilha de importação. Caso não encontre, e o CEP esteja preenchido, irá aplicar o serviço Busca CEP do Correios.\r\n" + 
					"\r\n" + 
					" <br>        <span class=\"negrito\">Utilizar os Correios priorizando os Correios:</span>\r\n" + 
					"        O Importador de Dados aplicará o serviço Busca CEP dos Correios. Sempre que o serviço de Busca CEP dos Correios retornar informação, a mesma será utilizada.\r\n" + 
					"\r\n" + 
					" <br>        <span class=\"negrito\">Utilizar somente planilha:</span>\r\n" + 
					"         O Importador de Dados não utilizará do serviço Busca CEP dos Correios, realizando a importação conforme dados da planilha.\r\n" + 
					"\r\n");
			
		} else { 
			
			// In this branch the s002 div opened before the branch is never closed. Both fragments
			// stay inside it, and the closing fragment at the end balances it. Here relationships
			// are described only through the ERP codes, because the ID_EXTERNO columns are not
			// offered to templates outside the standard.
			builder.append("\r\n" + 
					"        <h2 class=\"margem30\">Relacionamento entre tabelas</h2>\r\n" + 
					"        <p>Caso o arquivo \".csv\" possua colunas que fazem referência a dados de outras \r\n" + 
					"           tabelas, estes dados relacionados devem ser verificados e corretamente preenchidos no \r\n" + 
					"           arquivo para evitar erros na importação ou problemas no relacionamento de dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Para relacionar dados utilizando o código do Nexora ERP, é necessário que as \r\n" + 
					"           colunas que requerem este código sejam preenchidas com o valor correspondente \r\n" + 
					"           ao registro em questão.</p>\r\n" + 
					"\r\n");

			// In this variant the AD_IDEXTERNO column is presented only as the key for updating or
			// skipping existing records, not as a link target for other templates. Keep this
			// distinction if the shared wording is ever merged with the other branch.
			builder.append("        <h3>Coluna \"AD_IDEXTERNO\"</h3>\r\n" + 
					"\r\n" + 
					"        <p>Para que seja possível realizar a atualização de registros, será necessário criar a \r\n" + 
					"        coluna \"AD_IDEXTERNO\" no dicionário de dados do Nexora ERP, bem como o seu índice \r\n" + 
					"        no banco de dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Esta coluna será utilizada como chave para verificar se um registro que será \r\n" + 
					"        importado para uma determinada tabela já existe na base. Os registros já existentes serão \r\n" + 
					"        atualizados de acordo com os dados informados no <span class=\"italico\">template</span> \".csv\", caso a opção \r\n" + 
					"        \"Atualizar os registros\" tenha sido selecionada para a pergunta \"Deseja atualizar os \r\n" + 
					"        registros existentes?\" na aba \"Importar Dados\" do Importador de Dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Caso a opção \"Não atualizar\" tenha sido selecionada, os registros que possuírem o \r\n" + 
					"        valor da coluna \"AD_IDEXTERNO\", coincidente com algum valor na coluna de mesmo \r\n" + 
					"        nome no \".csv\", serão ignorados na importação e os dados já existentes na base serão mantidos. </p>\r\n" + 
					"\r\n" + 
					"        <p>A coluna \"AD_IDEXTERNO\" deve ser criada de acordo com a imagem a seguir:</p>\r\n" + 
					"\r\n" +
					"        <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/1500011197562/mceclip2.png\">\r\n" +
					"\r\n" +
					"        <p><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">Clique aqui</a> para visualizar um vídeo com o procedimento de criação da coluna \"AD_IDEXTERNO\".</p>\r\n" + 
					"\r\n" + 
					"        <p>Conforme mencionado neste documento, é recomendável criar também um índice \r\n" + 
					"        para as colunas \"AD_IDEXTERNO\". Este índice, ao ser criado, irá contribuir, \r\n" +
					"        consideravelmente para uma melhor performance da importação, reduzindo o tempo \r\n" +
					"        necessário para consulta de dados relacionados aos registros que serão processados.</p>\r\n" + 
					"\r\n" +
					"        <p>Abaixo, você poderá visualizar uma imagem com um exemplo de criação de índice \r\n" +
					"        para a coluna \"AD_IDEXTERNO\" na tabela \"TGFPAR\": </p>\r\n" + 
					"\r\n" +
					"        <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/4410942854039/imagem.png\">\r\n" +
					"\r\n" +
					"        <p>Para mais informações sobre a criação de índice para a coluna \"AD_IDEXTERNO\", \r\n" +
					"        você pode consultar também um post na Comunidade Nexora, <a href=\"https://comunidade.nexora.example/t/dica-ja-criou-seu-indice-para-melhorar-a-performance-do-legacy-generico/1210\">clicando aqui</a>.</p>\r\n" +
					"\r\n" +
					"        <p>Para maiores informações sobre a criação de colunas no dicionário de \r\n" +
					"        dados <a href=\"https://ajuda.nexora.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">clique aqui</a> \r\n" +
					"        para acessar a <span class=\"negrito-sublinhado\">Central de Ajuda</span> do Nexora ERP.</p>\r\n" +
					"\r\n");
		}
		
		// From here on the text is the same for both branches and is appended inside whichever
		// s002 div is still open.
		builder.append("        <h2>Arquivo Leia-me</h2>\r\n");

		// This lists the headings of the per-column description (Coluna, Tipo, Tamanho, Descrição,
		// Essencial, Valor default, Valores permitidos). Changing a heading here should follow any
		// change in the column tables that come after this header. Some pieces lack "\r\n" and use
		// tabs, which affects only the spacing of the generated source.
		builder.append("        <p> O arquivo leia-me fornece uma descrição completa de cada uma das colunas a serem preenchidas \r\n" + 
				"        no arquivo \".csv\" da tabela. No caso dos <span class=\"italico\">templates</span> de entidade \r\n" + 
				"        as informações abrangem cada \r\n" + 
				"        um dos arquivos que a compõem. Essa descrição inclui:</p> \r\n" + 
				"\r\n" + 
				"        <span class=\"negrito\">Coluna:</span>\r\n" + 
				"        Representa o nome da coluna na tabela.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Tipo:</span>\r\n" + 
				"        Representa o tipo de dado que deve ser preenchido na coluna.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Tamanho:</span>\r\n" + 
				"        Representa o limite máximo de caracteres que é permitido na coluna.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Descrição:</span>\r\n" + 
				"        Apresenta uma breve descrição da coluna.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Essencial:</span>\r\n" + 
				"        Se marcada com um \"X\", o preenchimento da coluna no \".csv\" é essencial.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Valor <span class=\"italico\">default</span>:</span>\r\n" + 
				"        Informa se existe um valor <span class=\"italico\">default</span> para a coluna caso não seja informado nenhum dado.\r\n" +
				"        Para as colunas que não possuem um valor padrão a linha da coluna estará vazia. \r\n" +
				"\r\n" + 
				" <br> \t   <span class=\"negrito\">Valores permitidos / Descrição:</span>\r\n" + 
				"        Quando existe uma lista de valores permitidos, o campo só poderá receber um dos valores listados." + 
						"\t\t   Esta coluna apresenta os valores seguidos de suas respectivas descrições (separados por \"->\"). " + 
						"\t\t   Exemplo: N -> Não. Apenas o valor deve ser preenchido no <span class=\"italico\">template</span> \".csv\".\r\n" ); 
		
		
		// This intro sentence is the last visible text of the header. The column information it
		// announces comes after the returned string.
		builder.append("\r\n" + 
				" <br>        <h2>Informações do(s) <span class=\"italico\">template(s)</span></h2>\r\n" +
				"        <p>A seguir estão as informações das colunas que compõem \r\n" + 
				"        a(s) tabela(s) do <span class=\"italico\">template</span> baixado.</p>\r\n" );
		
		// This closes the single s002 div left open by either branch. It is the only closing tag
		// appended after the branch, so each branch must leave exactly one div open.
		builder.append("</div>\r\n" + 
				"    \r\n");

        // The returned string leaves <body> and <html> unclosed, so any text appended after it
        // ends up inside the body of the same page.
        return builder.toString();
	}
}
