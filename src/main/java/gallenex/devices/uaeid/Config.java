package gallenex.devices.uaeid;

/**
 * Emirates ID Authentication Client
 */
public class Config {

    // Config Directory path
    public static String CONFIG_DIR_PATH;
}
