/*
 * Has no fields beyond its serialVersionUID, so an instance carries no data of its own.
 */
package com.cyrerio.vo;

import java.io.Serializable;

/**
 * A media file of a ProdutoVO; the code only keeps them in its list.
 */
public class MediaArquivoVO implements Serializable {

	private static final long serialVersionUID = 4013772806233125529L;
}
