/*
 * Hosts a PdfFragment that shows the PDF file whose path comes from the launching intent's data
 * URI, and closes at once when there is none.
 */
package ch.nth.android.pdf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class PdfActivity extends FragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() == null) {
            finish();
            return;
        }

        // After a configuration change the fragment manager has already restored the fragment, so
        // one is added only on first creation.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, PdfFragment.newInstance(getIntent().getData().getPath()))
                    .commit();
        }
    }
}
