package com.solbero.app.util;

/**
 * Static constants for the application
 */
public interface AppConstants {
   /** Booleano para indicar si el build de debug se esta utilizando */
   public static boolean DEBUG = false;
   /**
    * Booleano para indicar si el build tiene completamente habilitadas las
    * funciones de anuncios
    */
   public static boolean ADS = true;
   /** Booleano para indicar si el build es Pro */
   public static boolean IS_PRO = false;
   /**
    * Booleano para indicar si el build de debug deberia de rsolver puntos de
    * inicio-final de google tracker
    */
   public static boolean GT_FUNC = false;

   /** Booleanos para conectarse a la api */
   public static boolean SEND_H2_HEADERS = false;
   /**
    * Like every field in this interface, this is implicitly final even without the keyword.
    * Primitive and String constants set from literals are inlined into the classes that read them,
    * so changing one requires recompiling those classes.
    */
   public static boolean KEEP_ALIVE = true;

   /**
    * Cadena para indiciar el texto de debug que debe aparecer si se agrega
    * alguna consulta usando el estilo standard (TAG, "msg")
    */
   public static String DEFAULT_DEBUG_TAG = "SolbeRo";

   /** Cookie necesaria para obtener respuestas de nuestro servidor */
   public static String COOKIE = "YOUR_SESSION_COOKIE";

   /** Agente necesario para obtener respuestas de nuestro servidor */
   public static String AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.24 Safari/537.36";

   /** Booleano que indica si los anuncios son mostrados en dispositivos Beta */
   public static final boolean USETESTDEVICES = false;
   /**
    * Local database version if server database version is higher, database is
    * regenerated
    */
   public static long DEFAULT_LOCAL_DB_VERSION = 22L;

}
