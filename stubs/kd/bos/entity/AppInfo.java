// Stand-in for the platform's kd.bos.entity.AppInfo: an application of the app metadata.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
