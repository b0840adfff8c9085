/*
 * Holds the state passed between loading steps and handed to the plugin entry. This covers the
 * host objects, the directory layout under the host's private plugins directory, and the plugin
 * class loader and context, which are filled in once the plugin is loaded.
 */
package eagle.simple.sdks.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * 插件加载元数据: 宿主信息, 插件目录, 插件类加载器与上下文, 与插件通信时使用
 */
public class LoadMeta {

    public Application hostApplication;
    public Context hostBaseContext;
    public Activity hostActivity;
    public ClassLoader hostClassLoader;

    // 宿主私有目录名, 即 app_plugins
    public String dirBaseName = "plugins";
    public File dirBaseDir;
    public File dirModule;
    public File dirOdex;
    public File dirLib;
    public File dirAssets;
    public File filePluginApk;

    public ClassLoader pluginClassLoader;
    public Context pluginContext;
}
