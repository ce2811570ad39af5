package es.weldenex.recmemberme.constants;

public class RecmemberConstants {

	/** Debug mode: writes the log file and, together with PREMIUM, grants premium */
	public static final boolean DEPURANDO = false;

	public static final boolean PREMIUM = false;

	/** Server addresses; the system property recmember.server points the app at another server */
	public static final String SERVIDOR = System.getProperty("recmember.server", "https://api.recordatorios.example:443");

	/**
	 * Reads the same property as SERVIDOR, so one setting redirects both addresses.
	 */
	public static final String SERVIDOR_ENVIO = System.getProperty("recmember.server", "https://api.example:443");
}
