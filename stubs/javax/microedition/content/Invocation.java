/*
 * Stand-in for JSR 211's Invocation (MicroEmulator 2.0.4 has no content handler API): the request
 * to open a piece of content, here only by its URL. Only what the program calls is written.
 */
package javax.microedition.content;

public class Invocation {

	private final String url;

	public Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
