/*
 * Reads a properties file into one static Properties that the rest of the program queries by key,
 * and makes the working folders. It then runs the proxy on its own thread, starts an embedded
 * Jetty server for the web application, and blocks until that server stops. loadSettings must run
 * before any getSettingString call, or lookups give null.
 */
package org.welratia.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Loads the settings file, starts the database relay and runs the web application on port 8085.
 */
public class Main {

    static Properties settings = new Properties();

    public static String getSettingString(String key) {
        return settings.getProperty(key);
    }

    public static void loadSettings(String fileName) throws Exception {
        // Loading again adds to the same shared Properties, so a key in a later file replaces the
        // earlier value.
        try (InputStream in = new FileInputStream(fileName)) {
            settings.load(in);
        }
        for (String dir : new String[]{"cert", "tmp", "qc_data"}) {
            new File(dir).mkdirs();
        }
    }

    public static Server startServer(int port) throws Exception {
        Thread proxy = new Thread(SecureProxy::start);
        // A daemon thread does not keep the JVM alive after the server thread ends.
        proxy.setDaemon(true);
        proxy.start();

        Server server = new Server(port);
        Configuration.ClassList.setServerDefault(server)
                .addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                        "org.eclipse.jetty.annotations.AnnotationConfiguration");
        // The webapp path is relative, so the process must start in the folder that holds src.
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl.*\\.jar$");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        loadSettings(args.length > 0 ? args[0] : "settings.properties");
        startServer(8085).join();
    }
}
