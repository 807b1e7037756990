/*
 * Handles two options-menu items for any activity. The settings item opens the Preferences screen.
 * The about item builds a dialog from a layout, filling in the stored database version and the
 * installed app version. Each handled item returns true and any other returns false.
 */
package com.solbero.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solbero.app.Preferences;
import com.solbero.app.R;

public class AppMenus implements AppConstants {

   /**
    * The true result tells the calling activity the item was consumed here; any other item id
    * reaches the final false so the caller can handle it.
    */
   public static boolean showMenu(MenuItem item, final Activity actual) {
      switch (item.getItemId()) {
      case R.id.menu_settings:
         actual.startActivity(new Intent(actual.getBaseContext(),
               Preferences.class));
         return true;

      case R.id.menu_about:
         // Enviar un popup para informacion acerca de la app
         AlertDialog.Builder builder = new AlertDialog.Builder(actual);
         // Get the layout inflater
         LayoutInflater inflater = (LayoutInflater) actual
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // / Grab the view to manipulate
         View dView = inflater.inflate(R.layout.dialog_about, null);
         // / Hardcode getting the DB version
         SharedPreferences sharedPref = actual.getSharedPreferences(
               "com.solbero.app", Context.MODE_PRIVATE);
         // A version saved under this key is shown when present; before one is saved, the default
         // 22 shows as "Versión BD 22.0".
         Long dbVersion = sharedPref.getLong("com.solbero.app.dbversion",
               AppConstants.DEFAULT_LOCAL_DB_VERSION);
         TextView dbVersionRegion = (TextView) dView
               .findViewById(R.id.about_db_ver);
         TextView appVersionRegion = (TextView) dView
               .findViewById(R.id.about_app);
         dbVersionRegion.setText("Versi\u00f3n BD " + dbVersion + ".0");
         // If the package lookup throws, the empty catch leaves the app version text as set in the
         // layout, and the dialog still opens.
         String version = "unknown";
         try {
            PackageInfo pInfo = actual.getApplicationContext()
                  .getPackageManager()
                  .getPackageInfo(actual.getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
            appVersionRegion.setText("Rutas Guadalajara " + version);

         } catch (Exception e) {
         }

         builder.setView(dView).setTitle("Acerca de")
               .setIcon(R.drawable.ic_launcher)
               .setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Cancelling only closes the dialog.
                     dialog.cancel();
                  }
               });

         AlertDialog myAlert = builder.create();
         actual.getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         myAlert.show();
         return true;
      }

      return false;

   }
}
