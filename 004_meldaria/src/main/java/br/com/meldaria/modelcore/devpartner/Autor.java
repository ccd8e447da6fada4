package br.com.meldaria.modelcore.devpartner;

/**
 * Author of a customization (Personalizacao.autor). No caller reads its fields.
 */
public class Autor {

}
