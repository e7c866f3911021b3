// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public final class FileUtils {

    private FileUtils() {
    }

    public static Document readFileToDocument(File file) throws DocumentException {
        return new SAXReader().read(file);
    }
}
