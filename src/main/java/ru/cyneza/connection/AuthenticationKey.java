package ru.cyneza.connection;

import java.io.Serializable;

/**
 * The user's key for the remote services; sent along with an uploaded photo.
 */
public class AuthenticationKey implements Serializable {

	private static final long serialVersionUID = 1L;
}
