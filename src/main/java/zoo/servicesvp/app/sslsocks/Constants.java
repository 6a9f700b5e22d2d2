package zoo.servicesvp.app.sslsocks;

public class Constants {
    public static final String EXECUTABLE = "libstunnel.so";
    public static final String CONFIG = "config.conf";
    public static final String PSKSECRETS = "psksecrets.txt";
    // lines for the config file and commands for the executable
    public static final String PID = "pid";
    public static final String DEF_CONFIG = "foreground = yes\nclient = yes\npid = ";
}
