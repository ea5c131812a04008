/*
 * Callback that receives either a loaded Config or the exception that ended loading.
 */
package ch.nth.android.apload.common.data.config;

public interface ConfigurationListener
{
   void onConfigurationAvailable(Config config);

   void onConfigurationFailure(Exception e);
}
