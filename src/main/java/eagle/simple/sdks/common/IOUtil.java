/*
 * Streams data into files. copyPluginFile rebuilds the plugin apk from scratch and locks it
 * read-only, reporting success through its return value instead of throwing.
 */
package eagle.simple.sdks.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    /**
     * 将输入流写入文件 (必要时创建父目录), 完成后关闭输入流
     */
    public static void copyFile(InputStream is, File file, boolean append) throws IOException {
        DirUtil.makeDirs(file.getParentFile());
        // Listing the caller's stream as a try resource closes it even when writing fails.
        try (InputStream in = is; OutputStream os = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }

    /**
     * 重新写入插件应用文件 (替换旧文件), 并设为只读: Android 14 拒绝加载可写的 apk 或 dex
     */
    public static boolean copyPluginFile(InputStream is, File file) {
        try {
            // Deleting first matters because an earlier copy was set read-only, so opening it for
            // writing again would fail.
            file.delete();
            copyFile(is, file, false);
            // The result is whatever setReadOnly returns, so a copied file that could not be
            // locked still counts as a failure.
            return file.setReadOnly();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
