/*
 * Notified by downloadZip when the zip is available; carries no data.
 */
package ch.nth.android.apload.common.data;

public interface ZipDownloadListener
{
    void onDownloadedZipAvailable();
}
