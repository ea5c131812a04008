/*
 * Hosts a PdfFragment for the file path given as the intent's data Uri, finishing at once when
 * there is none.
 */
package ch.nth.android.apload.common.pdf;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public class PdfActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() == null) {
            finish();
            return;
        }
        // Added only on a fresh start; after recreation, the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, PdfFragment.newInstance(getIntent().getData().getPath(),getIntent().getExtras())).commit();
        }
    }
}
