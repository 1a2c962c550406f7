/*
 * Holds a logo image as raw bytes, stored and returned without copying.
 */
package com.welvaren.service.common;

public class AuditInfo {

	protected byte[] logo;

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}

	public byte[] getLogo() {
		return logo;
	}
}
