package unnamed;

/**
 * Texts of the sound setting and of the music prompt.
 */
public final class Options {
    /**
     * In both arrays index 0 is the yes choice, music on or yes.
     */
    public static final String[] soundOptions = {"开启音乐", "关闭音乐"};
    public static final String[] confirmKeys = {"是", "否"};
}
