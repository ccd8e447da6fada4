// Replacement for br.com.meldaria.bialucene.model.Information (outside platform code), written from its callers.
package br.com.meldaria.bialucene.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One information of a dashboard gadget that the assistant can show, with the question it answers (when it
 * comes from a learned question) and the score of the search that found it.
 */
public class Information {

    private String name;
    private int codgbi;
    private int nudsb;
    private int nugdg;
    private String resourceid;
    private String question;
    private int codgbc;
    private int qtduso;
    private double score;

    public static Information fromJson(JsonObject json) {
        Information info = new Information();
        info.name = string(json, "name");
        info.codgbi = integer(json, "codgbi");
        info.nudsb = integer(json, "nudsb");
        info.nugdg = integer(json, "nugdg");
        info.resourceid = string(json, "resourceid");
        info.question = string(json, "question");
        info.codgbc = integer(json, "codgbc");
        info.qtduso = integer(json, "qtduso");
        JsonElement score = json.get("score");
        info.score = score == null || score.isJsonNull() ? 0d : score.getAsDouble();
        return info;
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int integer(JsonObject json, String name) {
        JsonElement value = json.get(name);
        if (value == null || value.isJsonNull() || value.getAsString().trim().length() == 0) {
            return 0;
        }
        return new java.math.BigDecimal(value.getAsString().trim()).intValue();
    }

    /** A copy with another score. */
    public Information withScore(double newScore) {
        Information copy = new Information();
        copy.name = name;
        copy.codgbi = codgbi;
        copy.nudsb = nudsb;
        copy.nugdg = nugdg;
        copy.resourceid = resourceid;
        copy.question = question;
        copy.codgbc = codgbc;
        copy.qtduso = qtduso;
        copy.score = newScore;
        return copy;
    }

    public String getName() {
        return name;
    }

    public int getCodgbi() {
        return codgbi;
    }

    public int getNudsb() {
        return nudsb;
    }

    public void setNudsb(int nudsb) {
        this.nudsb = nudsb;
    }

    public int getNugdg() {
        return nugdg;
    }

    public void setNugdg(int nugdg) {
        this.nugdg = nugdg;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getCodgbc() {
        return codgbc;
    }

    public int getQtduso() {
        return qtduso;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return name + " (" + resourceid + "/" + nugdg + ", " + score + ")";
    }
}
