// Replacement for the IBM XML security suite class com.ibm.xml.dsig.Validity, which no registry
// serves. Written from this library's callers; see stubs/ in the README.
package com.ibm.xml.dsig;

/**
 * The result of SignatureContext.verify: whether the SignatureValue matches the SignedInfo, and
 * for each reference whether its DigestValue matches what it points to, each with a message that
 * says what failed.
 */
public class Validity
{
	boolean _signedInfoValid;
	String _signedInfoMessage = "";
	boolean[] _referenceValid = new boolean[0];
	String[] _referenceURI = new String[0];
	String[] _referenceType = new String[0];
	String[] _referenceMessage = new String[0];

	public boolean getCoreValidity()
	{
		boolean valid = _signedInfoValid;
		for (int i = 0; i < _referenceValid.length; i++)
		{
			valid = valid && _referenceValid[i];
		}
		return valid;
	}

	public boolean getSignedInfoValidity()
	{
		return _signedInfoValid;
	}

	public String getSignedInfoMessage()
	{
		return _signedInfoMessage;
	}

	public int getNumberOfReferences()
	{
		return _referenceValid.length;
	}

	public boolean getReferenceValidity(int index)
	{
		return _referenceValid[index];
	}

	public String getReferenceURI(int index)
	{
		return _referenceURI[index];
	}

	public String getReferenceType(int index)
	{
		return _referenceType[index];
	}

	public String getReferenceMessage(int index)
	{
		return _referenceMessage[index];
	}
}
