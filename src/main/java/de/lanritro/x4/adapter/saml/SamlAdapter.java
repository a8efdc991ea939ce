/*
 * Exposes six adapter operations that encrypt, decrypt, sign and validate SAML assertions, and
 * sign or validate AuthnRequest documents. Each public operation rejects null or blank input
 * first, then delegates to a private worker and rewraps any failure as an
 * AdapterExecutionException. Workers parse the input into Assertion, EncryptedAssertion or Request
 * and take keys and certificates from KeystoreLoader using the shared configuration bean. They
 * then parse the resulting bytes back into a dom4j tree. Every result leaves through
 * returnX4Document, which moves the root element into a fresh document.
 */
package de.lanritro.x4.adapter.saml;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.adapter.saml.common.Assertion;
import de.lanritro.x4.adapter.saml.common.EncryptedAssertion;
import de.lanritro.x4.adapter.saml.common.Request;
import de.lanritro.x4.adapter.saml.common.SamlAdapterConfiguration;
import de.lanritro.x4.adapter.saml.configuration.KeystoreLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "SAML Calculator",
		category = "Security",
		description = "Signs, validates, encrypts and decrypts SAML assertions and requests",
		version = "1.0.0",
		configurationBeanClass = SamlAdapterConfiguration.class)
@ConverterIcon
public class SamlAdapter extends BaseAdapter
{
	/**
	 * Shared by all six operations; it is thrown before their try blocks, so it reaches the caller
	 * without the "Failed to ..." prefix.
	 */
	private static final String EMPTY_INPUT = "The adapter needs an input document.";
	/**
	 * Single instance per adapter. Every key lookup, the skip-validations and signature-required
	 * flags, and the signing algorithm read it on each call, so changes made through the bean
	 * apply to later operations.
	 */
	private SamlAdapterConfiguration config = new SamlAdapterConfiguration();

	@Override
	public SamlAdapterConfiguration getConfigurationBean()
	{
		// Hands out the field itself, not a new bean, so edits by the caller change what the
		// workers see.
		return config;
	}

	@AdapterOperation(name = "Encrypt Assertion")
	public X4Document encryptAssertionOperation(X4Document input)
	{
		if (isEmptyInput(input))
		{
			throw new AdapterExecutionException(EMPTY_INPUT);
		}
		try
		{
			return encryptAssertion(input);
		}
		catch (Exception e)
		{
			// Catches everything, including AdapterExecutionException thrown by the workers, so a
			// worker's message ends up nested inside this prefix.
			throw new AdapterExecutionException("Failed to encrypt the input document. (" + e.getMessage() + ").");
		}
	}

	@AdapterOperation(name = "Decrypt Assertion")
	public X4Document decryptAssertionOperation(X4Document input)
	{
		if (isEmptyInput(input))
		{
			throw new AdapterExecutionException(EMPTY_INPUT);
		}
		try
		{
			return decryptAssertion(input);
		}
		catch (Exception e)
		{
			throw new AdapterExecutionException("Failed to decrypt the input document. (" + e.getMessage() + ").");
		}
	}

	@AdapterOperation(name = "Sign Assertion")
	public X4Document signAssertionOperation(X4Document input)
	{
		if (isEmptyInput(input))
		{
			throw new AdapterExecutionException(EMPTY_INPUT);
		}
		try
		{
			return signAssertion(input);
		}
		catch (Exception e)
		{
			throw new AdapterExecutionException("Failed to sign the input document. (" + e.getMessage() + ").");
		}
	}

	@AdapterOperation(name = "Validate Assertion")
	public X4Document validateAssertionOperation(X4Document input)
	{
		if (isEmptyInput(input))
		{
			throw new AdapterExecutionException(EMPTY_INPUT);
		}
		try
		{
			return validateAssertion(input);
		}
		catch (Exception e)
		{
			// Worded "process" rather than "validate", so validation failures and parse failures
			// show the same prefix.
			throw new AdapterExecutionException("Failed to process the input document. (" + e.getMessage() + ").");
		}
	}
	@AdapterOperation(name = "Sign Request")
	public X4Document signRequestOperation(X4Document input)
	{
		if (isEmptyInput(input))
		{
			throw new AdapterExecutionException(EMPTY_INPUT);
		}
		try
		{
			return signRequest(input);
		}
		catch (Exception e)
		{
			throw new AdapterExecutionException("Failed to sign the input document. (" + e.getMessage() + ").");
		}
	}

