/*
 * Maps ABI names to the lib/ subdirectory that holds native libraries for that ABI. The `of`
 * method does an exact, case-sensitive lookup over all constants.
 */
package eagle.simple.sdks.common;

/**
 * Android 架构, 名称即插件应用文件内 lib/ 下的子目录名
 */
public enum EabiType {

    UNKNOWN(""),
    ARMEABI("armeabi"),
    ARMEABI_V7A("armeabi-v7a"),
    ARM64_V8A("arm64-v8a"),
    X86("x86"),
    X86_64("x86_64");

    private final String dirLibName;

    EabiType(String dirLibName) {
        this.dirLibName = dirLibName;
    }

    public String getDirLibName() {
        return dirLibName;
    }

    /**
     * @return 名称对应的架构, 未知时返回 {@link #UNKNOWN}
     */
    public static EabiType of(String abi) {
        // UNKNOWN is also checked in the loop, under its empty name. A null argument matches
        // nothing, because equals with null is false, so it falls through to UNKNOWN.
        for (EabiType type : values()) {
            if (type.dirLibName.equals(abi)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
