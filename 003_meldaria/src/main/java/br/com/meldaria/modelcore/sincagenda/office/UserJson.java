package br.com.meldaria.modelcore.sincagenda.office;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user of the account, as the user info call returns it; only the e-mail is read.
 */
public class UserJson extends JsonEntity {

    @SerializedName("mail")
    private String mail;

    public String getMail() {
        return mail;
    }
}
