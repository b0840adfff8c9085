/*
 * Reports which ABI the host app runs with, first from the hidden primaryCpuAbi field and
 * otherwise from the device's list. Both paths resolve through EabiType.of, so any name it doesn't
 * know becomes UNKNOWN.
 */
package eagle.simple.sdks.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public class EabiUtil {

    private final Application application;

    public EabiUtil(Application application) {
        this.application = application;
    }

    /**
     * @return 宿主应用安装时使用的架构 (ApplicationInfo.primaryCpuAbi 为隐藏字段, 通过反射读取)
     */
    public EabiType getHostEabi() {
        try {
            // A null field value casts to a null String and yields UNKNOWN. Reflection errors are
            // printed and also give UNKNOWN.
            Object abi = ApplicationInfo.class.getField("primaryCpuAbi").get(application.getApplicationInfo());
            return EabiType.of((String) abi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EabiType.UNKNOWN;
    }

    /**
     * @return 设备支持的架构中, 第一个已知的架构
     */
    public EabiType getDeviceEabi() {
        // SUPPORTED_ABIS is in preference order, so for example [mips, x86] skips mips and returns
        // X86.
        for (String abi : Build.SUPPORTED_ABIS) {
            EabiType type = EabiType.of(abi);
            if (type != EabiType.UNKNOWN) {
                return type;
            }
        }
        return EabiType.UNKNOWN;
    }
}
