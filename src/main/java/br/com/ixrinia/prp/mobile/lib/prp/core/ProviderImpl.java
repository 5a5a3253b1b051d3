package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;

/**
 * Classe implementa a interface {@link PrpCustomImplementationProvider} e fornece o comportamento específicos
 * para o projeto.
 * 
 *
 */
final class ProviderImpl implements PrpCustomImplementationProvider {
	
	private boolean useTestServer;

	/**
	 * Este construtor especifica qual será a URL a ser utilizada, se para o ambiente de testes ou para o de produção.
	 * @param useTest true para utilizar o servidor de testes
	 */
	ProviderImpl(boolean useTest) {
		// Choosing the test server overwrites the static ProviderUrls.productionUrl for the whole
		// process, not only for this instance. Passing false does not restore it.
		this.useTestServer = useTest;			
		if (useTestServer){
			ProviderUrls.productionUrl = ProviderUrls.testUrl;
		}
	}
	
	@Override
	public final String ClientNameConstant(){
		return "efacil";				
	}

	@Override
	public final PrpDatabaseHelper DatabaseHelper(Context context) {
		return null;
	}

	@Override
	public final String DirPhotosConstant() {
		return ProviderUrls.photosDir;		
	}

	@Override
	public final FlowModel FlowModel() {
		return null;
	}

	@Override
	public final String LocalizationConstant(){
		
		return "pt-BR";		
	}

	@Override
	public final Task getCustomTask(PrpOperation operation) {
		return null;
	}

	@Override
	public final PrpFlow PrpFlow() {
		return null;
	}

	@Override
	public final PrpFlowManager PrpFlowManager() {
		// Each call returns a new manager instance.
		return new DefaultFlowManager();
	}

	@Override
	public final String UrlServerConstant(){
		return ProviderUrls.productionUrl;		
	}

	@Override
	public final String getIdFromNotification(Intent intent) {
		return null;
	}
}
