/*
 * Numbers the query types; getQueryType answers UNKNOWN_QUERY unless a subclass overrides it, as
 * the query classes here do, each returning its own constant.
 */
package com.talbevel.jsaml.protocol;

public abstract class SAML_Query extends SAML_ProtocolBase
{
	public static final int UNKNOWN_QUERY    = 0;
	public static final int AUTHENTICATION_QUERY = 1;
	public static final int AUTHORIZATION_QUERY  = 2;
	public static final int ATTRIBUTE_QUERY      = 3;

	protected int _query_type;

	public int getQueryType()
	{
		return UNKNOWN_QUERY;
	}
}
