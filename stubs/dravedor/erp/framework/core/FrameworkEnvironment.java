// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * The framework's base directory: the system property dravedor.base.dir, else the working
 * directory.
 */
public final class FrameworkEnvironment {

    private FrameworkEnvironment() {
    }

    public static File getBaseDir() {
        return new File(System.getProperty("dravedor.base.dir", System.getProperty("user.dir")));
    }
}
