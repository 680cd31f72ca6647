/*
 * Kinds of network connection that a network check tells apart.
 */
package com.oblaren.network;

public enum NetworkType {
	TYPE_OTHER_NET, TYPE_CT_WAP, TYPE_CM_CU_WAP
}
