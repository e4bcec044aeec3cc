package com.mitavia.icemengine.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Contains general purpose iCEM static utility methods.
 *
 */
public class ICEMUtil
{
  /**
   * Checks if the Google Play Services is available.
   *
   * @param context
   *          the application's context
   *
   * @return true if Google Play Services is available, otherwise false.
   */
  public static boolean isPlayServicesAvailable(Context context)
  {
    boolean bAvailable = false;
    try
    {
      // Any status other than SUCCESS, including those where Play Services could be updated or
      // enabled, gives false, as does an exception.
      int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
      // See if Google Play Services APK is available
      if (status == ConnectionResult.SUCCESS)
      {
        bAvailable = true;
      }
    }
    catch (Exception e)
    {
      // Ignore
    }
    return bAvailable;
  }

  /**
   * Gets the application's version name as per the <i>AndroidManifest.xml</i> file.
   *
   * @param context
   *          the application's context.
   *
   * @return the version name as a <code>String</code>, or <u><code>null</code></u> if the value cannot be retrieved.
   */
  public static final String getApplicationVersionName(final Context context)
  {

    String applicationVersionName = null;

    // This call is outside the try block, so a null context throws here.
    final PackageManager packageManager = context.getPackageManager();

    try
    {
      // A null package manager or missing package info leaves the result null; a lookup failure is
      // caught below.
      final PackageInfo packageInfo = (packageManager != null) ? packageManager.getPackageInfo(context.getPackageName(), 0) : null;

      if ((packageInfo != null) && (packageInfo.versionName != null))
      {
        applicationVersionName = packageInfo.versionName;
      }

    }
    catch (final Exception exception)
    {
      // Ignore and return null.
    }

    return applicationVersionName;

  }

  /**
   * Gets the application's version code as per the <i>AndroidManifest.xml</i> file.
   *
   * @param context
   *          the application's context.
   *
   * @return the version code, or zero if the value cannot be retrieved.
   */
  public static int getApplicationVersionCode(final Context context)
  {

    int applicationVersionCode = 0;

    // This call is outside the try block, so a null context throws here.
    final PackageManager packageManager = context.getPackageManager();

    try
    {
      // Zero is returned when the package manager, the package info or its version name is null,
      // or when the lookup throws.
      final PackageInfo packageInfo = (packageManager != null) ? packageManager.getPackageInfo(context.getPackageName(), 0) : null;

      if ((packageInfo != null) && (packageInfo.versionName != null))
      {
        applicationVersionCode = packageInfo.versionCode;
      }

    }
    catch (final Exception exception)
    {
      // Ignore and return zero.
    }

    return applicationVersionCode;

  }

  /**
   * Gets the application package from a <code>Context</code> instance.
   *
   * @param context
   *          the application's context.
   *
   * @return the application package, or <u><code>null</code></u> if the context is <code>null</code>.
   */
  public static final String getApplicationPackage(final Context context)
  {
    // A null context gives null instead of throwing.
    return (context == null) ? null : context.getPackageName();
  }

}
