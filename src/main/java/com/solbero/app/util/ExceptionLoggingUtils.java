package com.solbero.app.util;

import android.util.Log;

/** Static utility classes to support log exceptions*/
public class ExceptionLoggingUtils implements AppConstants{

   /**Este metodo es usado para enviar excepciones a la consola especial del logcat*/
   public static void sendExceptionTraceToLog(String TAG, Exception e) {
      // Logs at error level with the exception's message and full stack trace under TAG.
      Log.e(TAG, e.getLocalizedMessage(),e);
   }
}
