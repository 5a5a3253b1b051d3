/*
 * Library configuration: localization is fixed at "pt-BR" by the private constructor and has no
 * setter, while the notification settings can be replaced.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import br.com.ixrinia.prp.mobile.lib.config.PrpLibNotificationConfig;

public class PrpLibConfig {

    private String localization;

    private PrpLibNotificationConfig notificationConfig;

    private PrpLibConfig()
    {
        this.localization = "pt-BR";
    }

    /*package*/ PrpLibConfig(final PrpLibNotificationConfig notificationConfig)
    {
        // Chaining to the private constructor sets the default localization before the
        // notification settings are applied; code outside the package cannot create one directly.
        this();

        this.setNotificationConfig(notificationConfig);
    }

    public String getLocalization()
    {
        return localization;
    }

    public PrpLibNotificationConfig getNotificationConfig()
    {
        return notificationConfig;
    }

    public void setNotificationConfig(final PrpLibNotificationConfig notificationConfig)
    {
        this.notificationConfig = notificationConfig;
    }
}
