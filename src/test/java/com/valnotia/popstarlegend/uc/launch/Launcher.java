package com.valnotia.popstarlegend.uc.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() that starts the game under Robolectric (`mvn -q test-compile exec:java`). */
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(LaunchGame.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILURE: " + failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
