/*
 * Builds a Database for a connection source and picks the dialect implementation from the JDBC URL
 * the driver reports. Callers may pass a URL with credentials, an open Connection, a DataSource,
 * or a data-area name; the URL and data-area paths first create a pooled Druid data source. Every
 * path ends in createDatabase(DataSource, ...), which borrows one connection to read the metadata
 * URL and wraps the data source in a JDBCExecuterImpl. The ignore-reader regexes go into a
 * DatabaseConfigImpl handed to the new Database with the executer.
 */
package info.dravedor.got.database;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class DatabaseFactory {

    /**
     * The driver class is chosen from the URL prefix before any pool exists; if dialect detection
     * then fails, the new pool is closed, any error from closing it is ignored, and the failure is
     * rethrown with the URL attached. An Oracle URL passes the driver lookup but is then rejected
     * by detection, so it takes that failure path.
     */
    public static Database createDatabase(final String url, final String username, final String password,
                                          final Collection<String> ignoreReaderRegexs) {
        final String driverClass = getDriverClass(url);
        final DruidDataSource dataSource = createDataSource(url, username, password, driverClass);
        try {
            return createDatabase(dataSource, ignoreReaderRegexs);
        } catch (final Exception e) {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (final Exception e2) {
                }
            }
            throw new RuntimeException("创建Database对象错误：" + url, e);
        }
    }

    public static Database createDatabase(final Connection connection, final Collection<String> ignoreReaderRegexs) {
        // suppressClose is true, so the try-with-resources close during detection leaves the
        // caller's connection open and the caller keeps ownership of it.
        return createDatabase(new SingleConnectionDataSource(connection, true), ignoreReaderRegexs);
    }

    public static Database createDatabase(final DataSource dataSource, final Collection<String> ignoreReaderRegexs) {
        Database database = null;
        DatabaseConfigImpl databaseConfigImpl = new DatabaseConfigImpl();
        // A null collection leaves the ignore list empty.
        if (ignoreReaderRegexs != null) {
            for (String ignoreReaderRegex : ignoreReaderRegexs) {
                databaseConfigImpl.addIgnoreReaderRegex(ignoreReaderRegex);
            }
        }
        // This connection is used only to read the URL and is closed again on exit; the Database
        // keeps the whole data source.
        try (final Connection connection = dataSource.getConnection();) {
            final DatabaseMetaData databaseMetaData = connection.getMetaData();
            final String url = databaseMetaData.getURL();
            if (url.startsWith("jdbc:mysql")) {
                // MySQL
                database = new MySQLDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfigImpl);
            } else if (url.startsWith("jdbc:sqlserver")) {
                // SQL Server
                database = new SQLServerDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfigImpl);
            } else {
                // This RuntimeException is not a SQLException, so it leaves the method as thrown
                // instead of being rewrapped below.
                throw new RuntimeException(String.format("暂不支持的数据库连接【%s】", url));
            }
        } catch (final SQLException e) {
            throw new RuntimeException("数据库连接异常!", e);
        }
        return database;
    }

    public static Database createDatabaseByDevDataArea(final Collection<String> ignoreReaderRegexs) {
        // The file sits in the config folder under the framework base directory.
        File file = new File(FrameworkEnvironment.getBaseDir().getAbsolutePath() + "/config/DataArea.xml");
        Configuration conf = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(file);
        ConfigurationSection generalConf = conf.getSection("general-configuration");
        String dataArea = generalConf.getProperty("dravedor.framework.data.dev_data_area");
        // isBlank is also true for whitespace, so a dev data area of spaces falls back to the
        // default one; if the default is null too, the requireNonNull in
        // createDatabaseFromDataArea throws.
        if (StringUtils.isBlank(dataArea)) {
            dataArea = generalConf.getProperty("dravedor.framework.data.default_data_area");
        }
        return createDatabaseFromDataArea(dataArea, ignoreReaderRegexs);
    }

    public static Database createDatabaseFromDataArea(final String dataArea,
            final Collection<String> ignoreReaderRegexs) {
        Objects.requireNonNull(dataArea, "dataArea账套不允许null。");
        // For data area X the file read is config/dataArea/dataArea.X.xml inside the web
        // application folder beneath the Dravedor directory.
        File configuration = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
                "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea." + dataArea + ".xml");
        if (!configuration.exists()) {
            throw new RuntimeException(String.format("账套【%s】配置文件不存在。", dataArea));
        }
        DruidDataSource dataSource;
        try {
            Document document = FileUtils.readFileToDocument(configuration);
            // Connection settings come from the Hibernate session-factory properties; a missing
            // element or property raises an exception inside this try, which is rethrown with the
            // data-area name and file path.
            Element sessionFactory = document.getRootElement().element("hibernate-configuration")
                    .element("session-factory");
            Element urlProperty = (Element) sessionFactory
                    .selectSingleNode("property[@name='hibernate.connection.url']");
            Element usernameProperty = (Element) sessionFactory
                    .selectSingleNode("property[@name='hibernate.connection.username']");
            Element passwordProperty = (Element) sessionFactory
                    .selectSingleNode("property[@name='hibernate.connection.password']");
            Element driverClassProperty = (Element) sessionFactory
                    .selectSingleNode("property[@name='hibernate.connection.driver_class']");
            dataSource = createDataSource(urlProperty.getTextTrim(), usernameProperty.getTextTrim(),
                    passwordProperty.getTextTrim(), driverClassProperty.getTextTrim());
        } catch (Exception e) {
            throw new RuntimeException(
                    String.format("解析账套【%s】配置文件异常【%s】", dataArea, configuration.getAbsolutePath()), e);
        }
        // The new pool is closed if detection fails, as in the URL overload.
        try {
            return createDatabase(dataSource, ignoreReaderRegexs);
        } catch (final RuntimeException e) {
            dataSource.close();
            throw e;
        }
    }

    private static DruidDataSource createDataSource(final String url, final String username, final String password,
                                                    final String driverClass) {
        final DruidDataSource dataSource = new DruidDataSource();
        dataSource.setName("DataSource-GotDatabase");
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        dataSource.setDriverClassName(driverClass);
        // 配置获取连接等待超时的时间
        dataSource.setMaxWait(60000);
        // 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
        dataSource.setTimeBetweenEvictionRunsMillis(10000);
        // Idle connections become evictable after 60 s and are evicted once idle beyond 10
        // minutes.
        dataSource.setMinEvictableIdleTimeMillis(60000);
        dataSource.setMaxEvictableIdleTimeMillis(600000);
        // Connections are checked with select 1 both when borrowed and while idle, each check
        // limited by the timeout below.
        dataSource.setValidationQuery("select 1");
        // 单位是秒
        dataSource.setValidationQueryTimeout(5);
        dataSource.setTestOnBorrow(true);
        dataSource.setTestWhileIdle(true);
        dataSource.setRemoveAbandoned(false);
        // 单位是毫秒
        dataSource.setRemoveAbandonedTimeoutMillis(30 * 60 * 1000);
        dataSource.setLogAbandoned(true);
        dataSource.setInitialSize(3);
        // Pool size scales with the host, for example 8 cores gives 16 connections, and is never
        // below the three connections opened eagerly.
        dataSource.setMaxActive(Math.max(dataSource.getInitialSize(), Runtime.getRuntime().availableProcessors() * 2));
        return dataSource;
    }

    /**
     * Only the MySQL, SQL Server and Oracle prefixes are recognized; anything else fails before a
     * pool is created.
     */
    private static String getDriverClass(final String url) {
        final String driverClass;
        if (url.startsWith("jdbc:mysql")) {
            // MySQL
            driverClass = "com.mysql.cj.jdbc.Driver";
        } else if (url.startsWith("jdbc:sqlserver")) {
            // SQL Server
            driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (url.startsWith("jdbc:oracle")) {
            // ORACLE
            driverClass = "oracle.jdbc.driver.OracleDriver";
        } else {
            throw new RuntimeException(String.format("无法识别的数据库类型【%s】", url));
        }
        return driverClass;
    }
}
