package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Tipo de FLuxo implementado na biblioteca
 * 
 *
 */
enum FlowType {

	/**
	 * Fluxo de uma etapa no servidor
	 */
    HALF_FLOW(1),
    /**
     * Fluxo de duas etapas no servidor
     */
    FULL_FLOW(2);

    private int code;

    FlowType(int code){
        this.code = code;
    }

    final int getCode() {
        return this.code;
    }

    /**
     * Returns null for any code other than 1 or 2, so callers must handle an unknown code.
     */
    static FlowType fromCode(int code){

        for (FlowType t : FlowType.values()){
            if (t.getCode() == code){
                return t;
            }
        }

        return null;
    }

    /**
     * true selects FULL_FLOW (code 2) and false selects HALF_FLOW (code 1).
     */
    public static FlowType fromFlag(boolean flag) {
        return flag ? FlowType.FULL_FLOW : FlowType.HALF_FLOW;
    }
}
