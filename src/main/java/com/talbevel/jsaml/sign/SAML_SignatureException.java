package com.talbevel.jsaml.sign;

/**
 * Thrown when a document cannot be signed, or its signature cannot be checked or does not
 * verify.
 */
public class SAML_SignatureException extends Exception
{
	public SAML_SignatureException(String message)
	{
		super(message);
	}

	public SAML_SignatureException(String message, Exception cause)
	{
		super(message, cause);
	}
}
