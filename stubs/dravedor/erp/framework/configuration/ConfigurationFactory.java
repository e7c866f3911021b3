// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads a configuration file of this form:
 * <pre>
 * &lt;configuration&gt;
 *   &lt;section name="general-configuration"&gt;
 *     &lt;property name="dravedor.framework.data.default_data_area"&gt;main&lt;/property&gt;
 *   &lt;/section&gt;
 * &lt;/configuration&gt;
 * </pre>
 */
public class ConfigurationFactory {

    public Configuration buildConfiguration(File file) {
        Document document;
        try {
            document = FileUtils.readFileToDocument(file);
        } catch (Exception e) {
            throw new ERPException(String.format("读取配置文件异常【%s】：%s", file.getAbsolutePath(), e.getMessage()));
        }
        Configuration configuration = new Configuration();
        for (Element sectionElement : document.getRootElement().elements("section")) {
            ConfigurationSection section = new ConfigurationSection();
            for (Element propertyElement : sectionElement.elements("property")) {
                section.setProperty(propertyElement.attributeValue("name"), propertyElement.getTextTrim());
            }
            configuration.addSection(sectionElement.attributeValue("name"), section);
        }
        return configuration;
    }
}
