/*
 * Holds the app-wide system configuration, parsed with Gson from the "system_config" value in
 * ConfigTable on first read, and replaceable through setSystemConfig.
 */
package com.draverex.niaoda.app;

import com.google.gson.Gson;
import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.common.ELApplication;

public class NDApplication extends ELApplication {

    private Greetings systemConfig;

    public Greetings getSystemConfig() {
        // If parsing yields null, the field stays null and the table is read again on the next
        // call.
        if (systemConfig == null) {
            systemConfig = loadSystemConfig();
        }
        return systemConfig;
    }

    public void setSystemConfig(Greetings systemConfig) {
        this.systemConfig = systemConfig;
    }

    private Greetings loadSystemConfig() {
        String configValue = ConfigTable.getInstance().getUserValue("system_config");
        return new Gson().fromJson(configValue, Greetings.class);
    }
}
