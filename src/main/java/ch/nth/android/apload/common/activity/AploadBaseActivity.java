/*
 * Base activity that fetches the shared AploadProvider from the application in onCreate and
 * resolves translated labels through it.
 */
package ch.nth.android.apload.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nth.android.apload.common.AploadApp;
import ch.nth.android.apload.common.AploadProvider;

public class AploadBaseActivity extends AppCompatActivity
{
    private AploadProvider mProvider;

    public AploadProvider getProvider()
    {
        return mProvider;
    }

    /**
     * A null label yields an empty string without touching the provider.
     */
    public String getString(String label)
    {
        if (label != null)
        {
            return getProvider().getTranslations().get(label);
        }

        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getProvider stays null until this runs, and also when the application is not an
        // AploadApp.
        if (getApplication() instanceof AploadApp)
        {
            mProvider = ((AploadApp) getApplication()).getProvider();
        }
    }
}
