/*
 * Stand-in for the IBM JSSE provider's "IbmX509" key and trust manager algorithm, which SSL.java asks
 * for on every JVM whose vendor is not Sun, Oracle or Eclipse OpenJ9. It hands the work to this
 * JDK's own SunX509 key manager and PKIX trust manager. Registered by the launchers that
 * stubs/layout.sh writes (-Djava.security.properties=<prog>/ibmx509.security).
 */
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class IbmX509Provider extends Provider
{
	public IbmX509Provider()
	{
		super("IbmX509StandIn", "1.0", "IbmX509 stand-in: SunX509 key manager, PKIX trust manager");
		put("KeyManagerFactory.IbmX509", KeyManagers.class.getName());
		put("TrustManagerFactory.IbmX509", TrustManagers.class.getName());
	}

	public static final class KeyManagers extends KeyManagerFactorySpi
	{
		private final KeyManagerFactory f;

		public KeyManagers() throws NoSuchAlgorithmException
		{
			f = KeyManagerFactory.getInstance("SunX509");
		}

		protected void engineInit(KeyStore ks, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
		{
			f.init(ks, password);
		}

		protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException
		{
			f.init(spec);
		}

		protected KeyManager[] engineGetKeyManagers()
		{
			return f.getKeyManagers();
		}
	}

	public static final class TrustManagers extends TrustManagerFactorySpi
	{
		private final TrustManagerFactory f;

		public TrustManagers() throws NoSuchAlgorithmException
		{
			f = TrustManagerFactory.getInstance("PKIX");
		}

		protected void engineInit(KeyStore ks) throws KeyStoreException
		{
			f.init(ks);
		}

		protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException
		{
			f.init(spec);
		}

		protected TrustManager[] engineGetTrustManagers()
		{
			return f.getTrustManagers();
		}
	}
}
