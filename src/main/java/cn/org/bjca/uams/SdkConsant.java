/*
 * String constants shared by the REST client: subject-type names, attribute-name and
 * attribute-value prefixes, JSON and result-map keys, URL and separator fragments, and the charset
 * name passed to URLEncoder; the class has no state or methods.
 */
package cn.org.bjca.uams;

public class SdkConsant {

	
	/**
	 * 组织机构
	 */
	public static final String SUBJECT_TYPE_ORGANIZATION = "uamsdepts";
	/**
	 * 角色
	 */
	public static final String SUBJECT_TYPE_ROLE = "uamsroles";

	/**
	 * 群组
	 */
	public static final String SUBJECT_TYPE_GROUP = "uamsgroups";

	/**
	 * 职责
	 */
	public static final String SUBJECT_TYPE_DUTY = "uamsduties";
	/**
	 * 定义属性名前缀
	 */
	public static final String USERDETAILS_ATTRIBUTE_NAME = "userdetails.attribute.name=";
	/**
	 * 定义属性值前缀
	 */
	public static final String USERDETAILS_ATTRIBUTE_VALUE = "userdetails.attribute.value=";
	
	public static final String EXTPROPERTIES = "extproperties";
	
	public static final String OBJECTCLASS = "objectclass";
	
	public static final String PASSWORD = "password";

	public static final String SPACE = " ";
	
	public static final String UNIQUE_ID = "uniqueId=";
	
	public static final String O = "o=";
	
	public static final String COMMA = ",";
	
	public static final String COLON = ":";
	
	public static final String BLANK = "";
	
	public static final String QUOTATION = "\"";

	/**
	 * Carries the quotes and colon of a JSON key, so it matches the key exactly as it appears in
	 * raw response text.
	 */
	public static final String AM_URL_PREFIX = "\"amUrl\":";

	public static final String WRAP = "\n";
	
	public static final String ENTER = "\r";
	
	public static final String CLOSE_BRACKET = "]";
	
	public static final String OPEN_BRACKET = "[";
	
	/**
	 * Regex-escaped form of an opening bracket, for methods such as String.split that take a
	 * pattern rather than a literal.
	 */
	public static final String OPEN_BRACKET1 = "\\[";
	
	public static final String EQUAL = "=";
	
	public static final String STATUS="status";
	
	public static final String MESSAGE="message";
	
	public static final String UTF_8="utf-8";
	
	public static final String COOKIE = "Cookie";
	
	public static final String TOKEN_ID = "tokenId";
	
	public static final String TOKEN = "token";
	
	public static final String RESULT = "result";
	
	public static final String SLASH = "/";
	
	/**
	 * BjcaRestSdk checks raw responses for this key before it builds the ORIGCONT_KEY entry.
	 */
	public static final String SIGNDATA_KEY = "signData";
	
	public static final String ORIGCONT_KEY = "origCont";
	
	/**
	 * Same text as USERDETAILS_ATTRIBUTE_NAME without the trailing "="; BjcaRestSdk searches for
	 * its last occurrence to cut a response.
	 */
	public static final String USER_ATTR_SUB = "userdetails.attribute.name";

}
