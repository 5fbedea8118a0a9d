package com.talbevel.jsaml.assertion;

/**
 * Thrown when an element cannot be read into one of the SAML objects. The message is taken from
 * the LocalStrings bundle of the class that throws it.
 */
public class SAML_ParseException extends Exception
{
	public SAML_ParseException(String message)
	{
		super(message);
	}

	public SAML_ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SAML_ParseException(Throwable cause)
	{
		super(cause);
	}
}
