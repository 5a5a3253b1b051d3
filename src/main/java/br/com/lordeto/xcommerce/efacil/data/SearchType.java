/*
 * Lists the kinds of search; PRODUCT_SAMPLE is the only one and SearchHistory's default.
 */
package br.com.lordeto.xcommerce.efacil.data;

public enum SearchType {
  PRODUCT_SAMPLE
}
