/*
 * Supplied by a host subclass to name which plugin to load and where its apk sits in the host's
 * assets.
 */
package eagle.simple.sdks.plugins;

/**
 * 插件元数据: 插件包名, 插件应用文件在宿主 assets 中的路径
 */
public class PluginMeta {

    public String packageName;
    public String assetsPath;
}
