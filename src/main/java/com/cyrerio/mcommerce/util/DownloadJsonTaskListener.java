/*
 * Callback that DownloadJSONTask invokes on the UI thread after downloading.
 */
package com.cyrerio.mcommerce.util;

import java.util.Map;

public interface DownloadJsonTaskListener {
	
	void terminou(Map<String, Object> resultado);

}
