/*
 * Gathers the OS release and device model name once, at construction, and returns them with a
 * fixed device type of 2 as a JSON object.
 */
package nordarex.com.pay_lib;

import android.os.Build;

import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

public class NordaRex_Device {
    private int deviceType;
    private String osVersion;
    private String deviceModel;

    public NordaRex_Device() {
        deviceType = 2;
        osVersion = Build.VERSION.RELEASE;
        deviceModel = DeviceName.getDeviceName();
    }

    public JsonObject getDeviceGson() {
        JsonObject json = new JsonObject();
        json.addProperty("deviceType", deviceType);
        json.addProperty("deviceModel", deviceModel);
        json.addProperty("osVersion", osVersion);
        return json;
    }
}
