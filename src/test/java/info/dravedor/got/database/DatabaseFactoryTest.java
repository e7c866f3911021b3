/*
 * Exercises DatabaseFactory and the Database it returns against the local MySQL database described
 * by LocalMySQL: raw SQL with positional and named parameters, transactions, opening from a
 * caller's Connection or DataSource, refusal of unknown URLs, the ignore-regex table filter, and
 * data-area configuration files. A fresh Database is opened before each test and closed after it;
 * tests that open further databases close those themselves. Tables are dropped if present before
 * being created, so one left by a failed run does not block the next.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;
import com.mockrunner.mock.jdbc.MockConnection;
import com.mockrunner.mock.jdbc.MockDatabaseMetaData;

import info.dravedor.got.Table;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.ResultSetExtractor;

class DatabaseFactoryTest {

	/**
	 * Collects column 1 of every row as a string; numeric ids come back as strings too, which is
	 * why the transaction test expects "2" and "3".
	 */
	private static final ResultSetExtractor<List<String>> NAMES = rs -> {
		List<String> names = new ArrayList<>();
		while (rs.next()) {
			names.add(rs.getString(1));
		}
		return names;
	};

	/**
	 * Opened before and closed after every test, and shared by the tests that don't open their
	 * own.
	 */
	private Database database;

	@BeforeEach
	void open() {
		database = LocalMySQL.open();
	}

	@AfterEach
	void close() {
		database.close();
	}

	@Test
	void rawSqlWithPositionalAndNamedParametersAndCallbacks() {
		assertEquals("test", database.getDatabaseName());
		// Dropping first keeps a table left by an interrupted run from making CREATE fail.
		database.execute("DROP TABLE IF EXISTS got_raw");
		database.execute("CREATE TABLE got_raw (id INT, name VARCHAR(20))");
		// Positional ? parameters are bound from the array in order; the next line binds :name
		// placeholders from the map by key.
		database.execute("INSERT INTO got_raw VALUES (?, ?)", new Object[] { 1, "one" });
		database.execute("INSERT INTO got_raw VALUES (:id, :name)", Map.of("id", 2, "name", "two"));
		// The callback overloads hand the prepared statement to the lambda and return whatever it
		// returns, here the update count 1.
		int updated = database.execute("INSERT INTO got_raw VALUES (?, ?)", new Object[] { 3, "three" }, ps -> ps.executeUpdate());
		int updatedNamed = database.execute("UPDATE got_raw SET name=:name WHERE id=:id", Map.of("id", 3, "name", "drei"), ps -> ps.executeUpdate());
		assertEquals(1, updated);
		assertEquals(1, updatedNamed);

		// Rows 1 to 3 in id order; row 3 reads drei because the named UPDATE above changed it.
		assertEquals(List.of("one", "two", "drei"), database.query("SELECT name FROM got_raw ORDER BY id", NAMES));
		assertEquals(List.of("two"), database.query("SELECT name FROM got_raw WHERE id=?", new Object[] { 2 }, NAMES));
		assertEquals(List.of("drei"), database.query("SELECT name FROM got_raw WHERE id=:id", Map.of("id", 3), NAMES));
		database.execute("DROP TABLE got_raw");
	}

	@Test
	void transactionsRollBackAndCommit() {
		database.execute("DROP TABLE IF EXISTS got_tx");
		// ENGINE=InnoDB is given because rollback needs a transactional engine; with a
		// non-transactional one row 1 would stay and the empty-list check below would fail.
		database.execute("CREATE TABLE got_tx (id INT) ENGINE=InnoDB");

		// The insert runs between begin and rollback, so the select below must see no rows.
		database.beginTransaction();
		database.execute("INSERT INTO got_tx VALUES (?)", new Object[] { 1 });
		database.rollbackTransaction();
		assertEquals(List.of(), database.query("SELECT id FROM got_tx", NAMES));

		database.beginTransaction();
		// A positional and a named statement both run inside one transaction and are committed
		// together.
		database.execute("INSERT INTO got_tx VALUES (?)", new Object[] { 2 });
		database.execute("INSERT INTO got_tx VALUES (:id)", Map.of("id", 3));
		database.commitTransaction();
		assertEquals(List.of("2", "3"), database.query("SELECT id FROM got_tx ORDER BY id", NAMES));
		database.execute("DROP TABLE got_tx");
	}

	@Test
	void callersConnectionAndDataSourceOpenTheirDialect() throws Exception {
		// The caller owns this connection: try-with-resources closes it, and the check below shows
		// that closing the Database left it open.
		try (Connection connection = DriverManager.getConnection(LocalMySQL.URL, LocalMySQL.USER, LocalMySQL.PASSWORD)) {
			Database fromConnection = DatabaseFactory.createDatabase(connection, null);
			assertInstanceOf(MySQLDatabaseImpl.class, fromConnection);
			assertEquals("test", fromConnection.getDatabaseName());
			fromConnection.close();
			assertFalse(connection.isClosed());
		}

		// A Druid pool with the same URL and credentials; the factory must identify MySQL from it
		// as well.
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setUrl(LocalMySQL.URL);
		dataSource.setUsername(LocalMySQL.USER);
		dataSource.setPassword(LocalMySQL.PASSWORD);
		Database fromDataSource = DatabaseFactory.createDatabase(dataSource, null);
		assertInstanceOf(MySQLDatabaseImpl.class, fromDataSource);
		// test is the database named in the URL, so exitDatabase must report it present.
		assertTrue(fromDataSource.exitDatabase("test"));
		fromDataSource.close();
	}

	@Test
	void unsupportedDatabasesAreRefused() throws Exception {
		// An h2 URL is refused with the exact message asserted below; any change to that message
		// text breaks this test.
		RuntimeException byUrl = assertThrows(RuntimeException.class,
				() -> DatabaseFactory.createDatabase("jdbc:h2:mem:x", "sa", "", null));
		assertEquals("无法识别的数据库类型【jdbc:h2:mem:x】", byUrl.getMessage());

		// The mock connection's metadata carries a PostgreSQL URL, so the connection-based
		// overload is reached with a URL it does not accept.
		MockConnection connection = new MockConnection();
		MockDatabaseMetaData metaData = new MockDatabaseMetaData();
		metaData.setURL("jdbc:postgresql://localhost/x");
		connection.setMetaData(metaData);
		RuntimeException byConnection = assertThrows(RuntimeException.class, () -> DatabaseFactory.createDatabase(connection, null));
		assertEquals("暂不支持的数据库连接【jdbc:postgresql://localhost/x】", byConnection.getMessage());
	}

	@Test
	void ignoreRegexesHideWholeTableNames() {
		// Tables other than the test's own are hidden too, so nothing else in the database is read.
		Database hiding = LocalMySQL.open("got_hidden.*", "(?!got_).*");
		// got_shown_got_hidden contains got_hidden but doesn't start with it; its staying visible
		// below shows the regex must match the whole name, not a part of it.
		hiding.execute("DROP TABLE IF EXISTS got_hidden1, got_shown_got_hidden");
		hiding.execute("CREATE TABLE got_hidden1 (RecId BIGINT PRIMARY KEY)");
		hiding.execute("CREATE TABLE got_shown_got_hidden (RecId BIGINT PRIMARY KEY)");

		// The list, readerTable and readerColumn all apply the filter: the hidden table is absent
		// from the list and both single reads return null.
		List<String> names = hiding.readerTables().stream().map(Table::getTableName).collect(Collectors.toList());
		assertFalse(names.contains("got_hidden1"));
		assertTrue(names.contains("got_shown_got_hidden"));
		assertNull(hiding.readerTable("got_hidden1"));
		assertNull(hiding.readerColumn("got_hidden1", "RecId"));
		assertEquals("got_shown_got_hidden", hiding.readerTable("got_shown_got_hidden").getTableName());
		hiding.execute("DROP TABLE got_hidden1, got_shown_got_hidden");
		hiding.close();
	}

	@Test
	void dataAreaFilesOpenTheirDatabase(@TempDir Path dravedorDir) throws Exception {
		// got_dev must exist for the dev data area's URL to open; IF NOT EXISTS lets repeated runs
		// pass.
		database.execute("CREATE DATABASE IF NOT EXISTS got_dev");
		writeDataArea(dravedorDir, "main", LocalMySQL.URL);
		writeDataArea(dravedorDir, "dev", LocalMySQL.URL.replace("/test", "/got_dev"));
		// Both properties point at the temp directory where the helpers write the data-area files
		// and DataArea.xml; the finally block clears them so other tests see no leftover paths.
		System.setProperty("dravedor.dir", dravedorDir.toString());
		System.setProperty("dravedor.base.dir", dravedorDir.toString());
		try {
			assertDatabaseName("test", DatabaseFactory.createDatabaseFromDataArea("main", null));

			// With dev_data_area set to dev the dev database opens; with a blank value the next
			// call falls back to the default data area, main, whose URL names test.
			writeGeneral(dravedorDir, "dev");
			assertDatabaseName("got_dev", DatabaseFactory.createDatabaseByDevDataArea(null));
			writeGeneral(dravedorDir, " ");
			assertDatabaseName("test", DatabaseFactory.createDatabaseByDevDataArea(null));

			// A data area with no file is refused with the exact message asserted.
			RuntimeException missing = assertThrows(RuntimeException.class, () -> DatabaseFactory.createDatabaseFromDataArea("none", null));
			assertEquals("账套【none】配置文件不存在。", missing.getMessage());
		} finally {
			System.clearProperty("dravedor.dir");
			System.clearProperty("dravedor.base.dir");
		}
	}

	/**
	 * Closes each Database after checking its name, since these are opened outside the
	 * before/after pair.
	 */
	private static void assertDatabaseName(String expected, Database opened) {
		assertEquals(expected, opened.getDatabaseName());
		opened.close();
	}

	/**
	 * Writes a session-factory XML holding the JDBC URL, user, password and driver class as
	 * dataArea.<name>.xml under the fixed WEB-INF/config/dataArea path.
	 */
	private static void writeDataArea(Path dravedorDir, String dataArea, String url) throws Exception {
		File file = dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea." + dataArea + ".xml").toFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<data-area><hibernate-configuration><session-factory>"
				+ "<property name=\"hibernate.connection.url\">" + url + "</property>"
				+ "<property name=\"hibernate.connection.username\">" + LocalMySQL.USER + "</property>"
				+ "<property name=\"hibernate.connection.password\">" + LocalMySQL.PASSWORD + "</property>"
				+ "<property name=\"hibernate.connection.driver_class\">com.mysql.cj.jdbc.Driver</property>"
				+ "</session-factory></hibernate-configuration></data-area>");
	}

	/**
	 * Writes the general configuration naming the dev data area given and, as the default, main.
	 */
	private static void writeGeneral(Path baseDir, String devDataArea) throws Exception {
		File file = baseDir.resolve("config/DataArea.xml").toFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<configuration><section name=\"general-configuration\">"
				+ "<property name=\"dravedor.framework.data.dev_data_area\">" + devDataArea + "</property>"
				+ "<property name=\"dravedor.framework.data.default_data_area\">main</property>"
				+ "</section></configuration>");
	}
}
