/*
 * Push-notification settings: a provider chosen from the SupportedProviders enum, stored as its
 * string value, plus key, secret and id strings. Values are fixed at construction and read back
 * through getters.
 */
package br.com.ixrinia.prp.mobile.lib.config;

public class PrpLibNotificationConfig {

    public enum SupportedProviders {

        URBANAIRSHIP("urbanairship");

        private SupportedProviders(final String value) {
            this.value = value;
        }

        private String value;

        final String getValue() {
            return value;
        }

        /**
         * Linear search over the enum constants comparing their string values; an unknown or null
         * value matches nothing and yields null. Example: "urbanairship" returns URBANAIRSHIP.
         */
        public static PrpLibNotificationConfig.SupportedProviders getByValue(final String value) {
            for (PrpLibNotificationConfig.SupportedProviders sp : PrpLibNotificationConfig.SupportedProviders.values()) {
                if (sp.getValue().equals(value)) {
                    return sp;
                }
            }

            return null;
        }
    }

    private String provider;

    private String pushKey;

    private String pushSecret;

    private String pushId;

    public PrpLibNotificationConfig(final PrpLibNotificationConfig.SupportedProviders provider, final String pushKey, final String pushSecret, final String pushId)
    {
        // A null provider leaves the stored provider string null rather than failing.
        if (provider != null)
            this.provider = provider.getValue();

        this.pushKey = pushKey;
        this.pushSecret = pushSecret;
        this.pushId = pushId;
    }

    public String getProvider()
    {
        return provider;
    }

    public String getPushId()
    {
        return pushId;
    }

    public String getPushKey()
    {
        return pushKey;
    }

    public String getPushSecret()
    {
        return pushSecret;
    }
}
