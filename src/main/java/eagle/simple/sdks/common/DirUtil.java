/*
 * Wraps directory creation for callers that need parent folders to exist before writing.
 */
package eagle.simple.sdks.common;

import java.io.File;

public class DirUtil {

    /**
     * 目录不存在时, 创建目录及其父目录
     */
    public static void makeDirs(File dir) {
        dir.mkdirs();
    }
}
