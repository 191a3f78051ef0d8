package hit.db2sql;

import java.util.HashMap;

/**
 * FD:OCA data types (odd codes are the nullable forms, named with a leading N) and the names of
 * reply code points and XA return values for trace output.
 */
class CodePoints {
	private static final HashMap<Integer, Object[]> types = new HashMap<Integer, Object[]>();
	private static final HashMap<String, Integer> typeCodes = new HashMap<String, Integer>();
	private static final HashMap<Integer, String> names = new HashMap<Integer, String>();
	private static final HashMap<Integer, String> xaNames = new HashMap<Integer, String>();

	static {
		String[] typeList = ("02 INTEGER 04 SMALL 06 1BYTE_INT 0A FLOAT8 0C FLOAT4 0E DECIMAL 10 ZDECIMAL 16 INTEGER8 18 LOBLOC "
				+ "1A CLOBLOC 1C DBCSCLOBLOC 20 DATE 22 TIME 24 TIMESTAMP 26 FIXBYTE 28 VARBYTE 2A LONGVARBYTE 30 FIXEDCHAR "
				+ "32 VARCHAR 34 LONG 36 GRAPHIC 38 VARGRAPH 3A LONGRAPH 3C MIX 3E VARMIX 40 LONGMIX C8 LOBBYTES "
				+ "CA LOBCSBCS CC LOBCDBCS CE LOBCMIXED").split(" ");
		for (int i = 0; i < typeList.length; i += 2) {
			int code = Integer.parseInt(typeList[i], 16);
			addType(code, typeList[i + 1]);
			addType(code + 1, "N" + typeList[i + 1]);
		}
		String[] replyList = ("106F SYNCLOG 1149 SVRCOD 1219 SECCHKRM 1248 SYNCCRD 124C SYNTAXRM 1250 CMDNSPRM 1252 VALNSPRM "
				+ "126D SYNCRRD 1443 EXCSATRD 146C EXTDTA 14AC ACCSECRD 2201 ACCRDBRM 2202 QRYNOPRM 2205 OPNQRYRM "
				+ "2208 BGNBNDRM 220B ENDQRYRM 220C ENDUOWRM 2211 RDBNFNRM 2212 OPNQFLRM 2213 SQLERRRM 2218 RDBUPDRM "
				+ "2219 RSLSETRM 2408 SQLCARD 240B SQLCINRD 240E SQLRSLRD 2411 SQLDARD 2413 SQLDTARD 241A QRYDSC "
				+ "241B QRYDTA").split(" ");
		for (int i = 0; i < replyList.length; i += 2)
			names.put(Integer.valueOf(Integer.parseInt(replyList[i], 16)), replyList[i + 1]);
		String[] xaList = ("0 XA_OK 3 XA_RDONLY 4 XA_RETRY 5 XA_HEURMIX 6 XA_HEURRB 7 XA_HEURCOM 8 XA_HEURHAZ 9 XA_NOMIGRATE "
				+ "100 XA_RBROLLBACK 101 XA_RBCOMMFAIL 102 XA_RBDEADLOCK 103 XA_RBINTEGRITY 104 XA_RBOTHER 105 XA_RBPROTO "
				+ "106 XA_RBTIMEOUT 107 XA_RBTRANSIENT -2 XAER_ASYNC -3 XAER_RMERR -4 XAER_NOTA -5 XAER_INVAL "
				+ "-6 XAER_PROTO -7 XAER_RMFAIL -8 XAER_DUPID -9 XAER_OUTSIDE").split(" ");
		for (int i = 0; i < xaList.length; i += 2)
			xaNames.put(Integer.valueOf(xaList[i]), xaList[i + 1]);
	}

	private static void addType(int code, String name) {
		types.put(Integer.valueOf(code), new Object[] { Integer.valueOf(code), name });
		typeCodes.put(name, Integer.valueOf(code));
	}

	/**
	 * The type row of an FD:OCA type code: { Integer code, String name }, or null.
	 */
	static Object[] lookup(int drdaType) {
		return types.get(Integer.valueOf(drdaType));
	}

	static boolean isMapped(int drdaType) {
		return lookup(drdaType) != null;
	}

	static String typeName(Object[] info) {
		return info == null ? null : (String) info[1];
	}

	/**
	 * The FD:OCA type code of a name typeName gave, or 0.
	 */
	static int getTypeCode(String name) {
		Integer code = name == null ? null : typeCodes.get(name);
		return code == null ? 0 : code.intValue();
	}

	/**
	 * LOB types give the locator type of the same kind and nullability (BLOB, CLOB, DBCLOB
	 * locators 0x18, 0x1A, 0x1C); other types give themselves.
	 */
	static int getDescriptorCode(int typeCode) {
		if (typeCode >= 0xC8 && typeCode <= 0xCF)
			return (typeCode >= 0xCE ? typeCode - 4 : typeCode) - 0xB0;
		return typeCode;
	}

	static String describe(int codepoint) {
		String name = names.get(Integer.valueOf(codepoint));
		return name == null ? "UNKNOWN" : name;
	}

	static String describeXaReturn(int value) {
		String name = xaNames.get(Integer.valueOf(value));
		return name == null ? "UNKNOWN" : name;
	}
}
