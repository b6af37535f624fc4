/*
 * Callback that VerificaPedidoStatus invokes after any order's status changed.
 */
package com.cyrerio.mcommerce.server;

import java.util.Map;

public interface VerificaPedidoStatusListener {
	public void statusAtualizado(Map<String, Object> map);
}
