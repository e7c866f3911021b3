package info.dravedor.got;

/**
 * GOT's own data types. Each dialect maps them to and from its column types.
 */
public enum GOTDataType {
	/**
	 * Component is the only type made of array items rather than one column of its own.
	 */
	String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Blob, Clob, Component
}