	@AdapterOperation(name = "ValidateRequest")
	public X4Document validateRequestOperation(X4Document input)
	{
		if (isEmptyInput(input))
		{
			throw new AdapterExecutionException(EMPTY_INPUT);
		}
		try
		{
			// Unlike the other operations, only the listed exception types are rewrapped; any
			// other runtime exception from validateRequest reaches the caller unchanged.
			return validateRequest(input);
		}
		catch (DocumentException | ParserConfigurationException | SAXException | IOException | XMLSignatureException
				| AdapterExecutionException e)
		{
			throw new AdapterExecutionException("Failed to validate the Request input Document. (" + e.getMessage() + ").");
		}
	}

	private X4Document encryptAssertion(X4Document input) throws Exception
	{
		EncryptedAssertion encryptedAssertion = createEncryptAssertion(input);

		// Encryption path: parse the assertion, encrypt it with the crypto certificate, then parse
		// the encrypted bytes back into a dom4j tree.
		return buildEncryptOutputXML(encryptedAssertion);
	}

	private EncryptedAssertion createEncryptAssertion(X4Document input) throws Exception
	{
		Assertion assertion = new Assertion(input.getAsInputStream());

		// Encryption needs only the certificate; the matching private key is fetched only on the
		// decrypt and validate paths.
		X509Certificate cryptoCertificate = KeystoreLoader.getCryptoCertificate(config);

		return assertion.encrypt(cryptoCertificate);
	}

	private X4Document buildEncryptOutputXML(EncryptedAssertion encryptedAssertion)
	{
		try (InputStream is = new ByteArrayInputStream(encryptedAssertion.getData()))
		{
			SAXReader reader = new SAXReader();
			Document document = reader.read(is);

			return returnX4Document(document.getRootElement());
		}
		catch (IOException e)
		{
			// Both branches discard the cause and keep only its message, so the original exception
			// type and stack trace are lost here.
			throw new AdapterExecutionException(e.getMessage());
		}
		catch (Exception ex)
		{
			throw new AdapterExecutionException(ex.getMessage());
		}

	}

	private X4Document decryptAssertion(X4Document input) throws Exception
	{
		EncryptedAssertion encryptedAssertion = new EncryptedAssertion(input.getAsInputStream());

		return createDecryptAssertion(encryptedAssertion);
	}

	private X4Document createDecryptAssertion(EncryptedAssertion encryptedAssertion) throws UnrecoverableKeyException,
			InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
			TransformerException, SAXException, ParserConfigurationException, XMLSecurityException, XMLSignatureException
	{
		PrivateKey cryptoKey = KeystoreLoader.getCryptoKey(config);
		Assertion assertion = encryptedAssertion.decrypt(cryptoKey);

		// With skipValidations set, the decrypted assertion is returned unchecked. Otherwise the
		// check runs on the decrypted form, with signatureRequired passed through.
		if (!config.isSkipValidations())
		{
			assertion.verifyAssertion(config.isSignatureRequired());
		}
		return buildOutputXML(assertion);
	}

	private X4Document signAssertion(X4Document input) throws Exception
	{
		Assertion signedAssertion = createSignAssertion(input);
		return buildOutputXML(signedAssertion);
	}

	private Assertion createSignAssertion(X4Document input) throws ParserConfigurationException, SAXException,
			IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException
	{
		Assertion assertion = new Assertion(input.getAsInputStream());
		X509Certificate signatureCertificate = KeystoreLoader.getSignatureCertificate(config);
		PrivateKey signatureKey = KeystoreLoader.getSignatureKey(config);

		// The signing algorithm comes from the configuration; the certificate and key are looked
		// up separately, each through the same config.
		return assertion.sign(signatureCertificate, signatureKey, config.getAlgorithm());
	}

	private X4Document buildOutputXML(Assertion assertion)
	{
		try (InputStream is = new ByteArrayInputStream(assertion.getData()))
		{
			SAXReader reader = new SAXReader();
			Document document = reader.read(is);
			return returnX4Document(document.getRootElement());
		}
		catch (IOException e)
		{
			throw new AdapterExecutionException(e.getMessage());
		}
		catch (Exception ex)
		{
			throw new AdapterExecutionException(ex.getMessage());
		}
	}

