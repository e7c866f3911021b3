package info.dravedor.got.database;

import java.util.List;

/**
 * The local database the tests run on: MariaDB standing in for MySQL, reached through MySQL's
 * driver. The system properties got.url, got.user and got.password point it elsewhere.
 */
final class LocalMySQL {

	static final String URL = System.getProperty("got.url", "jdbc:mysql://127.0.0.1:3306/test");
	static final String USER = System.getProperty("got.user", "got");
	static final String PASSWORD = System.getProperty("got.password", "got");

	private LocalMySQL() {
	}

	/**
	 * Each regex hides the tables whose whole name it matches; none given hides nothing.
	 */
	static Database open(String... ignoreReaderRegexs) {
		return DatabaseFactory.createDatabase(URL, USER, PASSWORD, List.of(ignoreReaderRegexs));
	}
}
