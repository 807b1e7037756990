package com.solbero.app.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Clase para manipular anuncios de Google Admob
 */
public final class AdCreator implements AppConstants {

   /**
    * Builds a new plain request on each call, with no extra targeting or test-device settings.
    */
   public final static AdRequest buildAdRequest() {
      AdRequest.Builder adc = new AdRequest.Builder();
      return adc.build();
   }

   /**
    * Crear una version de InterstitialAd con el adRequest correcto
    * 
    * @param par
    *           contexto parent para el anuncio
    */
   public final static InterstitialAd createInterstitialAd(Context par) {
      // Loading starts immediately, so the ad may not be ready when this returns.
      InterstitialAd mInterstitialAd = new InterstitialAd(par);
      mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

      mInterstitialAd.loadAd(buildAdRequest());

      return mInterstitialAd;

   }

   /**
    * Crear una version de adView con el adRequest correcto
    * 
    * @param mAdView
    *           objecto inicializado de adView
    */
   public final static AdView createAdView(AdView mAdView) {
      // Loads into the caller's view and returns that same object for chaining.
      mAdView.loadAd(buildAdRequest());

      return mAdView;

   }

}
