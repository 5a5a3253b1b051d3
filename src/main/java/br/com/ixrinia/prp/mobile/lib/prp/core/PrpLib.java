/*
 * Public entry-point type; adds nothing beyond the methods inherited from PrpLibHalfFlow.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

public interface PrpLib extends PrpLibHalfFlow
{

}
