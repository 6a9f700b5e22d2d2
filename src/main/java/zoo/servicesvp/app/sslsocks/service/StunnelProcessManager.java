/*
 * Locates the stunnel binary in the native library dir and keeps its config in the files dir.
 * Every write replaces the whole file with Constants.DEF_CONFIG, the PID file path on its own
 * line, and then an optional service section. setupConfig writes a header-only config once, and
 * changeConfigContent rewrites it for one server.
 */
package zoo.servicesvp.app.sslsocks.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.sslsocks.Constants;

/**
 * The stunnel executable (shipped as a native library) and its config in the app's files dir.
 */
public class StunnelProcessManager {

    private static final String TAG = "StunnelProcessManager";

    public static File executable(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, Constants.EXECUTABLE);
    }

    public static File config(Context context) {
        return new File(context.getFilesDir(), Constants.CONFIG);
    }

    public static boolean checkStunnel(Context context) {
        File stunnel = executable(context);
        // Both checks matter: ProcessBuilder can start the file only if it exists and has execute
        // permission.
        if (!stunnel.exists() || !stunnel.canExecute()) {
            Log.e(TAG, "stunnel executable is missing or not runnable: " + stunnel);
            return false;
        }
        return true;
    }

    public static void setupConfig(Context context) {
        // An existing config, which may already point at a server, is kept as it is.
        if (!config(context).exists()) {
            writeConfig(context, "");
        }
    }

    public static void changeConfigContent(Context context, ServerResponse.Data.Items server) {
        writeConfig(context, "\n[client]\naccept = 127.0.0.1:" + server.getAccept_port()
                + "\nconnect = " + server.getConnect_address() + ":" + server.getConnect_port()
                + "\nsni = " + server.getSni() + "\n");
    }

    private static void writeConfig(Context context, String service) {
        String pid = new File(context.getFilesDir(), Constants.PID).getAbsolutePath();
        // FileWriter truncates the file, so the previous server section is dropped. A write error
        // is only logged.
        try (FileWriter writer = new FileWriter(config(context))) {
            writer.write(Constants.DEF_CONFIG + pid + "\n" + service);
        } catch (IOException e) {
            Log.e(TAG, "writeConfig: ", e);
        }
    }
}
