/*
 * Serves display texts from a UTF-8 properties resource loaded once, when the class is first used,
 * and reads the current language and woreda from the launcher's settings.
 */
package org.welratia.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.welratia.launch.Main;

/**
 * The display texts (english.properties beside the classes) and the settings for the current
 * language and woreda.
 */
public class CommonStorage {

    static final Properties texts = new Properties();

    static {
        try (Reader in = new InputStreamReader(CommonStorage.class.getResourceAsStream("/english.properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A key without a text is returned as it is.
     */
    public static String getText(String key) {
        return key == null ? null : texts.getProperty(key, key);
    }

    public static String getCurrentLanguage() {
        return Main.getSettingString("language");
    }

    public static String getCurrentWoredaId() {
        return Main.getSettingString("woreda");
    }
}
