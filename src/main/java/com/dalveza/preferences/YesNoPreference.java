/*
 * Shows a confirm dialog; pressing the positive button flips the stored boolean, while any other
 * close leaves it unchanged.
 */
package com.dalveza.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public  class YesNoPreference extends DialogPreference
      {
      public YesNoPreference(Context pContext, AttributeSet pAS)
         {super(pContext, pAS);}

      @Override
      protected void onDialogClosed (boolean positive)
         {
         if (positive)
            {
            // A missing key reads as true, so the first confirmation stores false.
            boolean storedValue = getSharedPreferences().getBoolean(getKey(), true);

            persistBoolean(!storedValue);
            }
         }
      }
