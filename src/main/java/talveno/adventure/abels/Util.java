/*
 * Reads required folder locations from environment variables. An unset variable raises
 * IllegalStateException naming the variable it needs.
 */
package talveno.adventure.abels;

public class Util {

    public static String getDropboxRootFolder() {
        return  getEnvironmentVariable("DROPBOX_ROOT");
    }

    public static String getGitFolderRoot() {
        return  getEnvironmentVariable("ADVENTURE_PLANNER_GIT_ROOT");
    }

    /**
     * Only an absent variable throws; an empty value is returned unchanged.
     */
    public static String getEnvironmentVariable(String variableName) {
        String result =  System.getenv(variableName);
        if (result == null)
            throw new IllegalStateException("Please add a system environment variable called " + variableName);
        return result;
    }

}
