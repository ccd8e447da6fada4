/*
 * Reflows SQL and PL/SQL text by splitting it into tokens, printing each one followed by a space,
 * and breaking lines around clause keywords. For one call, FormatProcess walks the tokens with a
 * one-token lookahead. It decides how to print lastToken from the token before it and the one
 * after it, then hands it to a handler for its keyword group. The handlers share flags, an indent
 * counter and two stacks that pair up across calls; for example, select saves paren state that
 * closeParen restores. The current line length lives in the static lineSize, so every instance and
 * every call share it.
 */
package br.com.meldaria.modelcore.homologacao;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class BasicFormatterImpl implements Formatter {
    /**
     * Keyword groups are matched against lowercased tokens. A word in several groups, such as
     * select in DML and MISC, goes to whichever branch of perform tests it first.
     */
    private static final Set<String> BEGIN_CLAUSES = new HashSet<>();
    private static final Set<String> END_CLAUSES = new HashSet<>();
    private static final Set<String> LOGICAL = new HashSet<>();
    private static final Set<String> QUANTIFIERS = new HashSet<>();
    private static final Set<String> DML = new HashSet<>();
    private static final Set<String> MISC = new HashSet<>();
    private static final Set<String> QUEBRA_LINHA = new HashSet<>();
    private static final String INDENT_STRING = "    ";
    /**
     * Length of the current output line, raised by out and reset by newline. Nothing in
     * FormatProcess resets it, so a call starts from wherever the previous one stopped.
     */
    private static int lineSize;

    static {
        BEGIN_CLAUSES.add("left");
        BEGIN_CLAUSES.add("right");
        BEGIN_CLAUSES.add("inner");
        BEGIN_CLAUSES.add("outer");
        BEGIN_CLAUSES.add("group");
        END_CLAUSES.add("where");
        END_CLAUSES.add("set");
        END_CLAUSES.add("having");
        END_CLAUSES.add("join");
        END_CLAUSES.add("from");
        END_CLAUSES.add("values");
        END_CLAUSES.add("union");
        END_CLAUSES.add("using");
        LOGICAL.add("if");
        LOGICAL.add("and");
        LOGICAL.add("when");
        LOGICAL.add("else");
        LOGICAL.add("begin");
        LOGICAL.add("case");
        LOGICAL.add("declare");
        QUANTIFIERS.add("in");
        QUANTIFIERS.add("all");
        QUANTIFIERS.add("exists");
        QUANTIFIERS.add("some");
        QUANTIFIERS.add("any");
        DML.add("insert");
        DML.add("update");
        DML.add("delete");
        DML.add("select");
        QUEBRA_LINHA.add(";");
        QUEBRA_LINHA.add("end");
        QUEBRA_LINHA.add("loop");
        QUEBRA_LINHA.add("order");
        MISC.add("select");
        MISC.add("on");
        lineSize = 0;
    }

    @Override
	public String format(String source) {
        return (new FormatProcess(source)).perform();
    }

    private static class FormatProcess {
        private static final int MAX_LINE_SIZE = 120;
        private static final int MAX_LINE_SERV = 3999;
        boolean beginLine = true;
        boolean afterBeginBeforeEnd;
        /**
         * While set, commas are printed with no line break. select, set and from turn it on, and a
         * closing subquery paren restores the outer value from the stack.
         */
        boolean afterByOrSetOrFromOrSelect;
        boolean afterValues;
        boolean afterOn;
        boolean afterBetween;
        boolean afterInsert;
        /**
         * Depth of parens that belong to a function call such as count(...). While it is above
         * zero, parens are printed inline and indent is left alone.
         */
        int inFunction;
        /**
         * Parens opened since the latest select. When closeParen takes it below zero, that ")" is
         * the one that ends a subquery.
         */
        int parensSinceSelect;
        /**
         * parenCounts and afterByOrFromOrSelects are parallel stacks: select pushes to both, and
         * closeParen pops both together.
         */
        private LinkedList<Integer> parenCounts;
        private LinkedList<Boolean> afterByOrFromOrSelects = new LinkedList<>();
        int indent;
        StringBuilder result;
        StringTokenizer tokens;
        String prevToken;
        String lastToken;
        String token;

        public FormatProcess(String sql) {
            this.parenCounts = new LinkedList<>();
            this.indent = 1;
            this.result = new StringBuilder();
            this.prevToken = null;
            this.lastToken = null;
            // Delimiters come back as tokens, so operators, quotes, brackets and each whitespace
            // character arrive one character at a time.
            this.tokens = new StringTokenizer(sql, "()+*/-=<>'`\"[],; \n\r\f\t", true);
        }

        public String perform() {
            while (this.tokens.hasMoreTokens()) {
                // Only this first piece is lowercased; the rest of a quoted literal gathered below
                // keeps its case.
                String strtoken = this.tokens.nextToken().toLowerCase(Locale.ROOT);
                if (isWhitespace(strtoken)) {
                    continue;
                }
                this.token = strtoken;
                String t;
                // Joins a quoted literal into one token by appending raw pieces up to the closing
                // quote. For example, the pieces ', Ab, space, C, ' become 'Ab C'. This
                // single-quote loop also stops when the input runs out.
                if ("'".equals(this.token)) {
                    do {
                        t = this.tokens.nextToken();
                        this.token += t;
                    } while (!"'".equals(t) && this.tokens.hasMoreTokens());
                } else if ("\"".equals(this.token)) {
                    do {
                        t = this.tokens.nextToken();
                        this.token += t;
                    } while(!"\"".equals(t));
                }
                // The first token is printed at once and the second is only buffered. From the
                // third token on, each iteration prints lastToken.
                if (this.lastToken == null) {
                    this.out(this.token);
                    this.lastToken = this.token;
                    continue;
                }
                if (this.prevToken == null) {
                    this.prevToken = this.lastToken;
                    this.lastToken = this.token;
                    continue;
                }
                // Branch order picks the handler for words found in several groups. For example,
                // select reaches select() only because it is tested before the DML set.
                if (this.afterByOrSetOrFromOrSelect && ",".equals(this.lastToken)) {
                    this.commaAfterByOrFromOrSelect();
                } else if (this.afterOn && ",".equals(this.lastToken)) {
                    this.commaAfterOn();
                } else if ("(".equals(this.lastToken)) {
                    this.openParen();
                } else if (")".equals(this.lastToken)) {
                    this.closeParen();
                } else if (BasicFormatterImpl.QUEBRA_LINHA.contains(this.lastToken)) {
                    this.quebraLinhaClause();
                } else if (BasicFormatterImpl.BEGIN_CLAUSES.contains(this.lastToken)) {
                    this.beginNewClause();
                } else if (BasicFormatterImpl.END_CLAUSES.contains(this.lastToken)) {
                    this.endNewClause();
                } else if ("select".equals(this.lastToken)) {
                    this.select();
                } else if (BasicFormatterImpl.DML.contains(this.lastToken)) {
                    this.updateOrInsertOrDelete();
                } else if ("values".equals(this.lastToken)) {
                    this.values();
                } else if ("on".equals(this.lastToken)) {
                    this.on();
                } else if (this.afterBetween && this.lastToken.equals("and")) {
                    this.misc();
                    this.afterBetween = false;
                } else if (BasicFormatterImpl.LOGICAL.contains(this.lastToken)) {
                    this.logical();
                } else if (isWhitespace(this.token)) {
                    this.white();
                } else {
                    this.misc();
                }
                if (!isWhitespace(this.token)) {
                    this.prevToken = this.lastToken;
                    this.lastToken = this.token;
                }
            }
            // The final token never becomes lastToken inside the loop, so it is printed here.
            this.out(this.token);
            return this.result.toString();
        }

        /**
         * For order followed by by, the break goes before order, so "order by" starts a line. For
         * loop or end followed by ";", the ";" stays on the same line and then breaks after
         * itself. For example, "end loop;" prints end, a break, then "loop ;" and a break.
         */
        private void quebraLinhaClause() {
            if (this.lastToken.equals("order") && this.token.equals("by")) {
                this.newline();
                this.out(this.lastToken);
            } else {
                this.out(this.lastToken);
                if ((!this.lastToken.equals("loop") || !this.token.equals(";")) && (!this.lastToken.equals("end") || !this.token.equals(";"))) {
                    this.newline();
                }
            }
        }

        /**
         * A comma after an on condition ends it: this undoes the indent that on() added and
         * switches to inline commas.
         */
        private void commaAfterOn() {
            this.out(this.lastToken);
            --this.indent;
            this.afterOn = false;
            this.afterByOrSetOrFromOrSelect = true;
        }

        private void commaAfterByOrFromOrSelect() {
            this.out(this.lastToken);
        }

        /**
         * Breaks the line before the word, except for pairs that read as one phrase: else if, end
         * if, exit when, case when, as begin and exception when.
         */
        private void logical() {
            if ("end".equals(this.lastToken)) {
                --this.indent;
            }

            if (!("else".equals(this.prevToken) && "if".equals(this.lastToken)) && !("end".equals(this.prevToken) && "if".equals(this.lastToken)) && !("exit".equals(this.prevToken) && "when".equals(this.lastToken)) && !("case".equals(this.prevToken) && "when".equals(this.lastToken)) && !("as".equals(this.prevToken) && "begin".equals(this.lastToken)) && !("exception".equals(this.prevToken) && "when".equals(this.lastToken))) {
                this.newline();
            }

            this.out(this.lastToken);
            this.beginLine = false;
        }

        /**
         * Sets afterOn so that a later comma, or the next clause handler, can lower the indent
         * again.
         */
        private void on() {
            ++this.indent;
            this.afterOn = true;
            this.out(this.lastToken);
            this.beginLine = false;
        }

        /**
         * Default printing. between arms the inline and, case raises indent, and the token right
         * after insert only clears afterInsert.
         */
        private void misc() {
            this.out(this.lastToken);
            if ("between".equals(this.lastToken)) {
                this.afterBetween = true;
            }

            if (this.afterInsert) {
                this.afterInsert = false;
            } else {
                this.beginLine = false;
                if ("case".equals(this.lastToken)) {
                    ++this.indent;
                }
            }

        }

        private void white() {
            if (!this.beginLine) {
                this.result.append(" ");
                BasicFormatterImpl.lineSize += 1;
            }
        }

        /**
         * insert, update and delete always start a new line and raise indent. insert also flags
         * the token that follows it.
         */
        private void updateOrInsertOrDelete() {
            this.newline();
            this.out(this.lastToken);
            ++this.indent;
            this.beginLine = false;
            if ("insert".equals(this.lastToken)) {
                this.afterInsert = true;
            }
        }

        /**
         * Saves the current paren count and comma flag so the ")" that closes a subquery can
         * restore them. It then counts from zero with inline commas on.
         */
        private void select() {
            this.out(this.lastToken);
            ++this.indent;
            this.parenCounts.addLast(this.parensSinceSelect);
            this.afterByOrFromOrSelects.addLast(this.afterByOrSetOrFromOrSelect);
            this.parensSinceSelect = 0;
            this.afterByOrSetOrFromOrSelect = true;
        }

        /**
         * Wraps before any token that would bring the line to 120 characters or more, counting the
         * trailing space. For example, at lineSize 115 a 5-character token breaks first, and
         * lineSize then becomes 6.
         */
        private void out(String strToken) {
            if (BasicFormatterImpl.lineSize + strToken.length() >= 120) {
                this.result.append("\n");
                BasicFormatterImpl.lineSize = 0;

                // Very long tokens are split into lines of at most 3999 characters, preferably at a space
                while (strToken.length() >= 3999) {
                    String trimmedString = strToken.substring(0, 3999);
                    // For example, a 5000-character token whose last space within the first 3999
                    // characters is at index 3000 gives a 3000-character line. That space is
                    // dropped, and the remaining 1999 characters are printed normally.
                    int sizeTrim = trimmedString.lastIndexOf(" ") == -1 ? trimmedString.length() : trimmedString.lastIndexOf(" ");
                    trimmedString = trimmedString.substring(0, Math.min(trimmedString.length(), sizeTrim));
                    strToken = strToken.substring(trimmedString.length() + 1);
                    this.result.append(trimmedString).append("\n");
                }
            }

            this.result.append(strToken).append(" ");
            BasicFormatterImpl.lineSize += strToken.length() + 1;
        }

        /**
         * Handles clause words such as where, from and join. Unless a word like left came just
         * before, it lowers indent (twice if an on condition was open) and breaks the line; delete
         * from and update set stay on one line. union does not raise indent afterwards.
         */
        private void endNewClause() {
            if (!this.afterBeginBeforeEnd) {
                --this.indent;
                if (this.afterOn) {
                    --this.indent;
                    this.afterOn = false;
                }
                if (!("delete".equals(this.prevToken) && "from".equals(this.lastToken)) && !("update".equals(this.prevToken) && "set".equals(this.lastToken))) {
                    this.newline();
                }
            }

            this.out(this.lastToken);
            if (!"union".equals(this.lastToken)) {
                ++this.indent;
            }

            this.afterBeginBeforeEnd = false;
            this.afterByOrSetOrFromOrSelect = "by".equals(this.lastToken) || "set".equals(this.lastToken) || "from".equals(this.lastToken);
        }

        /**
         * Lowers indent only on the first word of a run and sets afterBeginBeforeEnd. So in "left
         * outer join", neither outer nor join changes indent, and join gets no line break.
         */
        private void beginNewClause() {
            if (!this.afterBeginBeforeEnd) {
                if (this.afterOn) {
                    --this.indent;
                    this.afterOn = false;
                }

                --this.indent;
            }

            this.out(this.lastToken);
            this.beginLine = false;
            this.afterBeginBeforeEnd = true;
        }

        private void values() {
            --this.indent;
            this.out(this.lastToken);
            ++this.indent;
            this.afterValues = true;
        }

        /**
         * Example: in "in (select a from t)" the "(" brings the count to 1, select saves 1 and
         * restarts at 0, and the ")" takes it to -1. Indent then drops, and the saved count and
         * comma flag return.
         */
        private void closeParen() {
            --this.parensSinceSelect;
            if (this.parensSinceSelect < 0) {
                --this.indent;
                if (this.parenCounts.size() > 0) {
                    this.parensSinceSelect = this.parenCounts.removeLast();
                }

                if (this.afterByOrFromOrSelects.size() > 0) {
                    this.afterByOrSetOrFromOrSelect = this.afterByOrFromOrSelects.removeLast();
                }
            }

            // Function parens only unwind inFunction. Other parens lower indent unless inline
            // commas are on, which mirrors openParen.
            if (this.inFunction > 0) {
                --this.inFunction;
                this.out(this.lastToken);
            } else {
                if (!this.afterByOrSetOrFromOrSelect) {
                    --this.indent;
                }

                this.out(this.lastToken);
            }

            this.beginLine = false;
        }

        /**
         * prevToken is the word before "(". So count( starts a function paren, but in ( or exists
         * ( does not, because keyword sets are excluded.
         */
        private void openParen() {
            if (isFunctionName(this.prevToken) || this.inFunction > 0) {
                ++this.inFunction;
            }

            this.beginLine = false;
            if (this.inFunction > 0) {
                this.out(this.lastToken);
            } else {
                this.out(this.lastToken);
                if (!this.afterByOrSetOrFromOrSelect) {
                    ++this.indent;
                    this.beginLine = true;
                }
            }

            // Counted for every paren, function or not.
            ++this.parensSinceSelect;
        }

        /**
         * Expects a non-empty token. A leading letter, currency sign, connector such as
         * underscore, or double quote counts as a name start.
         */
        private static boolean isFunctionName(String tok) {
            char begin = tok.charAt(0);
            boolean isIdentifier = Character.isJavaIdentifierStart(begin) || '"' == begin;
            return isIdentifier && !BasicFormatterImpl.LOGICAL.contains(tok) && !BasicFormatterImpl.END_CLAUSES.contains(tok) && !BasicFormatterImpl.QUANTIFIERS.contains(tok) && !BasicFormatterImpl.DML.contains(tok) && !BasicFormatterImpl.MISC.contains(tok);
        }

        private static boolean isWhitespace(String token) {
            // Works because the tokenizer returns each whitespace character as its own
            // one-character token.
            return " \n\r\f\t".contains(token);
        }

        private void newline() {
            this.result.append("\n");
            BasicFormatterImpl.lineSize = 0;
            this.beginLine = true;
        }
    }
}
