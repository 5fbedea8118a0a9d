/*
 * Builds a bearer-confirmed authentication assertion that is valid for five minutes, signs it with
 * a keystore key and prints the signed text. It then parses that text back and reports the issuer,
 * the subject and the condition checks. One JKSImplementation backs both providers: the signer is
 * built with false and the reader with true. The reading constructor is where verification
 * happens, so a bad or untrusted signature shows up as the caught SAML_SignatureException.
 */
import com.talbevel.jsaml.assertion.SAML_Assertion;
import com.talbevel.jsaml.assertion.SAML_AuthenticationStatement;
import com.talbevel.jsaml.assertion.SAML_Conditions;
import com.talbevel.jsaml.assertion.SAML_NameIdentifier;
import com.talbevel.jsaml.assertion.SAML_Subject;
import com.talbevel.jsaml.assertion.SAML_SubjectConfirmation;
import com.talbevel.jsaml.assertion.SAML_SubjectStatement;
import com.talbevel.jsaml.assertion.SAML_Utilities;
import com.talbevel.jsaml.sign.DsigProviderImpl;
import com.talbevel.jsaml.sign.JKSImplementation;
import com.talbevel.jsaml.sign.SAML_SignatureException;
import com.talbevel.jsaml.sign.SAML_SignedAssertion;

import java.util.Date;

/**
 * Signs an authentication assertion with a key of a JKS keystore, prints it, then reads the
 * printed text back and verifies it against the keystore's trusted certificates.
 *
 * Arguments: keystore path, keystore password, key alias, key password.
 */
public class SignAssertion
{
	static final String AUDIENCE = "https://sp.example.org";

	public static void main(String[] args) throws Exception
	{
		// args[0] is the keystore file and args[1] its password; with fewer than four arguments,
		// main ends with an index exception before anything is signed.
		JKSImplementation keystore = new JKSImplementation(args[0], args[1]);

		SAML_Subject subject = new SAML_Subject(new SAML_NameIdentifier[] {new SAML_NameIdentifier("example.org", "alice")});
		subject.addSubjectConfirmation(new SAML_SubjectConfirmation("urn:oasis:names:tc:SAML:1.0:cm:bearer"));
		Date now = new Date();
		// The window runs from now to 5 * 60 * 1000 = 300000 ms later, and only AUDIENCE is
		// admitted.
		SAML_Conditions conditions = new SAML_Conditions(now, new Date(now.getTime() + 5 * 60 * 1000), new String[] {AUDIENCE});
		SAML_Assertion assertion = new SAML_Assertion(null, "https://idp.example.org", conditions,
			new SAML_AuthenticationStatement("urn:oasis:names:tc:SAML:1.0:am:password", now, subject));

		try
		{
			DsigProviderImpl signer = new DsigProviderImpl(false);
			signer.initialize(keystore);
			String signed = new SAML_SignedAssertion(assertion, signer, args[2], args[3]).toString();
			System.out.println(signed);

			DsigProviderImpl verifier = new DsigProviderImpl(true);
			verifier.initialize(keystore);
			// The assertion is read from the printed text rather than from the object in memory,
			// so the serialized form itself must still verify.
			SAML_SignedAssertion read = new SAML_SignedAssertion(SAML_Utilities.textToDoc(signed).getDocumentElement(), verifier);
			SAML_Subject readSubject = ((SAML_SubjectStatement) read.getStatement()).getSubject();
			System.out.println("Issuer: " + read.getIssuer());
			System.out.println("Subject: " + ((SAML_NameIdentifier) readSubject.getNameIdentifiers().next()).getName());
			// Both checks must pass: checkDateValidity admits the start instant but refuses the
			// end instant, and checkAudience needs an exact, case-sensitive match.
			System.out.println("Conditions hold now for " + AUDIENCE + ": "
				+ (read.getConditions().checkDateValidity(new Date()) && read.getConditions().checkAudience(AUDIENCE)));
		}
		catch (SAML_SignatureException e)
		{
			// Only signature failures are caught; any other exception leaves main through its
			// throws clause.
			System.out.println(e);
		}
	}
}
