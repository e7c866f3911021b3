// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * The ERP installation directory: the system property dravedor.dir, else the working directory.
 */
public class DravedorEnvironment {

    public File getDravedorDir() {
        return new File(System.getProperty("dravedor.dir", System.getProperty("user.dir")));
    }
}
