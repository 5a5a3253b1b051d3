package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Ã‰ uma implementaÃ§Ã£o padrÃ£o para o gerenciamento de fluxos.
 * 
 *
 */
final class DefaultFlowManager extends BaseFlowManager {
	
}
