package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * É uma implementação padrão para o gerenciamento de fluxos.
 * 
 *
 */
final class DefaultFlowManager extends BaseFlowManager {
	
}
