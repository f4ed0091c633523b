package cn.org.bjca.uams.common;

/**
 * A cookie that RequestProcessor sends as the header "Cookie: name=value".
 */
public class HttpCookie {

	private String name;

	private String value;

	/**
	 * Neither part is checked; RequestProcessor joins them with EQUAL into the header as given.
	 */
	public HttpCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
