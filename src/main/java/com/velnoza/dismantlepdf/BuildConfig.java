package com.velnoza.dismantlepdf;

/**
 * Espone le informazioni del build (ID applicazione, modalita debug,
 * versioni) come costanti Java. Non contiene logica applicativa.
 */
public final class BuildConfig {

    /** Indica se la build e' di debug. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Application ID del progetto. */
    public static final String APPLICATION_ID = "com.velnoza.dismantlepdf";

    /** Nome della configurazione di build. */
    public static final String BUILD_TYPE = "debug";

    /** Codice interno versione applicazione. */
    public static final int VERSION_CODE = 4;

    /** Nome versione applicazione visibile all'utente. */
    public static final String VERSION_NAME = "0.1.3";
}
