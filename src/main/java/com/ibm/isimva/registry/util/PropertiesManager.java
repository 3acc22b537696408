package com.ibm.isimva.registry.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the registry's configuration, a Java properties file. Its path is the system property
 * "registry.config", by default "registry.properties" in the working directory.
 */
public class PropertiesManager {

    public static final String CONFIG_PROPERTY = "registry.config";
    private static final String DEFAULT_CONFIG = "registry.properties";

    private Properties properties = new Properties();

    private PropertiesManager(String path) throws FileNotFoundException, IOException {
        InputStream in = new FileInputStream(path);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the configuration file anew.
     *
     * @throws FileNotFoundException
     *             if the file does not exist
     */
    public static PropertiesManager getPropertiesManager() throws FileNotFoundException, IOException {
        return new PropertiesManager(System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG));
    }

    /** @return the value of the key, or null when it is absent. */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
