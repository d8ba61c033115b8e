/*
 * Registers the connector as a systemd service on Linux the first time it runs. serviceSetup
 * checks the OS name and asks systemctl whether a unit with the fixed name is listed. If none is,
 * it writes the unit file through sudo tee, then reloads systemd and enables, starts and queries
 * the service, in that order. Each step logs and swallows its exceptions, so a failed install does
 * not interrupt the caller's startup.
 */
package com.zallaren.impinjreader.app;

import com.zallaren.impinjreader.logging.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ServiceInstaller {

    public static void serviceSetup() {
        try {
            if (!isLinux()) {
                AppLogger.logInfo("This script runs only on Linux.");
                return;
            }

            // One name is used for the existence check, for the file under /etc/systemd/system and
            // for every systemctl command.
            String serviceName = "impinjrfidreader.service";

            if (isServiceInstalled(serviceName)) {
                AppLogger.logInfo("Service already exists.");
                return;
            }

            // Setup service
            setupService(serviceName);

            AppLogger.logInfo("Service setup completed successfully.");

        } catch (Exception e) {
            AppLogger.logError("Exception in serviceSetup", e);
        }
    }

    // Check OS type
    private static boolean isLinux() {
        try {

            // This is a case-insensitive substring test, so a value such as "Linux" matches; a
            // missing os.name throws inside the try and counts as not Linux.
            return System.getProperty("os.name").toLowerCase().contains("linux");
        } catch (Exception e) {
            AppLogger.logError("Exception in checking the os type", e);
            return false;
        }
    }

    // Check if service exists
    private static boolean isServiceInstalled(String serviceName) {
        try {
            // The --all flag lists inactive units too, and stderr is merged in, so every output
            // line is scanned for the unit name.
            Process process = new ProcessBuilder("systemctl", "list-units", "--type=service", "--all")
                    .redirectErrorStream(true)
                    .start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(serviceName)) {
                    reader.close();
                    return true;
                }
            }

            process.waitFor();

        } catch (Exception e) {
            AppLogger.logError("Exception in isServiceInstalled", e);
        }
        // Any failure while listing counts as not installed, so setup goes ahead and writes the
        // unit.
        return false;
    }

    // Create and start systemd service
    private static void setupService(String serviceName) {
        try {
            // The absolute path of "." keeps the trailing dot. Started in /opt/app it gives
            // /opt/app/., and ExecStart then names /opt/app/./ followed by the jar, which is the
            // same file. The service must therefore be set up from the jar's directory.
            String workDir = new File(".").getAbsolutePath();
            String servicePath = "/etc/systemd/system/" + serviceName;

            // User is the account running the JVM. SuccessExitStatus=143 counts a SIGTERM exit
            // (128+15) as success, so Restart=on-failure leaves a normal stop alone.
            String serviceContent = "[Unit]\n" +
                    "Description=Impinj RFID Reader Connector Service\n" +
                    "After=network.target\n\n" +

                    "[Service]\n" +
                    "Type=simple\n" +
                    "User=" + System.getProperty("user.name") + "\n" +
                    "WorkingDirectory=" + workDir + "\n" +

                    "ExecStart=/usr/bin/java -jar " + workDir + "/SureMDMimpinj.jar\n" +

                    "SuccessExitStatus=143\n" +

                    "StandardOutput=syslog\n" +
                    "StandardError=syslog\n" +
                    "SyslogIdentifier=impinjrfidreaderconnector\n" +

                    "Restart=on-failure\n\n" +

                    "[Install]\n" +
                    "WantedBy=multi-user.target\n";

            // Write service file; the content goes through stdin so it is never parsed by a shell
            Process writeProcess = new ProcessBuilder("sudo", "tee", servicePath)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();

            // Closing stdin gives tee the end of its input; without it the wait below would not
            // return.
            try (OutputStream stdin = writeProcess.getOutputStream()) {
                stdin.write((serviceContent + "\n").getBytes(StandardCharsets.UTF_8));
            }

            // Waiting here ensures the unit file is written before systemd reloads its
            // configuration.
            writeProcess.waitFor();

            // Reload systemd
            executeCommand("sudo systemctl daemon-reload");

            // Enable service
            executeCommand("sudo systemctl enable " + serviceName);

            // Start service
            executeCommand("sudo systemctl start " + serviceName);

            // Check status
            executeCommand("sudo systemctl status " + serviceName);

        } catch (Exception e) {
            AppLogger.logError("Exception in creating the service", e);
        }
    }

    // Utility to execute shell commands
    private static void executeCommand(String command) {
        try {
            // Commands run through bash -c with the parent's standard streams. The exit code is
            // not checked, so a failed step does not stop the next one.
            Process process = new ProcessBuilder("bash", "-c", command)
                    .inheritIO()
                    .start();

            process.waitFor();
        } catch (Exception e) {
            AppLogger.logError("Exception in executing the commands", e);
        }
    }
}
