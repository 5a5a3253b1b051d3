package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Classe constante com as URLs padrão dos projetos
 * 
 *
 */
final class ProviderUrls {

	/**
	 * The "prp.url" system property overrides the default. ProviderImpl can also replace this
	 * value at runtime.
	 */
	static String productionUrl                = System.getProperty("prp.url", "https://exemplo-qi.example");
    static String testUrl                      = "https://qi-teste.example";
    static String photosDir                    = "ExemploFrioPhotos";	
}
