package stubserver;

/** Backend stand-in: account settings: password, phone, card, WeChat binding. */
public class SettingsApi {

    SettingsApi(ApiServer server) {
    }
}
