/*
 * Holds one photo upload, the parameter type of PhotoService.sendPhotos: image bytes, description,
 * PhotoKey and AuthenticationKey, all Serializable-bundled with plain accessors.
 */
package ru.cyneza.photos;

import java.io.Serializable;

import ru.cyneza.connection.AuthenticationKey;

public class PhotoBean implements Serializable {
	private static final String ANDROID = "Загружено через Android";

	public PhotoKey getKey() {
		return key;
	}

	public void setKey(PhotoKey key) {
		this.key = key;
	}

	/**
	 * Returns the stored array reference itself, so changes by callers show through.
	 */
	public byte[] getArray() {
		return array;
	}

	public void setArray(byte[] array) {
		this.array = array;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public AuthenticationKey getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(AuthenticationKey authenticationKey) {
		this.authenticationKey = authenticationKey;
	}

	private static final long serialVersionUID = -2528594542491656173L;
	private byte[] array;
	/**
	 * A new bean carries the ANDROID text until setDescription replaces it, even with null.
	 */
	private String description = ANDROID;
	private PhotoKey key;
	private AuthenticationKey authenticationKey;
}