	private X4Document validateAssertion(X4Document input) throws Exception
	{
		Document doc = input.getAsDocument();
		Assertion assertion;
		// dom4j getName returns the local name without a prefix, so a root written as
		// saml:EncryptedAssertion also matches here.
		if ("EncryptedAssertion".equals(doc.getRootElement().getName()))
		{
			// Only an encrypted assertion needs the crypto key; a plain one is checked with the
			// certificate its signature carries.
			PrivateKey cryptoKey = KeystoreLoader.getCryptoKey(config);
			// The input is read twice: once as a dom4j document for the name check, and again as a
			// stream for the SAML classes.
			assertion = new EncryptedAssertion(input.getAsInputStream()).decrypt(cryptoKey);
		}
		else if ("Assertion".equals(doc.getRootElement().getName()))
		{
			assertion = new Assertion(input.getAsInputStream());
		}
		else
		{
			throw new AdapterExecutionException("The element is not a SAML assertion.");
		}

		// skipValidations is not consulted here; this operation always verifies, whichever way the
		// root element was matched.
		assertion.verifyAssertion(config.isSignatureRequired());

		// Returns the input's own root element, so an encrypted assertion comes back still
		// encrypted; the decrypted form serves only the check.
		return returnX4Document(doc.getRootElement());
	}
	private X4Document signRequest(X4Document input) throws Exception
	{
		Request request = createSignRequest(input);

		return buildSignRequestOutputXML(request);
	}

	private Request createSignRequest(X4Document input) throws ParserConfigurationException, SAXException,
			IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException
	{
		Request request = new Request(input.getAsInputStream());
		X509Certificate signatureCertificate = KeystoreLoader.getSignatureCertificate(config);
		PrivateKey signatureKey = KeystoreLoader.getSignatureKey(config);

		// Uses the same certificate, key and algorithm lookups as assertion signing, so requests
		// and assertions are signed with identical settings.
		return request.sign(signatureCertificate, signatureKey, config.getAlgorithm());
	}

	private X4Document buildSignRequestOutputXML(Request request)
	{
		try (InputStream is = new ByteArrayInputStream(request.getData()))
		{
			SAXReader reader = new SAXReader();
			Document document = reader.read(is);
			return returnX4Document(document.getRootElement());
		}
		catch (IOException e)
		{
			throw new AdapterExecutionException(e.getMessage());
		}
		catch (Exception ex)
		{
			throw new AdapterExecutionException(ex.getMessage());
		}
	}
	private X4Document validateRequest(X4Document input) throws DocumentException, ParserConfigurationException,
			SAXException, IOException, XMLSignatureException
	{
		Document doc = input.getAsDocument();
		// Only the AuthnRequest local name is accepted; any other root element, request or not, is
		// rejected below.
		if ("AuthnRequest".equals(doc.getRootElement().getName()))
		{
			Request request = new Request(input.getAsInputStream());
			// As with assertion validation, verification always runs here regardless of
			// skipValidations.
			request.verify(config.isSignatureRequired());
		}
		else
		{
			throw new AdapterExecutionException("The element is not a SAML request.");
		}

		// On success, the unchanged input root is returned, not a copy produced by the Request
		// class.
		return returnX4Document(doc.getRootElement());
	}

	private boolean isEmptyInput(X4Document input)
	{
		// Short-circuit order matters: input.getAsString is called only once input is known to be
		// non-null. Whitespace-only text does not count as empty.
		return input == null || Strings.isNullOrEmpty(input.getAsString());
	}

	private X4Document returnX4Document(Element rootElement)
	{
		if (rootElement == null)
		{
			// A missing root sets the adapter status to 0 and returns a placeholder element
			// instead of throwing.
			getStatus().setStatus(0);
			return X4DocumentFactory.createX4Document("<empty />", null, "text/xml");
		}
		else
		{
			Document outputDocument = DocumentFactory.getInstance().createDocument();
			if (rootElement.getDocument() != null)
			{
				// dom4j refuses to add a node that still belongs to another document, so the root
				// element is detached from its source document first.
				rootElement.detach();
			}
			outputDocument.add(rootElement);

			return X4DocumentFactory.createX4Document(outputDocument);
		}
	}
}
