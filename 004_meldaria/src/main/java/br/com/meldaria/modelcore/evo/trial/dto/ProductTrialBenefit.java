package br.com.meldaria.modelcore.evo.trial.dto;

/**
 * One benefit of a product shown with a trial (ProductTrialDetail.benefits). It comes with the
 * product data; no caller reads its fields.
 */
public class ProductTrialBenefit {

}
