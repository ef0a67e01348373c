// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: answers the built-in text, formatted with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
