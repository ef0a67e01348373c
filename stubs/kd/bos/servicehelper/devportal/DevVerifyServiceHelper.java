// Stand-in for the platform's kd.bos.servicehelper.devportal.DevVerifyServiceHelper: OEM or not is the setting license.oem.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.getBoolean("license.oem");
    }
}
